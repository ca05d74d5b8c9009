/*
 * Checks fields read from the test FIEL certificate and the error when an authority key identifier
 * is absent. It also checks whether private keys match certificates and open only with their
 * password. SgiDigest output is compared with the JDK's MessageDigest, and SgiCadCert chain
 * validation runs against a root and one intermediate.
 */
package mx.gob.dravotra.sgi.SgiCripto;

import static org.junit.Assert.*;

import java.security.MessageDigest;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.Test;

public class SgiCertificadoTest
{
    @Test
    public void leeCertificadoFiel() throws Exception {
        SgiCertificado c = Datos.cert("fiel.cer");
        assertEquals("ABC010101AB1 / XAXX010101000", c.getTitular(1));
        assertEquals("00001000000000000001", c.getNumSerie());
        assertEquals(SgiCertificado.FIEL, c.getType());
        // The expected end date holds for Mexico City time, so that zone is made the default for
        // the call and the old default is restored in finally, leaving other tests unaffected.
        TimeZone zona = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Mexico_City"));
        try {
            assertEquals("301216233223Z", c.getVigenciaFinal());
        } finally {
            TimeZone.setDefault(zona);
        }
    }

    @Test
    public void sinAuthorityKeyIdentifier() throws Exception {
        SgiCertificado c = Datos.cert("ajeno.cer");
        // Pass 0 calls the no-argument form and pass 1 the form taking the extension OID; both
        // must fail with error 104.
        for (int i = 0; i < 2; i++) {
            try {
                if (i == 0)
                    c.getAuthorityKeyIdentifier();
                else
                    c.getAuthorityKeyIdentifier("2.5.29.35");
                fail();
            } catch (SgiCriptoException e) {
                assertEquals(104, e.getError());
            }
        }
    }

    @Test
    public void llavePrivadaCorrespondeYContrasena() throws Exception {
        SgiLlavePrivada k = Datos.fiel();
        assertTrue(k.correspondenciaConCertificado(Datos.cert("fiel.cer")));
        assertFalse(k.correspondenciaConCertificado(Datos.cert("srv.cer")));
        try {
            // A wrong password makes loading the key throw error 150.
            Datos.llave("fiel.key", "otra");
            fail();
        } catch (SgiCriptoException e) {
            assertEquals(150, e.getError());
        }
        // The file fiel_pbes1.key opens with the same password and also matches fiel.cer.
        assertTrue(Datos.llave("fiel_pbes1.key", "12345678a").correspondenciaConCertificado(Datos.cert("fiel.cer")));
    }

    @Test
    public void digestosIgualesAlJdk() throws Exception {
        byte[] datos = "declaracion de prueba".getBytes();
        // Parallel arrays: index i pairs an SgiDigest constant with its JDK algorithm name, and
        // the whole byte array is digested each time.
        int[] alg = { SgiDigest.MD5, SgiDigest.SHA1, SgiDigest.SHA256 };
        String[] jdk = { "MD5", "SHA-1", "SHA-256" };
        for (int i = 0; i < alg.length; i++)
            assertArrayEquals(jdk[i], MessageDigest.getInstance(jdk[i]).digest(datos),
                    new SgiDigest().genDigest(alg[i], datos, datos.length));
    }

    @Test
    public void cadenaDeCertificacion() throws Exception {
        assertTrue(cadena().valida(Datos.flujo("fiel.cer")));
        assertTrue(cadena().valida(Datos.flujo("viaint.cer")));
        assertFalse(cadena().valida(Datos.flujo("expired.cer")));
        assertFalse(cadena().valida(Datos.flujo("ajeno.cer")));
    }

    /**
     * Each check gets a new chain read from fresh streams; inicia accepts the null entry in the
     * intermediate list.
     */
    private static SgiCadCert cadena() throws Exception {
        Vector intermedios = new Vector();
        intermedios.add(Datos.flujo("Certificados/inter.cer"));
        intermedios.add(null);
        SgiCadCert cadena = new SgiCadCert();
        cadena.inicia(Datos.flujo("Certificados/ca.cer"), intermedios);
        return cadena;
    }
}
