/*
 * Uploads one file on a background thread as the body of an HTTP POST with Basic authentication,
 * while computing an MD5 digest of the bytes it reads. The caller builds it, may call setMD5, then
 * start(); run() sends the file and records the HTTP status or -1 and a message. Callers poll
 * getTerminoEnvio and read getError and getMensajeError once it is true. The target is
 * "Default.aspx" in the same directory as the URL given, with file name, login RFC, extension,
 * hash and serial number passed as query parameters.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.DigestInputStream;
import java.security.MessageDigest;

import javax.xml.bind.DatatypeConverter;

public class Segmento extends Thread {

    private static final String versionHarvest = "drversion = @(#) 0 : 0 : Segmento.java";

    /**
     * Only stores values; no file or network access happens until run().
     */
    public Segmento(String nombreArchivo, URL urlDestino, String rfcLoggeo, String extArchOrig, String credenciales, String nserie) {
        _nombreArchivo = nombreArchivo;
        _rfcloggeo = rfcLoggeo;
        _extArchOrig = extArchOrig;
        _urlDestino = urlDestino;
        _credenciales = credenciales;
        _terminoEnvio = false;
        _md5 = "";
        _nserie = nserie;
        DEBUG = true;
    }
    
    @Override
    public void run() {
        OutputStream output = null;
        InputStream input = null;
        BufferedReader reader = null;
        String responseLine = "";
        String response = "";
        MessageDigest md;
        try {
            // If MD5 is unavailable md stays null, and wrapping the input with it fails later and
            // ends in the generic catch with error -1.
            md = MessageDigest.getInstance("MD5");
        } catch (Exception ex) {
            md = null;
        }
        try {
            this._file = new File(this._nombreArchivo);
            this._AEnviar = _file.length();

            String tmpURL = this._urlDestino.toString();
            // Keeps everything up to and including the last slash, e.g. ".../servicio/recibe"
            // becomes ".../servicio/", and then "Default.aspx" is appended.
            tmpURL = tmpURL.substring(0, tmpURL.lastIndexOf("/")+1);
            // Parameter values are URL encoded, and hash only carries a value if setMD5 was called
            // before start.
            this._conexion = (new URL(tmpURL + "Default.aspx"+"?archivo="+URLEncoder.encode(this._file.getName(), "UTF-8") + "&rfcLoggeo=" + URLEncoder.encode(this._rfcloggeo, "UTF-8") + "&extensionArch=" + URLEncoder.encode(this._extArchOrig, "UTF-8") + "&hash=" + URLEncoder.encode(this._md5, "UTF-8") + "&nserie=" + URLEncoder.encode(this._nserie, "UTF-8"))).openConnection();
            this._conexion.setDoOutput(true);
            this._conexion.setDoInput(true);
            ((HttpURLConnection) this._conexion).setRequestMethod("POST");
            ((HttpURLConnection) this._conexion).setRequestProperty("Content-type", "application/octet-stream");
            ((HttpURLConnection) this._conexion).setReadTimeout(600000);
            String login = this._credenciales;
            // The Basic scheme sends the credentials string Base64-encoded; getBytes uses the
            // platform default charset.
            String auth = "Basic " + DatatypeConverter.printBase64Binary(login.getBytes());
            
            ((HttpURLConnection) this._conexion).setRequestProperty("Authorization", auth);
            ((HttpURLConnection) this._conexion).connect();
            output = this._conexion.getOutputStream();

            if (output == null) {
                throw new Exception("Segmento: Salida es null!");
            }
            input = new java.io.FileInputStream(this._file);
            input = new DigestInputStream(input, md);
            // The buffer holds the whole file, so one read usually sends everything; the int cast
            // limits this to files under 2 GB.
            byte[] data = new byte[(int) this._file.length()];

            int length = 1;
            this._enviados = 0;

            // Stops when the counted bytes reach the file length or a read returns -1 at end of
            // stream.
            while ((this._enviados < this._AEnviar) && (length > 0)) {
                length = input.read(data, 0, (int) this._file.length());
                if (length > 0) {
                    output.write(data, 0, length);
                    output.flush();
                    this._enviados += length;
  
                    // Adds a 10 ms pause after each chunk written.
                    Thread.sleep(10);
                }
            }
            output.close();
            input.close();
            byte[] byteHash = md.digest();
            String DHash = DatatypeConverter.printBase64Binary(byteHash);

            // Reading the response after the body is closed makes the request complete; _error
            // then holds the HTTP code, e.g. 200.
            this._mensajeError = ((HttpURLConnection) this._conexion).getResponseMessage();
            this._error = ((HttpURLConnection) this._conexion).getResponseCode();
            ((HttpURLConnection) this._conexion).disconnect();
        } catch (MalformedURLException ex) {
            this._mensajeError = ex.getMessage() + "MalformedURLException...";
            this._error = -1;
        } catch (Exception ex) {
            this._mensajeError = ex.getMessage() + " Segmento Exception...";
            this._error = -1;
        } finally {
            // Set on success and on every caught failure, so a caller polling getTerminoEnvio sees
            // completion either way.
            this._terminoEnvio = true;
        }
    }

    public boolean getTerminoEnvio() {
        return this._terminoEnvio;
    }

    public String getMensajeError() {
        return this._mensajeError;
    }

    public int getError() {
        return this._error;
    }

    public void setMD5(String md5) {
        this._md5 = md5;
    }

    public String getNombreArchivo() {
        return this._nombreArchivo;
    }
    private String _nombreArchivo;
    private String _credenciales;
    private String _rfcloggeo;
    private String _extArchOrig;
    private URL _urlDestino;
    private URLConnection _conexion;
    private File _file;
    private String _mensajeError;
    private int _error;
    private boolean _terminoEnvio;
    /**
     * Byte counts kept as floats and compared against each other in the send loop.
     */
    private float _AEnviar;
    private float _enviados;
    private boolean DEBUG;
    private String _md5;
    private String _nserie;
}
