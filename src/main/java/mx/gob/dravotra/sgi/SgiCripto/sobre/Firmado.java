/*
 * Builds and checks PKCS#7/CMS signed data with Bouncy Castle. Signing either streams through the
 * library's generator (generaFirmado and the certificate-array getSignedData) or assembles the
 * ASN.1 by hand: getSignerInfos calls getSignerInfo for each signer, which calls
 * getEncryptedDigest, getDigest and FirmaRSA, and the vector form of getSignedData wraps the
 * result. Checking needs an inicia call first, which stores the parsed SignedData in a field.
 * procesa then picks a certificate, finds the matching signer, and verifies it through
 * verificaSignerInfo and verifica, writing the content out only on success. The protected fields
 * delegado and contenido are also used by the subclass's verification path.
 */
package mx.gob.dravotra.sgi.SgiCripto.sobre;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import mx.gob.dravotra.sgi.SgiCripto.SgiCertificado;
import mx.gob.dravotra.sgi.SgiCripto.SgiCriptoException;
import mx.gob.dravotra.sgi.SgiCripto.SgiDigest;
import mx.gob.dravotra.sgi.SgiCripto.SgiLlavePrivada;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.util.io.Streams;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CollectionCertStoreParameters;

public class Firmado{
  
  private Hashtable digestCache = null;
  /**
   * Parsed structure stored by either inicia overload; procesa needs it non-null, and
   * extraerCertificados prefers it over its argument.
   */
  private SignedData signedData = null;
  /**
   * Signature helper set by the constructor; verifica replaces it with a new FirmaRSA on every
   * call.
   */
  protected DelegadoDeFirmas delegado = null;
  /**
   * Octets of the encapsulated content, stored by procesa before the signature is checked, so they
   * remain here even when verification fails.
   */
  protected byte[] contenido = null;

    public void setGenerar(boolean generar) {}

  public Firmado() {
        digestCache = new Hashtable();
    }

	public Firmado(DelegadoDeFirmas delegado) {
		this.delegado = delegado;
		this.digestCache = new Hashtable();	
	}

    /**
     * Streams SHA-1 signed CMS data into destino with the content encapsulated, signing with the
     * first certificate and key and embedding that certificate. Returns true once the stream is
     * closed. The listed checked exceptions and IllegalArgumentException, including an
     * SgiCriptoException raised inside, are rethrown as SgiCriptoException with code 1 and only
     * the original message.
     */
    public boolean generaFirmado (SgiCertificado certs[], 
		   		  SgiLlavePrivada llaves[], 
		   		  int algoritmos[],
		   		  InputStream contenido, 
		   		  OutputStream destino)
				  throws SgiCriptoException, IOException {

	try {


            List intermediateCerts = new ArrayList();
            X509Certificate pbCert = certs[0].getX509_Certificate();
	    CertStore certStore = CertStore.getInstance("Collection",
            new CollectionCertStoreParameters(intermediateCerts), "BC");

            // The signer's certificate goes into the list behind the store so
            // addCertificatesAndCRLs embeds it in the output.
            intermediateCerts.add(pbCert);

            org.bouncycastle.cms.CMSSignedDataStreamGenerator cmsGen = new org.bouncycastle.cms.CMSSignedDataStreamGenerator();
            
            cmsGen.addSigner(llaves[0].getLlave(), pbCert, CMSSignedGenerator.DIGEST_SHA1, "BC");
            
            cmsGen.addCertificatesAndCRLs(certStore);

	    // true asks the generator to encapsulate, so the output carries the signed data itself as
	    // well as the signature.
	    OutputStream sigOut = cmsGen.open(destino,true);
           
	    org.bouncycastle.util.io.Streams.pipeAll(contenido, sigOut);

	    // Closing sigOut completes the structure; without it destino holds an unfinished encoding.
	    sigOut.close();
		
	    return true;

	} catch (SgiCriptoException sce) {

	    throw new SgiCriptoException (sce.getMessage(), 1);

	} catch (NoSuchAlgorithmException nsaex) {

	    throw new SgiCriptoException(nsaex.getMessage(), 1);

	} catch (NoSuchProviderException nspex) {

	    throw new SgiCriptoException(nspex.getMessage(), 1);

	} catch (InvalidKeyException ikex) {

	    throw new SgiCriptoException(ikex.getMessage(), 1);

	} catch (CertStoreException csex) {

	    throw new SgiCriptoException(csex.getMessage(), 1);

	} catch (CMSException csgx) {

	    throw new SgiCriptoException(csgx.getMessage(), 1);

	} catch (InvalidAlgorithmParameterException iapex) {

	    throw new SgiCriptoException(iapex.getMessage(), 1);

	} catch (IllegalArgumentException iaex) {

	    throw new SgiCriptoException(iaex.getMessage(), 1);
	}	
			
    }
 
    /**
     * Assembles a version 1 PKCS#7 SignedData by hand. The whole content is read into memory and
     * embedded as a data OCTET STRING, no CRLs are included, and the three vectors become DER
     * sets.
     */
    public SignedData getSignedData(ASN1EncodableVector certificados, ASN1EncodableVector signerInfos, ASN1EncodableVector algoritmos, InputStream contenido) throws IOException{

	DERInteger version = new DERInteger(1);
	DERSet certificates = new DERSet(certificados);
	DERObjectIdentifier oid = PKCSObjectIdentifiers.data;
	byte[] bytes = Streams.readAll(contenido);
	DEROctetString str = new DEROctetString(bytes);
	ContentInfo content = new ContentInfo(oid,str);
	DERSet algorithms = new DERSet(algoritmos);
	DERSet signInfos = new DERSet(signerInfos);
	return new SignedData(version,algorithms,content,certificates,null,signInfos);
    }

    /**
     * Signs the digest of all bytes left in shaStream. The mark and reset leave the stream at its
     * start again, which getSignerInfos relies on: with two signers sharing one stream, each
     * digests the full content instead of the second reading an empty stream. Returns null when
     * getDigest does.
     */
    public byte[] getEncryptedDigest(BufferedInputStream shaStream, AlgorithmIdentifier digestAlgId,
 	SgiLlavePrivada llavePrivada) throws IOException, SgiCriptoException{

	shaStream.mark(Integer.MAX_VALUE);
	byte[] bytesStream = Streams.readAll(shaStream);
	shaStream.reset();
	byte[] toBeSigned = null;
	if( (toBeSigned = getDigest(bytesStream,digestAlgId)) == null )
	    return null;

	FirmaRSA firmador = null;
	firmador = new FirmaRSA();
	// A fresh FirmaRSA performs the private-key step; the delegado field is not involved in
	// signing.
	return firmador.getFirmaCifrada(toBeSigned,digestAlgId,llavePrivada);
    }

    public byte[] getDigest(byte[] datos,AlgorithmIdentifier digestAlgId) throws SgiCriptoException{

	byte[] resp = null;
	// El digesto se calcula sobre los datos recibidos en cada llamada
	SgiDigest digestador = new SgiDigest();
	// getAlgoritmoId maps the ASN.1 identifier to the id genDigest takes, and the whole array is
	// hashed.
	resp = digestador.genDigest(SgiDigest.getAlgoritmoId(digestAlgId),datos,datos.length);

	return resp;
    }

    /**
     * Recovers the digest held in the signature using the signer's certificate, then compares it
     * byte by byte with a fresh digest of contenido. The certificate is re-read from its DER
     * encoding into an SgiCertificado first.
     */
    public boolean verifica(byte[] contenido, AlgorithmIdentifier algoritmoDigesto, 
	    byte[] firma, X509CertificateStructure certificado) throws IOException, SgiCriptoException{

	SgiCertificado cert = SgiCertificado.getInstance();
	cert.inicia(SgiCertificado.TC_UTF8,new ByteArrayInputStream(certificado.getDEREncoded()));

	// This overwrites the shared delegado, so any delegate set earlier is replaced by FirmaRSA
	// from here on.
	delegado = new FirmaRSA();

	byte[] plana = delegado.getFirmaPlana(firma,cert);

	return Arrays.equals(plana,getDigest(contenido,algoritmoDigesto));
        

    }


    /**
     * Reads the parser's signed content as one ASN.1 sequence and stores it as a SignedData, so
     * the encapsulated data must itself be a SignedData. An IOException is printed and reported as
     * false.
     */
    public boolean inicia(CMSSignedDataParser e){
	try{
	    e.getVersion();

	    InputStream is = e.getSignedContent().getContentStream();
	    ASN1InputStream dato = new ASN1InputStream(is);
	    ASN1Sequence secuencia = ASN1Sequence.getInstance(dato.readObject());
	    signedData = new SignedData(secuencia);
    
	}catch(IOException ioe){
	    ioe.printStackTrace();
	    return false;
	}
	return true;
    }


    /**
     * Takes an already decoded SignedData; e must be an ASN1Sequence or the cast throws
     * ClassCastException.
     */
    public boolean inicia(DEREncodable e) throws IOException, SgiCriptoException {
		signedData = new SignedData( (ASN1Sequence) e);
		return true;
    }

    /**
     * Without authenticated attributes, the signature is checked directly over the content. With
     * them, a messageDigest mismatch returns false before any signature work is done.
     */
    protected final boolean verificaSignerInfo(byte[] contenido,X509CertificateStructure certificado,
					       SignerInfo signerInfo) throws IOException, SgiCriptoException{    
	AlgorithmIdentifier digestAlgorithmId = signerInfo.getDigestAlgorithm();

	byte[] firma = signerInfo.getEncryptedDigest().getOctets();	    

	ASN1Encodable atributos = signerInfo.getAuthenticatedAttributes();


	if(atributos == null) 
	    return verifica(contenido,digestAlgorithmId,firma,certificado);
	// the signature covers the attributes; their message digest must be the content's
	else if(!Arrays.equals(getDigest(contenido,digestAlgorithmId), ((ASN1OctetString) new AttributeTable((ASN1Set) atributos)
		.get(CMSAttributes.messageDigest).getAttrValues().getObjectAt(0)).getOctets()))
	    return false;
	else 
	    return verifica(atributos.getDEREncoded(),digestAlgorithmId,firma,certificado);
    }




  
    /**
     * Verifies the stored structure against k, or against the first embedded certificate when k is
     * null, and writes the content to out only on success. Requires inicia first. Returns false
     * for a content type other than data, when no signer matches, or when the first matching
     * signer fails; later signers with the same issuer and serial are never tried.
     */
    public boolean procesa(OutputStream out, X509CertificateStructure k) throws IOException, SgiCriptoException{

	ContentInfo encapsulado = signedData.getContentInfo();
	if( encapsulado.getContentType().equals(org.bouncycastle.asn1.cms.CMSObjectIdentifiers.data) ){
	    X509CertificateStructure certificado = null;

	    if(k != null)
		certificado = k;
	    else{
		X509CertificateStructure certs[] = extraerCertificados(null);
		if(certs.length > 0 ){
		    certificado = (extraerCertificados(null))[0];
		}else{
		    // With k null and no embedded certificates there is nothing to verify against, so this
		    // throws with code 6000.
		    throw new SgiCriptoException("El sobre no contiene certificados.",
		    				 6000);
		}
	    }
	    ASN1OctetString o = (ASN1OctetString) encapsulado.getContent();
	    contenido = o.getOctets();
	    ASN1Set atributos = signedData.getSignerInfos();
	    SignerInfo[] signInfos = toSignerInfoArray(atributos);

	    // Signers are matched by the certificate's issuer name plus serial number, the identifier
	    // a PKCS#7 SignerInfo carries.
	    IssuerAndSerialNumber raiz = new IssuerAndSerialNumber(certificado.getIssuer(), certificado.getSerialNumber() );

	    // The braceless if holds the whole inner if/else, so non-matching signers are skipped and
	    // the loop ends early only on a match.
	    for(int i=0; i < signInfos.length ; i++){
		if(signInfos[i].getIssuerAndSerialNumber().equals(raiz))

		    if(verificaSignerInfo(contenido, certificado, signInfos[i])){
			out.write(contenido);
			return true;
		    }else
			return false;
	    }
	    return false;
	}
	return false; 
    }
	    
    /**
     * Decodes the stored SignedData's certificate set, or the given set when nothing is stored;
     * the argument is ignored whenever signedData is set. A null set yields an empty array via the
     * caught NullPointerException, so callers can test the length. Each element must be a
     * DERSequence.
     */
    public X509CertificateStructure[] extraerCertificados(ASN1Set certificados)
  throws IOException, SgiCriptoException{

	X509CertificateStructure[] certs = null;
	ASN1Set set = null;

	if(signedData != null)
	    set = signedData.getCertificates();
	else if(certificados != null)
		 set = certificados;


	try{
	    certs = new X509CertificateStructure[set.size()];
	    for(int i = 0; i < certs.length;i++){
		DERSequence seq = (DERSequence) set.getObjectAt(i);
		certs[i] = new X509CertificateStructure(seq);
	    }
	}catch(NullPointerException e){
	    certs = new X509CertificateStructure[0];
	}catch(Throwable t){
	}
	return certs;
    }

    /**
     * Each element must be a DERSequence; any other encoding throws ClassCastException.
     */
    protected static SignerInfo[] toSignerInfoArray(ASN1Set s){
	SignerInfo[] siArray = new SignerInfo[s.size()];
	for(int i=0; i < siArray.length ; i++){
	    DERSequence dseq = (DERSequence) s.getObjectAt(i);
	    siArray[i] = new SignerInfo(dseq);
	}
	return siArray; 
    }

    /**
     * Builds a version 1 SignerInfo with neither authenticated nor unauthenticated attributes, so
     * the encrypted digest covers the raw content read from contenido. The key algorithm is always
     * rsaEncryption with null parameters, and the signer is named by the certificate's issuer and
     * serial.
     */
    public SignerInfo getSignerInfo(X509CertificateStructure certificado, SgiLlavePrivada criptoKit,
			   AlgorithmIdentifier algoritmoDigesto, BufferedInputStream contenido) 
	throws IOException, SgiCriptoException{

	DERInteger version=new DERInteger(1);
	
	IssuerAndSerialNumber emisor = new IssuerAndSerialNumber(certificado.getIssuer(),
		    certificado.getSerialNumber());
        AlgorithmIdentifier llaveAlgId = 
    	new AlgorithmIdentifier( PKCSObjectIdentifiers.rsaEncryption, null);

	byte[] firma = getEncryptedDigest(contenido, algoritmoDigesto, criptoKit);
	DEROctetString encryptedDigest = new DEROctetString(firma);





	System.out.println("getSignerInfo");

	SignerInfo signInfos = new SignerInfo(version,emisor,
			algoritmoDigesto, null, llaveAlgId, encryptedDigest,null);

	return signInfos;
    }

    /**
     * Pairs certificate i, key i and algorithm i for each key, all reading the same stream, which
     * getEncryptedDigest rewinds after each read. Returns null when there are no keys or when the
     * certificate and key counts differ; algoritmosId needs at least as many entries as there are
     * keys. With two keys, the content is read and hashed twice.
     */
    public ASN1EncodableVector getSignerInfos(ASN1EncodableVector certificados, SgiLlavePrivada criptoKit[],
				    ASN1EncodableVector algoritmosId, BufferedInputStream contenido)
				    throws IOException, SgiCriptoException{

	ASN1EncodableVector signerInfos = null;
	if(criptoKit.length > 0 && certificados.size() == criptoKit.length){
	    signerInfos=new ASN1EncodableVector();
	    for(int i=0; i < criptoKit.length; i++){
		signerInfos.add(getSignerInfo((X509CertificateStructure) certificados.get(i),
				 criptoKit[i],  (AlgorithmIdentifier) algoritmosId.get(i), 
				 contenido));
	    }
	}
	System.gc();
	return signerInfos;
    }

    /**
     * Signs with each certificate and key pair (SHA-1, provider BC), embeds every certificate, and
     * encapsulates the content. The output is collected in memory and parsed back into a
     * CMSSignedData, so the whole structure must fit in memory. Failures become SgiCriptoException
     * with code 6000 and a prefix naming the failing step.
     */
    public CMSSignedData getSignedData (SgiCertificado certs[],
		             SgiLlavePrivada llaves[],
	   		     int algoritmos[],
                             InputStream contenido)
			     throws SgiCriptoException {

	try {

	    ByteArrayOutputStream boas = new ByteArrayOutputStream();


            List intermediateCerts = new ArrayList();
	    CertStore certStore = CertStore.getInstance("Collection",
		new CollectionCertStoreParameters(intermediateCerts), "BC");

            org.bouncycastle.cms.CMSSignedDataStreamGenerator cmsGen = new org.bouncycastle.cms.CMSSignedDataStreamGenerator();

	    for (int i=0;i<certs.length;i++) {

		X509Certificate pbCert = certs[i].getX509_Certificate();

		intermediateCerts.add(pbCert);
           
                cmsGen.addSigner(llaves[i].getLlave(), pbCert, CMSSignedGenerator.DIGEST_SHA1, "BC");
	    }

	    cmsGen.addCertificatesAndCRLs(certStore);

	    OutputStream sigOut = cmsGen.open(boas,true);

	    org.bouncycastle.util.io.Streams.pipeAll(contenido, sigOut);

	    sigOut.close();

	    BufferedInputStream bin = new BufferedInputStream(new ByteArrayInputStream(boas.toByteArray()));

	    return new CMSSignedData(bin);

	} catch (IOException ioex) {

	    throw new SgiCriptoException("Error IO. " + ioex.getMessage(), 6000);

	} catch (CertStoreException csex) {

	    throw new SgiCriptoException ("Error en el certStore. " + csex.getMessage(), 6000);

	} catch (CMSException csgx) {

	    throw new SgiCriptoException ("Error al generar el sobre. " + csgx.getMessage(), 6000);

	} catch (NoSuchAlgorithmException nsaex) {

	    throw new SgiCriptoException("No se encontró algoritmo. " + nsaex.getMessage(), 6000);

	} catch (NoSuchProviderException nspex) {

	    throw new SgiCriptoException("No se cargo el proveedor. " + nspex.getMessage(), 6000);

	} catch (InvalidKeyException ikex) {

	    throw new SgiCriptoException("Llave inválida. " + ikex.getMessage(), 6000);

	} catch (InvalidAlgorithmParameterException iapex) {

	    throw new SgiCriptoException("Parametros del algoritmo invalidos. " + iapex.getMessage(), 6000);

	} catch (IllegalArgumentException iaex) {

	    throw new SgiCriptoException("Argumentos inválidos. " + iaex.getMessage(), 6000);
	}

    }

}
