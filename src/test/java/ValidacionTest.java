/*
 * Checks Validacion.validaContenido on a plain XML file, on a ZIP built by Utilerias.comprimirZIP,
 * and on bad content, bad names and missing files. The name argument and the path are passed
 * separately, so a test can pair a good file with a bad name or the reverse. The schema is copied
 * into place once before any test. Each test writes its inputs into a TemporaryFolder that JUnit
 * empties afterwards.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ValidacionTest
{
    private static final String NOMBRE = "DIMABC010101AB1201901N01";

    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    /** The schema stand-in in stubs/ goes to the path Validacion names. */
    @BeforeClass
    public static void esquema() throws Exception {
        File xsd = new File("C:/share/XML_Files/Validar.xsd");
        // Files.copy does not create folders, so the parent has to exist first; mkdirs just
        // returns false when it already does.
        xsd.getParentFile().mkdirs();
        // REPLACE_EXISTING lets a later run overwrite the earlier copy instead of failing with
        // FileAlreadyExistsException.
        Files.copy(new File(System.getProperty("basedir"), "stubs/Validar.xsd").toPath(), xsd.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    private File escribe(String nombre, String texto) throws Exception {
        File f = new File(carpeta.getRoot(), nombre);
        Files.write(f.toPath(), texto.getBytes());
        return f;
    }

    @Test
    public void validaXmlYZip() throws Exception {
        File xml = escribe(NOMBRE + ".xml", "<declaracion ejercicio=\"2019\"/>");
        assertTrue(new Validacion().validaContenido(xml.getName(), xml.getPath()));

        Vector rutas = new Vector();
        rutas.add(xml.getPath());
        assertTrue(Utilerias.comprimirZIP(NOMBRE + ".zip", rutas, carpeta.getRoot().getPath() + File.separator));
        // With the loose XML gone, only the archive is left, so the next check can pass only by
        // reading the ZIP.
        xml.delete();
        assertTrue(new Validacion().validaContenido(NOMBRE + ".zip", new File(carpeta.getRoot(), NOMBRE + ".zip").getPath()));
        // The delete must succeed, so validating the ZIP is expected to leave NOMBRE.xml in the
        // working directory; removing it keeps later runs from finding it.
        assertTrue(new File(NOMBRE + ".xml").delete());
    }

    @Test
    public void rechazaContenido() throws Exception {
        File malo = escribe(NOMBRE + ".xml", "<declaracion ejercicio=\"dos mil\"/>");
        assertFalse(new Validacion().validaContenido(malo.getName(), malo.getPath()));
        File vacio = escribe("vacio" + NOMBRE + ".xml", "");
        assertFalse(new Validacion().validaContenido(NOMBRE + ".xml", vacio.getPath()));
        assertFalse(new Validacion().validaContenido(NOMBRE + ".xml", new File(carpeta.getRoot(), "no.xml").getPath()));

        Validacion validacion = new Validacion();
        File bueno = escribe("bueno.xml", "<declaracion ejercicio=\"2019\"/>");
        assertTrue(validacion.validaContenido(NOMBRE + ".xml", bueno.getPath()));
        // The file is the same one that just passed; only the .txt ending of the name turns the
        // result to false.
        assertFalse(validacion.validaContenido(NOMBRE + ".txt", bueno.getPath()));
        File roto = escribe(NOMBRE + ".zip", "no es un zip");
        // A .zip name on bytes that are not an archive must give false, not an exception.
        assertFalse(validacion.validaContenido(roto.getName(), roto.getPath()));
    }
}
