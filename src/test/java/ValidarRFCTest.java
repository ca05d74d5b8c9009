/*
 * Checks that ValidarRFC accepts well-formed RFCs for kinds 1 and 2 and for the one-argument
 * constructor, and that each malformed RFC gives a message naming what is wrong.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ValidarRFCTest
{
    /**
     * Uses kind 2, requires rejection and returns the message; the RFC is the assertion text, so a
     * failing case names itself.
     */
    private static String mensaje(String rfc) {
        ValidarRFC v = new ValidarRFC(rfc, (byte) 2);
        assertFalse(rfc, v.validarRFCCompleto("-1"));
        return v.getMensaje();
    }

    @Test
    public void rfcCompletoYSinHomoclave() {
        assertTrue(new ValidarRFC("ABC010101AB1", (byte) 2).validarRFCCompleto("-1"));
        // Kind 1 takes a four-letter lowercase prefix, kind 2 rejects it, and the one-argument
        // constructor accepts both lengths.
        assertTrue(new ValidarRFC("pepj010101ab1", (byte) 1).validarRFCCompleto("-1"));
        assertFalse(new ValidarRFC("PEPJ010101AB1", (byte) 2).validarRFCCompleto("-1"));
        assertTrue(new ValidarRFC("ABC010101AB1").validarRFCCompleto("-1"));
        assertTrue(new ValidarRFC("PEPJ010101AB1").validarRFCCompleto("-1"));
        // Month 02 day 29 passes for year 00, while ABC010229AB1 is rejected with the 1-to-28
        // range.
        assertTrue(new ValidarRFC("ABC000229", (byte) 2).validarRFCSinHomoclave("-1"));
    }

    @Test
    public void mensajesDeError() {
        assertTrue(mensaje("A1C010101AB1").contains("abreviatura"));
        assertTrue(mensaje("ABC011301AB1").contains("mes"));
        assertTrue(mensaje("ABC010132AB1").contains("día"));
        assertTrue(mensaje("ABC010229AB1").contains("entre 1 y 28"));
        assertTrue(mensaje("ABC0101010B1").contains("cero y la letra o"));
        assertTrue(mensaje("ABC010101OB1").contains("cero y la letra o"));
        assertTrue(mensaje("ABC010101ABZ").contains("dígito verificador"));
        assertTrue(mensaje("ABC01010AB1").contains("formato inválido"));
        ValidarRFC archivo = new ValidarRFC("ABC011301AB1", (byte) 2);
        // Passing "1" instead of "-1" changes the message so that it starts by pointing at the
        // file name.
        assertFalse(archivo.validarRFCCompleto("1"));
        assertTrue(archivo.getMensaje().startsWith("En el nombre del archivo"));
    }
}
