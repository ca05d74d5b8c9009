package mx.gob.dravotra.sgi.SgiCripto;

/**
 * Punto de entrada a los cifradores de la biblioteca.
 */
public class SgiCripto
{
    /**
     * Obtiene el cifrador RSA con el certificado (llave publica) o la llave privada dada;
     * el otro parametro va nulo.
     */
    public static CCifrado inicia(SgiCertificado certificado, SgiLlavePrivada llavePrivada) {
        CCifrado cifrador = new CCifradoAsimetrico();
        cifrador.setLlavePublica(certificado);
        cifrador.setLlavePrivada(llavePrivada);
        return cifrador;
    }
}
