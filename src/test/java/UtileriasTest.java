/*
 * Unit checks for Utilerias and related helpers. They cover zip compression, file and directory
 * operations, date, number and extension checks, the look and feel, saving text areas, file
 * filters and configuration lookup. Files go into a temporary folder.
 */
import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JTextArea;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtileriasTest
{
    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    private File escribe(String nombre, byte[] datos) throws Exception {
        File f = new File(carpeta.getRoot(), nombre);
        Files.write(f.toPath(), datos);
        return f;
    }

    @Test
    public void comprimeYDescomprime() throws Exception {
        File original = escribe("declaracion.xml", "<declaracion/>".getBytes());
        Vector rutas = new Vector();
        rutas.add(original.getPath());
        // The root path ends with a separator because the zip name and extraction target are
        // joined onto it directly.
        String raiz = carpeta.getRoot().getPath() + File.separator;
        assertTrue(Utilerias.comprimirZIP("envio.zip", rutas, raiz));
        File destino = carpeta.newFolder("destino");
        assertTrue(Utilerias.desComprimirArchivo(null, raiz + "envio.zip", "declaracion.xml", destino.getPath() + File.separator));
        assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(new File(destino, "declaracion.xml").toPath()));
        // An entry name that is not in the zip makes extraction return false.
        assertFalse(Utilerias.desComprimirArchivo(null, raiz + "envio.zip", "otro.xml", raiz));
        // A source path that does not exist makes compression return false.
        assertFalse(Utilerias.comprimirZIP("nada.zip", rutasDe(raiz + "no-existe.xml"), raiz));
    }

    private static Vector rutasDe(String ruta) {
        Vector rutas = new Vector();
        rutas.add(ruta);
        return rutas;
    }

    @Test
    public void archivosYDirectorios() throws Exception {
        byte[] datos = { 0, 1, 2, (byte) 255, 10, 13 };
        File fuente = escribe("fuente.bin", datos);
        String dir = carpeta.getRoot().getPath() + File.separator + "trabajo";
        assertTrue(Utilerias.creaDirectorio(dir));
        assertTrue(Utilerias.copiarArchivo(fuente.getPath(), dir + File.separator + "copia.bin"));
        assertArrayEquals(datos, Files.readAllBytes(new File(dir, "copia.bin").toPath()));
        // Copying from a missing source returns false.
        assertFalse(Utilerias.copiarArchivo(dir + File.separator + "no-existe.bin", dir + File.separator + "x.bin"));
        assertTrue(Utilerias.existeArchivo(dir + File.separator + "copia.bin"));
        // A directory does not count as an existing file.
        assertFalse(Utilerias.existeArchivo(dir));
        assertTrue(Utilerias.eliminaArchivo(dir + File.separator + "copia.bin"));
        assertFalse(Utilerias.existeArchivo(dir + File.separator + "copia.bin"));

        new File(dir, "sub").mkdir();
        escribe("trabajo/sub/a.txt", datos);
        escribe("trabajo/b.txt", datos);
        // A nested subdirectory and its files are removed too, leaving the directory itself empty.
        assertTrue(Utilerias.eliminaContenidoDirectorio(dir));
        assertEquals(0, new File(dir).list().length);
        Utilerias.eliminaDirectorio(dir);
        assertFalse(new File(dir).exists());

        new CopiarArchivos().copiar(fuente.getPath(), carpeta.getRoot().getPath() + File.separator + "copiado.bin");
        assertArrayEquals(datos, Files.readAllBytes(new File(carpeta.getRoot(), "copiado.bin").toPath()));
    }

    @Test
    public void fechasNumerosYTipos() {
        // 2024 is a leap year, so 29 February is valid; 29 February 2023 and 31 April are not, nor
        // is month 13.
        assertTrue(Utilerias.validaFecha(2024, 2, 29));
        assertFalse(Utilerias.validaFecha(2023, 2, 29));
        assertFalse(Utilerias.validaFecha(2023, 4, 31));
        assertFalse(Utilerias.validaFecha(2023, 13, 1));
        assertTrue(Utilerias.validaNumero("12"));
        // validaNumero accepts integers only, while validarNumero also accepts decimals.
        assertFalse(Utilerias.validaNumero("1.5"));
        assertTrue(Utilerias.validarNumero("1.5"));
        assertFalse(Utilerias.validarNumero("uno"));
        assertTrue(Utilerias.validaTipoArchivo("a.XML"));
        assertTrue(Utilerias.validaTipoArchivo("a.zip"));
        assertFalse(Utilerias.validaTipoArchivo("a.txt"));
        // Only the text after the last dot counts, and a name without a dot is rejected.
        assertTrue(Utilerias.validaTipoArchivo("a.v2.xml"));
        assertFalse(Utilerias.validaTipoArchivo("sinpunto"));
    }

    @Test
    public void lookAndFeelDelSistema() throws Exception {
        // Skipped outside Linux, because the expected look and feel is checked only there.
        assumeTrue(System.getProperty("os.name").startsWith("Linux"));
        LookAndFeel antes = UIManager.getLookAndFeel();
        try {
            Utilerias.setLookAndFeel(0);
            // Code 0 is expected to become code 3, with the Motif look and feel installed.
            assertEquals(3, Utilerias.getlookAndFeel());
            assertEquals("Motif", UIManager.getLookAndFeel().getID());
        } finally {
            // The earlier look and feel is restored even if the assertions fail.
            UIManager.setLookAndFeel(antes);
        }
    }

    @Test
    public void guardaTextArea() throws Exception {
        File f = new File(carpeta.getRoot(), "texto.txt");
        assertTrue(Utilerias.guardaTextArea(f.getPath(), new JTextArea("uno\ndos")));
        // Each line, the last one included, is written with a CRLF ending.
        assertEquals("uno\r\ndos\r\n", new String(Files.readAllBytes(f.toPath())));
        assertTrue(Utilerias.guardaTextArea(f.getPath(), new JTextArea("tres")));
        // A second save replaces the file instead of appending to it.
        assertEquals("tres\r\n", new String(Files.readAllBytes(f.toPath())));
    }

    @Test
    public void filtros() throws Exception {
        Filtros filtro = new Filtros(new String[] { "xml", "zip" }, "Archivos");
        // Directories are accepted, and extensions match regardless of case.
        assertTrue(filtro.accept(carpeta.getRoot()));
        assertTrue(filtro.accept(new File("DECLARACION.XML")));
        assertTrue(filtro.accept(new File("envio.zip")));
        assertFalse(filtro.accept(new File("notas.txt")));
        assertFalse(filtro.accept(new File("sinextension")));
        assertTrue(filtro.getDescription().startsWith("Archivos ("));
        assertTrue(filtro.getDescription().contains("xml") && filtro.getDescription().contains("zip"));
        // A filter built with a description and 0 accepts any file.
        assertTrue(new Filtros("Todos los archivos", 0).accept(new File("notas.txt")));
        // A filter without extensions or description describes itself as "()".
        assertEquals("()", new Filtros().getDescription());
    }

    @Test
    public void configuracionYRecursos() {
        // Tag and configuration values are read from the application's configuration resources.
        assertEquals("De_srv_x509.CER", new ReadXMLFile().getTagValue("CERT_Encrip"));
        assertEquals("Firma Electrónica Avanzada", Utilerias.getConfigValue("TITULO_APLICACION"));
        assertNotNull(new CargadorRecursos().ubicacion("/Certificados/paramsis.xml"));
        // A resource that does not exist gives null.
        assertNull(new CargadorRecursos().ubicacion("/Certificados/no-existe.xml"));
    }
}
