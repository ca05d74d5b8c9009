/*
 * STAND-IN for the reception server at the applet's code base (the real one can't be had here).
 * It listens on localhost at the given port: POST /Default.aspx?archivo=NAME... stores the request
 * body as NAME in the given folder and answers 200; GET /Default.aspx?archivo=NAME... answers a
 * short receipt page computed from the stored file (name, bytes received, MD5 in base64), or 404
 * when nothing was received under that name.
 * Usage: java stubs/ServidorRecepcion.java PORT FOLDER
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ServidorRecepcion
{
    public static void main(String[] args) throws Exception {
        inicia(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Servidor de recepcion en http://localhost:" + args[0] + "/, archivos en " + args[1]);
    }

    public static HttpServer inicia(int puerto, File carpeta) throws IOException {
        carpeta.mkdirs();
        HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", puerto), 0);
        servidor.createContext("/Default.aspx", intercambio -> atiende(intercambio, carpeta));
        servidor.start();
        return servidor;
    }

    private static void atiende(HttpExchange intercambio, File carpeta) throws IOException {
        try {
            String nombre = nombreArchivo(intercambio.getRequestURI().getRawQuery());
            File archivo = nombre == null ? null : new File(carpeta, nombre);
            if (archivo != null && "POST".equals(intercambio.getRequestMethod())) {
                Files.write(archivo.toPath(), intercambio.getRequestBody().readAllBytes());
                responde(intercambio, 200, "Recibido " + nombre);
            } else if (archivo != null && "GET".equals(intercambio.getRequestMethod()) && archivo.isFile()) {
                byte[] datos = Files.readAllBytes(archivo.toPath());
                String md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(datos));
                responde(intercambio, 200, "<html><body><h1>Acuse de recibo</h1><p>Archivo: " + nombre
                        + "</p><p>Bytes recibidos: " + datos.length + "</p><p>MD5: " + md5 + "</p></body></html>");
            } else {
                responde(intercambio, 404, "No se recibio el archivo " + nombre);
            }
        } catch (Exception e) {
            responde(intercambio, 500, String.valueOf(e));
        }
    }

    /** The value of archivo= up to the next '?' or '&', URL decoded, without any folder part. */
    private static String nombreArchivo(String query) {
        int inicio = query == null ? -1 : query.indexOf("archivo=");
        if (inicio < 0)
            return null;
        String nombre = query.substring(inicio + "archivo=".length()).split("[?&]")[0];
        nombre = new File(URLDecoder.decode(nombre, StandardCharsets.UTF_8)).getName();
        return nombre.isEmpty() ? null : nombre;
    }

    private static void responde(HttpExchange intercambio, int estado, String texto) throws IOException {
        byte[] cuerpo = texto.getBytes(StandardCharsets.UTF_8);
        intercambio.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        intercambio.sendResponseHeaders(estado, cuerpo.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(cuerpo);
        }
    }
}
