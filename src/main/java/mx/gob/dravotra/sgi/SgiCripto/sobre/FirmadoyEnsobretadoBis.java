/*
 * Encodes a PKCS#7 signedAndEnvelopedData ContentInfo from parts built elsewhere: the constructor
 * only stores them, and getEncoded wraps them in the outer OID plus explicit [0] structure.
 */
package mx.gob.dravotra.sgi.SgiCripto.sobre;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class FirmadoyEnsobretadoBis {
    
  private DERInteger version = null;
  private ASN1Set recipientInfos = null;
  private ASN1Set digestAlgorithms = null;
  private ASN1Sequence encryptedContentInfo = null;
  private ASN1Set certificates = null;
  private ASN1Set signerInfos = null;
  /**
   * Holds the result of the last getEncoded call; each call rebuilds it.
   */
  private DERSequence encoded = null;

    public FirmadoyEnsobretadoBis( DERInteger version, ASN1Set recipientInfos,
					 ASN1Set digestAlgorithms, ASN1Sequence encryptedContentInfo, 
					 ASN1Set certificates, ASN1Set signerInfos){
	this.version = version;
	this.recipientInfos = recipientInfos;
	this.digestAlgorithms = digestAlgorithms;
	this.encryptedContentInfo = encryptedContentInfo;
	this.certificates = certificates;
	this.signerInfos = signerInfos;
    }

    /**
     * Fields are written in the order version, recipientInfos, digestAlgorithms,
     * encryptedContentInfo, certificates, signerInfos; certificates must be non-null.
     */
    public byte[] getEncoded(){
	ASN1EncodableVector encVector = new ASN1EncodableVector();
	ASN1EncodableVector encVector2 = new ASN1EncodableVector();
	ASN1EncodableVector encCertificates = new ASN1EncodableVector();
	encVector2.add(version);
	encVector2.add(recipientInfos);
	encVector2.add(digestAlgorithms);
	encVector2.add(encryptedContentInfo);
	for(int i=0; i < certificates.size() ;i++)
	    encCertificates.add(certificates.getObjectAt(i));
	DERSequence certificatesSequence = new DERSequence(encCertificates);
	// false means implicit tagging, so the [0] tag replaces the SEQUENCE tag, and the certificates
	// keep the order they have in the set.
	encVector2.add(new DERTaggedObject(false, 0, certificatesSequence));
	encVector2.add(signerInfos);

	encVector.add(PKCSObjectIdentifiers.signedAndEnvelopedData);
	// true makes this an explicit [0], the content field of the outer ContentInfo.
	encVector.add(new DERTaggedObject(true,0, new DERSequence(encVector2) ));
	encoded = new DERSequence(encVector);
	return encoded.getDEREncoded();
    }
    
}
