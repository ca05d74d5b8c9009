/*
 * Runs GestionArchivos.ProcesaArchivo through Dialogos for each file name. An accepted name must
 * return true without showing any dialog. A rejected name must return false and show exactly one
 * message, taken from configuration.
 */
import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class GestionArchivosTest
{
    /**
     * The Runnable given to Dialogos cannot return a value, so the result is stored here and read
     * after the action ends.
     */
    private boolean resultado;

    private List<String> procesa(String nombre) throws Exception {
        // Only the name is checked, so the path just needs to end in that name.
        return Dialogos.mensajes(() -> resultado = new GestionArchivos().ProcesaArchivo(nombre, "/tmp/" + nombre));
    }

    private void rechaza(String nombre, String mensaje) throws Exception {
        assertEquals(nombre, Collections.singletonList(mensaje), procesa(nombre));
        // The name is used as the assertion message so a failure shows which case broke.
        assertFalse(nombre, resultado);
    }

    @Test
    public void aceptaDeclaraciones() throws Exception {
        for (String nombre : new String[] { "DIMABC010101AB1201901N01.xml", "DIMABC010101AB1201901N01.zip",
                "DIAABC010101AB1201901C02.XML" }) {
            assertEquals(nombre, Collections.emptyList(), procesa(nombre));
            assertTrue(nombre, resultado);
        }
    }

    @Test
    public void rechazaNombresInvalidos() throws Exception {
        rechaza("DIMABC010101AB1201901N01.txt",
                "DIMABC010101AB1201901N01.txt" + Utilerias.getConfigValue("M_GestionArchivos_01"));
        rechaza("DIMABC010101AB12019N01.xml", Utilerias.getConfigValue("M_GestionArchivos_02"));
        rechaza("XYZABC010101AB1201901N01.xml", Utilerias.getConfigValue("M_GestionArchivos_03"));
        rechaza("DIMABC0101010B1201901N01.xml", Utilerias.getConfigValue("M_GestionArchivos_04"));
        rechaza("DIMABC010101AB1201913N01.xml", Utilerias.getConfigValue("M_GestionArchivos_05"));
        // Computed from the current year so that the date stays in the future every time the test
        // runs.
        int siguiente = Calendar.getInstance().get(Calendar.YEAR) + 1;
        rechaza("DIMABC010101AB1" + siguiente + "01N01.xml", Utilerias.getConfigValue("M_GestionArchivos_06"));
        rechaza("DIMABC010101AB1201901X01.xml", Utilerias.getConfigValue("M_GestionArchivos_07"));
        rechaza("DIMABC010101AB1201901NAB.xml", Utilerias.getConfigValue("M_GestionArchivos_08"));
    }
}
