/*
 * STAND-IN for the browser's Java plug-in that hosted the Firma applet (IcedTea-Web does not run
 * on this JDK). It does the plug-in's part and no more: a window holding a new Firma, the
 * parameters Rfclogeo and pruebaLab, a code base (and document base) taken from the arguments,
 * init() then start() in a window of a page's applet size, and showDocument printing the URL and the text of the page it gets there.
 * Usage: java -cp "target/classes:target/lib/*" stubs/AnfitrionApplet.java CODE_BASE_URL RFC [pruebaLab]
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

@SuppressWarnings("removal")
public class AnfitrionApplet implements AppletStub, AppletContext
{
    private final URL base;
    private final Map<String, String> parametros = new HashMap<>();
    private final Map<String, InputStream> flujos = new HashMap<>();
    private Applet applet;

    public AnfitrionApplet(URL base, String rfcLogeo, String pruebaLab) {
        this.base = base;
        parametros.put("Rfclogeo", rfcLogeo);
        parametros.put("pruebaLab", pruebaLab);
    }

    public static void main(String[] args) throws Exception {
        AnfitrionApplet anfitrion = new AnfitrionApplet(new URL(args[0]), args[1], args.length > 2 ? args[2] : null);
        SwingUtilities.invokeAndWait(() -> anfitrion.carga(new Firma()).setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE));
    }

    /** Shows the applet in a window and starts it, as the plug-in did. */
    public JFrame carga(Applet applet) {
        this.applet = applet;
        applet.setStub(this);
        JFrame ventana = new JFrame("Firma");
        ventana.add(applet);
        applet.init();
        applet.start();
        ventana.setSize(760, 420); // the size the page gave the applet
        ventana.setVisible(true);
        return ventana;
    }

    // AppletStub
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return base; }
    public URL getCodeBase() { return base; }
    public String getParameter(String nombre) { return parametros.get(nombre); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int ancho, int alto) { }

    // AppletContext
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    public Applet getApplet(String nombre) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
    public void showDocument(URL url, String destino) { showDocument(url); }
    public void showStatus(String estado) { System.out.println(estado); }
    public void setStream(String clave, InputStream flujo) { flujos.put(clave, flujo); }
    public InputStream getStream(String clave) { return flujos.get(clave); }
    public Iterator<String> getStreamKeys() { return flujos.keySet().iterator(); }

    /** Prints the URL and the text of the page there, as the browser would show it. */
    public void showDocument(URL url) {
        System.out.println("showDocument: " + url);
        try (InputStream pagina = url.openStream()) {
            System.out.println(new String(pagina.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            System.out.println("No se pudo mostrar la pagina: " + e);
        }
    }
}
