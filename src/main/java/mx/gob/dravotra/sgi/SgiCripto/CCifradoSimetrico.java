/*
 * Encrypts and decrypts data symmetrically in two modes, both configured by calling inicia or
 * iniciaPk7 first. In password mode, cifra and descifra read the whole stream into memory. They
 * derive a key and IV from the stored password and a random 8-byte salt, and frame the output as
 * "Salted__", then the salt, then the ciphertext, so the salt can be read back later. In PKCS#7
 * mode, the caller supplies the Key. Only the IV is derived, from a random salt, and it is kept so
 * getPk7IV can hand it to whoever decrypts with descifrarPk7.
 */
package mx.gob.dravotra.sgi.SgiCripto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.generators.OpenSSLPBEParametersGenerator;
import org.bouncycastle.util.io.Streams;

public class CCifradoSimetrico extends CCifrado
{

    /**
     * Returns null unless iniciaPk7 has run. Only the IV half of the derived parameters is used;
     * the key always comes from the caller.
     */
    public byte[] cifrarPk7Stream(Key key, InputStream stream)
        throws SgiCriptoException
    {
        if(!pk7Enabled)
            return null;
        SecureRandom secureRandom = new SecureRandom();
        // SecureRandom.setSeed adds to the generator's existing seed rather than replacing it, so
        // these 8 seed bytes only add entropy before the salt is drawn.
        byte seed[] = secureRandom.generateSeed(8);
        secureRandom.setSeed(seed);
        byte salt[] = new byte[8];
        secureRandom.nextBytes(salt);
        // Sizes are in bits, so for AES with ivSize 128 the IV is 16 bytes.
        org.bouncycastle.crypto.params.ParametersWithIV aek = deriveKey(salt, 1, keySize, ivSize);
        // Each call overwrites this value, so read getPk7IV before encrypting again or the earlier
        // IV is lost.
        pk7Iv = aek.getIV();
        return cifrarPk7Stream(key, aek.getIV(), stream);
    }

    /**
     * Byte-array counterpart of the stream method above, with the same null result when PKCS#7
     * mode is off and the same IV bookkeeping.
     */
    public byte[] cifrarPk7(Key key, byte data[])
        throws SgiCriptoException
    {
        if(!pk7Enabled)
            return null;
        SecureRandom secureRandom = new SecureRandom();
        byte seed[] = secureRandom.generateSeed(8);
        secureRandom.setSeed(seed);
        byte salt[] = new byte[8];
        secureRandom.nextBytes(salt);
        org.bouncycastle.crypto.params.ParametersWithIV aek = deriveKey(salt, 1, keySize, ivSize);
        pk7Iv = aek.getIV();
        return cifrarPk7(key, aek.getIV(), data);
    }

    /**
     * Holds the IV from the latest cifrarPk7 or cifrarPk7Stream call that generated one; it is
     * null before any such call.
     */
    public byte[] getPk7IV()
    {
        return pk7Iv;
    }

    /**
     * The IV must match the cipher's block length, for example 16 bytes for AES; otherwise the JCE
     * rejects it and cryptBytes reports code -916.
     */
    public byte[] cifrarPk7(Key key, byte iv[], byte data[])
        throws SgiCriptoException
    {
        if(!pk7Enabled)
            return null;
        else
            return cryptBytes(key, iv, data, Cipher.ENCRYPT_MODE);
    }

    public byte[] cifrarPk7Stream(Key key, byte iv[], InputStream stream)
        throws SgiCriptoException
    {
        if(!pk7Enabled)
            return null;
        else
            return cryptStream(key, iv, stream, Cipher.ENCRYPT_MODE);
    }

    /**
     * AlgSimetrico supplies the algorithm name, the transformation string for Cipher.getInstance
     * and the key size in bits. Until this runs, transformation is null and keySize is 0, so every
     * crypt path depends on it.
     */
    public void inicia(int alg, byte password[])
    {
        String algoritmo[] = AlgSimetrico.getAlgoritmo(alg);
        this.password = password;
        algorithmName = algoritmo[0];
        transformation = algoritmo[1];
        keySize = Integer.parseInt(algoritmo[2]);
        // The IV size is in bits and follows the block size: 128 for AES, and 64 for the
        // 8-byte-block algorithms.
        if(algorithmName.compareTo("AES") == 0)
            ivSize = 128;
        else
            ivSize = 64;
    }

    public void iniciaPk7(int alg)
    {
        // Uses an empty password because in PKCS#7 mode the password only feeds IV derivation.
        inicia(alg, "".getBytes());
        // inicia never clears this flag, so once set it stays true for this instance.
        pk7Enabled = true;
    }

    /**
     * Loads the whole input into memory before encrypting. Neither stream is closed here, and an
     * IOException becomes code -916.
     */
    public void cifra(InputStream stream, OutputStream outputstream)
        throws SgiCriptoException
    {
        try
        {
            byte input[] = Streams.readAll(stream);
            byte output[] = cifrar(input);
            outputstream.write(output);
        }
        catch(IOException ioexception)
        {
            throw new SgiCriptoException(ioexception.getMessage(), -916);
        }
    }

    /**
     * Reverses cifra. A bad header surfaces from descifrar as code -918.
     */
    public void descifra(InputStream stream, OutputStream outputstream)
        throws SgiCriptoException
    {
        try
        {
            byte input[] = Streams.readAll(stream);
            byte output[] = descifrar(input);
            outputstream.write(output);
        }
        catch(IOException ioexception)
        {
            throw new SgiCriptoException(ioexception.getMessage(), -916);
        }
    }

    // Output layout: "Salted__" + 8-byte salt + encrypted data
    private byte[] cifrar(byte data[])
        throws SgiCriptoException
    {
        // The salt is drawn straight from generateSeed and is also written into the output header.
        SecureRandom secureRandom = new SecureRandom();
        byte salt[] = secureRandom.generateSeed(8);
        String mgc = "Salted__";
        byte result[] = null;
        // The same password and salt always yield the same key and IV, which is why storing the
        // salt is enough for descifrar.
        org.bouncycastle.crypto.params.ParametersWithIV aek = deriveKey(salt, 1, keySize, ivSize);
        org.bouncycastle.crypto.params.KeyParameter key = (org.bouncycastle.crypto.params.KeyParameter)aek.getParameters();
        byte encrypted[] = cryptBytes(new SecretKeySpec(key.getKey(), algorithmName), aek.getIV(), data, Cipher.ENCRYPT_MODE);
        if(encrypted != null)
        {
            // For example, 20 plaintext bytes under a transformation that pads to 16-byte blocks
            // give 32 encrypted bytes, so the result is 8 + 8 + 32 = 48 bytes.
            result = new byte[mgc.length() + salt.length + encrypted.length];
            System.arraycopy(mgc.getBytes(), 0, result, 0, mgc.getBytes().length);
            // Offsets 8 and 16 are fixed because both the magic string and the salt are exactly 8
            // bytes.
            System.arraycopy(salt, 0, result, 8, salt.length);
            System.arraycopy(encrypted, 0, result, 16, encrypted.length);
        }
        return result;
    }

    /**
     * Splits the input at the fixed offsets: bytes 0–7 must spell "Salted__" (otherwise code
     * -918), bytes 8–15 are the salt and the rest is ciphertext. The key and IV are then rederived
     * exactly as cifrar did.
     */
    private byte[] descifrar(byte data[])
        throws SgiCriptoException
    {
        byte salt[] = new byte[8];
        byte header[] = new byte[8];
        byte aes[] = new byte[data.length - 16];
        System.arraycopy(data, 0, header, 0, 8);
        String mgs = new String(header);
        if(mgs.compareTo("Salted__") != 0)
            throw new SgiCriptoException("Cifrado incorrrecto.", -918);
        System.arraycopy(data, 8, salt, 0, 8);
        System.arraycopy(data, 16, aes, 0, aes.length);
        org.bouncycastle.crypto.params.ParametersWithIV aek = deriveKey(salt, 1, keySize, ivSize);
        org.bouncycastle.crypto.params.KeyParameter key = (org.bouncycastle.crypto.params.KeyParameter)aek.getParameters();
        byte result[] = cryptBytes(new SecretKeySpec(key.getKey(), algorithmName), aek.getIV(), aes, Cipher.DECRYPT_MODE);
        return result;
    }

    /**
     * Unlike the cifrarPk7 methods, this does not check pk7Enabled. The IV must be the one
     * getPk7IV returned when the data was encrypted.
     */
    public byte[] descifrarPk7(Key key, byte iv[], byte data[])
        throws SgiCriptoException
    {
        return cryptBytes(key, iv, data, Cipher.DECRYPT_MODE);
    }

    /**
     * Builds a fresh Cipher on every call. Each checked JCE failure, including the
     * BadPaddingException that a wrong key usually causes, is rethrown as SgiCriptoException code
     * -916 with the original message.
     */
    private byte[] cryptBytes(Key key, byte iv[], byte data[], int mode)
        throws SgiCriptoException
    {
        try
        {
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(mode, key, ivParameterSpec);
            byte result[] = cipher.doFinal(data);
            return result;
        }
        catch(IllegalBlockSizeException illegalblocksizeexception)
        {
            throw new SgiCriptoException(illegalblocksizeexception.getMessage(), -916);
        }
        catch(BadPaddingException badpaddingexception)
        {
            throw new SgiCriptoException(badpaddingexception.getMessage(), -916);
        }
        catch(InvalidKeyException invalidkeyexception)
        {
            throw new SgiCriptoException(invalidkeyexception.getMessage(), -916);
        }
        catch(InvalidAlgorithmParameterException algorithmparameterexception)
        {
            throw new SgiCriptoException(algorithmparameterexception.getMessage(), -916);
        }
        catch(NoSuchAlgorithmException nosuchalgorithmexception)
        {
            throw new SgiCriptoException(nosuchalgorithmexception.getMessage(), -916);
        }
        catch(NoSuchPaddingException nosuchpaddingexception)
        {
            throw new SgiCriptoException(nosuchpaddingexception.getMessage(), -916);
        }
    }

    /**
     * Encrypts by piping the input through a CipherOutputStream into an in-memory buffer, so the
     * whole ciphertext is held in memory.
     */
    private byte[] cryptStream(Key key, byte iv[], InputStream stream, int mode)
        throws SgiCriptoException
    {
        byte result[] = null;
        try
        {
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec);
            // available() only sets the initial capacity; the buffer grows as needed.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(stream.available());
            CipherOutputStream cipherOutputStream = new CipherOutputStream(byteArrayOutputStream, cipher);
            Streams.pipeAll(stream, cipherOutputStream);
            cipherOutputStream.flush();
            // Closing the stream runs the cipher's final step, which writes the last padded block;
            // flush alone would leave it out, so the buffer is read only after close.
            cipherOutputStream.close();
            result = byteArrayOutputStream.toByteArray();
        }
        catch(IllegalStateException illegalStateException)
        {
            throw new SgiCriptoException(illegalStateException.getMessage(), -916);
        }
        catch(IOException ioException)
        {
            throw new SgiCriptoException(ioException.getMessage(), -916);
        }
        catch(InvalidKeyException invalidkeyexception)
        {
            throw new SgiCriptoException(invalidkeyexception.getMessage(), -916);
        }
        catch(InvalidAlgorithmParameterException algorithmparameterexception)
        {
            throw new SgiCriptoException(algorithmparameterexception.getMessage(), -916);
        }
        catch(NoSuchAlgorithmException nosuchalgorithmexception)
        {
            throw new SgiCriptoException(nosuchalgorithmexception.getMessage(), -916);
        }
        catch(NoSuchPaddingException nosuchpaddingexception)
        {
            throw new SgiCriptoException(nosuchpaddingexception.getMessage(), -916);
        }
        
        return result;
    }

    /**
     * Uses BouncyCastle's OpenSSL-compatible password derivation, keyed by the stored password and
     * salt. It returns a key of keySize2 bits together with an IV of ivSize2 bits.
     */
    private org.bouncycastle.crypto.params.ParametersWithIV deriveKey(byte[] salt, int i, int keySize2, int ivSize2)
    {
        OpenSSLPBEParametersGenerator pbeparametersgenerator = new OpenSSLPBEParametersGenerator();
        pbeparametersgenerator.init(password, salt, 1);
        return (org.bouncycastle.crypto.params.ParametersWithIV)pbeparametersgenerator.generateDerivedParameters(keySize2, ivSize2);
    }

    /**
     * Set by inicia; iniciaPk7 sets it to an empty array.
     */
    private byte password[] = null;
    private String algorithmName = null;
    private String transformation = null;
    private int keySize = 0;
    /**
     * inicia overwrites this with 128 or 64 bits before it is used.
     */
    private int ivSize = 8;
    /**
     * Last IV generated by the PKCS#7 encryptors and returned by getPk7IV.
     */
    private byte pk7Iv[] = null;
    /**
     * When false, the cifrarPk7 methods return null instead of encrypting.
     */
    private boolean pk7Enabled = false;
}
