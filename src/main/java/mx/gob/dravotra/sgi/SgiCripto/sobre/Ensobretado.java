/*
 * Builds and opens CMS (PKCS#7) enveloped data, where a random symmetric key encrypts the content
 * and is itself encrypted for each recipient certificate. Generation has two routes.
 * generaEnsobretadoMod and getEnvelopedData hand the work to Bouncy Castle's streaming generator.
 * generaEnsobretado assembles the EncryptedContentInfo, RecipientInfo set and EnvelopedData DER
 * structures itself, through the getEncryptedContentInfo, getRecipientsInfo and getEnvelopedData
 * helpers. Opening needs inicia first, which parses the envelope into the shared fields; procesa
 * then finds the caller's RecipientInfo, recovers the session key with the private key and
 * decrypts the content.
 */
package mx.gob.dravotra.sgi.SgiCripto.sobre;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import mx.gob.dravotra.sgi.SgiCripto.AlgSimetrico;
import mx.gob.dravotra.sgi.SgiCripto.CCifrado;
import mx.gob.dravotra.sgi.SgiCripto.CCifradoSimetrico;
import mx.gob.dravotra.sgi.SgiCripto.SgiCertificado;
import mx.gob.dravotra.sgi.SgiCripto.SgiCripto;
import mx.gob.dravotra.sgi.SgiCripto.SgiCriptoException;
import mx.gob.dravotra.sgi.SgiCripto.SgiLlavePrivada;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.util.io.Streams;

public class Ensobretado {

	//Variables de instancia
	private EncryptedContentInfo contentInfo = null;
	/**
	 * Recipient set parsed by inicia; getRecipientsInfo() iterates it, so calling that method
	 * before inicia throws NullPointerException.
	 */
	private DERSet recipients = null;
	/**
	 * Numeric id of the content-encryption algorithm, set by inicia and used by getLlaveSimetrica
	 * to name the SecretKeySpec algorithm when it receives no EncryptedContentInfo.
	 */
	private int algorithmId;
	/**
	 * Set only by inicia; procesa refuses to run while it is false and throws code 2001.
	 */
	private boolean started = false;
	
	//Recibe un ASN1Sequence que contiene EncryptedContentInfo + recipients.  
	//En este metodo se obtiene el EncryptedContentInfo y el RecipientInfo
	public boolean inicia(DEREncodable dEREncodable) throws SgiCriptoException
	{
		// The argument must be an ASN1Sequence holding the EnvelopedData fields, otherwise this
		// cast throws ClassCastException; the recipient set must likewise be a DERSet for the cast
		// below.
		ASN1Sequence aSN1Sequence = (ASN1Sequence)dEREncodable;
		EnvelopedData sobre = new EnvelopedData(aSN1Sequence);
		contentInfo = sobre.getEncryptedContentInfo();
		recipients = (DERSet)sobre.getRecipientInfos();
		// Resolved at parse time so that procesa can name the session key without reading the
		// content info again.
		algorithmId = getAlgorithmId(contentInfo);
		// Every path that reaches here returns true; failures arrive only as exceptions.
		started = true;
		return true;
	}
	
	/**
	 * Decrypts the parsed envelope for the holder of the given certificate and private key, then
	 * writes the plain bytes to os in one write without closing it. The certificate's issuer and
	 * serial number select the RecipientInfo. Passing null as eCI makes getLlaveSimetrica use the
	 * algorithmId stored by inicia.
	 */
	public void procesa(X509CertificateStructure X509_Certificate, SgiLlavePrivada pkeyPriv, OutputStream os) throws SgiCriptoException, IOException
	{
		if(!started)
			throw new SgiCriptoException("Sobre no iniciado.", 2001);
		// Rewraps each parsed entry as a RecipientInfo, the type getLlaveSimetrica casts each
		// element to.
		ASN1EncodableVector dERSequences = getRecipientsInfo();
		Key sLlaveSimetrica = getLlaveSimetrica(X509_Certificate,pkeyPriv,dERSequences,null);
		// The whole content is decrypted in memory before anything is written to os.
		byte[] pBytesClaro = getContent(sLlaveSimetrica, contentInfo);
		os.write(pBytesClaro);
	}
	
	/**
	 * Streaming route: the Bouncy Castle generator creates the session key, adds a key-transport
	 * RecipientInfo for each certificate and encrypts plano as it is piped through. The envelope
	 * goes to ensobretado. Needs the "BC" provider; provider, algorithm, CMS and I/O failures
	 * become codes 2002, 2003, 2005 and 2006.
	 */
	public void generaEnsobretadoMod(SgiCertificado[] sCertificados, int algoritmo, InputStream plano, OutputStream ensobretado) 
															throws SgiCriptoException
	{
		try
		{
			CMSEnvelopedDataStreamGenerator envelopedDataGenerator;
			envelopedDataGenerator = new CMSEnvelopedDataStreamGenerator();
			
			for(int i = 0; i < sCertificados.length; i++)
			{
				envelopedDataGenerator.addKeyTransRecipient(sCertificados[i].getX509_Certificate());
			}
			// The algorithm number is mapped to its OID string, and the returned stream encrypts
			// whatever is written to it.
			OutputStream OutputStream = envelopedDataGenerator.open(ensobretado, AlgSimetrico.getAlgoritmoObjId(algoritmo).getId(), "BC");
			Streams.pipeAll(plano, OutputStream);
			// Closing flushes the final cipher block and completes the envelope structure; without
			// it the output is left unfinished.
			OutputStream.close();
		}
		catch(NoSuchProviderException nspe)
		{
			throw new SgiCriptoException("No se encontro algoritmo. " + nspe.getMessage(), 2002);
		}
		catch(NoSuchAlgorithmException nsae)
		{
			throw new SgiCriptoException("No se encontro algoritmo. " + nsae.getMessage(), 2003);
		}
		catch (CMSException nvpe) 
		{
			throw new SgiCriptoException("Error al crear el sobre. " + nvpe.getMessage(), 2005);
		}
		catch (IOException ioe) 
		{ 
			throw new SgiCriptoException("Error IO. " + ioe.getMessage(), 2006);
		}
	}

	//Genera el sobre ensobretado (escribe el sobre ensobretado en el OutputStream)
	//Argumentos: sCertificados (arreglo de certificados), algoritmo (algoritmo simétrico),
	//plano (InputStream plano), ensobretado (OutputStream ensobretado)
	public void generaEnsobretado(SgiCertificado[] sCertificados, int algoritmo, InputStream plano, OutputStream ensobretado) 
															throws SgiCriptoException
	{
		//Se genera la llave simétrica.
		Key llaveSimetrica = generaLlaveSimetrica(algoritmo);
		// The content is read fully and encrypted before the recipient infos are built, and both
		// steps use the same freshly generated key.
		DERSequence eCI = getEncryptedContentInfo(plano,llaveSimetrica, algoritmo);
		
		// Each recipient gets its own copy of the session key, encrypted with its certificate.
		ASN1EncodableVector sInfo = getRecipientsInfo(sCertificados,algoritmo, llaveSimetrica);
		
		// Combines the version, the recipient set and the encrypted content into the EnvelopedData
		// body.
		DERSequence eDSeq = getEnvelopedData(sInfo,eCI);
		
		DEREncodableVector ci;
		ci = new ASN1EncodableVector();
		
		// Wraps the EnvelopedData in a ContentInfo: the envelopedData OID followed by the body
		// under an explicit [0] tag.
		ci.add(PKCSObjectIdentifiers.envelopedData);
		ci.add(new DERTaggedObject(true, 0, eDSeq));
		ASN1Encodable content = new DERSequence(ci);
		
		try
		{
			// The whole DER encoding is written at once and the output stream is closed here, so
			// callers cannot append to it; write errors become code 2003.
			ensobretado.write(content.getDEREncoded());
			ensobretado.close();
			
		} 
		catch (IOException ioe) 
		{ 
			throw new SgiCriptoException("Error al escribir en la salida. " + ioe.getMessage(), 2003);
		}
	}

	/**
	 * Same generation as generaEnsobretadoMod, but into a memory buffer that is then parsed back
	 * into a CMSEnvelopedData for the caller. The whole envelope is therefore held in memory;
	 * failures map to codes 2007 to 2010.
	 */
	public CMSEnvelopedData getEnvelopedData(SgiCertificado[] sCertificados, int algoritmo, 
																  InputStream plano) throws SgiCriptoException
	{		
		try
		{
			ByteArrayOutputStream ensobretado = new ByteArrayOutputStream();
			CMSEnvelopedDataStreamGenerator envelopedDataGenerator;
			envelopedDataGenerator = new CMSEnvelopedDataStreamGenerator();
			
			for(int i = 0; i < sCertificados.length; i++)
			{
				envelopedDataGenerator.addKeyTransRecipient(sCertificados[i].getX509_Certificate());
			}
			OutputStream OutputStream = envelopedDataGenerator.open(ensobretado, AlgSimetrico.getAlgoritmoObjId(algoritmo).getId(), "BC");
			Streams.pipeAll(plano, OutputStream);
			OutputStream.close();
			
			// Reparsing the generated bytes yields the returned object; a parse failure arrives as
			// CMSException, code 2009.
			InputStream input = new BufferedInputStream
									(new ByteArrayInputStream(ensobretado.toByteArray()));
			
			CMSEnvelopedData ensobretado2 = null;
			ensobretado2 = new CMSEnvelopedData(input);
			return ensobretado2;
		}
		catch (NoSuchAlgorithmException ex)
		{
			throw new SgiCriptoException("No se encontro el algoritmo. " + ex.getMessage(), 
					2007);
		}
		catch (NoSuchProviderException nspe)
		{
			throw new SgiCriptoException("No se cargó proveedor. " + nspe.getMessage(), 
					2008);
		}
		catch (CMSException keyTransRecipient)
		{
			throw new SgiCriptoException("No se creo el sobre ensobretado. " + keyTransRecipient.getMessage(),
					2009);
		}
		catch (IOException ioe)
		{
			throw new SgiCriptoException("Error IO. " + ioe.getMessage(), 
					2010);
		}
	}
	
	
	//Regresa un vector con la información de los receptores.
	//Argumentos: sCertificados (arreglo de certificados), algoritmo (algoritmo simétrico),
	//llaveSimetrica (la llave simétrica generada)
	public ASN1EncodableVector getRecipientsInfo(SgiCertificado[] sCertificados,int algoritmo, 
			Key llaveSimetrica) throws SgiCriptoException
	{
		// Builds one KeyTransRecipientInfo per certificate in array order; an empty array gives an
		// empty vector.
		ASN1EncodableVector info = new ASN1EncodableVector();
		// The loop reads cs.get(i) alongside sCertificados[i], so it relies on both holding the
		// certificates in the same order.
		DEREncodableVector cs = Util.certificados(sCertificados);
		// Every recipient is labelled rsaEncryption with null parameters, whatever the
		// certificate's key type.
		AlgorithmIdentifier keyEncAlg = new AlgorithmIdentifier
											(PKCSObjectIdentifiers.rsaEncryption, null);
		for(int i = 0; i < sCertificados.length; i++)
		{
			// A new stream for each recipient, because a ByteArrayInputStream that has been read
			// once is left at its end.
			InputStream plano = new ByteArrayInputStream(llaveSimetrica.getEncoded());
			CCifrado cifrador = SgiCripto.inicia(sCertificados[i], null);
			ByteArrayOutputStream cifrado = new ByteArrayOutputStream();
			cifrador.cifra(plano,cifrado);
			X509CertificateStructure X509_Certificate = (X509CertificateStructure)cs.get(i);
			DEROctetString encryptedKey = new DEROctetString(cifrado.toByteArray());
			// The recipient is identified by issuer name and serial number, the pair that
			// getLlaveSimetrica later matches against.
			IssuerAndSerialNumber issuerAndSerialNumber = 
				new IssuerAndSerialNumber(X509_Certificate.getIssuer(),
						X509_Certificate.getSerialNumber().getValue());
			RecipientIdentifier rid = new RecipientIdentifier(issuerAndSerialNumber);
			KeyTransRecipientInfo info2 = 
					new KeyTransRecipientInfo(
					rid,keyEncAlg,encryptedKey);
			RecipientInfo info3 = new RecipientInfo(info2);
			info.add(info3);
		}
		return info;
	}
	
	//Regresa un DER con información del contenido cifrado
	//Argumentos: llaveSimetrica (llave simétrica generada), algoritmo (algoritmo simétrico)
	public DERSequence getEncryptedContentInfo(InputStream plano, Key llaveSimetrica, int algoritmo) throws SgiCriptoException
	{
		// Reads all of plano into memory and encrypts it with llaveSimetrica using the PKCS#7
		// setup for algoritmo. The cipher's IV is stored as the algorithm parameters so that the
		// receiver can decrypt.
		CCifradoSimetrico cifradorSimetrico = new CCifradoSimetrico();
		cifradorSimetrico.iniciaPk7(algoritmo);
		byte [] cifrado;
		try 
		{
			byte[] pBytes = Streams.readAll(plano);
			cifrado = cifradorSimetrico.cifrarPk7(llaveSimetrica, pBytes);
		}
		catch (IOException ioe)
		{
			throw new SgiCriptoException("Sobre no iniciado.",2004);
		}
		
		// The IV is read from the same cipher object after encryption, so it matches the
		// ciphertext.
		byte[] sIV = cifradorSimetrico.getPk7IV();
		//Recibe el identificador del algoritmo simétrico y el vector pk7.
		AlgorithmIdentifier algId = new AlgorithmIdentifier(AlgSimetrico.getAlgoritmoObjId(algoritmo),new DEROctetString(sIV));
		//Recibe el algoritmo identifier (algId) y el bytearray con el bytearray generado.
		return getEncryptedContentInfo(algId,cifrado);
	}
	
	//Regresa seq con el algId y un DERTaggedObject con cifrado (bytearray).
	//Argumentos:
	//algId: Identificador del algoritmo simétrico.
	//cifrado: Bytearray del contenido cifrado.
	public DERSequence getEncryptedContentInfo(AlgorithmIdentifier algId, byte[] cifrado)
	{

		// Builds the EncryptedContentInfo fields in order: content type data, the algorithm with
		// its IV, then the ciphertext.
		DEREncodableVector ci;
		ci = new ASN1EncodableVector();
		
		ci.add(PKCSObjectIdentifiers.data);
		ci.add(algId);
		// Implicit tagging (false) replaces the OCTET STRING tag with [0], the form the
		// encryptedContent field takes.
		ci.add(new DERTaggedObject(false, 0, new DEROctetString(cifrado)));
		DERSequence seq;
		seq = new DERSequence(ci);
		
		return seq;	
	}
	
	//Regresa un DERSequence.
	//Argumentos:
	//sInfo: Las información de los receptores.
	//ci: Directamente de DERSecuence = getEncryptedContentInfo();
	public DERSequence getEnvelopedData(ASN1EncodableVector sInfo , DERSequence eCI)
	{
		DEREncodableVector envelopedData;
		envelopedData = new ASN1EncodableVector();
		
		// Version 0, which matches issuer-and-serial recipients and the absence of originator
		// information.
		envelopedData.add(new DERInteger(0));
		envelopedData.add(
		new DERSet(sInfo));
		envelopedData.add(eCI);
		DERSequence seq;
		seq = new DERSequence(envelopedData);
		return seq;
	}

	
	/**
	 * Element 0 of the algorithm entry is passed to KeyGenerator as the algorithm name, and
	 * element 2 is parsed as the key size. A missing algorithm becomes code 2005; a non-numeric
	 * size throws an unchecked NumberFormatException.
	 */
	public Key generaLlaveSimetrica(int algoritmo) throws SgiCriptoException
	{
		KeyGenerator generator;
		try
		{
			String algoritmos[]= AlgSimetrico.getAlgoritmo(algoritmo);
			generator = KeyGenerator.getInstance(algoritmos[0]);
			generator.init(Integer.parseInt(algoritmos[2]));
			Key llaveSimetrica = generator.generateKey();
			return llaveSimetrica;
		}
		catch ( NoSuchAlgorithmException e ) 
		{
			throw new SgiCriptoException("Algoritmo no encontrado. " + e.getMessage(), 2005);
		}
	}
	
	//Obtiene la llave simétrica generada al inicio del proceso del desensobretado.
	public Key getLlaveSimetrica(X509CertificateStructure X509_Certificate, 
								 SgiLlavePrivada pkeyPriv,ASN1EncodableVector recipients, 
								 EncryptedContentInfo eCI)  throws SgiCriptoException
	{
		//Here we know which recipient applies to us.  Extract and decrypt 
		//the session key.
		ASN1OctetString encKey = null;
		
		// This identifier is compared against each recipient's rid to find the entry meant for
		// this certificate.
		IssuerAndSerialNumber issAndSer = new IssuerAndSerialNumber
														(X509_Certificate.getIssuer(),
														X509_Certificate.getSerialNumber().getValue());
		
		//Se busca el "recipient" adecuado en el bucle "for".
		for(int i = 0 ; i < recipients.size(); i++) 
		{
			// The entries must already be RecipientInfo objects, as getRecipientsInfo() produces
			// them.
			RecipientInfo ri = (RecipientInfo)recipients.get(i);
			// The KeyTransRecipientInfo is read by position: index 1 is the issuer-and-serial rid
			// and index 3 the encrypted key. A recipient identified another way fails the sequence
			// cast.
			ASN1Sequence ikt = ASN1Sequence.getInstance(ri.toASN1Object());
			boolean isCorrect = Util.verifUser(issAndSer, new IssuerAndSerialNumber(
			                    (ASN1Sequence)ikt.getObjectAt(1)));	
					    
			if ( isCorrect )
			{
				// The first matching recipient wins, and any later duplicate is ignored.
				encKey = (DEROctetString)ikt.getObjectAt(3);
				break;
			}
		}
		//Aquí termina el bucle
		if(encKey == null )
		{
			// Thrown with code 2007 when no recipient matches the certificate.
			throw new SgiCriptoException("El certificado dado no se encuentra entre los destinatarios.", 2007);
		}
		// The private key decrypts the session key recovered from the matching recipient.
		CCifrado cifrador = SgiCripto.inicia(null, pkeyPriv); 
		
		ByteArrayOutputStream cifrado = new ByteArrayOutputStream();
		cifrador.descifra(encKey.getOctetStream(),cifrado);
		
		if(eCI != null)
		{
			// A supplied eCI overwrites the stored algorithmId, so later calls on this object also
			// see the new value.
			this.algorithmId = getAlgorithmId(eCI);
		}
		
		// The decrypted bytes become the key, named by element 0 of the algorithm entry.
		Key llaveSimetrica = new SecretKeySpec(cifrado.toByteArray(),AlgSimetrico.getAlgoritmo(algorithmId)[0]);
		return llaveSimetrica;
	}
	
	
	//Obtiene el byteClaro después de hacer el descifrado del ASN1.
	public byte[] getContent(Key key, EncryptedContentInfo eCI) throws SgiCriptoException
	{
		//Generate a cipher for the given algorithm.
		//Then return the content now we know who we are.
		AlgorithmIdentifier encAlg = eCI.getContentEncryptionAlgorithm();
		// The parameters must be an OCTET STRING holding the IV, as getEncryptedContentInfo writes
		// them; absent parameters throw NullPointerException.
		ASN1OctetString encConOctets = (DEROctetString)encAlg.getParameters().getDERObject();
		
		int algoritmo = AlgSimetrico.getAlgoritmoId(encAlg);
		
		byte eIV[] = encConOctets.getOctets();
		
		//Inicia la clase CCifradoSimétrico() para que este base la información que se recibió.
		CCifradoSimetrico cifradorSimetrico = new CCifradoSimetrico();
		cifradorSimetrico.iniciaPk7(algoritmo);
		// The whole ciphertext is decrypted in one call, using the IV read from the parameters.
		byte[] pBytes = cifradorSimetrico.descifrarPk7(key, eIV, eCI.getEncryptedContent().getOctets());
		
		return pBytes;
	}
	
	//Genera un ASN1EncodableVector con la información de los recipients.
	//Funciona similar al getRecipientsInfo
	public ASN1EncodableVector getRecipientsInfo()
	{
		// Reads the recipients field, so inicia must run first.
		ASN1EncodableVector info = new ASN1EncodableVector();
		
		for(int i = 0; i < recipients.size(); i++)
		{
			DEREncodable rInfo = recipients.getObjectAt(i);
			
			// Each element is re-parsed from its DER object into a RecipientInfo.
			info.add(new RecipientInfo(rInfo.getDERObject()));
		}
		return info;
	}
	
	//Obtiene el identificador del algoritmo.
	private static int getAlgorithmId(EncryptedContentInfo eCI)  throws SgiCriptoException
	{
		// Shared by inicia and getLlaveSimetrica to turn the content algorithm into its numeric
		// id.
		AlgorithmIdentifier sAlgorithm = eCI.getContentEncryptionAlgorithm();
		return AlgSimetrico.getAlgoritmoId(sAlgorithm);
	}

	/**
	 * Variant that takes an encoded algorithm sequence and tagged ciphertext as they are; the tag
	 * of taggedES is not checked.
	 */
	public DERSequence getEncryptedContentInfo(ASN1Sequence sAlgorithm,DERTaggedObject taggedES)
	{
		DEREncodableVector ci;
		ci = new ASN1EncodableVector();
		
		ci.add(PKCSObjectIdentifiers.data);
		ci.add(sAlgorithm);
		ci.add(taggedES);
		DERSequence seq;
		seq = new DERSequence(ci);
		
		return seq;
		
	}
}
