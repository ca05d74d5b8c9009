/*
 * Passes both signature operations unchanged to FirmaRSA. It adds setParametros, which prepares a
 * symmetric cipher from an EncryptedContentInfo's algorithm.
 */
package mx.gob.dravotra.sgi.SgiCripto.sobre;

import java.io.IOException;
import java.security.Key;

import mx.gob.dravotra.sgi.SgiCripto.AlgSimetrico;
import mx.gob.dravotra.sgi.SgiCripto.CCifradoSimetrico;
import mx.gob.dravotra.sgi.SgiCripto.SgiCertificado;
import mx.gob.dravotra.sgi.SgiCripto.SgiCriptoException;
import mx.gob.dravotra.sgi.SgiCripto.SgiLlavePrivada;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class FirmaSimetrica extends FirmaRSA 
{
	/**
	 * Null until setParametros runs; each call replaces it with a fresh instance.
	 */
	private CCifradoSimetrico cipher = null;
	
	public FirmaSimetrica()
	{}

	
	public byte[] getFirmaPlana(byte[] firma, SgiCertificado certificado) throws IOException, 
																	   SgiCriptoException
	{
		return super.getFirmaPlana(firma, certificado);
	}
	
	
	public byte[] getFirmaCifrada(byte[] plano, AlgorithmIdentifier digAlgorithm, 
								  SgiLlavePrivada pkey) 
				throws IOException, SgiCriptoException
	{
		return super.getFirmaCifrada(plano, digAlgorithm, pkey);
	}
	
	/**
	 * The algorithm parameters must be an OCTET STRING, or the cast throws ClassCastException. The
	 * cipher is then set up for the algorithm id resolved from encAlg.
	 */
	public void setParametros(Key key, EncryptedContentInfo eCI) throws SgiCriptoException
	{
		AlgorithmIdentifier encAlg = eCI.getContentEncryptionAlgorithm();
		DEROctetString encConOctets = (DEROctetString)encAlg.getParameters().getDERObject();
		
		int algoritmo = AlgSimetrico.getAlgoritmoId(encAlg);
		byte eIV[] = encConOctets.getOctets();
		this.cipher = new CCifradoSimetrico();
		cipher.iniciaPk7(algoritmo);

	}

}
