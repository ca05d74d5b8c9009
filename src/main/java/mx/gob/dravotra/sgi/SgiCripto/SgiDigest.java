package mx.gob.dravotra.sgi.SgiCripto;

import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.gnu.GNUObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.digests.TigerDigest;
import org.bouncycastle.crypto.digests.MD2Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.RIPEMD128Digest;
import org.bouncycastle.crypto.digests.MD4Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.RIPEMD320Digest;
import org.bouncycastle.crypto.Digest;

/**
 * Esta clase soporta los algoritmos de digestión MD2, MD5, SHA1, GOST3411, Tiger, Whirlpool, 
 * RIPEMD 128, 160 y 256, ademas de MD2 y MD4 derivado del BouncyCastle.
 */
public class SgiDigest
{
	private boolean initialized = false;
	private Digest digest = null;
	
	/**
	 * Identificador del tipo de algoritmo de digestion GOST3411.
	 */
	public static final int GOST3411 = 1;
	/**
	 * Identificador del tipo de algoritmo de digestion MD2
	 */
	public static final int MD2 = 2;
	/**
	 * Identificador del tipo de algoritmo de digestion MD4
	 */
	public static final int MD4 = 3;
	/**
	 * Identificador del tipo de algoritmo de digestion MD5
	 */
	public static final int MD5 = 4;
	/**
	 * Identificador del tipo de algoritmo de digestion RIPEMD128
	 */
	public static final int RIPEMD128 = 5;
	/**
	 * Identificador del tipo de algoritmo de digestion RIPEMD160
	 */
	public static final int RIPEMD160 = 6;
	/**
	 * Identificador del tipo de algoritmo de digestion RIPEMD256
	 */
	public static final int RIPEMD256 = 7;
	/**
	 * Identificador del tipo de algoritmo de digestion RIPEMD320
	 */
	public static final int RIPEMD320 = 8;
	/**
	 * Identificador del tipo de algoritmo de digestion SHA1
	 */
	public static final int SHA1 = 9;	
	/**
	 * Identificador del tipo de algoritmo de digestion SHA224.
	 */
	public static final int SHA224 = 10;
	/**
	 * Identificador del tipo de algoritmo de digestion SHA256.
	 */
	public static final int SHA256 = 11;
	/**
	 * Identificador del tipo de algoritmo de digestion SHA384.
	 */
	public static final int SHA384 = 12;
	/**
	 * Identificador del tipo de algoritmo de digestion SHA512.
	 */
	public static final int SHA512 = 13;	
	/**
	 * Identificador del tipo de algoritmo de digestion Tiger.
	 */
	public static final int Tiger = 14;
	/**
	 * Identificador del tipo de algoritmo de digestion Whirpool.
	 */
	public static final int Whirlpool = 15;

	/**
	 * Obtiene el identificador propio de la clase SgiDigest para un identificador
	 * de algoritmo en formato ASN1.
	 * @param aid Identificador del algoritmo en formato ASN1.
	 * @return El identificador interno del objeto de digestion.
	 * @throws SgiCriptoException Ocurre si el identificador de algoritmo no esta implementado.
	 */
	public static int getAlgoritmoId(AlgorithmIdentifier aid) throws SgiCriptoException
	{
		int ret = -1;
		String idAlgoritmo = aid.getObjectId().getId();

		if (idAlgoritmo.startsWith("1.2.840.113549.1.1."))
		{
			final String OID_PKCS1 = "1.2.840.113549.1.1";
			int posicion = OID_PKCS1.length();
			int codigo = Integer.decode(idAlgoritmo.substring(posicion + 1)).intValue();
			switch(codigo)
			{
				case 2: 	//      1.2.840.113549.1.1.2	  PKCS #1 - MD2withRSA
					ret = MD2;
					break;
				case 3: 	//    1.2.840.113549.1.1.3   PKCS #1 - MD4withRSA
					ret = MD4;
					break;
				case 4: 	//    1.2.840.113549.1.1.4   PKCS #1 - MD5withRSA
					ret = MD5;
					break;
				case 5: 	//    1.2.840.113549.1.1.5   PKCS #1 - SHA-1withRSA
					ret = SHA1;
					break;
				case 11: 	//    1.2.840.113549.1.1.11  PKCS #1 - SHA-256withRSA
					ret = SHA256;
					break;
				case 12: 	//    1.2.840.113549.1.1.12  PKCS #1 - SHA-384withRSA
					ret = SHA384;
					break;
				case 13: 	//    1.2.840.113549.1.1.13  PKCS #1 - SHA-512withRSA
					ret = SHA512;
					break;
				case 14: 	// 1.2.840.113549.1.1.14  OID: 1.2.840.113549.1.1.14
					ret = SHA224;
					break;
				default:
					throw new SgiCriptoException("Identificador de algoritmo de digestion no implementado", 600);
			}
		}
		else if(idAlgoritmo.startsWith("1.2.840.113549.1.5."))
		{
			final String OID_PKCS5 = "1.2.840.113549.1.5";
			int posicion = OID_PKCS5.length();
			int codigo = Integer.decode(idAlgoritmo.substring(posicion + 1)).intValue();
			switch(codigo)
			{
			case 1: 	//   1.2.840.113549.1.5.1   MD2withDES-CBC
				ret = MD2;
				break;
			case 3: 	//    1.2.840.113549.1.5.3   MD5withDES-CBC
				ret = MD5;
				break;
			case 4: 	//    1.2.840.113549.1.5.4   MD2withRC2-CBC
				ret = MD2;
				break;
			case 6: 	//     1.2.840.113549.1.5.6   MD5withRC2-CBC
				ret = MD5;
				break;
			case 10: 	//    1.2.840.113549.1.5.10  PKCS #5 - pbeWithSHA1AndDES-CBC
				ret = SHA1;
				break;
			case 11: 	//    1.2.840.113549.1.5.11  PKCS #5 - pbeWithSHA1AndRC2-CBC parameters
				ret = SHA1;
				break;
			default:
				throw new SgiCriptoException("Identificador de algoritmo de digestion no implementado", 600);
			}
		}
		else if(idAlgoritmo.equals(PKCSObjectIdentifiers.md2.getId()))
			ret = MD2;
		else if(idAlgoritmo.equals(PKCSObjectIdentifiers.md4.getId()))
			ret = MD4;
		else if(idAlgoritmo.equals(PKCSObjectIdentifiers.md5.getId()))
			ret = MD5;
		else if(idAlgoritmo.equals(OIWObjectIdentifiers.md4WithRSA.getId()) || idAlgoritmo.equals(OIWObjectIdentifiers.md4WithRSAEncryption.getId()))
			ret = MD4;
		else if(idAlgoritmo.equals(OIWObjectIdentifiers.md5WithRSA.getId()))
			ret = MD5;
		else if(idAlgoritmo.equals(OIWObjectIdentifiers.idSHA1.getId()) || idAlgoritmo.equals(OIWObjectIdentifiers.dsaWithSHA1.getId()) || idAlgoritmo.equals(OIWObjectIdentifiers.sha1WithRSA.getId()))
			ret = SHA1;
		else if(idAlgoritmo.equals(NISTObjectIdentifiers.id_sha256.getId()))
			ret = SHA256;
		else if(idAlgoritmo.equals(NISTObjectIdentifiers.id_sha384.getId()))
			ret = SHA384;
		else if(idAlgoritmo.equals(NISTObjectIdentifiers.id_sha512.getId()))
			ret = SHA512;
		else if(idAlgoritmo.equals(NISTObjectIdentifiers.id_sha224.getId()))
			ret = SHA224;
		else if(idAlgoritmo.equals(org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers.gostR3411.getId()))
			ret = GOST3411;
		else if(idAlgoritmo.equals(GNUObjectIdentifiers.Tiger_192.getId()))
			ret = Tiger;
		else if(idAlgoritmo.equals (TeleTrusTObjectIdentifiers.ripemd160.getId()) ||
				idAlgoritmo.equals (TeleTrusTObjectIdentifiers.rsaSignatureWithripemd160.getId()))
			ret = RIPEMD160;
		else if(idAlgoritmo.equals (TeleTrusTObjectIdentifiers.ripemd128.getId()) ||
				idAlgoritmo.equals (TeleTrusTObjectIdentifiers.rsaSignatureWithripemd128.getId()))
			ret = RIPEMD128;
		else if(idAlgoritmo.equals (TeleTrusTObjectIdentifiers.ripemd256.getId()) ||
				idAlgoritmo.equals (TeleTrusTObjectIdentifiers.rsaSignatureWithripemd256.getId())) 
			ret = RIPEMD256;
		else
			throw new SgiCriptoException("Identificador de algoritmo de digestion no implementado", 600);
		return ret;
	}
	
	/**
	 * Inicializa el motor de digestion de acuerdo al tipo de algoritmo.
	 * @param algoritmo El tipo de algoritmo de digestion. [MD5,SHA]
	 * @return Objeto de digestion.
	 * @throws SgiCriptoException Ocurre si el identificador de algoritmo no es valido.
	 */
	public Digest genDigestIni(int algoritmo) throws SgiCriptoException
	{		
		switch(algoritmo)
		{
			case GOST3411:
				digest = new GOST3411Digest();
				break;
			case MD2:
				digest = new MD2Digest();
				break;
			case MD4:
				digest = new MD4Digest();
				break;
			case MD5:
				digest = new MD5Digest();
				break;
			case RIPEMD128:
				digest = new RIPEMD128Digest();
				break;
			case RIPEMD160:
				digest = new RIPEMD160Digest();
				break;
			case RIPEMD256:
				digest = new org.bouncycastle.crypto.digests.RIPEMD256Digest();
				break;
			case RIPEMD320:
				digest = new RIPEMD320Digest();
				break;
			case SHA1:
				digest = new SHA1Digest();
				break;
			case SHA224:
				digest = new SHA224Digest();
				break;
			case SHA256:
				digest = new SHA256Digest();
				break;
			case SHA384:
				digest = new SHA384Digest();
				break;
			case SHA512:
				digest = new SHA512Digest();
				break;
			case Tiger:
				digest = new TigerDigest();
				break;
			case Whirlpool:
				digest = new org.bouncycastle.crypto.digests.WhirlpoolDigest();
				break;
			default:
				throw new SgiCriptoException ("Algoritmo de digestiÃ³n invÃ¡lido.", 600);
		}
		initialized = true;
		return digest;
	}

	/**
	 * Obtiene el algoritmo de digestion en base al objeto de digestion.
	 * @return El algoritmo de digestion del objeto. [MD5,SHA]
	 * @throws SgiCriptoException Ocurre si el objeto de digestion no esta inicializado.
	 */
	public String getAlgoritmo() throws SgiCriptoException
	{
		if (initialized)
			return digest.getAlgorithmName();
		else 
			throw new SgiCriptoException("Objeto no inicializado", 1000);
	}
	
	/**
	 * Realiza el digesto en una sola operacion.
	 * @param algoritmo El tipo de algoritmo de digestion. [MD5,SHA]
	 * @param datos Datos a los cuales calcular el digesto.
	 * @param tam Tamaño de los datos.
	 * @return El valor del digesto resultante, 16 bytes para MD5, 20 bytes para SHA.
	 * @throws SgiCriptoException Ocurre si el identificador de algoritmo no es valido. 
	 */
	public byte[] genDigest(int algoritmo, byte[] datos, int tam) throws SgiCriptoException
	{	
		genDigestIni(algoritmo);
		if (initialized)
		{
			genDigestProceso(datos, tam);
			return genDigestFin();
		}
		throw new SgiCriptoException("Objeto no inicializado", 1000);
	}

	/**
	 * Agrega informacion y la procesa.
	 * @param datos Datos a los cuales calcular el digesto.
	 * @param tam Tamaño de los datos.
	 * @throws SgiCriptoException Ocurre si el objeto de digestion no se ha iniciado.
	 */
	public void genDigestProceso(byte[] datos, int tam) throws SgiCriptoException
	{
		if(initialized)
			digest.update(datos, 0, tam);
		else
			throw new SgiCriptoException("Objeto no inicializado", 1000);
	}
	
	/**
	 * Devuelve el digesto de la informacion procesada hasta el momento.
	 * @return El valor del digesto resultante, 16 bytes para MD5, 20 bytes para SHA.
	 * @throws SgiCriptoException Ocurre si el objeto no se ha iniciado.
	 */
	public byte[] genDigestFin() throws SgiCriptoException
	{
		if(initialized)
		{
			byte[] hashValue = new byte[digest.getDigestSize()];
			digest.doFinal(hashValue, 0);
			return hashValue;
		}
		else
			throw new SgiCriptoException("Objeto no inicializado", 1000);
	}
}
