/*
 * Translates between integer codes for symmetric cipher schemes, the JCA names and key sizes for
 * those schemes, and their ASN.1 object identifiers. getAlgoritmo turns a code into a
 * three-element string array. getAlgoritmoId reads the OID of an AlgorithmIdentifier and returns a
 * code. getAlgoritmoObjId goes the other way, from a code to a Bouncy Castle OID constant. The
 * methods keep no state and share only the code constants, so they can be called in any order.
 * Only AES, single DES, triple-DES CBC and RC2 CBC have OID mappings; other codes exist only for
 * getAlgoritmo.
 */
package mx.gob.dravotra.sgi.SgiCripto;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Utileria para el mantenimiento de los esquemas de algoritmos simetricos soportados
 */
public class AlgSimetrico
{
    /**
     * Codes 1 to 32 are the keys of every switch in this class. Each constant's suffix names the
     * cipher, key size and feedback mode, and no constant has its own text.
     */
    public static final int  AEnc_AES_128_CBC   =  1;
    public static final int  AEnc_AES_128_CFB   =  2;
    public static final int  AEnc_AES_128_OFB   =  3;
    public static final int  AEnc_AES_192_CBC   =  4;
    public static final int  AEnc_AES_192_CFB   =  5;
    public static final int  AEnc_AES_192_OFB   =  6;
    public static final int  AEnc_AES_256_CBC   =  7;
    public static final int  AEnc_AES_256_CFB   =  8;
    public static final int  AEnc_AES_256_OFB   =  9;
    public static final int  AEnc_AES_128   	= 10;
    public static final int  AEnc_AES_192   	= 11;
    public static final int  AEnc_AES_256   	= 12;
    public static final int  AEnc_DES_CBC       = 13;
    public static final int  AEnc_DES_CFB       = 14;
    public static final int  AEnc_DES_OFB       = 15;
    public static final int  AEnc_DES_EDE       = 16;
    public static final int  AEnc_DES_EDE_CFB   = 17;
    public static final int  AEnc_DES_EDE_OFB   = 18;
    public static final int  AEnc_DES_EDE_CBC   = 19;
    public static final int  AEnc_DES_EDE3      = 20;
    public static final int  AEnc_DES_EDE3_CBC  = 21;
    public static final int  AEnc_DES_EDE3_CFB  = 22;
    public static final int  AEnc_DES_EDE3_OFB  = 23;
    public static final int  AEnc_RC2_CBC       = 24;
    public static final int  AEnc_RC2_CFB       = 25;
    public static final int  AEnc_RC2_OFB       = 26;
    public static final int  AEnc_RC4_CBC       = 27;
    public static final int  AEnc_RC4_CFB       = 28;
    public static final int  AEnc_RC4_OFB       = 29;
    public static final int  AEnc_BF_CBC        = 30;
    public static final int  AEnc_BF_CFB        = 31;
    public static final int  AEnc_BF_OFB        = 32;

    /**
     * Every member is static, so an instance carries nothing.
     */
    public AlgSimetrico() {
    }

    /**
     * Obtiene el tipo de algoritmo y su feedback
     *
     * @param alg Clave del algoritmo simetrico
     * @return Nombre del algoritmo , Nombre del algoritmo/feedback y tamaño (String[3])
     */
    public static String[] getAlgoritmo( int alg ) {
        // Index 0 holds the bare algorithm name, index 1 holds either a transformation string such
        // as "AES/CBC/PKCS5Padding" or the bare name, and index 2 holds the key length as decimal
        // text. A code with no case here, such as 16 or any value outside 1 to 32, falls to
        // default and returns an array of three nulls rather than throwing.
        String[] a = new String[3] ;
        switch (alg) {
            // The three mode-less AES codes give the bare name "AES" at index 1, so the mode and
            // padding are whatever the provider applies by default for that name.
            case AEnc_AES_128:
                a[0] = "AES";
                a[1] = "AES";
                a[2] = "128";
                break;
            case AEnc_AES_192:
                a[0] = "AES";
                a[1] = "AES";
                a[2] = "192";
                break;
            case AEnc_AES_256:
                a[0] = "AES";
                a[1] = "AES";
                a[2] = "256";
                break;
            case AEnc_AES_128_CBC:
                a[0] = "AES";
                a[1] = "AES/CBC/PKCS5Padding";
                a[2] = "128";
                break;
            case AEnc_AES_128_CFB:
                a[0] = "AES";
                a[1] = "AES/CFB/PKCS5Padding";
                a[2] = "128";
                break;
            case AEnc_AES_128_OFB:
                a[0] = "AES";
                a[1] = "AES/OFB/PKCS5Padding";
                a[2] = "128";
                break;
            case AEnc_AES_192_CBC:
                a[0] = "AES";
                a[1] = "AES/CBC/PKCS5Padding";
                a[2] = "192";
                break;
            case AEnc_AES_192_CFB:
                a[0] = "AES";
                a[1] = "AES/CFB/PKCS5Padding";
                a[2] = "192";
                break;
            case AEnc_AES_192_OFB:
                a[0] = "AES";
                a[1] = "AES/OFB/PKCS5Padding";
                a[2] = "192";
                break;
            case AEnc_AES_256_CBC:
                a[0] = "AES";
                a[1] = "AES/CBC/PKCS5Padding";
                a[2] = "256";
                break;
            case AEnc_AES_256_CFB:
                a[0] = "AES";
                a[1] = "AES/CFB/PKCS5Padding";
                a[2] = "256";
                break;
            case AEnc_AES_256_OFB:
                a[0] = "AES";
                a[1] = "AES/OFB/PKCS5Padding";
                a[2] = "256";
                break;
            case AEnc_DES_CBC:
                a[0] = "DES";
                a[1] = "DES/CBC/PKCS5Padding";
                a[2] = "64";
                break;
            case AEnc_DES_CFB:
                a[0] = "DES";
                a[1] = "DES/CFB/PKCS5Padding";
                a[2] = "64";
                break;
            case AEnc_DES_OFB:
                a[0] = "DES";
                a[1] = "DES/OFB/PKCS5Padding";
                a[2] = "64";
                break;
            case AEnc_DES_EDE_CBC:
                // Index 0 is spelled "DESEDE" here, while every other triple-DES case uses
                // "DESede".
                a[0] = "DESEDE";
                a[1] = "DESede/CBC/PKCS5Padding";
                a[2] = "168";
                break;
            case AEnc_DES_EDE3:
                a[0] = "DESede";
                a[1] = "DESede";
                a[2] = "168";
                break;
            case AEnc_DES_EDE3_CBC:
                a[0] = "DESede";
                a[1] = "DESede/CBC/PKCS5Padding";
                a[2] = "168";
                break;
            case AEnc_DES_EDE3_CFB:
                a[0] = "DESede";
                a[1] = "DESede/CFB/PKCS5Padding";
                a[2] = "168";
                break;
            case AEnc_DES_EDE3_OFB:
                a[0] = "DESede";
                a[1] = "DESede/OFB/PKCS5Padding";
                a[2] = "168";
                break;
            case AEnc_DES_EDE_OFB:
                a[0] = "DESede";
                a[1] = "DESede/OFB/PKCS5Padding";
                a[2] = "168";
                break;
            case AEnc_DES_EDE_CFB:
                a[0] = "DESede";
                a[1] = "DESede/CFB/PKCS5Padding";
                a[2] = "168";
                break;
            case AEnc_RC2_CBC:
                a[0] = "RC2";
                a[1] = "RC2/CBC/PKCS5Padding";
                a[2] = "40";
                break;
            case AEnc_RC2_CFB:
                a[0] = "RC2";
                a[1] = "RC2/CFB/PKCS5Padding";
                a[2] = "40";
                break;
            case AEnc_RC2_OFB:
                a[0] = "RC2";
                a[1] = "RC2/OFB/PKCS5Padding";
                a[2] = "40";
                break;
            // RC4 is a stream cipher, so this CBC code returns the plain name "RC4" as its
            // transformation, with no mode or padding.
            case AEnc_RC4_CBC:
                a[0] = "RC4";
                a[1] = "RC4";
                a[2] = "40";
                break;
            case AEnc_RC4_CFB:
                a[0] = "RC4";
                a[1] = "RC4/CFB/PKCS5Padding";
                a[2] = "40";
                break;
            case AEnc_RC4_OFB:
                a[0] = "RC4";
                a[1] = "RC4/OFB/PKCS5Padding";
                a[2] = "40";
                break;
            case AEnc_BF_CBC:
                a[0] = "Blowfish";
                a[1] = "Blowfish/CBC/PKCS5Padding";
                a[2] = "32";
                break;
            case AEnc_BF_CFB:
                a[0] = "Blowfish";
                a[1] = "Blowfish/CFB/PKCS5Padding";
                a[2] = "32";
                break;
            case AEnc_BF_OFB:
                a[0] = "Blowfish";
                a[1] = "Blowfish/OFB/PKCS5Padding";
                a[2] = "32";
                break;
            default:
                break;
        }
        return a;
    }

    /**
     * Regresa el entero decodificado desde un objeto AlgorithmIdentifier
     *
     * @param ai AlgorithmIdentifier
     * @return int decodificado
     * @throws SgiCriptoException Errores de algoritmo no identificado
     */
    public static int getAlgoritmoId( AlgorithmIdentifier ai ) throws SgiCriptoException {
        // The value -1 is never returned, because each branch below either assigns r or throws.
        int r= -1;
        // This is the prefix of the NIST AES OID arc. The AES identifiers are this prefix plus a
        // dot and one final number.
        String occ="2.16.840.1.101.3.4.1";
        String ai_s= ai.getObjectId().getId();

        if( ai_s.startsWith(occ) ) {
            // The code skips the prefix and its dot, then parses the rest. For example,
            // "2.16.840.1.101.3.4.1.42" leaves "42", which selects AEnc_AES_256_CBC. An OID equal
            // to the bare prefix makes substring throw StringIndexOutOfBoundsException, and a
            // deeper arc such as "...1.2.3" leaves "2.3", which makes Integer.decode throw
            // NumberFormatException. Neither of these exceptions is wrapped in SgiCriptoException.
            int x= Integer.decode(ai_s.substring(occ.length()+1)).intValue();
            switch( x ) {
                // The final numbers come in three groups, 1 to 5 for 128-bit keys, 21 to 25 for
                // 192-bit keys and 41 to 45 for 256-bit keys. Within a group the last digit picks
                // the code: 1 or 5 gives the mode-less code, 2 gives CBC, 3 gives OFB and 4 gives
                // CFB.
                case  2: r= AEnc_AES_128_CBC; break;
                case  4: r= AEnc_AES_128_CFB; break;
                case  1:
                case  5: r= AEnc_AES_128; break;
                case  3: r= AEnc_AES_128_OFB; break;

                case 22: r= AEnc_AES_192_CBC; break;
                case 24: r= AEnc_AES_192_CFB; break;
                case 21:
                case 25: r= AEnc_AES_192; break;
                case 23: r= AEnc_AES_192_OFB; break;

                case 42: r= AEnc_AES_256_CBC; break;
                case 44: r= AEnc_AES_256_CFB; break;
                case 41:
                case 45: r= AEnc_AES_256; break;
                case 43: r= AEnc_AES_256_OFB; break;
                default:
                    // Any other number under the AES arc is rejected with error code 500, the same
                    // code used for an unknown OID.
                    throw new SgiCriptoException( "Identificador de algoritmo de cifrado no implementado", 500 );
            }
        } else if( ai_s.equals(OIWObjectIdentifiers.desCBC.getId()) ) {
            r= AEnc_DES_CBC;
        } else if( ai_s.equals(OIWObjectIdentifiers.desCFB.getId()) ) {
            r= AEnc_DES_CFB;
        } else if( ai_s.equals(OIWObjectIdentifiers.desOFB.getId()) ) {
            r= AEnc_DES_OFB;
        } else if( ai_s.equals(PKCSObjectIdentifiers.des_EDE3_CBC.getId()) ) {
            // The triple-DES CBC OID always decodes to AEnc_DES_EDE_CBC (19). Encoding
            // AEnc_DES_EDE3_CBC (21) and then decoding it therefore comes back as 19, which
            // getAlgoritmo maps to the same transformation and key length.
            r= AEnc_DES_EDE_CBC;
        } else if( ai_s.equals(PKCSObjectIdentifiers.RC2_CBC.getId()) ) {
            r= AEnc_RC2_CBC;
        } else {
            // Error code 500 is the same one used for an unknown number under the AES arc.
            throw new SgiCriptoException( "Identificador de algoritmo de cifrado no implementado", 500 );
        }

        return r;
    }

    /**
     * Regresa el DERObjectdentifier para un la llave de algoritmo encripcion
     * @param alg Llave de algoritmo de enc.
     * @return DERObjectdentifier (AlgorithmIdentifier)
     * @throws SgiCriptoException Algoritmo no identificado
     */
    public static DERObjectIdentifier getAlgoritmoObjId( int alg ) throws SgiCriptoException {
        // The null value never escapes, because every case assigns a constant and the default
        // throws.
        DERObjectIdentifier ai = null;
        switch( alg ) {
            case AEnc_AES_128_CBC: ai= NISTObjectIdentifiers.id_aes128_CBC; break;
            case AEnc_AES_128_CFB: ai= NISTObjectIdentifiers.id_aes128_CFB; break;
            case AEnc_AES_128_OFB: ai= NISTObjectIdentifiers.id_aes128_OFB; break;
            case AEnc_AES_192_CBC: ai= NISTObjectIdentifiers.id_aes192_CBC; break;
            case AEnc_AES_192_CFB: ai= NISTObjectIdentifiers.id_aes192_CFB; break;
            case AEnc_AES_192_OFB: ai= NISTObjectIdentifiers.id_aes192_OFB; break;
            case AEnc_AES_256_CBC: ai= NISTObjectIdentifiers.id_aes256_CBC; break;
            case AEnc_AES_256_CFB: ai= NISTObjectIdentifiers.id_aes256_CFB; break;
            case AEnc_AES_256_OFB: ai= NISTObjectIdentifiers.id_aes256_OFB; break;
            // The mode-less AES codes map to the ECB OIDs, which getAlgoritmoId decodes back to
            // the same codes through final numbers 1, 21 and 41.
            case AEnc_AES_128: ai= NISTObjectIdentifiers.id_aes128_ECB; break;
            case AEnc_AES_192: ai= NISTObjectIdentifiers.id_aes192_ECB; break;
            case AEnc_AES_256: ai= NISTObjectIdentifiers.id_aes256_ECB; break;
            case AEnc_DES_CBC: ai= OIWObjectIdentifiers.desCBC; break;
            case AEnc_DES_CFB: ai= OIWObjectIdentifiers.desCFB; break;
            case AEnc_DES_OFB: ai= OIWObjectIdentifiers.desOFB; break;
            // Both triple-DES CBC codes share one OID, so this direction cannot tell them apart.
            case AEnc_DES_EDE_CBC:
            case AEnc_DES_EDE3_CBC: ai= PKCSObjectIdentifiers.des_EDE3_CBC; break;
            case AEnc_RC2_CBC: ai= PKCSObjectIdentifiers.RC2_CBC; break;
            // Codes with no case here throw instead of returning null. These include AEnc_DES_EDE,
            // AEnc_DES_EDE3, every triple-DES CFB and OFB code, RC2 CFB and OFB, and every RC4 and
            // Blowfish code.
            default:
                throw new SgiCriptoException(
                        "Identificador de algoritmo de encripci\u00ef\u00bf\u00bdn no implementado", 500 );
        }
        return ai;
    }
}
