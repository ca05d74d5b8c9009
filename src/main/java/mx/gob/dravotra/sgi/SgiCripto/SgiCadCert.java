package mx.gob.dravotra.sgi.SgiCripto;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Valida un certificado contra una cadena de certificacion: un certificado raiz y sus
 * certificados intermedios.
 */
public class SgiCadCert
{
    private X509Certificate raiz = null;
    private Vector cadena = new Vector();

    /**
     * Carga la raiz y los certificados de la cadena (InputStreams; los nulos se omiten).
     */
    public void inicia(InputStream certRaiz, Vector certsCadena) throws SgiCriptoException {
        raiz = lee(certRaiz);
        cadena = new Vector();
        cadena.add(raiz);
        for (int i = 0; i < certsCadena.size(); i++) {
            if (certsCadena.get(i) != null)
                cadena.add(lee((InputStream) certsCadena.get(i)));
        }
    }

    /**
     * true si el certificado lo emite un certificado de la cadena y sus emisores llegan a la raiz,
     * con cada firma verificada y cada certificado vigente.
     */
    public boolean valida(InputStream certificado) throws SgiCriptoException {
        X509Certificate actual = lee(certificado);
        for (int paso = 0; paso < cadena.size(); paso++) {
            X509Certificate emisor = null;
            for (int i = 0; i < cadena.size() && emisor == null; i++) {
                X509Certificate candidato = (X509Certificate) cadena.get(i);
                if (candidato.getSubjectX500Principal().equals(actual.getIssuerX500Principal())
                        && verifica(actual, candidato))
                    emisor = candidato;
            }
            if (emisor == null)
                return false;
            if (emisor.equals(raiz))
                return verifica(raiz, raiz);
            actual = emisor;
        }
        return false;
    }

    private static boolean verifica(X509Certificate certificado, X509Certificate emisor) {
        try {
            certificado.checkValidity();
            certificado.verify(emisor.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private static X509Certificate lee(InputStream is) throws SgiCriptoException {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);
        } catch (CertificateException e) {
            throw new SgiCriptoException("Certificado ilegible. " + e.getMessage(), 1000);
        }
    }
}
