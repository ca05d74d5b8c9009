/*
 * Round-trips data through two CCifrado implementations, a password-based symmetric one and an RSA
 * one built from either a certificate or a private key. Input always goes through Datos.partido.
 */
package mx.gob.dravotra.sgi.SgiCripto;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

public class CifradoTest
{
    private static final byte[] TEXTO = "contenido de la declaracion".getBytes();

    /**
     * Datos.partido makes the cipher read past what available() first reports.
     */
    private static byte[] aplica(CCifrado cifrador, boolean cifrar, byte[] entrada) throws Exception {
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        InputStream flujo = Datos.partido(entrada);
        if (cifrar)
            cifrador.cifra(flujo, salida);
        else
            cifrador.descifra(flujo, salida);
        return salida.toByteArray();
    }

    @Test
    public void simetricoConContrasena() throws Exception {
        CCifradoSimetrico cifrador = new CCifradoSimetrico();
        cifrador.inicia(AlgSimetrico.AEnc_AES_256_CBC, "secreto".getBytes());
        byte[] cifrado = aplica(cifrador, true, TEXTO);
        // The ciphertext opens with the eight-byte Salted__ header.
        assertEquals("Salted__", new String(cifrado, 0, 8));
        assertArrayEquals(TEXTO, aplica(cifrador, false, cifrado));
        try {
            // 32 zero bytes do not start with that header and must fail with error -918.
            aplica(cifrador, false, new byte[32]);
            fail();
        } catch (SgiCriptoException e) {
            assertEquals(-918, e.getError());
        }
    }

    @Test
    public void rsaConCertificadoYLlave() throws Exception {
        // Encrypts with only the certificate and decrypts with only the matching private key.
        byte[] cifrado = aplica(SgiCripto.inicia(Datos.cert("fiel.cer"), null), true, TEXTO);
        assertArrayEquals(TEXTO, aplica(SgiCripto.inicia(null, Datos.fiel()), false, cifrado));
    }
}
