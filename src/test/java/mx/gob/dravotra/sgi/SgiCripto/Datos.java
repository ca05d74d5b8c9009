/*
 * Shared test fixtures. They load classpath resources into memory and turn certificate and key
 * files into SgiCertificado and SgiLlavePrivada objects. They also build the chunked stream that
 * the cipher and envelope tests read, and open envelopes through SgiSobre.
 */
package mx.gob.dravotra.sgi.SgiCripto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** Test certificates and keys (made with make-test-certs.sh) from src/test/resources. */
public class Datos
{
    static {
        // Registered when the class loads, so any test that uses Datos can ask for the "BC"
        // provider by name.
        Security.addProvider(new BouncyCastleProvider());
    }

    public static byte[] bytes(String nombre) throws Exception {
        // The leading slash resolves from the classpath root; a missing resource gives a null
        // stream and then a NullPointerException on readAllBytes.
        try (InputStream is = Datos.class.getResourceAsStream("/" + nombre)) {
            return is.readAllBytes();
        }
    }

    public static InputStream flujo(String nombre) throws Exception {
        return new ByteArrayInputStream(bytes(nombre));
    }

    /** A stream whose available() tells only the first 8 bytes, as a file or socket may. */
    public static InputStream partido(byte[] datos) {
        // For 33 bytes, the first part holds bytes 0 to 7 and the second bytes 8 to 32.
        return new SequenceInputStream(new ByteArrayInputStream(datos, 0, 8),
                new ByteArrayInputStream(datos, 8, datos.length - 8));
    }

    public static SgiCertificado cert(String nombre) throws Exception {
        SgiCertificado c = new SgiCertificado();
        c.inicia(SgiCertificado.TC_UTF8, flujo(nombre));
        return c;
    }

    public static SgiLlavePrivada llave(String nombre, String password) throws Exception {
        SgiLlavePrivada k = new SgiLlavePrivada();
        // Password bytes use the platform default charset.
        k.inicia(flujo(nombre), password.getBytes());
        return k;
    }

    public static SgiLlavePrivada fiel() throws Exception {
        return llave("fiel.key", "12345678a");
    }

    public static SgiLlavePrivada srv() throws Exception {
        return llave("srv.key", "srvpass1");
    }

    /** Opens a PKCS#7 envelope through SgiSobre.inicia and procesa. */
    public static byte[] abre(byte[] sobre, SgiCertificado titular, SgiCertificado remitente, SgiLlavePrivada llave)
            throws Exception {
        // inicia must run before procesa, which otherwise fails with error 4002.
        SgiSobre s = new SgiSobre();
        s.inicia(new ByteArrayInputStream(sobre));
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        s.procesa(titular, remitente, llave, salida);
        return salida.toByteArray();
    }
}
