package mx.gob.dravotra.sgi.SgiCripto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.util.io.Streams;

/**
 * Clase que define los metodos de cifrado asimetrico
 */
public class CCifradoAsimetrico extends CCifrado {

    // variables
    private static final String transformation = "RSA/ECB/PKCS1PADDING";

    /**
     * cifra los datos del InputStream en el OutputStream de acuerdo a los parametros de cifrado
     *
     * @param key
     * @param mode
     * @param input
     * @param Ouput
     * @throws SgiCriptoException
     */
    public void cifrarbloques(Key key, int mode,
                               InputStream input, OutputStream Ouput)
            throws SgiCriptoException {
        try {
            int lenbuf = 0;

            // longitud maxima de cada bloque de entrada (tamaño de la llave menos el padding PKCS#1)
            if (key instanceof PublicKey) {
                lenbuf = ((RSAPublicKey) key).getModulus().bitLength() / 8 - 11;
            } else if (key instanceof PrivateKey) {
                lenbuf = ((RSAPrivateKey) key).getModulus().bitLength() / 8 - 11;
            }
            input = new ByteArrayInputStream(Streams.readAll(input)); // so available() tells the whole rest

            int len = input.available(); // longitud (tamaño) inline de los datos

            do {
                byte[] buffer = new byte[lenbuf];

                byte[] encDatos = cifrar(key, mode, buffer, Math.max(input.read(buffer, 0, lenbuf), 0));
                if (encDatos != null) {
                    Ouput.write(encDatos);
                }

                len = input.available();
            }
            while (len != 0);

        }
        catch (IOException inex) { // En caso de haber un error al leer o escribir en un InputStream
            throw new SgiCriptoException("Error al leer/escribir datos en stream", -915);
        }
    }

    /**
     * Descifra los datos del InputStream en el OutputStream de acuerdo a los parametros de cifrado
     *
     * @param key
     * @param mode
     * @param input
     * @param Ouput
     * @throws SgiCriptoException
     */
    public void descifrarbloques(Key key, int mode,
                                  InputStream input, OutputStream Ouput)
            throws SgiCriptoException {
        try {
            int lenbuf = 0;
            // longitud de cada bloque cifrado (tamaño de la llave)
            if (key instanceof PublicKey) {
                lenbuf = ((RSAPublicKey) key).getModulus().bitLength() / 8;
            } else if (key instanceof PrivateKey) {
                lenbuf = ((RSAPrivateKey) key).getModulus().bitLength() / 8;
            }

            int len = input.available(); // longitud (tamaño) inline de los datos

            do {
                byte[] buffer = new byte[lenbuf];

                byte[] encDatos = cifrar(key, mode, buffer, input.read(buffer, 0, lenbuf));
                if (encDatos != null) {
                    Ouput.write(encDatos);
                }

                len = input.available();
            }
            while (len != 0);
        }
        catch (IOException inex) { // En caso de haber un error al leer o escribir en un InputStream
            throw new SgiCriptoException("Error al leer/escribir datos en stream", -915);
        }
    }

    /**
     * Realiza el cifrado asimetrico de un flujo de bytes de acuerdo a los parametros de cifrado indicados
     *
     * @param key    Llave para cifrado asimetrico
     * @param mode   Identificador de tipo de operacion de cifrado
     * @param buffer flujo para cifrado
     * @param len    longitud de buffer
     * @return flujo de bytes cifrado
     * @throws SgiCriptoException
     */
    public byte[] cifrar(Key key, int mode,
                         byte[] buffer, int len)
            throws SgiCriptoException {

        Cipher cipher;
        try {
            // instanciamos un objeto de tipo cipher con la transformation definida.
            cipher = Cipher.getInstance(transformation);

            cipher.init(mode, key); // ponemos el cipher en el modo indicado.

            byte cipherText[] =
                    cipher.doFinal(buffer, 0, len);// genera el bloque de texto cifrado
            return cipherText;
        }
        catch (IllegalBlockSizeException ibex) { // en caso de tener un tamaño de bloque invalido

            throw new SgiCriptoException("Tama\u00c3\u00b1o de bloque invalido.", -915);

        }
        catch (BadPaddingException bpex) { // en caso de tener un bloque mal acolchado

            throw new SgiCriptoException("Padd invalido.", -930);

        }
        catch (InvalidKeyException ikex) { // en caso de tener una llave erronea

            throw new SgiCriptoException("Llave invalida.", -915);

        }
        catch (NoSuchAlgorithmException nsaex) { // en caso de seer un tipo de algoritmo de cifrado desconocido.

            throw new SgiCriptoException("Algoritmo de cifrado desconocido.", 901 );

        }
        catch (NoSuchPaddingException nspex) { // en caso de no utilizar padding

            throw new SgiCriptoException("Cifrado sin padding", -915);

        }
    }

    // metodos publicos

    /**
     * Metodo que cifra un stream con el algoritmo RSA
     *
     * @param clear
     * @param cipher
     * @throws SgiCriptoException
     */
    public void cifra(InputStream clear, OutputStream cipher) throws SgiCriptoException {

        if (clear != null && cipher != null) {
            Key key = null;
            if (certificate != null) {
                key = certificate.getLlave();
            } else if (privateKey != null) {
                key = privateKey.getLlave();
            }
            cifrarbloques(key, CCifrado.cifrado, clear, cipher);
        }

    }

    /**
     * Metodo que descifra un stream con el algoritmo RSA
     *
     * @param cipher
     * @param clear
     * @throws SgiCriptoException
     */
    public void descifra(InputStream cipher, OutputStream clear) throws SgiCriptoException {


        if (cipher != null && clear != null) {

            try {

                Key key = null;
                if (certificate != null) {
                    key = certificate.getLlave();
                } else if (privateKey != null) {
                    key = privateKey.getLlave();
                }

                byte[] buffer = Streams.readAll(cipher);

                try {
                    ByteArrayOutputStream claro = new ByteArrayOutputStream();
                    descifrarbloques(key, CCifrado.descifrado, new ByteArrayInputStream(buffer), claro);
                    clear.write(claro.toByteArray());
                } catch (SgiCriptoException cex) {
                    if (cex.getError() == -930) { // El padding no es correcto
                        decryptRaw(key, buffer, clear);
                    } else {
                        throw cex;
                    }
                }
            } catch (java.io.IOException ex) {
                throw new SgiCriptoException("Error al leer/escribir datos en stream", -915);
            }

        }
    }

    /**
     * Descifra los datos con RSA sin padding usando la llave privada, bloque por bloque
     */
    private static void decryptRaw(Key key, byte[] datos, OutputStream clear) throws SgiCriptoException {

        RSAEngine privateCipher = new RSAEngine();
        try {
            RSAKeyParameters privateKey = new RSAKeyParameters(true,
                    ((RSAPrivateKey) key).getModulus(),
                    ((RSAPrivateKey) key).getPrivateExponent());
            // Descifrar con clave privada

            privateCipher.init(false, privateKey);

            int blockLen = privateCipher.getInputBlockSize();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            for (int i = 0; i<datos.length; i+=blockLen) {
                // Se realiza el ciclo para ir acumulando el resultado de cada computo del decrypt.
                int currentLen = (blockLen < datos.length - i ? blockLen : datos.length - i);
                byteArrayOutputStream.write(privateCipher.processBlock(
                        datos, i, (currentLen)));
            }
            byte[] result = byteArrayOutputStream.toByteArray();
            clear.write(result);
        } catch (IOException e) {
            throw new SgiCriptoException("Error al descifrar. " + e.getMessage(), -931);
        }

    }

}
