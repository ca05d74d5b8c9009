/*
 * Drives Seleccion through Dialogos: one file, a directory, two files in multi-selection, a
 * cancel, then a file again. After each step it checks the name, path, file list and cancelled
 * state the object reports.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SeleccionTest
{
    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    @Test
    public void seleccionaArchivoDirectorioYVarios() throws Exception {
        File a = carpeta.newFile("DIMABC010101AB1201901N01.xml");
        File b = carpeta.newFile("DIMABC010101AB1201902N01.xml");
        Seleccion seleccion = new Seleccion(null, "Declaracion");
        seleccion.setRutaInicial(carpeta.getRoot().getPath());
        seleccion.setExtensionArchivo("xml", "Declaraciones");

        // The filter description starts with the text given to setExtensionArchivo.
        assertTrue(Dialogos.elige(seleccion::seleccionArchivo, a).startsWith("Declaraciones"));
        assertEquals(a.getName(), seleccion.getNombreArchivo());
        // The directory part ends with the separator and is separate from the file name.
        assertEquals(carpeta.getRoot().getAbsolutePath() + File.separator, seleccion.getRutaArchivo());
        assertEquals(a.getAbsolutePath(), seleccion.getRutaNombreArchivo());
        assertFalse(seleccion.getCancelado());

        File dir = carpeta.newFolder("salida");
        Dialogos.elige(seleccion::seleccionDirectorio, dir);
        assertEquals("salida", seleccion.getNombreArchivo());

        seleccion.setMultipleSeleccion(true);
        Dialogos.elige(seleccion::seleccionArchivo, a, b);
        Vector archivos = seleccion.getArchivos();
        assertEquals(2, archivos.size());
        // Each list element is itself a Vector, with the absolute path at index 1.
        assertEquals(b.getAbsolutePath(), ((Vector) archivos.get(1)).get(1));

        // No files means the chooser is cancelled, and the next selection clears the cancelled
        // flag.
        Dialogos.elige(seleccion::seleccionArchivo);
        assertTrue(seleccion.getCancelado());
        Dialogos.elige(seleccion::seleccionArchivo, a);
        assertFalse(seleccion.getCancelado());
    }
}
