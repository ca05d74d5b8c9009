/*
 * Exercises the envelope builders of the sobre package directly. Output from Ensobretado and
 * FirmadoyEnsobretado is opened by SgiSobre, and where the format allows, also by Bouncy Castle's
 * CMS classes. Firmado's signed data is checked field by field against those classes. The "BC"
 * provider named in the CMS calls is registered by Datos.
 */
package mx.gob.dravotra.sgi.SgiCripto.sobre;

import static org.junit.Assert.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import mx.gob.dravotra.sgi.SgiCripto.AlgSimetrico;
import mx.gob.dravotra.sgi.SgiCripto.Datos;
import mx.gob.dravotra.sgi.SgiCripto.SgiCertificado;
import mx.gob.dravotra.sgi.SgiCripto.SgiDigest;
import mx.gob.dravotra.sgi.SgiCripto.SgiLlavePrivada;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.junit.Test;

public class SobreTest
{
    private static final byte[] CONTENIDO = "<declaracion>sobre</declaracion>".getBytes();

    /**
     * Wraps one certificate in the array form the builders take.
     */
    private static SgiCertificado[] certs(String nombre) throws Exception {
        return new SgiCertificado[] { Datos.cert(nombre) };
    }

    @Test
    public void ensobretadoModAbreConBouncyCastleYSgiSobre() throws Exception {
        ByteArrayOutputStream sobre = new ByteArrayOutputStream();
        new Ensobretado().generaEnsobretadoMod(certs("srv.cer"), AlgSimetrico.AEnc_DES_EDE_CBC,
                new ByteArrayInputStream(CONTENIDO), sobre);
        // Bouncy Castle parses the output as standard EnvelopedData; its only recipient is
        // srv.cer.
        RecipientInformation destinatario = (RecipientInformation) new CMSEnvelopedData(sobre.toByteArray())
                .getRecipientInfos().getRecipients().iterator().next();
        // Decrypting with srv's private key through the BC provider recovers the content.
        assertArrayEquals(CONTENIDO, destinatario.getContent(Datos.srv().getLlave(), "BC"));
        assertArrayEquals(CONTENIDO, Datos.abre(sobre.toByteArray(), Datos.cert("srv.cer"), null, Datos.srv()));
    }

    @Test
    public void firmadoYEnsobretadoMod() throws Exception {
        // more than the 8 KB that a BufferedInputStream holds at first
        byte[] contenido = new String(CONTENIDO).repeat(300).getBytes();
        ByteArrayOutputStream sobre = new ByteArrayOutputStream();
        // The arguments are recipient certificates, signer certificates, signer keys, symmetric
        // algorithm, content, one digest per signer and output. The 32-byte text repeated 300
        // times gives 9,600 bytes, past 8,192.
        new FirmadoyEnsobretado().generaFirmagdoyEnsobretadoMod(certs("srv.cer"), certs("fiel.cer"),
                new SgiLlavePrivada[] { Datos.fiel() }, AlgSimetrico.AEnc_DES_EDE_CBC,
                Datos.partido(contenido), new int[] { SgiDigest.SHA1 }, sobre);
        assertArrayEquals(contenido,
                Datos.abre(sobre.toByteArray(), Datos.cert("srv.cer"), Datos.cert("fiel.cer"), Datos.srv()));
    }

    @Test
    public void envelopedSignedDataEnFlujo() throws Exception {
        ByteArrayOutputStream sobre = new ByteArrayOutputStream();
        // The first argument is the signer certificates already converted by Util.certificados.
        // The rest follow the order of generaFirmagdoyEnsobretadoMod, except that the digests come
        // before the content.
        new FirmadoyEnsobretado().getEnvelopedSignedData(Util.certificados(certs("fiel.cer")), certs("srv.cer"),
                certs("fiel.cer"), new SgiLlavePrivada[] { Datos.fiel() }, AlgSimetrico.AEnc_DES_EDE_CBC,
                new int[] { SgiDigest.SHA1 }, new ByteArrayInputStream(CONTENIDO), sobre);
        assertArrayEquals(CONTENIDO,
                Datos.abre(sobre.toByteArray(), Datos.cert("srv.cer"), Datos.cert("fiel.cer"), Datos.srv()));
    }

    @Test
    public void signedDataEnSuLugar() throws Exception {
        Firmado firmado = new Firmado();
        ASN1EncodableVector certificados = Util.certificados(certs("fiel.cer"));
        ASN1EncodableVector algoritmos = Util.algoritmos(new int[] { SgiDigest.SHA1 });
        // getSignerInfos reads the content through its own BufferedInputStream, so getSignedData
        // below is given a fresh stream of the same bytes.
        ASN1EncodableVector signerInfos = firmado.getSignerInfos(certificados, new SgiLlavePrivada[] { Datos.fiel() },
                algoritmos, new BufferedInputStream(Datos.partido(CONTENIDO)));
        SignedData sd = firmado.getSignedData(certificados, signerInfos, algoritmos, Datos.partido(CONTENIDO));

        // The SignedData is wrapped in a ContentInfo with the signedData OID so CMSSignedData can
        // parse it.
        CMSSignedData cms = new CMSSignedData(new ContentInfo(PKCSObjectIdentifiers.signedData, sd).getDEREncoded());
        // One digest algorithm and one certificate went in, so exactly one of each must come out.
        assertEquals(1, org.bouncycastle.asn1.cms.SignedData.getInstance(cms.getContentInfo().getContent())
                .getDigestAlgorithms().size());
        assertEquals(1, cms.getCertificatesAndCRLs("Collection", "BC").getCertificates(null).size());
        SignerInformation firmante = (SignerInformation) cms.getSignerInfos().getSigners().iterator().next();
        // The signer is identified by the serial number of fiel.cer.
        assertEquals(Datos.cert("fiel.cer").getX509_Certificate().getSerialNumber(), firmante.getSID().getSerialNumber());
        // The content is embedded in the structure rather than detached.
        assertArrayEquals(CONTENIDO, (byte[]) cms.getSignedContent().getContent());
        assertTrue(firmante.verify(Datos.cert("fiel.cer").getX509_Certificate(), "BC"));
    }

    @Test
    public void cadaFirmanteConSuLlave() throws Exception {
        // This overload takes certificate, key and digest arrays paired by index and returns a
        // CMSSignedData; here two signers each use SHA-1.
        CMSSignedData cms = new Firmado().getSignedData(new SgiCertificado[] { Datos.cert("fiel.cer"), Datos.cert("srv.cer") },
                new SgiLlavePrivada[] { Datos.fiel(), Datos.srv() }, new int[] { SgiDigest.SHA1, SgiDigest.SHA1 },
                new ByteArrayInputStream(CONTENIDO));
        // Signer order is not assumed: each signer is matched to its certificate by serial number
        // before its signature is verified.
        for (Object firmante : cms.getSignerInfos().getSigners()) {
            SignerInformation si = (SignerInformation) firmante;
            String nombre = si.getSID().getSerialNumber().equals(Datos.cert("fiel.cer").getX509_Certificate().getSerialNumber())
                    ? "fiel.cer" : "srv.cer";
            assertTrue(nombre, si.verify(Datos.cert(nombre).getX509_Certificate(), "BC"));
        }
    }
}
