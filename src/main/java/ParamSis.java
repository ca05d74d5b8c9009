/*
 * Holds application-wide constants (title, version, resource names, file extensions,
 * working-directory names) and one mutable reference to the main window, all reached through
 * static members so any class can read them without an instance. The class is abstract and only
 * static members are shown, so it is used purely as a holder.
 */
import java.io.File;

import javax.swing.JFrame;

public abstract class ParamSis {
    private static final String versionHarvest = "drversion = @(#) 0 : 0 : ParamSis.java";

    /**
     * Returns null until setAplicacion has been called.
     */
    public static javax.swing.JFrame getAplicacion() {
        return contexto;
    }

    /**
     * Replaces the single shared frame; every later getAplicacion caller sees the new one.
     */
    public static void setAplicacion(javax.swing.JFrame vContexto) {
        contexto = vContexto;
    }

    public static String getTituloAplicacion() {
        return TITULO_APLICACION;
    }

    public static String getVersionAplicacion() {
        return VERSION_APLICACION;
    }

    public static String getRutaAplicacion() {
        return RUTA_APLICACION;
    }

    public static String getSinImagen() {
        return SIN_IMAGEN;
    }

    public static String getImagenPrincipal() {
        return IMAGEN_PRINCIPAL;
    }

    public static String getImagenPortada() {
        return IMAGEN_PORTADA;
    }

    public static String getImagenLogoDEM() {
        return IMAGEN_LOGO_DEM;
    }

    public static String getImagenLogoDEMCompleto() {
        return IMAGEN_LOGO_DEM_COMPLETO;
    }

    private static javax.swing.JFrame contexto = null;
    private static final String TITULO_APLICACION = "Encriptador para corrección de RFC en Cuentas Bancarias";
    private static final String VERSION_APLICACION = "1.0.0";
    /**
     * Holds a single backslash, a Windows-style root rather than File.separator.
     */
    private static String RUTA_APLICACION = "\\";
    public static final String EXTENSION_ARCHIVO_COMPACTADO = ".zip";
    public static final String EXTENSION_ARCHIVO_ENCRIPTADO = ".dec";
    public static final String EXTENSION_ARCHIVO_SALIDA = ".txt";
    private static final String SIN_IMAGEN = "NO EXISTE IMAGEN";
    private static final String IMAGEN_PRINCIPAL = "Presentacion.html";
    private static final String IMAGEN_PORTADA = "Portada.html";
    private static final String IMAGEN_LOGO_DEM = "ILogoSat.gif";
    private static final String IMAGEN_LOGO_DEM_COMPLETO = "LogoSat.jpg";
    /**
     * Unlike the other extension constants, this one has no leading dot, so callers must add it
     * themselves.
     */
    public static final String EXTENSION_ARCHIVO_ERROR = "err";
    public static final String NOMBRE_JAR = "Validador.jar";

    /**
     * Each directory name ends with the platform separator, e.g. "DIRECTORIO_TEMPO/" on Unix and
     * "DIRECTORIO_TEMPO\" on Windows, so a file name can be appended directly.
     */
    public static final String DIRECTORIO_TEMPO = "DIRECTORIO_TEMPO" + File.separator;
    public static final String DIRECTORIO_FINAL = "DIRECTORIO_FINAL" + File.separator;
    public static final String DIRECTORIO_FUENTE = "DIRECTORIO_FUENTE" + File.separator;
     public static final String DIRECTORIO_CERT = "Certificados" + File.separator;

    /**
     * Relative path; what it points to depends on what the caller resolves it against.
     */
    public static String getRutaCertificado() {
        return DIRECTORIO_CERT;
    }
    
}
