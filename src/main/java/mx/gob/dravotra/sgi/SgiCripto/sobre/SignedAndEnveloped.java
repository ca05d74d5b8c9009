package mx.gob.dravotra.sgi.SgiCripto.sobre;

import java.io.IOException;

import mx.gob.dravotra.sgi.SgiCripto.SgiCriptoException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Esta clase es encargada de construir un objeto sobre (SobreCifrado, SobreFirmado), 
 * cuyo contenido esta firmado y cifrado. 
 */
public class SignedAndEnveloped {

	/**
	 * Constructor del objeto SignedAndEnveloped
	 * @param p_version
	 * @param p_recipientInfos
	 * @param p_digestAlgorithms
	 * @param p_encryptedContentInfo
	 * @param p_certificados
	 * @param p_signerInfos
	 */
	public SignedAndEnveloped(DERInteger p_version, ASN1Set p_recipientInfos,
			ASN1Set p_digestAlgorithms,
			EncryptedContentInfo p_encryptedContentInfo,
			ASN1Set p_certificados, ASN1Set p_signerInfos) {
		
		version = p_version;
		recipientInfos = p_recipientInfos;
		digestAlgorithms = p_digestAlgorithms;
		encryptedContentInfo = p_encryptedContentInfo;
		certificados = p_certificados;
		signerInfos = p_signerInfos;
		
	}

	/**
	 * Este constructor recibe una representacion DER y la convierte a una estructura de SignedAndEnveloped
	 * @param p_der
	 * @throws IOException
	 * @throws SgiCriptoException si el sobre esta mal formado
	 */
	public SignedAndEnveloped(DEREncodable p_der) throws IOException, SgiCriptoException {
		// Expects the inner SignedAndEnvelopedData sequence, not the ContentInfo wrapper that
		// getEncoded returns. An element of another type fails with ClassCastException, not
		// SgiCriptoException.
		contentInfo = (DERSequence)p_der;
		version = (DERInteger)contentInfo.getObjectAt(0);
		recipientInfos = (ASN1Set)contentInfo.getObjectAt(1);
		digestAlgorithms = (ASN1Set)contentInfo.getObjectAt(2);
		encryptedContentInfo = new EncryptedContentInfo((DERSequence)contentInfo.getObjectAt(3));
		// Certificates sit under an implicit [0] tag, so the set is read with explicit=false,
		// matching how getEncoded writes them.
		certificados = ASN1Set.getInstance((ASN1TaggedObject)contentInfo.getObjectAt(4), false);
		//Los signerInfos estan en la posicion 6 si hay CRLs, si no en la 5
		if(contentInfo.size() == 7)
			signerInfos = (ASN1Set)contentInfo.getObjectAt(6);
		else if(contentInfo.size() == 6)
			signerInfos = (ASN1Set)contentInfo.getObjectAt(5);
		else
			throw new SgiCriptoException("Sobre mal formado.", 7000);
	}

	/**
	 * Obtiene el numero de version de la estructura SignedAndEnveloped
	 * @return
	 */
	public DERInteger getVersion() {
		return this.version;
	}
	
	/**
	 * Obtiene los certificados de la estructura SignedAndEnveloped
	 * @return
	 */
	public ASN1Set getCertificados() {
		return this.certificados;
	}

	/**
	 * Obtiene la informacion del firmante de la estructura SignedAndEnveloped
	 * @return
	 */
	public ASN1Set getSignerInfos() {
		return this.signerInfos;
	}
	/**
	 * Obtiene la información del receptor de la estructura SignedAndEnveloped
	 * @return
	 */
	public ASN1EncodableVector getRecipientInfos(){
		// A new vector is built on each call. An empty recipient set yields an empty vector.
		ASN1EncodableVector recipientUnif = new ASN1EncodableVector();
		for(int i = 0; i < recipientInfos.size(); i++)
			recipientUnif.add(new RecipientInfo(recipientInfos.getObjectAt(i).getDERObject())); 
		return(recipientUnif);
	}

	/**
	 * Obtiene el objeto EncryptedContentInfo de la estructura SignedAndEnveloped
	 * @return
	 */
	public EncryptedContentInfo getEncryptedContentInfo() {
		return this.encryptedContentInfo;
	}
	
	/**
	 * Devuelve el objeto SignedAndEnveloped en bytes. 
	 * @return El objeto ASN.1 del SignedAndEnveloped en bytes.
	 */
	public byte[] getEncoded(){
		ASN1EncodableVector sobreUnif, sobreFirmadoUnif = new ASN1EncodableVector();
		ASN1EncodableVector signedAndEnvelopedUnif = new ASN1EncodableVector();

		// Elements go in the fixed PKCS#7 order: version, recipients, digest algorithms, encrypted
		// content, certificates, signers. Reordering breaks readers that index by position,
		// including the DER constructor.
		signedAndEnvelopedUnif.add(version);
		signedAndEnvelopedUnif.add(recipientInfos);
		signedAndEnvelopedUnif.add(digestAlgorithms);
		signedAndEnvelopedUnif.add(encryptedContentInfo);
		sobreUnif = new ASN1EncodableVector();
		for(int i=0; i<certificados.size(); i++)
			sobreUnif.add(certificados.getObjectAt(i));
		// The implicit [0] tag replaces the SEQUENCE tag of the certificate list. No CRL element
		// is written, so the inner sequence always has six elements.
		signedAndEnvelopedUnif.add(new DERTaggedObject(false, 0, new DERSequence(sobreUnif)));
		signedAndEnvelopedUnif.add(signerInfos);

		sobreFirmadoUnif.add(PKCSObjectIdentifiers.signedAndEnvelopedData);
		// The outer ContentInfo pairs the content type OID with the content under an explicit [0]
		// tag.
		sobreFirmadoUnif.add(new DERTaggedObject(true, 0, new DERSequence(signedAndEnvelopedUnif)));

		// Each call rebuilds and replaces contentInfo, so the result always reflects the current
		// fields.
		contentInfo = new DERSequence(sobreFirmadoUnif);
		return contentInfo.getDEREncoded();
		
	}

	
	
	private DERSequence contentInfo = null;
	private DERInteger version = null;
	private ASN1Set recipientInfos = null;
	private ASN1Set digestAlgorithms = null;
	private EncryptedContentInfo encryptedContentInfo = null;
	private ASN1Set certificados = null;
	private ASN1Set signerInfos = null;
	
}
