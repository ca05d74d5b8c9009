package mx.gob.dravotra.sgi.SgiCripto;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.EncryptionScheme;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Esta clase soporta la carga de llaves privadas en formato PKCS#8 
 * cifrado con PBES1 y 2.
 */
public class SgiLlavePrivada
{
	private boolean initialized = false;
	private PrivateKey key = null;
	
	/**
	 * Inicializa una llave privada dentro del objeto.
	 * @param llavePrivada Flujo de bytes de entrada con la informacion de la llave privada.
	 * @param password Contraseña en formato de arreglo de bytes con la que se cifro el archivo.
	 * @throws SgiCriptoException En caso de no incluir el flujo de bytes o la contraseña.
	 */
	public void inicia(InputStream llavePrivada, byte[] password) throws SgiCriptoException
	{
		if( llavePrivada != null && password != null)
		{
			key = readPrivateKey(llavePrivada, password);
			
			try
			{
				llavePrivada.close();
			}
			catch(IOException e)
			{
				throw new SgiCriptoException("Error al cerrar el archivo.", 153);
			}
			initialized = true;
		}
		else
			throw new SgiCriptoException("ParÃ¡metro nulo.", -4);
	}
	
	/**
	 * Obtiene la llave privada cargada en el objeto.
	 * @return Llave privada contenida en el objeto.
	 * @throws SgiCriptoException Si el objeto no se ha iniciado con una llave privada.
	 */
	public PrivateKey getLlave() throws SgiCriptoException
	{
		if (initialized)
			return key;
		else
			throw new SgiCriptoException("Objeto SgiLlavePrivada no inicializado.", 1000);
	}
	
	/**
	 * Obtiene la llave privada como una RSAPrivateKey cargada en el objeto.
	 * @return Llave privada contenida en el objeto como una RSAPrivateKey, o null si el objeto no se ha iniciado.
	 * @throws SgiCriptoException No se lanza en esta implementacion.
	 */
	public RSAPrivateKey getRSAPrivateKey() throws SgiCriptoException
	{
		if (initialized)
			return (RSAPrivateKey)key;
		else
			return null;
	}
	
	/**
	 * Valida la correspondencia con un SgiCertificado.
	 * @param sgiCrt Un SgiCertificado a verificar correspondencia de la llave privada.
	 * @return true si coinciden
	 * @throws SgiCriptoException Ocurre si el objeto no se ha iniciado con una llave privada.
	 */
	public boolean correspondenciaConCertificado(SgiCertificado sgiCrt) throws SgiCriptoException
	{
		boolean ret = false;
		if (initialized)
		{
			if(sgiCrt != null)
			{
				RSAPrivateKey privada = getRSAPrivateKey();
				BigInteger modulo = privada.getModulus();
				if (modulo.compareTo(sgiCrt.getRSAPublicKey().getModulus()) == 0)
					ret = true;
			}
			else
				throw new SgiCriptoException("Objeto de certificado no iniciado.", 1000);
		}
		else
			throw new SgiCriptoException("Objeto SgiLlavePrivada no iniciado.", 1000);
		
		return ret;
	}

	/**
	 * Desencripta la llave de tipo PKCS8 PBES1, versiones que se soportan explicitamente 
	 * en este codigo: 1.2.840.113549.1.5.1, 1.2.840.113549.1.5.3
	 * @param encryptedInfo El objeto EncryptedPrivateKeyInfo de bouncycastle.
	 * @param encryptedPass La contraseña que encripta la llave privada en formato String.
	 * @return El objeto PrivateKeyInfo de bouncycastle, que contiene la estructura de la llave privada.
	 * @throws SgiCriptoException Ocurre si el archivo no contiene estructura PKCS8 Encripted
	 */
	private PrivateKeyInfo decryptPkcs8Pbes1(EncryptedPrivateKeyInfo encryptedInfo, String encryptedPass) throws SgiCriptoException
	{
		byte salt[] = new byte[8];
		try
		{
			AlgorithmIdentifier algId = encryptedInfo.getEncryptionAlgorithm();
			
			String PBEAlgo = algId.getObjectId().getId();

 			final String PKCS5_OID = "1.2.840.113549.1.5";
			
			String oid;
			String alg = null;

			oid = PKCS5_OID + ".3";	//1.2.840.113549.1.5.3
			if (PBEAlgo.compareTo(oid) == 0)
				alg = "PBEWithMD5AndDES";
			oid = PKCS5_OID + ".1";	//1.2.840.113549.1.5.1
			if (PBEAlgo.compareTo(oid) == 0)
				alg = "PBEWithMD2AndDES";
			
			if (alg == null)
				throw new SgiCriptoException("PBE no soportado", 151);

			PBEKeySpec pbeKeySpec = new PBEKeySpec(encryptedPass.toCharArray());

			SecretKeyFactory secFac = SecretKeyFactory.getInstance(alg);

			SecretKey pbeKey = secFac.generateSecret(pbeKeySpec);

			DERObject pbeobj = algId.toASN1Object();

			ASN1Sequence seqpbe = ASN1Sequence.getInstance(pbeobj);

			DEREncodable aso = seqpbe.getObjectAt(1);
			
			ASN1Sequence seqalgo = ASN1Sequence.getInstance(aso.getDERObject());
			
			byte[] etemp = seqalgo.getObjectAt(0).getDERObject().getDEREncoded();

			DERInteger derInt = (DERInteger)seqalgo.getObjectAt(1);

			int nIterations = derInt.getValue().intValue();

			System.arraycopy(etemp, 2, salt, 0, 8);

			PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, nIterations);

			Cipher pbeCipher = Cipher.getInstance(alg+"/CBC/PKCS5Padding");

			pbeCipher.init(Cipher.DECRYPT_MODE, pbeKey, pbeParamSpec);

			byte[] llavePlana = pbeCipher.doFinal(encryptedInfo.getEncryptedData());
			
			PrivateKeyInfo infollave = new PrivateKeyInfo((ASN1Sequence)ASN1Object.fromByteArray(llavePlana));
						
			return infollave;
		}
		catch(InvalidKeySpecException e)
		{
			throw new SgiCriptoException ("Llave PKCS8 Malformada", 151);
		}
		catch (IOException e)
		{
			throw new SgiCriptoException ("Llave PKCS8 Malformada", 151);
		}
		 catch (IllegalBlockSizeException e)
		{
			throw new SgiCriptoException ("Llave PKCS8 Malformada", 151);
		}
		catch (BadPaddingException e)
		{
			throw new SgiCriptoException ("Llave PKCS8 Malformada", 151);
		}
		catch (InvalidKeyException e)
		{
			throw new SgiCriptoException ("Llave PKCS8 Malformada", 151);
		} 
		catch (InvalidAlgorithmParameterException e)
		{
			throw new SgiCriptoException ("Llave PKCS8 Malformada", 151);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new SgiCriptoException ("Llave PKCS8 Malformada", 151);
		}
		catch (NoSuchPaddingException e)
		{
			throw new SgiCriptoException ("Llave PKCS8 Malformada", 151);
		}
	}

	/**
	 * Desencripta PKCS8 usando PBES2, que a su vez puede utilizar varios algoritmos. Se soportan
	 * en este codigo los OID 1.3.14.3.2.7, 1.3.14.3.2.17, 1.2.840.113549.3.7, 
	 * 2.16.840.1.101.3.4.1.42 y 1.2.840.113549.3.2.
	 * @param encryptedInfo El objeto EncryptedPrivateKeyInfo de bouncycastle.
	 * @param encryptedPass La contraseña que encripta la llave privada en formato byte[].
	 * @return El objeto PrivateKeyInfo de bouncycastle, que contiene la estructura de la llave privada.
	 * @throws SgiCriptoException Ocurre si el archivo no contiene estructura PKCS8 Encripted
	 */
	private PrivateKeyInfo decryptPkcs8Pbes2(EncryptedPrivateKeyInfo encryptedInfo, byte encryptedPass[]) throws SgiCriptoException
	{
		byte iv[] = null;
		PrivateKeyInfo infoLlave;
		
		//Se genera el desencriptador apropiado...
		try
		{
			PBEParametersGenerator gen = new PKCS5S2ParametersGenerator();

			PBES2Parameters encScheme = new PBES2Parameters((DERSequence)encryptedInfo.getEncryptionAlgorithm().getParameters());
			

			PBKDF2Params kdfParams =PBKDF2Params.getInstance(encScheme.getKeyDerivationFunc().getParameters());
			
			EncryptionScheme encryptionScheme = encScheme.getEncryptionScheme();

			int keySize = 0;
			if (kdfParams.getKeyLength() != null)
				keySize = kdfParams.getKeyLength().intValue() << 3;
			
			int iterationCount = kdfParams.getIterationCount().intValue();

			gen.init(encryptedPass, kdfParams.getSalt(), iterationCount);
			
			String oid = encScheme.getEncryptionScheme().getObjectId().getId();			
			
			org.bouncycastle.crypto.BlockCipher baseEngine = null;
			
			//DES-CBC:
			if(oid.compareTo("1.3.14.3.2.7") == 0)
				baseEngine = new DESEngine();
			
			//3DES-CBC:
			if( (oid.compareTo("1.3.14.3.2.17") == 0) || (oid.compareTo("1.2.840.113549.3.7") == 0)  )
				baseEngine = new DESedeEngine();			
			
			//AES-256-CBC:
			if(oid.compareTo("2.16.840.1.101.3.4.1.42") == 0)
				baseEngine = new AESEngine();
			
			//RC2-CBC:
			if(oid.compareTo("1.2.840.113549.3.2") == 0)
				baseEngine = new RC2Engine();
			
			if(baseEngine == null)
				throw new SgiCriptoException("Algoritmo "+oid+" no soportado.", 152);
			else//Se prepara la información
			{
				if (baseEngine instanceof DESedeEngine)
				{
					keySize = 192;
					iv = ((ASN1OctetString)encryptionScheme.getObject()).getOctets();
				}
				else if (baseEngine instanceof DESEngine)
				{
					keySize = 64;
					iv = ((ASN1OctetString)encryptionScheme.getObject()).getOctets();
				}
				else if (baseEngine instanceof AESEngine)
				{
					keySize = 256;
					iv = ((ASN1OctetString)encryptionScheme.getObject()).getOctets();
				}
				else if (baseEngine instanceof RC2Engine)
				{
					ASN1Sequence s = ASN1Sequence.getInstance(encryptionScheme.getParameters().getDERObject());
					DEROctetString      octets = (DEROctetString) s.getObjectAt(1);
					iv = octets.getOctets();
				}
			}				
			BufferedBlockCipher c = new PaddedBufferedBlockCipher(
					new org.bouncycastle.crypto.modes.CBCBlockCipher(baseEngine));
							
			// A continuacion se desencriptara la llave
			c.init(false, new ParametersWithIV(gen.generateDerivedParameters(keySize), iv));
			
			byte[] in = encryptedInfo.getEncryptedData();
			
			byte[] out = new byte[c.getOutputSize(in.length)];
			
			int n = c.processBytes(in, 0, in.length, out, 0);
			
			c.doFinal(out, n);
			
			//Una vez desencriptado se revisa su estructura:
			
			DERObject derTmp = ASN1Object.fromByteArray(out);

			infoLlave = new PrivateKeyInfo((ASN1Sequence)derTmp);
		}
		catch (org.bouncycastle.crypto.DataLengthException e)
		{
			throw new SgiCriptoException(e.getMessage(), 150);
		}
		catch (IllegalStateException e)
		{
			throw new SgiCriptoException(e.getMessage(), 150);
		}
		catch (InvalidCipherTextException e)
		{
			throw new SgiCriptoException(e.getMessage(), 150);
		}
		catch (IOException e)
		{
			throw new SgiCriptoException(e.getMessage(), 150);
		}
		
		return infoLlave;
	}
	
	/**
	 * Carga y desencripta la llave privada.
	 * @param llaveIn El flujo de bytes con la llave encriptada PKCS8. 
	 * @param keypasswd El arreglo de bytes que contiene la contraseña segun el formato del algoritmo PBE. 
	 * @return Un objeto JCA de llave privada [RSA] sin certificado ni cadena de certificacion, o null si el flujo no contiene datos.
	 * @throws SgiCriptoException Ocurre cuando le llave esta mal formada o encriptada con un 
	 * algoritmo desconocido o cuando la contraseña sea erronea.
	 */
	private PrivateKey readPrivateKey(InputStream llaveIn, byte keypasswd[]) throws SgiCriptoException 
	{
		PrivateKeyInfo infoLlave = null;
		PrivateKey jcaPrivateKey = null;
			
		try
		{
			//Se lee el archivo.
			ASN1InputStream aReader = new ASN1InputStream(llaveIn);

			DERObject objTmp;

			if ((objTmp = aReader.readObject()) != null)
			{
				ASN1Sequence seq;

				seq = (ASN1Sequence)objTmp;

				//Si seguimos aquí entonces tenemos una llave privada.
				//Primero se considera que es PKCS8 encrypted:

				EncryptedPrivateKeyInfo encrypted;
				
				encrypted = new EncryptedPrivateKeyInfo(seq);
				
				//Se considera que es PKCS8 PBES1
				try
				{
					infoLlave = decryptPkcs8Pbes1(encrypted, new String(keypasswd));
				}
				catch(SgiCriptoException sc)
				{
					if (sc.getError() == 151)
						//Se considera que es PKCS8 PBES2
						infoLlave = decryptPkcs8Pbes2(encrypted, keypasswd);
				}
								
				DERObject oobj = infoLlave.getPrivateKey();
								
				RSAPrivateKeyStructure p;
				
				if ( (Object) oobj instanceof RSAPrivateKeyStructure)
					p = (RSAPrivateKeyStructure) (Object) oobj;
				else
				{
					if ( oobj instanceof ASN1Sequence )
						p = new RSAPrivateKeyStructure((ASN1Sequence)oobj);
					else
						throw new IllegalArgumentException("unknown object in factory: " + oobj.getClass().getName());
				}

				RSAPrivateKeySpec rsaPriv = new RSAPrivateKeySpec(p.getModulus(), p.getPrivateExponent());
				
				KeyFactory keyFactory;
				
				String keyFactAlgID = infoLlave.getAlgorithmId().getObjectId().getId();
				
				keyFactory = KeyFactory.getInstance(keyFactAlgID, "BC");
				
				jcaPrivateKey = keyFactory.generatePrivate(rsaPriv);
			}
		}
		catch (Exception e)
		{
			throw new SgiCriptoException("Llave privada estropeada o mal formada. [ "+e.getMessage()+"]", 150);
		}

		return jcaPrivateKey;
	}
}
