/*
 * Drives Swing code that blocks in modal dialogs while the test thread keeps control. lanza queues
 * the action on the event thread and returns a flag that turns true when the action ends. The test
 * thread then polls every 20 ms: dialogo takes the first showing JDialog and busca searches it for
 * a JOptionPane or JFileChooser. Each closing or choosing step is done on the event thread through
 * invokeAndWait. Every wait goes through espera, which fails the test once 60 seconds have passed.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: runs a Swing action on the event thread and answers the modal dialogs it shows,
 * as a person would.
 */
public class Dialogos
{
    /** Runs the action; closes each message dialog it shows and returns their messages in order. */
    public static List<String> mensajes(Runnable accion) throws Exception {
        List<String> mensajes = new ArrayList<>();
        AtomicBoolean fin = lanza(accion);
        // One deadline covers the whole loop, however many dialogs appear.
        long limite = System.currentTimeMillis() + 60000;
        while (!fin.get()) {
            JDialog dialogo = dialogo();
            // A showing JDialog without a JOptionPane is left open; the loop then waits until the
            // action ends or the deadline passes.
            JOptionPane panel = dialogo == null ? null : busca(dialogo, JOptionPane.class);
            if (panel != null) {
                mensajes.add(String.valueOf(panel.getMessage()));
                // Disposing the dialog lets the modal call return, so the action continues and may
                // show its next message.
                SwingUtilities.invokeAndWait(dialogo::dispose);
            }
            espera(limite);
        }
        // The list is empty when the action ends without showing any message dialog.
        return mensajes;
    }

    /**
     * Runs the action; in the file chooser it shows, picks the files (or cancels when none is
     * given) and returns the description of the chooser's file filter.
     */
    public static String elige(Runnable accion, File... archivos) throws Exception {
        AtomicBoolean fin = lanza(accion);
        long limite = System.currentTimeMillis() + 60000;
        JFileChooser selector = null;
        // Loops until a chooser is showing, so an action that never opens one ends with espera's
        // AssertionError.
        while (selector == null) {
            JDialog dialogo = dialogo();
            selector = dialogo == null ? null : busca(dialogo, JFileChooser.class);
            espera(limite);
        }
        // The filter description is read while the chooser is still open, before it is approved or
        // cancelled.
        String filtro = selector.getFileFilter() == null ? null : selector.getFileFilter().getDescription();
        JFileChooser elegido = selector;
        SwingUtilities.invokeAndWait(() -> {
            if (archivos.length == 0) {
                // An empty array means the action sees a cancelled chooser.
                elegido.cancelSelection();
            } else {
                // The first file is always set, and all files are set only when the chooser allows
                // multiple selection.
                elegido.setSelectedFile(archivos[0]);
                if (elegido.isMultiSelectionEnabled())
                    elegido.setSelectedFiles(archivos);
                elegido.approveSelection();
            }
        });
        // After the choice, the method waits for the action to finish so callers can read the
        // values it stored.
        while (!fin.get())
            espera(limite);
        return filtro;
    }

    private static AtomicBoolean lanza(Runnable accion) {
        AtomicBoolean fin = new AtomicBoolean();
        SwingUtilities.invokeLater(() -> {
            try {
                // The action runs on the event thread, so the test thread stays free to poll for
                // the modal dialogs it opens.
                accion.run();
            } finally {
                // Set in finally so that the polling loops still end when the action throws.
                fin.set(true);
            }
        });
        return fin;
    }

    private static void espera(long limite) throws InterruptedException {
        // Throws AssertionError instead of an exception so JUnit reports a failure.
        if (System.currentTimeMillis() > limite)
            throw new AssertionError("the Swing action did not end");
        Thread.sleep(20);
    }

    private static JDialog dialogo() {
        // If several dialogs are showing, whichever comes first in Window.getWindows is used.
        for (Window ventana : Window.getWindows())
            if (ventana instanceof JDialog && ventana.isShowing())
                return (JDialog) ventana;
        return null;
    }

    /**
     * Depth-first over child components; returns the first match in component order, or null when
     * there is none.
     */
    private static <T> T busca(Container contenedor, Class<T> clase) {
        for (Component c : contenedor.getComponents()) {
            if (clase.isInstance(c))
                return clase.cast(c);
            if (c instanceof Container) {
                T encontrado = busca((Container) c, clase);
                if (encontrado != null)
                    return encontrado;
            }
        }
        return null;
    }
}
