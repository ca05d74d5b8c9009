package mx.gob.dravotra.sgi.SgiCripto;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class SgiSobreTest
{
    static final byte[] CONTENIDO = "<declaracion>prueba</declaracion>".getBytes();

    static byte[] abre(byte[] sobre, SgiCertificado titular, SgiCertificado remitente, SgiLlavePrivada llave)
            throws Exception {
        SgiSobre s = new SgiSobre();
        assertTrue(s.inicia(new ByteArrayInputStream(sobre)));
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        s.procesa(titular, remitente, llave, salida);
        return salida.toByteArray();
    }

    @Test
    public void firmado() throws Exception {
        ByteArrayOutputStream sobre = new ByteArrayOutputStream();
        new SgiSobre().genera(new SgiCertificado[] { Datos.cert("fiel.cer") }, new SgiLlavePrivada[] { Datos.fiel() },
                new ByteArrayInputStream(CONTENIDO), SgiSobre.TPKCS7_Firmado, sobre, 0, null);
        assertArrayEquals(CONTENIDO, abre(sobre.toByteArray(), null, Datos.cert("fiel.cer"), null));
    }
}
