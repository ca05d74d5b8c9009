package mx.gob.dravotra.sgi.SgiCripto.sobre;

import java.io.IOException;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import mx.gob.dravotra.sgi.SgiCripto.SgiCertificado;
import mx.gob.dravotra.sgi.SgiCripto.SgiCriptoException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.BERSequenceGenerator;
import org.bouncycastle.asn1.BERTaggedObject;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.BEROctetStringGenerator;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSEnvelopedGenerator;

/**
 * Streaming generator that signs with the registered signers and encrypts the content written to
 * the stream returned by open. The structure is complete only once that stream is closed.
 */
public class CMSEnvelopedAndSignedDataStreamGenerator extends CMSEnvelopedGenerator
{
	/**
	 * Shared by key generation, cipher initialisation and the signers, which reach it through
	 * getRandom.
	 */
	private SecureRandom random = new SecureRandom();
	/**
	 * Set only by addRecipients. Call it before open, because the header is written when open is
	 * called.
	 */
	private ASN1EncodableVector recipientsInfo = null;
	private List digests = new ArrayList();
	private List signers = new ArrayList();
	/**
	 * Set only by addCerts, and read when the stream returned by open is closed.
	 */
	private ASN1EncodableVector certs = null;
	/**
	 * Set by addRecipients: the key encrypted for the recipients, which also encrypts the content.
	 */
	private Key llaveSimetrica = null;
	
	public CMSEnvelopedAndSignedDataStreamGenerator() {
		super();
	}

	public CMSEnvelopedAndSignedDataStreamGenerator(SecureRandom rand) {
		super(rand);
	}

	public void setBufferSize(int bufferSize) {
	}

	public void setBEREncodeRecipients(boolean berEncodeRecipients) {
	}

	/**
	 * generate an enveloped and signed CMS object, encrypting the content with the key that
	 * addRecipients gave the recipients, in the key generator's provider, for the registered signers
	 */
	private OutputStream createEncryptedStream(
		OutputStream out,
		String _encryptionOID,
		KeyGenerator keyGen,
		PrivateKey _signerPrivateKey)
		throws NoSuchAlgorithmException, CMSException
	{

		Provider prov = keyGen.getProvider();
		SecretKey key = (SecretKey)llaveSimetrica;
		AlgorithmParameters param = generateParameters(_encryptionOID, key, prov);
		
		// A missing provider or padding throws CMSException.
		return this.buildEnvelope(out, _encryptionOID, key, param, prov);
	}

	/**
	 * Signer infos over the digest of the content written so far; built when the stream is closed,
	 * and written after the encrypted content.
	 */
	private ASN1EncodableVector buildSignerInfos() throws CMSException
	{
		ASN1EncodableVector signerInfos = new ASN1EncodableVector();
	    for(Iterator it = signers.iterator(); it.hasNext(); )
        {
	  	  	SignerInfoGenerator signer = (SignerInfoGenerator)it.next();
	  	  	try
	  	  	{
	  	  		// The same content type constant marks the encrypted content further on.
	  	  		signerInfos.add(signer.toSignerInfo(CMSObjectIdentifiers.data));
	  	  	}
	  	  	catch (IOException e)
	  	  	{
	  	  		throw new CMSException("encoding error.", e);
	  	  	}
	  	  	catch (InvalidKeyException e)
	  	  	{
	  	  		throw new CMSException("key inappropriate for signature.", e);
	  	  	}
	  	  	catch (SignatureException e)
	  	  	{
	  	  		throw new CMSException("error creating signature.", e);
	  	  	}
	  	  	catch (CertificateEncodingException e)
	  	  	{
	  	  		throw new CMSException("error creating sid.", e);
	  	  	}
	  	  	catch (NoSuchAlgorithmException e)
	  	  	{
	  	  		throw new CMSException("error creating signature.", e);
	  	  	}
        }
		return signerInfos;
	}

	/**
	 * writes the header of the signed and enveloped structure and returns a
	 * stream that encrypts the content into it
	 */
	private OutputStream buildEnvelope(
			OutputStream out,
			String _encryptionOID,		
			SecretKey key,
			AlgorithmParameters param,
			Provider prov)
			throws NoSuchAlgorithmException, CMSException
	{

		try {
			BERSequenceGenerator tGen;
			BERSequenceGenerator sigGen;
			tGen = new BERSequenceGenerator(out);
			tGen.addObject(CMSObjectIdentifiers.signedAndEnvelopedData);

		    sigGen = new BERSequenceGenerator(tGen.getRawOutputStream(), 0, true);			/* aqui se le agrega el tag [0] */

		    // The version, recipients and digest algorithm set come before the encrypted content;
		    // the certificates and signer infos follow it when the stream is closed.
		    sigGen.addObject(new DERInteger(1));
		    sigGen.addObject(new BERSet(this.recipientsInfo));
		    // The digest algorithm set always names SHA-1 alone, whatever digest OID the signers
		    // were given.
		    sigGen.addObject(new BERSet(new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1, null)));
		    AlgorithmIdentifier encAlgId = getAlgorithmIdentifier(_encryptionOID, param);
		    Cipher c = null;

			// Uses the key generator's provider, looked up by name, so the encryption OID must
			// name both a key generator and a cipher there.
			c = Cipher.getInstance(_encryptionOID, prov.getName());
			c.init(Cipher.ENCRYPT_MODE, key, param, random);
			
		    BERSequenceGenerator envGen = new BERSequenceGenerator(sigGen.getRawOutputStream());
			envGen.addObject(CMSObjectIdentifiers.data);
			envGen.addObject(encAlgId);
		    BEROctetStringGenerator encOcts = new BEROctetStringGenerator(envGen.getRawOutputStream(), 0, false);
		    // Content written here is encrypted as it arrives. The final padded block is emitted
		    // only when the stream is closed.
		    CipherOutputStream cOut = new CipherOutputStream(encOcts.getOctetOutputStream(), c);
		    return new EnvelopeOutputStream(cOut, tGen, sigGen, envGen);
			
		} catch (NoSuchProviderException e) {
			throw new CMSException("provider not found.", e);
		} catch (NoSuchPaddingException e) {
			throw new CMSException("padding not found.", e);
		} catch (InvalidKeyException e) {
			throw new CMSException("key invalid in message.", e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new CMSException("algorithm parameters invalid.", e);
		} catch (IOException e) {
			throw new CMSException("exception decoding algorithm parameters.", e);
		}
	}

	/**
	 * generate an enveloped and signed CMS object using the given provider,
	 * the content encryption algorithm and the signer's private key
	 */
	public OutputStream open(
		OutputStream out,
		String _encryptionOID,
		PrivateKey _signerPrivateKey,
		String encProvider)
		throws NoSuchAlgorithmException, NoSuchProviderException, CMSException,
			IOException
	{
		// An unknown name yields a null provider, which KeyGenerator.getInstance rejects with
		// IllegalArgumentException.
		return open(out, _encryptionOID, _signerPrivateKey, 
				Security.getProvider(encProvider));
	}

	/**
	 * generate an enveloped and signed CMS object using the given provider,
	 * the content encryption algorithm and the signer's private key
	 */
	public OutputStream open(
		OutputStream out,
		String _encryptionOID,
		PrivateKey _signerPrivateKey,
		Provider encProvider)
		throws NoSuchAlgorithmException, CMSException, IOException
	{
		KeyGenerator keyGen = KeyGenerator.getInstance(_encryptionOID, encProvider);

		// The key generator only names the provider: the content key is the one addRecipients made.
		keyGen.init(this.random);

		return createEncryptedStream(out, _encryptionOID, keyGen, _signerPrivateKey);
	}

	/**
	 * generate an enveloped and signed CMS object using the given provider,
	 * the content encryption algorithm and key size, and the signer's
	 * private key
	 */
	public OutputStream open(
		OutputStream out,
		String _encryptionOID,
		int keySize,
		PrivateKey _signerPrivateKey,
		String encProvider)
		throws NoSuchAlgorithmException, NoSuchProviderException, CMSException,
			IOException
	{
		return open(out, _encryptionOID, keySize, _signerPrivateKey, 
				Security.getProvider(encProvider));
	}

	/**
	 * generate an enveloped and signed CMS object using the given provider,
	 * the content encryption algorithm and key size, and the signer's
	 * private key
	 */
	public OutputStream open(
		OutputStream out,
		String _encryptionOID,
		int keySize,
		PrivateKey _signerPrivateKey,
		Provider encProvider)
		throws NoSuchAlgorithmException, CMSException, IOException
	{
		KeyGenerator keyGen = KeyGenerator.getInstance(_encryptionOID, encProvider);

		keyGen.init(keySize, this.random);

		return createEncryptedStream(out, _encryptionOID, keyGen, _signerPrivateKey);
	}

	private final class EnvelopeOutputStream
		extends OutputStream
	{
		private BERSequenceGenerator asnOut;
		private BERSequenceGenerator sigGen;
		private BERSequenceGenerator envGen;
		private OutputStream out;

		public EnvelopeOutputStream(OutputStream out, BERSequenceGenerator asnOut,
				BERSequenceGenerator sigGen, BERSequenceGenerator envGen)
		{
			this.out = out;
			this.asnOut = asnOut;			
			this.sigGen = sigGen;
			this.envGen = envGen;
		}

		public final void write(
			int b)
			throws IOException
		{
			this.out.write(b);
			for (Iterator it = digests.iterator(); it.hasNext(); )
				((MessageDigest)it.next()).update((byte)b);
		}

		public final void write(
			byte[] bytes,
			int off,
			int len)
			throws IOException
		{
			this.out.write(bytes, off, len);
			for (Iterator it = digests.iterator(); it.hasNext(); )
				((MessageDigest)it.next()).update(bytes, off, len);
		}

		public final void write(
			byte[] bytes)
			throws IOException
		{
			write(bytes, 0, bytes.length);
		}

		/**
		 * The cipher stream is closed first: it writes the last padded block and ends the
		 * encrypted content. The certificates and the signer infos over the content's digest
		 * follow, and every generator is closed.
		 */
		public final void close()
			throws IOException
		{
			
			out.close();
			envGen.close();
			sigGen.addObject(new BERTaggedObject(false, 0, new BERSequence(certs)));
			try {
				sigGen.addObject(new BERSet(buildSignerInfos()));
			} catch (CMSException e) {
				throw new IOException(e.getMessage());
			}
			sigGen.close();
			
			asnOut.close();
		}
	}
	
	/**
	 * Sets the certificates written into the message.
	 */
	public void addCerts(ASN1EncodableVector a)
	{
		// Replaces any earlier vector instead of appending. The vector is kept by reference, so
		// later changes to it show up in the output.
		certs=a;
	}

    /**
     * Each call generates a new symmetric key and replaces the recipient infos. On
     * SgiCriptoException only a stack trace is printed, and the earlier recipient infos stay in
     * place.
     */
    public void addRecipients (SgiCertificado[] certs, int llave)

    {
		Ensobretado ense = null;
		try {
			ense = new Ensobretado();
			llaveSimetrica = ense.generaLlaveSimetrica(llave);
			this.recipientsInfo = ense.getRecipientsInfo(certs, llave, llaveSimetrica);
		} catch (SgiCriptoException e) {
			e.printStackTrace();
		}
            
    }
    
    /**
     * add a signer - a private key and its associated certificate.
     * 
     * @param key signing key to use
     * @param cert certificate of the signer
     * @param signingAlgorithmOID signature algorithm to use
     * @param digestAlgorithmOID digest algorithm to use
     * @exception NoSuchAlgorithmException if the digest algorithm cannot be recognised
     * @exception InvalidKeyException if key appears to invalid
     */
    public void addSigner(PrivateKey key, SgiCertificado cert, String signingAlgorithmOID,
    		String digestAlgorithmOID, CMSAttributeTableGenerator signedAttributeGenerator,
    		CMSAttributeTableGenerator unsignedAttributeGenerator)
            throws NoSuchAlgorithmException, InvalidKeyException
    {
                    try {
						// Requires the "BC" provider to be registered. If it is missing, the stack
						// trace is printed and the signer is not added.
						MessageDigest dig = MessageDigest.getInstance(digestAlgorithmOID,"BC");
    					// The signer is identified in the output by the issuer and serial number
    					// of its certificate.
    					X509CertificateStructure ca = (org.bouncycastle.asn1.x509.X509CertificateStructure)Util.certificados(new SgiCertificado[]{cert}).get(0);
    					org.bouncycastle.asn1.cms.IssuerAndSerialNumber ias = new org.bouncycastle.asn1.cms.IssuerAndSerialNumber(
    								ca.getIssuer(), ca.getSerialNumber());    		
    					org.bouncycastle.asn1.cms.SignerIdentifier _issuerAndSerial = new org.bouncycastle.asn1.cms.SignerIdentifier(ias);

                        // Both attribute generators are passed as null, so the ones given to this
                        // method have no effect.
                        SignerInfoGenerator signerInfo = new SignerInfoGenerator(
                                    key, _issuerAndSerial, digestAlgorithmOID, signingAlgorithmOID, null,
                                    null, dig, Security.getProvider("BC"));
                        this.signers.add(signerInfo);
                        this.digests.add(dig);
                    } catch (SgiCriptoException e) {							
						e.printStackTrace();
					} catch (NoSuchProviderException e) {							
						e.printStackTrace();
					}
      }
	
	 /**
	  * The digest is cloned, so later changes to the caller's array do not reach the map.
	  */
	 protected static Map buildSignedAttributes(DERObjectIdentifier contentType, AlgorithmIdentifier digestAlgorithmOid, byte[] digest)
	    {
	        Map baseAttributes = new HashMap();
	        baseAttributes.put("contentType", contentType);
	        baseAttributes.put("digestAlgID", digestAlgorithmOid);
	        baseAttributes.put("digest", digest.clone());

	        return baseAttributes;
	    }

	static SecureRandom getRandom(CMSEnvelopedAndSignedDataStreamGenerator generator)
	{
		return generator.random;
	}
	
	private final class SignerInfoGenerator {
		private final PrivateKey privateKey;
		private final org.bouncycastle.asn1.cms.SignerIdentifier issuerAndSerial;
	    private final String digestOid;
	    private final String signatureOid;
	    private final CMSAttributeTableGenerator attributeGenerator;
	    private final MessageDigest digest;
	    private final CMSEnvelopedAndSignedDataStreamGenerator owner;

		SignerInfoGenerator (PrivateKey privateKey, org.bouncycastle.asn1.cms.SignerIdentifier issuerAndSerial, String digestOid, String encryptionOid,
	            CMSAttributeTableGenerator signedAttributeGenerator, CMSAttributeTableGenerator unsignedAttributeGenerator,
	            MessageDigest dig, Provider prov)
	    {
			this.owner = CMSEnvelopedAndSignedDataStreamGenerator.this;
			this.privateKey = privateKey;
			this.issuerAndSerial = issuerAndSerial;
			this.digestOid = digestOid;
			this.signatureOid = encryptionOid;
			this.digest = dig;
			// the attribute generators passed in are not used
			this.attributeGenerator = null;
	    }

	    final SignerInfo toSignerInfo(DERObjectIdentifier contentType)
				throws IOException, SignatureException, CertificateEncodingException, InvalidKeyException, NoSuchAlgorithmException {
			String signingAlgorithm = this.signatureOid;
			
    		AlgorithmIdentifier digAlgorithmId = new AlgorithmIdentifier(new DERObjectIdentifier(this.digestOid), DERNull.INSTANCE);
    		// digest() completes and resets the MessageDigest, so each call covers only the data
    		// fed to it since the previous call.
    		byte[] digest = this.digest.digest();
    		
    		HashMap sigHashMap = new HashMap();
            sigHashMap.put(this.digestOid, digest.clone());
    		

			// Only this signature OID is accepted. Any other throws SignatureException, which
			// createEncryptedStream wraps in j.
			if (signingAlgorithm.equals("1.2.246.530.1.2.15.2.4")) {
				DigestInfo senderSignature = new DigestInfo(digAlgorithmId,
						digest);
				byte[] SignatureSenderHash = null;
				
				// The DER encoding built from the digest algorithm and the digest is what gets
				// signed, with no further hashing, as FirmaRSA.getFirmaCifrada does.
				SignatureSenderHash = senderSignature.getEncoded("DER");
				Signature signature = Signature.getInstance("NONEwithRSA");
				signature.initSign(this.privateKey, CMSEnvelopedAndSignedDataStreamGenerator.getRandom(owner));
				signature.update(SignatureSenderHash);
			
				byte[] s = signature.sign();
				DERSet attr = null;
				// attributeGenerator is always null by the constructor, so attr stays null and no
				// signed attributes are written.
				if (this.attributeGenerator != null) {
			        Map baseAttributes = CMSEnvelopedAndSignedDataStreamGenerator.buildSignedAttributes(contentType, digAlgorithmId, digest);
			        baseAttributes.put("encryptedDigest", s.clone());
			        AttributeTable signed = this.attributeGenerator.getAttributes(Collections.unmodifiableMap(baseAttributes));
			        attr = (signed != null) ? new DERSet(signed.toASN1EncodableVector()) : null;
				}
				// Recorded as rsaEncryption with no parameters. The private key must be RSA, or
				// initSign throws InvalidKeyException.
				AlgorithmIdentifier sig = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, null);
				return new SignerInfo(this.issuerAndSerial,
						digAlgorithmId, null, sig,
						new DEROctetString(s), attr);
			} else {
				throw new SignatureException(
						"algorithm: " + signingAlgorithm
								+ " not supported in base signatures.");
			}
		}
	}
}
