/*
 * Exercises the Firma form from end to end against a local reception server. One server is started
 * for the whole class and saves what it receives in a temporary directory. Each test opens a new
 * Firma inside AnfitrionApplet, with its code base at that server's port. confirma fills the
 * certificate, key and password fields and presses confirmar. envia presses encriptar while
 * System.out is captured. Dialog messages are collected through Dialogos and compared with literal
 * texts or configuration values.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import mx.gob.dravotra.sgi.SgiCripto.Datos;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class FirmaTest
{
    /**
     * Valid declaration name; the tests expect the sent file to keep this name with the extension
     * .dec.
     */
    private static final String DECLARACION = "DIMABC010101AB1201901N01.xml";
    /**
     * Shared by every test in the class, since the server is started only once.
     */
    private static File recibidos;
    private static HttpServer servidor;

    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();
    private JFrame ventana;

    @BeforeClass
    public static void iniciaServidor() throws Exception {
        recibidos = Files.createTempDirectory("recibidos").toFile();
        // Port 0 lets the system pick a free port, and abre reads the actual port from the server
        // address.
        servidor = ServidorRecepcion.inicia(0, recibidos);
    }

    @AfterClass
    public static void detieneServidor() {
        servidor.stop(0);
    }

    @After
    public void cierra() throws Exception {
        // ventana is set only by abre, so tests that never open a form leave it null.
        if (ventana != null)
            SwingUtilities.invokeAndWait(ventana::dispose);
    }

    /** A new Firma in its host stand-in, with the code base at the reception server stand-in. */
    private Firma abre(String rfcLogeo) throws Exception {
        Firma firma = new Firma();
        AnfitrionApplet anfitrion = new AnfitrionApplet(
                new URL("http://localhost:" + servidor.getAddress().getPort() + "/"), rfcLogeo, null);
        // Loading happens on the event thread; invokeAndWait makes sure ventana is assigned before
        // abre returns.
        SwingUtilities.invokeAndWait(() -> ventana = anfitrion.carga(firma));
        return firma;
    }

    private File archivo(String recurso) throws Exception {
        // Copies the named Datos resource under the same name, overwriting an earlier copy.
        File f = new File(carpeta.getRoot(), recurso);
        Files.write(f.toPath(), Datos.bytes(recurso));
        return f;
    }

    private File declaracion(String nombre) throws Exception {
        File f = new File(carpeta.getRoot(), nombre);
        // Test enviaLaDeclaracion checks this exact content inside the received zip.
        Files.write(f.toPath(), "<declaracion ejercicio=\"2019\"/>".getBytes());
        return f;
    }

    private List<String> confirma(Firma firma, String cer, String key, String password) throws Exception {
        // The fields are set directly and certi and llave are forced true, as if both file
        // choosers had been used.
        firma.tfruta2.setText(archivo(cer).getPath());
        firma.tfruta.setText(archivo(key).getPath());
        firma.certi = true;
        firma.llave = true;
        firma.tfcontra.setText(password);
        // The click runs on the event thread, and each message dialog it opens is closed and
        // recorded.
        return Dialogos.mensajes(firma.confirmar::doClick);
    }

    @Test
    public void abreElFormulario() throws Exception {
        Firma firma = abre("ABC010101AB1");
        // All these controls must be direct children of the form.
        assertTrue(Arrays.asList(firma.getComponents()).containsAll(Arrays.asList(firma.tfRutaA, firma.tfruta2,
                firma.tfruta, firma.tfcontra, firma.tfrfc, firma.buscaArchivo, firma.buscarCert, firma.buscarLlave,
                firma.confirmar, firma.encriptar)));
        assertTrue(firma.confirmar.isEnabled());
        // Sending stays disabled until a certificate and key have been confirmed.
        assertFalse(firma.encriptar.isEnabled());
    }

    @Test
    public void eligeLosArchivos() throws Exception {
        Firma firma = abre("ABC010101AB1");
        File xml = declaracion(DECLARACION);
        assertTrue(Dialogos.elige(firma.buscaArchivo::doClick, xml).contains("xml"));
        assertEquals(xml.getPath(), firma.tfRutaA.getText());
        assertTrue(Dialogos.elige(firma.buscarCert::doClick, archivo("fiel.cer")).contains(".cer"));
        assertEquals(new File(carpeta.getRoot(), "fiel.cer").getPath(), firma.tfruta2.getText());
        assertTrue(Dialogos.elige(firma.buscarLlave::doClick, archivo("fiel.key")).contains(".key"));
        assertEquals(new File(carpeta.getRoot(), "fiel.key").getPath(), firma.tfruta.getText());
    }

    /** Enviar, and the text of the receipt page that the host prints. */
    private static String envia(Firma firma) throws Exception {
        PrintStream salida = System.out;
        ByteArrayOutputStream pagina = new ByteArrayOutputStream();
        // The receipt page printed during the send is captured in memory; autoflush keeps every
        // println in the buffer.
        System.setOut(new PrintStream(pagina, true));
        try {
            // A successful send must show no dialog at all.
            assertEquals(Collections.emptyList(), Dialogos.mensajes(firma.encriptar::doClick));
        } finally {
            // Restored in finally, so a failed assertion does not leave System.out redirected for
            // later tests.
            System.setOut(salida);
        }
        return pagina.toString();
    }

    @Test
    public void confirmaCertificadoYLlave() throws Exception {
        Firma firma = abre("ABC010101AB1");
        // the page is left and visited again
        SwingUtilities.invokeAndWait(() -> { firma.stop(); firma.start(); });
        assertTrue(firma.isVisible());
        assertEquals(Collections.singletonList("Datos correctos, puede Continuar."),
                confirma(firma, "fiel.cer", "fiel.key", "12345678a"));
        assertEquals("ABC010101AB1", firma.tfrfc.getText());
        assertTrue(firma.encriptar.isEnabled());
        // After a good confirmation the sign reads CONFIRMA, while after failed ones it reads "*"
        // (see rechazaAlConfirmar).
        assertEquals("CONFIRMA", firma.getSign());
        assertEquals(Datos.cert("fiel.cer").getNumSerie(), firma.getSerialNumber());
        assertEquals(Datos.cert("fiel.cer").getVigenciaFinal(), firma.getFechaCertificado());
    }

    @Test
    public void rechazaAlConfirmar() throws Exception {
        Firma firma = abre("ABC010101AB1");
        // Each failing case reuses the same form, and each must show exactly one message dialog.
        assertEquals(Collections.singletonList("ERROR: INTRODUCE CONTRASEÑA DE CLAVE PRIVADA"),
                confirma(firma, "fiel.cer", "fiel.key", ""));
        assertEquals(mensaje("M_Pricipal_14"), confirma(firma, "fiel.cer", "fiel.key", "otra"));
        assertEquals(mensaje("M_Pricipal_17"), confirma(firma, "expired.cer", "expired.key", "12345678a"));
        assertEquals(mensaje("M_Pricipal_18"), confirma(firma, "rfc13.cer", "rfc13.key", "12345678a"));
        assertEquals(mensaje("M_Pricipal_20"), confirma(firma, "fiel.cer", "srv.key", "srvpass1"));
        // After the last failure the form is back in the unconfirmed state.
        assertEquals("*", firma.getSign());
        assertFalse(firma.encriptar.isEnabled());
    }

    private static List<String> mensaje(String clave) {
        // Wrapped in a one-element list so it compares directly with what Dialogos.mensajes
        // returns.
        return Collections.singletonList(Utilerias.getConfigValue(clave));
    }

    @Test
    public void enviaLaDeclaracion() throws Exception {
        Firma firma = abre("ABC010101AB1");
        confirma(firma, "fiel.cer", "fiel.key", "12345678a");
        firma.tfRutaA.setText(declaracion(DECLARACION).getPath());
        String pagina = envia(firma);
        // The page text is the assertion message, so a failure shows what was printed.
        assertTrue(pagina, pagina.contains("Acuse de recibo"));
        assertTrue(pagina.contains("Archivo: DIMABC010101AB1201901N01.dec"));
        assertEquals("ENCRIPTADO", firma.getEncriptado());
        assertEquals(200, firma.getError());
        assertTrue(firma.getRutaDec().endsWith("DIMABC010101AB1201901N01.dec"));
        // Both working directories under the application path must be gone after the send.
        assertFalse(new File(ParamSis.getRutaAplicacion() + ParamSis.DIRECTORIO_TEMPO).exists());
        assertFalse(new File(ParamSis.getRutaAplicacion() + ParamSis.DIRECTORIO_FINAL).exists());

        // The saved file is opened with the server certificate, the signer certificate and
        // Datos.srv(). The result must be a zip whose first entry is the declaration.
        byte[] zip = Datos.abre(Files.readAllBytes(new File(recibidos, "DIMABC010101AB1201901N01.dec").toPath()),
                Datos.cert("srv.cer"), Datos.cert("fiel.cer"), Datos.srv());
        ZipInputStream entrada = new ZipInputStream(new ByteArrayInputStream(zip));
        ZipEntry entrada1 = entrada.getNextEntry();
        assertTrue(entrada1.getName().endsWith(DECLARACION));
        assertEquals("<declaracion ejercicio=\"2019\"/>", new String(entrada.readAllBytes()));

        // After a reset, a second confirmation and send with another period name must also succeed
        // with code 200.
        SwingUtilities.invokeAndWait(firma::iniciarBusqueda);
        confirma(firma, "fiel.cer", "fiel.key", "12345678a");
        firma.tfRutaA.setText(declaracion("DIMABC010101AB1201902N01.xml").getPath());
        assertTrue(envia(firma).contains("Archivo: DIMABC010101AB1201902N01.dec"));
        assertEquals(200, firma.getError());
    }

    @Test
    public void enviaUnRfcConAmpersand() throws Exception {
        // An RFC with an ampersand must survive both in the receipt page and in the name of the
        // file the server saved.
        Firma firma = abre("A&B010101AB1");
        confirma(firma, "rfcamp.cer", "rfcamp.key", "12345678a");
        firma.tfRutaA.setText(declaracion("DIMA&B010101AB1201901N01.xml").getPath());
        assertTrue(envia(firma).contains("Archivo: DIMA&B010101AB1201901N01.dec"));
        assertTrue(new File(recibidos, "DIMA&B010101AB1201901N01.dec").isFile());
    }

    @Test
    public void rechazaAlEnviar() throws Exception {
        Firma firma = abre("ABC010101AB1");
        confirma(firma, "fiel.cer", "fiel.key", "12345678a");
        // No declaration path has been set yet, so sending is refused with this configured
        // message.
        assertEquals(mensaje("M_Pricipal_01"), Dialogos.mensajes(firma.encriptar::doClick));
        firma.tfRutaA.setText(declaracion("XYZABC010101AB1201901N01.xml").getPath());
        // A name with an unknown prefix is refused with the same message that GestionArchivosTest
        // expects.
        assertEquals(mensaje("M_GestionArchivos_03"), Dialogos.mensajes(firma.encriptar::doClick));

        // The first window is closed here because abre replaces ventana and cierra disposes only
        // the last one.
        SwingUtilities.invokeAndWait(ventana::dispose);
        // The login RFC differs from the one in the file name, so sending is refused and
        // getEncriptado stays "*".
        Firma otro = abre("XAXX010101000");
        confirma(otro, "fiel.cer", "fiel.key", "12345678a");
        otro.tfRutaA.setText(declaracion(DECLARACION).getPath());
        assertEquals(Collections.singletonList("El archivo no corresponde al RFC Autenticado."),
                Dialogos.mensajes(otro.encriptar::doClick));
        assertEquals("*", otro.getEncriptado());
    }

    @Test
    public void iniciarBusquedaVuelveAlPrincipio() throws Exception {
        Firma firma = abre("ABC010101AB1");
        confirma(firma, "fiel.cer", "fiel.key", "12345678a");
        // Resetting clears the certificate path and RFC, enables the inputs again and disables
        // sending.
        SwingUtilities.invokeAndWait(firma::iniciarBusqueda);
        assertEquals("", firma.tfruta2.getText());
        assertEquals("", firma.tfrfc.getText());
        assertTrue(firma.confirmar.isEnabled() && firma.buscarCert.isEnabled() && firma.tfcontra.isEnabled());
        assertFalse(firma.encriptar.isEnabled());
    }

    @Test
    public void certificaLaCadena() throws Exception {
        // esCDFEA accepts fiel.cer and rejects ajeno.cer.
        assertTrue(new Certifica().esCDFEA(archivo("fiel.cer").getPath()));
        assertFalse(new Certifica().esCDFEA(archivo("ajeno.cer").getPath()));
    }
}
