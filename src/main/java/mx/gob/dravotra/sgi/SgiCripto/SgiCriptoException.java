package mx.gob.dravotra.sgi.SgiCripto;

/**
 * Excepcion de la biblioteca SgiCripto: lleva el mensaje y el codigo del error.
 */
public class SgiCriptoException extends Exception
{
    private int error;

    public SgiCriptoException(String mensaje, int error) {
        super(mensaje);
        this.error = error;
    }

    // codigo del error
    public int getError() {
        return error;
    }

    // texto del error
    public String getMensaje() {
        return getMessage();
    }
}
