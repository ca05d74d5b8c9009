/*
 * Checks SgiSobre on the three kinds of envelope it generates: signed, enveloped for several
 * recipients, and signed and enveloped. Each one is opened again through Datos.abre. It also
 * checks the error codes for misuse and wrong input. genera takes signer certificates and keys,
 * the content, the kind, the output, a symmetric algorithm and recipient certificates; the signed
 * kind passes 0 and null for the last two.
 */
package mx.gob.dravotra.sgi.SgiCripto;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import mx.gob.dravotra.sgi.SgiCripto.sobre.SignedAndEnveloped;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.junit.Test;

public class SgiSobreTest
{
    static final byte[] CONTENIDO = "<declaracion>prueba</declaracion>".getBytes();

    @Test
    public void firmado() throws Exception {
        ByteArrayOutputStream sobre = new ByteArrayOutputStream();
        new SgiSobre().genera(new SgiCertificado[] { Datos.cert("fiel.cer") }, new SgiLlavePrivada[] { Datos.fiel() },
                new ByteArrayInputStream(CONTENIDO), SgiSobre.TPKCS7_Firmado, sobre, 0, null);
        // A signed envelope opens with only the sender's certificate, with no recipient
        // certificate or key.
        assertArrayEquals(CONTENIDO, Datos.abre(sobre.toByteArray(), null, Datos.cert("fiel.cer"), null));
        // ISO-8859-1 maps each byte to one char and back, so only the content bytes change and the
        // length stays the same.
        byte[] alterado = new String(sobre.toByteArray(), "ISO-8859-1").replace("prueba", "PRUEBA").getBytes("ISO-8859-1");
        // A broken signature yields empty output rather than an exception.
        assertEquals(0, Datos.abre(alterado, null, Datos.cert("fiel.cer"), null).length);
    }

    @Test
    public void ensobretadoParaVariosDestinatarios() throws Exception {
        ByteArrayOutputStream sobre = new ByteArrayOutputStream();
        new SgiSobre().genera(null, null, Datos.partido(CONTENIDO), SgiSobre.TPKCS7_Ensobretado, sobre,
                AlgSimetrico.AEnc_DES_EDE3_CBC, new SgiCertificado[] { Datos.cert("srv.cer"), Datos.cert("fiel.cer") });
        // Each recipient opens the same envelope with its own certificate and key.
        assertArrayEquals(CONTENIDO, Datos.abre(sobre.toByteArray(), Datos.cert("srv.cer"), null, Datos.srv()));
        assertArrayEquals(CONTENIDO, Datos.abre(sobre.toByteArray(), Datos.cert("fiel.cer"), null, Datos.fiel()));
    }

    @Test
    public void firmadoYEnsobretado() throws Exception {
        ByteArrayOutputStream sobre = new ByteArrayOutputStream();
        new SgiSobre().genera(new SgiCertificado[] { Datos.cert("fiel.cer") }, new SgiLlavePrivada[] { Datos.fiel() },
                Datos.partido(CONTENIDO), SgiSobre.TPKCS7_FirmadoYEnsobretado, sobre,
                AlgSimetrico.AEnc_DES_EDE_CBC, new SgiCertificado[] { Datos.cert("srv.cer") });
        assertArrayEquals(CONTENIDO, Datos.abre(sobre.toByteArray(), Datos.cert("srv.cer"), Datos.cert("fiel.cer"), Datos.srv()));
        // Re-encoding the parsed content through SignedAndEnveloped must reproduce the envelope
        // byte for byte.
        DERSequence leido = (DERSequence) ContentInfo.getInstance(ASN1Object.fromByteArray(sobre.toByteArray())).getContent();
        assertArrayEquals(sobre.toByteArray(), new SignedAndEnveloped(leido).getEncoded());
    }

    @Test
    public void errores() throws Exception {
        try {
            // Calling procesa before inicia gives 4002.
            new SgiSobre().procesa(null, null, null, new ByteArrayOutputStream());
            fail();
        } catch (SgiCriptoException e) {
            assertEquals(4002, e.getError());
        }
        try {
            // Bytes that are not ASN.1 at all give 4000 from inicia.
            new SgiSobre().inicia(new ByteArrayInputStream("no es un sobre".getBytes()));
            fail();
        } catch (SgiCriptoException e) {
            assertEquals(4000, e.getError());
        }
        // A well-formed ContentInfo of the plain data type is not an envelope kind that SgiSobre
        // accepts, and gives 4001.
        byte[] datos = new org.bouncycastle.asn1.cms.ContentInfo(org.bouncycastle.asn1.cms.CMSObjectIdentifiers.data,
                new org.bouncycastle.asn1.DEROctetString(CONTENIDO)).getDEREncoded();
        try {
            new SgiSobre().inicia(new ByteArrayInputStream(datos));
            fail();
        } catch (SgiCriptoException e) {
            assertEquals(4001, e.getError());
        }
    }
}
