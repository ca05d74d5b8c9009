/*
 * Builds and opens PKCS#7 signed-and-enveloped data, where the content is both encrypted for
 * recipients and signed. Opening needs inicia, which parses the structure and creates an
 * Ensobretado helper. procesa then picks the signer's certificate, recovers the content key with
 * the recipient's certificate and private key, decrypts, and checks the signature through the
 * inherited verificaSignerInfo. Of the three generators, generaFirmadoyEnsobretado assembles the
 * structure by hand, generaFirmagdoyEnsobretadoMod splices parts of separately generated CMS
 * signed and enveloped data, and getEnvelopedSignedData streams through
 * CMSEnvelopedAndSignedDataStreamGenerator.
 */
package mx.gob.dravotra.sgi.SgiCripto.sobre;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import mx.gob.dravotra.sgi.SgiCripto.AlgSimetrico;
import mx.gob.dravotra.sgi.SgiCripto.SgiCertificado;
import mx.gob.dravotra.sgi.SgiCripto.SgiCriptoException;
import mx.gob.dravotra.sgi.SgiCripto.SgiLlavePrivada;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.bouncycastle.cms.CMSException;


public class FirmadoyEnsobretado extends Firmado {

    /**
     * Parsed structure stored by inicia; procesa reads its certificates, signers, recipients and
     * encrypted content from here.
     */
    private SignedAndEnveloped signedAndEnveloped = null;
    /**
     * Helper created by inicia or generaFirmadoyEnsobretado that recovers or generates the content
     * key and encrypts or decrypts.
     */
    private Ensobretado ensobretado = null;

	public FirmadoyEnsobretado() {
        // The parent's delegado starts as a FirmaSimetrica, which the setParametros calls below
        // cast back to.
        super(new FirmaSimetrica());
	}
	
	/**
	 * Overrides the parent inicia, so the parent's signedData is not set here and procesa reads
	 * everything from signedAndEnveloped.
	 */
	public boolean inicia (DEREncodable e) throws IOException , SgiCriptoException{

		signedAndEnveloped = new SignedAndEnveloped(e);
		ensobretado = new Ensobretado();
		return true;
	}
	
	/**
	 * llave selects the signer's certificate, while modulo and basePriv identify the recipient
	 * whose private key unwraps the content key. Signers whose key recovery gives null are passed
	 * over. The first matching signer with a recovered key decides the result, and its decrypted
	 * content is written to out only when it verifies.
	 */
	public boolean procesa (OutputStream out, X509CertificateStructure llave,
				 X509CertificateStructure modulo, SgiLlavePrivada basePriv)
				 throws IOException, SgiCriptoException {

	    X509CertificateStructure certificado = null;
	    if(llave != null)
		certificado = llave;
	    else{
		// With signedData unset, extraerCertificados decodes the set passed in here.
		X509CertificateStructure[] certificados = 
			extraerCertificados(signedAndEnveloped.getCertificados());
		if(certificados.length > 0)
		    certificado = certificados[0];
		else
		    throw new SgiCriptoException("El sobre no contiene certificados.",
						 6000); 
	    }
	    IssuerAndSerialNumber issuerAndSerial =
		new IssuerAndSerialNumber(certificado.getIssuer(),
					  certificado.getSerialNumber());
	    SignerInfo[] signInfos = toSignerInfoArray(signedAndEnveloped.getSignerInfos());
	    
	    boolean verificacion = true;
	    for(int i=0; i < signInfos.length; i++){
		if(signInfos[i].getIssuerAndSerialNumber().equals(issuerAndSerial)){		  
			ASN1EncodableVector recipients = signedAndEnveloped.getRecipientInfos();
			EncryptedContentInfo encryptedContent = 
			    signedAndEnveloped.getEncryptedContentInfo();

			Key llaveCompartida = ensobretado.getLlaveSimetrica(modulo, basePriv, 
			recipients, encryptedContent);
		    
		    
		    if(llaveCompartida != null && encryptedContent != null){
			// The plaintext is what gets verified; the key and encrypted content are also handed
			// to the delegate.
			contenido = ensobretado.getContent(llaveCompartida, encryptedContent);
			    
			((FirmaSimetrica)delegado).setParametros(llaveCompartida,encryptedContent);
			verificacion = verificaSignerInfo(contenido,certificado,signInfos[i]);
			if(verificacion){
			    out.write(contenido);
			    return true;
			}else
			    return false;
		    }

		}
	    }
	    return false;
	}


    /**
     * Signs with vCertificados and key through Firmado.getSignedData and envelopes the same
     * content for certs through Ensobretado. It then combines recipientInfos and
     * encryptedContentInfo from the enveloped data, signerInfos from the signed data, only the
     * first digest algorithm, and the certificates of certs followed by vCertificados. Only
     * IOException is wrapped, with code 3000.
     */
    public boolean generaFirmagdoyEnsobretadoMod (SgiCertificado certs[] 
						  , SgiCertificado vCertificados[], SgiLlavePrivada key[] 
						  , int algSimetrico, InputStream contenido, int algoritmoFirmado[] 
						  , OutputStream destino) throws SgiCriptoException{

	try {
	    setGenerar(true);
			
	    ASN1EncodableVector algoritmoFirma = Util.algoritmos(algoritmoFirmado);
	    ASN1EncodableVector certificadosE = Util.certificados(vCertificados);
	    ASN1EncodableVector certificadosF = Util.certificados(certs);
	    
	    ASN1EncodableVector certificadosFE = new ASN1EncodableVector();
	    for (int i=0; i < certificadosF.size(); i++)
		certificadosFE.add(certificadosF.get(i));
	    for (int i=0; i < certificadosE.size(); i++)
		certificadosFE.add(certificadosE.get(i));
					

	    // The BufferedInputStream makes mark and reset available, so the same content can be read
	    // twice.
	    contenido = new BufferedInputStream(contenido);
	    contenido.mark(Integer.MAX_VALUE); // getSignedData reads the whole stream
	    Firmado firmado = new Firmado();
	    CMSSignedData s =
		firmado.getSignedData(vCertificados, key, algoritmoFirmado, contenido);
	   
	    ContentInfo c = s.getContentInfo();
	    // In this SignedData sequence, index 4 is signerInfos because the generated structure
	    // carries certificates at index 3 and no CRLs.
	    ASN1Sequence seq = ASN1Sequence.getInstance(c.getContent());

	    // Rewinds to the mark so enveloping encrypts the full content, not the empty remainder
	    // left by signing.
	    contenido.reset();
	    Ensobretado ens = new Ensobretado();
	    CMSEnvelopedData envelopedData = ens.getEnvelopedData(certs, algSimetrico, contenido);

	    ContentInfo cs = envelopedData.getContentInfo();
	    // In an EnvelopedData without originatorInfo, index 1 is recipientInfos and index 2 is
	    // encryptedContentInfo.
	    ASN1Sequence seq2 =   ASN1Sequence.getInstance(cs.getContent()); 
		
	    FirmadoyEnsobretadoBis sobre = new FirmadoyEnsobretadoBis(
			  new DERInteger(1),(DERSet)seq2.getObjectAt(1), new DERSet(algoritmoFirma.get(0)),(ASN1Sequence)seq2.getObjectAt(2),new DERSet(certificadosFE), (DERSet) seq.getObjectAt(4));

	    destino.write( sobre.getEncoded() );        

	} catch (IOException e) { 
	    throw new SgiCriptoException("Error al crear el sobre", 3000);
	}

    return true;
    }



    /**
     * Streams the structure to destino in one pass. Certificates, recipients and a single SHA-1
     * signer built from the first key and first certificate are registered before open. Each
     * checked failure maps to its own code, from 3001 to 3005.
     */
    public void getEnvelopedSignedData(ASN1EncodableVector signers, 
						SgiCertificado vCertificados[], 
						SgiCertificado certs[], 
						SgiLlavePrivada key[], 
						int algSimetrico, int algoritmoFirmado[], 
						InputStream contenido, 
						OutputStream destino)
					throws SgiCriptoException{

	try {
			

		CMSEnvelopedAndSignedDataStreamGenerator p7Gen = new CMSEnvelopedAndSignedDataStreamGenerator();



            p7Gen.addCerts(signers);

            p7Gen.addRecipients(vCertificados, algSimetrico);

	     p7Gen.addSigner(key[0].getLlave(), certs[0],
							"1.2.246.530.1.2.15.2.4",
							CMSSignedGenerator.DIGEST_SHA1,
									null, null);

            OutputStream osEncapsulada = p7Gen.open(
												destino,	
									AlgSimetrico.getAlgoritmoObjId(algSimetrico).getId(),								
												key[0].getLlave(),
												"BC");

	    org.bouncycastle.util.io.Streams.pipeAll(contenido, osEncapsulada);

	    osEncapsulada.close();



		} catch(NoSuchAlgorithmException nsaex){
    		throw new SgiCriptoException("No se encuentra el algoritmo de cifrado.",
		    	                             3001);
		} catch(InvalidKeyException ikex){
	    		throw new SgiCriptoException("Llave simetrica invalida.",
	    				                     3002);
		} catch(NoSuchProviderException nspex){
	    		throw new SgiCriptoException("No se encontró proveedor.",
	    			                     3003);
		} catch(CMSException csgx){
	    		throw new SgiCriptoException(csgx.getMessage(),
	    			                     3004);
		} catch(IOException io){
	    		throw new SgiCriptoException("Error IO."+io.getMessage(),
    	                                         3005);
		}
    }

    /**
     * Encrypts the content under a fresh symmetric key, wraps that key for each entry of certs,
     * and signs the plaintext with key paired to vCertificados. It then writes a version 1
     * SignedAndEnveloped to destino and closes destino. The certificate set lists certs first,
     * then vCertificados, and only the first digest algorithm is declared.
     */
    public boolean generaFirmadoyEnsobretado(SgiCertificado certs[], SgiCertificado vCertificados[], 
			   SgiLlavePrivada key[], int algSimetrico, 
			   InputStream contenido, int algoritmoFirmado[], 
			   OutputStream destino)
			    throws SgiCriptoException{
	
	try{
	    BufferedInputStream contInput= new BufferedInputStream(contenido);
	    // Marking before encryption lets the plaintext be read again for signing after reset.
	    contInput.mark( Integer.MAX_VALUE );

	    ensobretado = new Ensobretado();
	    Key llaveSimetrica =  ensobretado.generaLlaveSimetrica( algSimetrico);
	    
	    EncryptedContentInfo contentInfo=
		new EncryptedContentInfo(ensobretado.getEncryptedContentInfo(contInput, llaveSimetrica, algSimetrico) );

	    ((FirmaSimetrica)delegado).setParametros(llaveSimetrica,contentInfo);   

	    ASN1EncodableVector recipientInfos = ensobretado.getRecipientsInfo(certs, algSimetrico, llaveSimetrica);

	    ASN1EncodableVector digestAlgorithmIds = Util.algoritmos( algoritmoFirmado );

	    ASN1EncodableVector certificadosF = Util.certificados(certs);
	    ASN1EncodableVector certificadosE = Util.certificados(vCertificados);

	    ASN1EncodableVector certificadosFE = new ASN1EncodableVector();
	    for(int i=0; i < certificadosF.size(); i++){
			certificadosFE.add(certificadosF.get(i));
	    }
	    for(int i=0; i < certificadosE.size(); i++){
			certificadosFE.add(certificadosE.get(i));
	    }

	    // Rewinds so the signer digests cover the whole plaintext rather than what encryption left
	    // unread.
	    contInput.reset();

	    ASN1EncodableVector signerInfos = getSignerInfos(certificadosE, key,  digestAlgorithmIds, contInput);

	    SignedAndEnveloped sobre = new SignedAndEnveloped(new DERInteger(1), new DERSet(recipientInfos),
			  new DERSet(digestAlgorithmIds.get(0)), contentInfo, new DERSet(certificadosFE), new DERSet(signerInfos));
	    destino.write(sobre.getEncoded());
	    destino.close();
	    return true;
			
	}catch(IOException ioex) {
	    throw new SgiCriptoException("Error al crear el sobre. " + ioex.getMessage(), 
		    			 3000);
	}
 	     
    }
}
