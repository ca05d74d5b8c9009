/*
 * Checks the Segmento thread that uploads a .dec file. A recording HttpServer captures the method,
 * query, Authorization header and body. A port with nothing listening must give error -1. The
 * reception server must store bytes identical to the original.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class SegmentoTest
{
    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    /**
     * Written by the server handler thread and read by the test after the Segmento thread has
     * ended.
     */
    private String metodo, consulta, autorizacion;
    private byte[] cuerpo;

    private File dec() throws Exception {
        File f = carpeta.newFile("DIMABC010101AB1201901N01.dec");
        // A few fixed bytes whose content is only compared byte for byte with what arrives.
        Files.write(f.toPath(), new byte[] { 48, -128, 6, 9, 0, 1, 2 });
        return f;
    }

    private static Segmento envia(File archivo, String url) throws Exception {
        Segmento segmento = new Segmento(archivo.getPath(), new URL(url), "ABC010101AB1", "xml", "usuario:clave",
                "00001000000000000001");
        // Segmento runs as its own thread; join waits at most 60 seconds for it.
        segmento.start();
        segmento.join(60000);
        // Every test, including the failing connection, expects the send to be marked as finished.
        assertTrue(segmento.getTerminoEnvio());
        return segmento;
    }

    @Test
    public void enviaElArchivo() throws Exception {
        HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        servidor.createContext("/", intercambio -> {
            metodo = intercambio.getRequestMethod();
            consulta = intercambio.getRequestURI().toString();
            autorizacion = intercambio.getRequestHeaders().getFirst("Authorization");
            cuerpo = intercambio.getRequestBody().readAllBytes();
            // Status 200 with length -1 sends a response with no body.
            intercambio.sendResponseHeaders(200, -1);
            intercambio.close();
        });
        servidor.start();
        try {
            File archivo = dec();
            Segmento segmento = envia(archivo, "http://localhost:" + servidor.getAddress().getPort() + "/recepcion/pagina.html");
            assertEquals(200, segmento.getError());
            assertEquals("POST", metodo);
            // The page name in the URL is replaced by Default.aspx on the same path. The query
            // carries the file name, login RFC, extension, an empty hash and the serial number.
            assertEquals("/recepcion/Default.aspx?archivo=DIMABC010101AB1201901N01.dec&rfcLoggeo=ABC010101AB1"
                    + "&extensionArch=xml&hash=&nserie=00001000000000000001", consulta);
            // The credential string is sent as HTTP Basic authentication, Base64 encoded.
            assertEquals("Basic " + Base64.getEncoder().encodeToString("usuario:clave".getBytes()), autorizacion);
            assertArrayEquals(Files.readAllBytes(archivo.toPath()), cuerpo);
        } finally {
            servidor.stop(0);
        }
    }

    @Test
    public void servidorQueNoResponde() throws Exception {
        int puerto;
        // The socket is bound to a free port and then closed, so connecting to that port is
        // expected to fail.
        try (ServerSocket libre = new ServerSocket(0)) {
            puerto = libre.getLocalPort();
        }
        assertEquals(-1, envia(dec(), "http://localhost:" + puerto + "/").getError());
    }

    @Test
    public void enviaAlServidorDeRecepcion() throws Exception {
        File recibidos = carpeta.newFolder("recibidos");
        HttpServer servidor = ServidorRecepcion.inicia(0, recibidos);
        try {
            File archivo = dec();
            assertEquals(200, envia(archivo, "http://localhost:" + servidor.getAddress().getPort() + "/").getError());
            assertArrayEquals(Files.readAllBytes(archivo.toPath()),
                    Files.readAllBytes(new File(recibidos, archivo.getName()).toPath()));
        } finally {
            servidor.stop(0);
        }
    }
}
