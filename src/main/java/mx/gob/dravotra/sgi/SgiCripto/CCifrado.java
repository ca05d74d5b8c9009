package mx.gob.dravotra.sgi.SgiCripto;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Superclase de clases utilizadas para cifrar un stream
 */
public abstract class CCifrado
{

    // variables
    public static final int cifrado = 1;
    public static final int descifrado = 2;
    protected SgiCertificado certificate = null;
    protected SgiLlavePrivada privateKey = null;

    public void setLlavePrivada(SgiLlavePrivada privKey) {
        privateKey = privKey;
    }

    public void setLlavePublica(SgiCertificado Certificate) {
        certificate = Certificate;
    }

    // metodos
    // metodo que cifra un stream
    public abstract void cifra(InputStream clear, OutputStream cipher) throws  SgiCriptoException;

    // metodo que descifra un stream
    public abstract void descifra(InputStream cipher, OutputStream clear) throws SgiCriptoException;

}
