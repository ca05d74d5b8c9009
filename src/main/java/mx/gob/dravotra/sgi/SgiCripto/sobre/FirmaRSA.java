/*
 * Produces and reverses raw RSA signatures over a digest. getFirmaCifrada wraps the digest and its
 * algorithm in a DigestInfo and encrypts the DER bytes with the private key through CCifrado.
 * getFirmaPlana decrypts a signature with the certificate and returns only the digest bytes.
 * Callers compare those bytes against their own digest.
 */
package mx.gob.dravotra.sgi.SgiCripto.sobre;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import mx.gob.dravotra.sgi.SgiCripto.CCifrado;
import mx.gob.dravotra.sgi.SgiCripto.SgiCertificado;
import mx.gob.dravotra.sgi.SgiCripto.SgiCripto;
import mx.gob.dravotra.sgi.SgiCripto.SgiCriptoException;
import mx.gob.dravotra.sgi.SgiCripto.SgiLlavePrivada;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

public class FirmaRSA implements DelegadoDeFirmas 
{	
	public FirmaRSA()
	{}
	
	public byte[] getFirmaPlana(byte[] firma, SgiCertificado certificado) throws IOException, SgiCriptoException
	{
		CCifrado cifrador = SgiCripto.inicia(certificado, null);
		
		// The signature is decrypted with the certificate's public key.
		ByteArrayInputStream cifrado = new ByteArrayInputStream(firma);
		ByteArrayOutputStream plano = new ByteArrayOutputStream();
		cifrador.descifra(cifrado,plano);
		
		// The decrypted block must parse as a DigestInfo sequence, otherwise parsing throws; the
		// digest algorithm inside is discarded.
		DigestInfo infDig = new DigestInfo(ASN1Sequence.getInstance((ASN1Object.fromByteArray(plano.toByteArray()))));
		
		return infDig.getDigest();
	}
	
	public byte[] getFirmaCifrada(byte[] plano, AlgorithmIdentifier digestAlgID,
							 SgiLlavePrivada pkey) 
			throws IOException, SgiCriptoException
	{
		CCifrado cifrador = SgiCripto.inicia(null, pkey);
		
		// plano is an already computed digest value, not the message itself.
		DigestInfo signature = new DigestInfo(digestAlgID, plano);
		byte[] doSignature = (signature.getDEREncoded());		
		
		ByteArrayInputStream inicial = new ByteArrayInputStream(doSignature);
		ByteArrayOutputStream sigmadata = new ByteArrayOutputStream();
		
		cifrador.cifra(inicial,sigmadata);
		
		return sigmadata.toByteArray();
	}
}
