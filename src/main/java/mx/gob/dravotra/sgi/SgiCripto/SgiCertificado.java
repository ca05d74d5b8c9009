package mx.gob.dravotra.sgi.SgiCripto;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.X509CertificateObject;

/**
 * Clase que permite trabajar con un Certificado digital. Carga el certificado a
 * partir de un InputStream y extiende la capacidad de uso de un certificado con
 * funcionalidades adicionales de la clase Java X509Certificate.
 * <p>
 * Esta clase permite determinar el tipo de un certificado, es decir, verifica
 * si es una FIEL o un Certificado de Sello Digital
 * <p>
 * Tambien permite tener acceso a los demas atributos del certificado digital.
 *
 * @see java.security.cert.X509Certificate
 */
public class SgiCertificado {

    // Constantes
    /**
     * Constante que identifica una FIEL.
     */
    public static final int FIEL = 1;
    /**
     * Constante que identifica un Certificado de Sello Digital.
     */
    public static final int SELLO = 2;
    /**
     * Constante que identifica un tipo Desconocido de Certificado.
     */
    public static final int DESCONOCIDO = 3;
    /**
     * Constante que identifica UTF-8 como tipo de codificación del atributo.
     */
    public static final int TC_UTF8 = 1;
    /**
     * Constante que identifica ASCII como tipo de codificación del atributo.
     */
    public static final int TC_ASCII = 0;
    /**
     * Arreglo de Strings <code>keyUsage</code>
     */
    private static final String[] keyUsageNames = { "digitalSignature",
        "nonRepudiation", "keyEncipherment", "dataEncipherment",
        "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly",
        "decipherOnly" };
    /**
     * Arreglo de Strings <code>NetscapeType</code>
     */
    private static final String[] netscapeTypeNames = { "SSLClient",
        "SSLServer", "S/MIME", "Object Signing", "Reserved", "SSL CA",
        "S/MIME CA", "Object Signing CA" };

    /*
     * *
     * Atributo de la clase SgiCertificado <code>initialized </code>
     * Indicador para saber si el objeto fue inicializado compativamente
     */
    private boolean initialized;
    /*
     * *
     * Atributo de la clase SgiCertificado <code>encoding</code>
     * Codificación del certificado. Los valores posibles son:
     * TC_ASCII y TC_UTF8
     */
    private int encoding;
    /*
     * *
     * Atributo de la clase SgiCertificado <code>bufferedStream</code>
     * Buffer del stream de entrada al cual se atraen los datos del InputStream
     */
    private BufferedInputStream bufferedStream;
    /*
     * *
     * Atributo de la clase SgiCertificado <code>available</code>
     * Cantidad de Bytes disponibles en el stream
     */
    private int available;

    /**
     * Contructor por default inicializa los atributos en valores
     * comprobables en las secciones criticas del codigo para identificar si
     * existe un certificado valido en el stream y una codificación correcta
     */
    public SgiCertificado() {
        // An encoding of -1 matches neither TC_ASCII nor TC_UTF8, and initialized stays false, so
        // every getter except getEmisor(int) throws code 1000 until inicia is called.
        initialized = false;
        encoding = -1;
        bufferedStream = null;
        available = 0;
    }

    /**
     * Método estático que obtiene una instancia de SgiCertificado
     *
     * @return Nuevo objeto de tipo <code>SgiCertificado</code>
     */
    public static SgiCertificado getInstance() {
        return (new SgiCertificado());
    }

    /**
     * Inicializa el objeto con un InputStream y una codificación. La
     * codificación puede ser <code>TC_UTF8</code> ó <code>TC_ASCII</code>.
     *
     * @param codificacion Codificación del Certificado
     * @param istr         InputStream del cual se obtiene el Certificado
     * @throws SgiCriptoException Excepción generada cuando no se puede leer
     *                            del InputStream
     */
    public void inicia(int codificacion, InputStream istr)
            throws SgiCriptoException {

        // The byte count is read once here and reused as the mark limit and buffer size for every
        // later parse, so the whole certificate must already be counted by available() on this
        // stream when inicia is called.
        try {
            // Abrimos un Stream con Buffer
            bufferedStream = new BufferedInputStream(istr);

            // Obtenemos el total de bytes de certificado
            available = bufferedStream.available();

        } catch (IOException e) {
            throw new SgiCriptoException("Error al leer del InputStream ",
                    115);
        }

        // Any value is stored, but only TC_UTF8 and TC_ASCII are accepted later by getEmisor() and
        // getTitular(). Other values make those two throw code 116.
        this.encoding = codificacion;
        initialized = true;
    }

    /**
     * Obtiene el numero de serie del Certificado
     *
     * @return Numero de serie del Certificado
     * @throws SgiCriptoException Excepción generada cuando el objeto no fue inicializado.
     */
    public String getNumSerie() throws SgiCriptoException {
        if (initialized == true) {
            X509CertificateObject cert;
            BigInteger bNumSeria;
            byte[] bytesNSeria;

            // The serial is returned as a String built from its two's-complement bytes, not as a
            // decimal or hex number. A serial of 0x3030 gives bytes {0x30, 0x30}, which is "00" in
            // an ASCII-compatible default charset. A serial with the high bit set, such as 0x80,
            // gets a leading zero byte: {0x00, 0x80}.
            cert = cargaObjX_509();
            bNumSeria = cert.getSerialNumber();
            bytesNSeria = bNumSeria.toByteArray();

            return new String(bytesNSeria);
        } else {
            throw new SgiCriptoException("Objeto SgiCertificado no iniciado.",
                    1000);
        }
    }

    /**
     * Obtiene la fecha a partir de la cual el certificado empieza a ser valido
     * en el formato yyMMddHHmmss con el sufijo Z
     *
     * @return Fecha a partir de la cual el certificado es valido
     */
    public String getVigenciaInicial() throws SgiCriptoException {
        if (initialized == true) {
            X509CertificateObject cert;
            Date fechaInicial;
            DateFormat formFecha;

            // The result is always 12 digits followed by "Z", 13 characters in all, in UTC.
            cert = cargaObjX_509();
            fechaInicial = cert.getNotBefore();
            // Formato yyMMddHHmmss
            formFecha = new SimpleDateFormat("yyMMddHHmmss");
            formFecha.setTimeZone(TimeZone.getTimeZone("UTC"));

            return formFecha.format(fechaInicial) + "Z";
        } else {
            throw new SgiCriptoException("Objeto SgiCertificado no iniciado.",
                    1000);
        }
    }

    /**
     * Obtiene la fecha a partir de la cual el certificado deja de ser valido
     * Formato yyMMddHHmmss
     *
     * @return Fecha a partir de la cual el certificado ya no es valido
     * @throws SgiCriptoException Excepción generada cuando el objeto no fue inicializado.
     */
    public String getVigenciaFinal() throws SgiCriptoException {
        if (initialized == true) {
            X509CertificateObject cert;
            Date fechaFinal;
            DateFormat formFecha;

            // Same 13-character layout as getVigenciaInicial.
            cert = cargaObjX_509();
            fechaFinal = cert.getNotAfter();
            // Formato yyMMddHHmmss
            formFecha = new SimpleDateFormat("yyMMddHHmmss");
            formFecha.setTimeZone(TimeZone.getTimeZone("UTC"));
            return formFecha.format(fechaFinal) + "Z";
        } else {
            throw new SgiCriptoException("Objeto SgiCertificado no iniciado.",
                    1000);
        }
    }

    /**
     * Obtiene el tipo del certificado.
     *
     * @return Tipo del Certificado
     * @throws SgiCriptoException Excepción generada cuando el objeto no fue inicializado.
     */
    public String getTipo() throws SgiCriptoException {
        if (initialized == true) {
            X509CertificateObject cert;

            // X509Certificate.getType() returns the certificate type name, such as "X.509". This
            // differs from getType(), which returns FIEL, SELLO or DESCONOCIDO.
            cert = cargaObjX_509();
            return cert.getType();
        } else {
            throw new SgiCriptoException("Objeto SgiCertificado no iniciado.",
                    1000);
        }
    }

    /**
     * Obtiene el valor del atributo correspondiente al identificador dado,
     * buscandolo en la posicion especificada del Sequence (3 para el emisor,
     * 5 para el titular).
     *
     * @param noSecuencia   Posicion a la cual se encuentra el elemento a obtener
     * @param identificador Elemento específico que se éste recuperando
     * @return Una cadena String con el atributo, o null si no se encuentra
     * @throws SgiCriptoException Excepción generada cuando el objeto no fue
     *                            inicializado o el identificador no es soportado.
     */
    private String getAttributeOidByCode(int noSecuencia,
                                         int identificador)
            throws SgiCriptoException {
        if (initialized == true) {
            String[] cadenas = new String[2];

            // Only cadenas[0] drives the lookup. Codes 1 and 31 resolve to the same OID, as do 2
            // and 32, and 20 and 21, so each pair returns the same value.
            switch (identificador) {
                case 0:
                    cadenas[0] = "1.2.840.113549.1.9.2";
                    cadenas[1] = "*";
                    break;
                case 1:
                    cadenas[0] = "2.5.4.45";
                    cadenas[1] = "*";
                    break;
                case 2:
                    cadenas[0] = "2.5.4.5";
                    cadenas[1] = "*";
                    break;
                case 20:
                    cadenas[0] = "2.5.4.3";
                    cadenas[1] = "CN";
                    break;
                case 21:
                    cadenas[0] = "2.5.4.3";
                    cadenas[1] = "*";
                    break;
                case 23:
                    cadenas[0] = "2.5.4.10";
                    cadenas[1] = "O";
                    break;
                case 24:
                    cadenas[0] = "2.5.4.11";
                    cadenas[1] = "OU";
                    break;
                case 25:
                    cadenas[0] = "1.2.840.113549.1.9.1";
                    cadenas[1] = "*";
                    break;
                case 26:
                    cadenas[0] = "2.5.4.9";
                    cadenas[1] = "*";
                    break;
                case 27:
                    cadenas[0] = "2.5.4.17";
                    cadenas[1] = "*";
                    break;
                case 28:
                    cadenas[0] = "2.5.4.6";
                    cadenas[1] = "C";
                    break;
                case 29:
                    cadenas[0] = "2.5.4.8";
                    cadenas[1] = "ST";
                    break;
                case 30:
                    cadenas[0] = "2.5.4.7";
                    cadenas[1] = "L";
                    break;
                case 31:
                    cadenas[0] = "2.5.4.45";
                    cadenas[1] = "*";
                    break;
                case 32:
                    cadenas[0] = "2.5.4.5";
                    cadenas[1] = "*";
                    break;
                default:
                    throw new SgiCriptoException("Identificador de Emisor no soportado.",
                            112);
            }

            // Returns null, not an exception, when the name has no attribute with this OID.
            return findAttributeValue(noSecuencia, cadenas[0]);
        } else {
            throw new SgiCriptoException("Objeto SgiCertificado no iniciado",
                    1000);
        }
    }

    /**
     * Obtiene el valor del atributo especificado del emisor (posicion 3 del
     * Sequence). Los identificadores soportados son 0, 1, 2, 20, 21 y del 23
     * al 32.
     *
     * @throws SgiCriptoException Excepción generada si el identificador no es
     *			  soportado.
     * @param id Elemento que se desea obtener
     * @return Texto con el atributo seleccionado, o null si el objeto no fue
     *         inicializado
     * @see #getTitular(int)
     */
    public String getEmisor(int id) throws SgiCriptoException {
        // Unlike getTitular(int), this returns null instead of throwing when the object was not
        // initialized. Unsupported ids still throw code 112.
        if (initialized == true) {
            String elemento = null;

            elemento = getAttributeOidByCode(3, id);

            return elemento;
        }

        return null;
    }

    /**
     * Obtiene el valor del atributo del Titular del certificado (posicion 5
     * del Sequence). Para saber los posibles atributos ver
     * {@link #getEmisor(int) getEmisor}
     *
     * @param identificador Elemento a recuperar
     * @return Un string con el atributo
     * @see #getEmisor(int)
     */
    public String getTitular(int identificador) throws SgiCriptoException {

        // The uninitialized check and the id validation happen inside getAttributeOidByCode, so
        // this throws code 1000 or 112 from there.
        return getAttributeOidByCode(5, identificador);
    }

    /**
     * Regresa el nombre del emisor de acuerdo a la codificacion especificada al
     * crear el objeto con <code>inicia(codificacion, InputStream)</code>
     *
     * @return Cadena que describe al Emisor
     * @throws SgiCriptoException Excepción generada si el objeto no fue
     *			  inicializado ó la codificación no fue soportada.
     * @see #getTitular()
     */
    public String getEmisor() throws SgiCriptoException {
        if (initialized == true) {

            // Both supported encodings produce the same DN string. The encoding value only decides
            // between returning it and throwing code 116.
            if (encoding == this.TC_UTF8) {
                return cargaObjX_509().getIssuerDN().getName().toString();
            } else if (encoding == this.TC_ASCII) {
                return cargaObjX_509().getIssuerDN().getName().toString();
            } else {
                throw new SgiCriptoException("Codificacion no soportada.",
                        116);
            }
        } else {
            throw new SgiCriptoException("Objeto SgiCertificado no iniciado.",
                    1000);
        }
    }

    /**
     * Regresa el Nombre del titular del certificado de acuerdo a la
     * codificacion especificada al crear el objeto con
     * <code>inicia(codificacion, InputStream)</code>
     *
     * @return Una cadena que describe al Titular
     * @throws SgiCriptoException Excepción generada si el objeto no fue
     *			  inicializado ó la codificación no fue soportada.
     * @see #getEmisor()
     */
    public String getTitular() throws SgiCriptoException {
        if (initialized == true) {
            // Same rule as getEmisor(): the two accepted encodings give identical results.
            if (encoding == this.TC_UTF8) {
                return cargaObjX_509().getSubjectDN().getName().toString();
            } else if (encoding == this.TC_ASCII) {
                return cargaObjX_509().getSubjectDN().getName().toString();
            } else {
                throw new SgiCriptoException("Codificacion no soportada.",
                        116);
            }
        } else {
            throw new SgiCriptoException("Objeto SgiCertificado no iniciado.",
                    1000);
        }
    }

    /**
     * Indica si la longitud de la ruta de certificacion de las restricciones
     * basicas del certificado es 0.
     *
     * @return verdadero si la longitud de la ruta de certificacion es 0
     */
    public boolean getBasicConstraints() throws SgiCriptoException {
        int valor;
        boolean verdadero = false;
        if (initialized == true) {

            // X509Certificate.getBasicConstraints() returns -1 for a non-CA certificate, and the
            // path-length limit otherwise. So this is true only for a CA certificate whose path
            // length is 0. An end-entity certificate gives false.
            valor = cargaObjX_509().getBasicConstraints();
            if (valor == 0) {
                verdadero = true;
            }
        } else {
            throw new SgiCriptoException("Objeto SgiCertificado no iniciado.",
                    1000);
        }
        return verdadero;
    }

    /**
     * Obtiene el valor de una extension de acuerdo al codigo especificado. Los
     * indices soportados van de 0 a 8; el 8 corresponde a la extension
     * NETSCAPE TYPE CERT.
     *
     * @param nextension Numero del tipo de extension que se desea recuperar.
     * @return Un Arreglo de bytes en formato DER con la extension seleccionada.
     * @throws SgiCriptoException Excepción generada cuando el objeto no es
     *			  inicializado o la extension no se encuentra disponible o bien no se
     *			  soporta.
     */
    public byte[] getExtension(int nextension) throws SgiCriptoException {
        if (initialized == true) {

            String oid = null;

            // Indexes 0 to 7 take their OID from the constants shown. Index 8 is the literal OID
            // used by getNetscapeTypeCert. Any other index throws code 112.
            switch (nextension) {
                case 0:
                    oid = X509Extensions.AuthorityKeyIdentifier.getId();
                    break;
                case 1:
                    oid = X509Extensions.SubjectKeyIdentifier.getId();
                    break;
                case 2:
                    oid = X509Extensions.BasicConstraints.getId();
                    break;
                case 3:
                    oid = X509Extensions.SubjectAlternativeName.getId();
                    break;
                case 4:
                    oid = X509Extensions.CertificatePolicies.getId();
                    break;
                case 5:
                    oid = X509Extensions.KeyUsage.getId();
                    break;
                case 6:
                    oid = X509Extensions.ExtendedKeyUsage.getId();
                    break;
                case 7:
                    oid = X509Extensions.AuthorityInfoAccess.getId();
                    break;
                case 8:
                    oid = "2.16.840.1.113730.1.1";
                    break;
                default:
                    throw new SgiCriptoException("Identificador de Extension no soportado.",
                            112);
            }

            if (oid != null) {
                byte[] valor = null;

                // The returned bytes are the DER OCTET STRING that wraps the extension value,
                // including its own tag and length. An absent extension throws code 104, so
                // callers never get null.
                valor = cargaObjX_509().getExtensionValue(oid);
                if (valor != null) {
                    return valor;
                } else {
                    throw new SgiCriptoException("No se obtuvo la extension.[ " +
                            oid +
                            " ]",
                            104);
                }
            } else {
                throw new SgiCriptoException("No se obtuvo el identificador.",
                        104);
            }
        } else {
            throw new SgiCriptoException("Objeto SgiCertificado no iniciado.",
                    1000);
        }
    }

    /**
     * Devuelve el valor del atributo SubjectKeyIdentifier
     *
     * @return arreglo de bytes del DerOctet del atributo.
     * @throws SgiCriptoException Excepción generada cuando el objeto no esta
     *			  iniciado o el certificado no tiene el SubjectKeyIdentifier
     */
    public byte[] getSubjectKeyIdentifier() throws SgiCriptoException {

        if (initialized == true) {
            byte[] valor = null;

            valor = cargaObjX_509().getExtensionValue("2.5.29.14");

            if (valor != null) {
                try {
                    // The extension bytes hold an outer OCTET STRING, and its content is the
                    // encoded key identifier OCTET STRING. After one level of parsing,
                    // getKeyIdentifier still carries the inner tag and length bytes.
                    ASN1InputStream am = new ASN1InputStream(new ByteArrayInputStream(valor));

                    DEROctetString das = (DEROctetString) am.readObject();

                    SubjectKeyIdentifier derOctetString = new SubjectKeyIdentifier(das);

                    byte[] value0 = derOctetString.getKeyIdentifier();

                    // Se omiten los dos primeros bytes (etiqueta y longitud)
                    byte[] value = new byte[value0.length - 2];
                    // Skipping exactly 2 bytes assumes a short-form length, i.e. an identifier
                    // under 128 bytes. Example: a 20-byte identifier is held as 04 14 plus 20
                    // bytes, 22 bytes in all, and 20 bytes remain after the copy.
                    System.arraycopy(value0, 2, value, 0, value0.length - 2);

                    return value;

                } catch (IOException ex) {
                    throw new SgiCriptoException("No se pudo obtener el SubjectKeyIdentifier.",
                            104);
                }
            } else {
                // Absence is reported by throwing, never by returning null. getType relies on this
                // to fall back to DESCONOCIDO.
                throw new SgiCriptoException("El certificado no cuenta con SubjectKeyIdentifier.",
                        104);
            }

        } else {
            throw new SgiCriptoException("Objeto SgiCertificado no iniciado.",
                    1000);
        }
    }

    /**
     * Devuelve el valor del atributo AuthorityKeyIdentifier con base en el oid
     * correspondiente
     *
     * @return arreglo de bytes del atributo.
     * @throws SgiCriptoException Excepción generada si el objeto no fue inicializado.
     */
    public byte[] getAuthorityKeyIdentifier(String noOID)
            throws SgiCriptoException {
        if (initialized == true) {
            byte[] valor = null;

            try {
                // Two parsing levels are needed: the outer OCTET STRING from getExtensionValue,
                // then the AuthorityKeyIdentifier SEQUENCE inside its octets.
                valor = cargaObjX_509().getExtensionValue(noOID);
                if (valor == null) {
                    throw new SgiCriptoException("No se obtuvo el AuthorityKeyIdentifier.", 104);
                }

                ASN1InputStream parser = new ASN1InputStream(new ByteArrayInputStream(valor));
                DEROctetString valorDER = (DEROctetString) parser.readObject();

                ASN1InputStream parser2 = new ASN1InputStream(new ByteArrayInputStream(valorDER.getOctets()));
                DERSequence derSequence = (DERSequence) parser2.readObject();

                AuthorityKeyIdentifier authorityKeyIdStruct = new AuthorityKeyIdentifier(derSequence);

                return authorityKeyIdStruct.getKeyIdentifier();

            } catch (IOException ex) {
                throw new SgiCriptoException("No se obtuvo el AuthorityKeyIdentifier.",
                        104);
            }
        } else {
            throw new SgiCriptoException("Objeto SgiCertificado no iniciado.",
                    1000);
        }
    }

    /**
     * Devuelve el valor del atributo AuthorityKeyIdentifier
     *
     * @return arreglo de bytes del atributo.
     * @throws SgiCriptoException Excepción generada si el objeto no fue inicializado.
     */
    public byte[] getAuthorityKeyIdentifier() throws SgiCriptoException {
        if (initialized == true) {
            byte[] valor = null;

            try {
                // Same decoding as getAuthorityKeyIdentifier(String), with the OID fixed to the
                // one written here.
                valor = cargaObjX_509().getExtensionValue("2.5.29.35");
                if (valor == null) {
                    throw new SgiCriptoException("No se obtuvo el AuthorityKeyIdentifier.", 104);
                }

                ASN1InputStream parser = new ASN1InputStream(new ByteArrayInputStream(valor));
                DEROctetString valorDER = (DEROctetString) parser.readObject();

                ASN1InputStream parser2 = new ASN1InputStream(new ByteArrayInputStream(valorDER.getOctets()));
                DERSequence derSequence = (DERSequence) parser2.readObject();

                AuthorityKeyIdentifier authorityKeyIdStruct = new AuthorityKeyIdentifier(derSequence);

                return authorityKeyIdStruct.getKeyIdentifier();

            } catch (IOException ex) {
                throw new SgiCriptoException("No se obtuvo el AuthorityKeyIdentifier.",
                        104);
            }
        } else {
            throw new SgiCriptoException("Objeto SgiCertificado no iniciado.",
                    1000);
        }
    }

    /**
     * Devuelve el valor del atributo KeyUsage como una Lista.
     *
     * @return Lista con los nombres de los usos habilitados.
     * @throws SgiCriptoException Excepción generada si el objeto
     *			  no fue inicializado o no tiene la extension KeyUsage.
     */
    public List getKeyUsageExt() throws SgiCriptoException {
        if (initialized == true) {

            // X509Certificate.getKeyUsage() returns null when the extension is absent. Bit i of
            // the extension maps to keyUsageNames[i], so that array's order must not change.
            boolean[] keyUsage = cargaObjX_509().getKeyUsage();
            if (keyUsage != null) {

                List res = new ArrayList();

                // Only bits set to true are added. An extension with no bits set yields an empty
                // list, not an exception.
                for (int i = 0; i < keyUsage.length; i++) {
                    if (keyUsage[i]) {
                        res.add(keyUsageNames[i]);
                    }
                }

                return res;
            } else {
                throw new SgiCriptoException("No se obtuvo la extension KeyUsage.",
                        104);
            }
        } else {
            throw new SgiCriptoException("Objeto SgiCertificado no iniciado.", 1000);
        }
    }

    /**
     * Obtiene el valor de la version del objeto.
     *
     * @return Version del certificado
     * @throws SgiCriptoException Excepción generada si el objeto no fue inicializado
     */
    public int getVersion() throws SgiCriptoException {
        if (initialized == true) {
            // X509Certificate.getVersion() is 1-based: a v3 certificate returns 3.
            return cargaObjX_509().getVersion();
        } else {
            throw new SgiCriptoException("Objeto SgiCertificado no iniciado.",
                    1000);
        }
    }

    /**
     * Obtener la llave publica del certificado.
     *
     * @return Llave publica.
     * @throws SgiCriptoException Excepción generada si el objeto no fue inicializado.
     */
    public PublicKey getLlave()
            throws SgiCriptoException {
        if (initialized == true) {
            return cargaObjX_509().getPublicKey();
        } else {
            throw new SgiCriptoException("Objeto SgiCertificado no iniciado.",
                    1000);
        }
    }

    /**
     * Obtener el atributo NetscapeTypeCert como una Lista.
     *
     * @return Lista de los tipos habilitados.
     * @throws SgiCriptoException Excepción generada si el objeto no fue inicializado.
     */
    public List getNetscapeTypeCert()
            throws SgiCriptoException {
        if (initialized == true) {
            byte[] valor = null;

            // getExtension(8) throws code 104 when the extension is absent, so this never returns
            // null or an empty list for a missing extension.
            boolean res[] = new boolean[8];
            valor = getExtension(8);
            // valor is laid out as outer OCTET STRING tag and length (bytes 0-1), BIT STRING tag
            // and length (bytes 2-3), unused-bits count (byte 4), then the first data byte (byte
            // 5). Bit 0x80 is netscapeTypeNames[0] and 0x01 is netscapeTypeNames[7]. Example: {04,
            // 04, 03, 02, 05, A0} has byte 5 = 0xA0, which sets 0x80 and 0x20 and yields SSLClient
            // and S/MIME.
            res[0] = (valor[5] & 0x80) == 0x80;
            res[1] = (valor[5] & 0x40) == 0x40;
            res[2] = (valor[5] & 0x20) == 0x20;
            res[3] = (valor[5] & 0x10) == 0x10;
            res[4] = (valor[5] & 0x08) == 0x08;
            res[5] = (valor[5] & 0x04) == 0x04;
            res[6] = (valor[5] & 0x02) == 0x02;
            res[7] = (valor[5] & 0x01) == 0x01;

            List lres = new ArrayList();
            for (int i = 0; i < res.length; i++) {
                if (res[i]) {
                    lres.add(netscapeTypeNames[i]);
                }
            }
            return lres;
        } else {
            throw new SgiCriptoException("Objeto SgiCertificado no iniciado.",
                    1000);
        }
    }

    /**
     * Obtiene la llave pública del certificado en formato RSA.
     *
     * @return Llave pública.
     * @throws SgiCriptoException Excepción generada si el objeto no fue inicializado
     */
    public RSAPublicKey getRSAPublicKey() throws SgiCriptoException {

        if (initialized == true) {

            // The cast throws ClassCastException when the certificate key is not RSA. This is not
            // a SgiCriptoException.
            return (RSAPublicKey) getLlave();
        } else {
            throw new SgiCriptoException("Objeto SgiCertificado no iniciado",
                    1000);
        }
    }

    /**
     * verifica si el certificado corresponde a la llave privada
     *
     * @param llavePriv llave privada a comparar.
     * @return verdadero o falso
     * @throws SgiCriptoException Excepción generada si el objeto no fue inicializado.
     */
    public boolean correspondeciaConLlavePrivada(SgiLlavePrivada llavePriv)
            throws SgiCriptoException {
        // Only the moduli are compared, so a certificate and a private key with equal moduli count
        // as a match.
        boolean res = false;//No Corresponde

        if (initialized == true) {
            if (llavePriv != null) {

                RSAPublicKey llavePub = getRSAPublicKey();

                if (llavePub.getModulus().compareTo(llavePriv.getRSAPrivateKey().getModulus()) == 0) {
                    res = true;
                }

            } else {
                // A null llavePriv throws with code -4 rather than returning false.
                throw new SgiCriptoException("Objeto SgiLlavePrivada no iniciado.",
                        -4);
            }
        } else {
            throw new SgiCriptoException("Objeto SgiCertificado no iniciado",
                    1000);
        }

        return res;
    }

    /**
     * Regresa el tipo de certificado en base a sus atributos. Un certificado
     * puede ser FIEL ó SELLO. Si no contiene ninguno de estos atributos regresa
     * DESCONOCIDO.
     *
     * @return Tipo de certificado (FIEL, SELLO, DESCONOCIDO)
     * @throws SgiCriptoException Excepción generada si el objeto no fue inicializado.
     */
    public int getType()
            throws SgiCriptoException {
        // res starts as DESCONOCIDO and is also what gets returned when any check below throws
        // SgiCriptoException.
        int res = SgiCertificado.DESCONOCIDO;

        if (initialized == true) {

            boolean resBasConst;
            List keyUsageExt;

            try {

                // Every getter in this condition throws when its item is absent rather than
                // returning null. A missing SubjectKeyIdentifier, extension 5 or 6, or
                // AuthorityKeyIdentifier therefore ends in the catch below and yields DESCONOCIDO.
                resBasConst = getBasicConstraints();

                if (!resBasConst && getSubjectKeyIdentifier() != null
                        && getExtension(5) != null && getExtension(6) != null
                        && getAuthorityKeyIdentifier() != null) {

                    keyUsageExt = getKeyUsageExt();
                    if (keyUsageExt != null) {

                        // digitalSignature and nonRepudiation are both required before any type is
                        // set. Adding dataEncipherment and keyAgreement makes the certificate
                        // FIEL. Without those two it is SELLO.
                        if (keyUsageExt.contains(keyUsageNames[0]) &&
                                keyUsageExt.contains(keyUsageNames[1])) {
                            if (keyUsageExt.contains(keyUsageNames[3]) &&
                                    keyUsageExt.contains(keyUsageNames[4])) {
                                res = SgiCertificado.FIEL;
                            } else {
                                res = SgiCertificado.SELLO;
                            }
                        }

                        // This check runs after the key-usage result and can only raise it to
                        // FIEL, never lower it. If the Netscape extension is absent,
                        // getNetscapeTypeCert throws. The catch then returns the value already
                        // set, such as SELLO, not DESCONOCIDO.
                        List netscapeTypeCert = getNetscapeTypeCert();
                        if (netscapeTypeCert != null) {
                            if (netscapeTypeCert.contains(netscapeTypeNames[0]) &&
                                    netscapeTypeCert.contains(netscapeTypeNames[2])) {
                                res = SgiCertificado.FIEL;
                            }
                        }

                    }
                }
            } catch (SgiCriptoException ex) {
                // The error is swallowed here. Only the uninitialized case below reaches the
                // caller as an exception.
                return res;
            }
        } else {
            throw new SgiCriptoException("Objeto SgiCertificado no iniciado",
                    1000);
        }

        return res;
    }

    /**
     * Crea un objeto X_509CertificateObject con el InputStream actual. Invoca a
     * <code>getX509Certificate()</code> y crea el objeto en base al X509CertificateStructure devuelto
     *
     * @return El objeto X509CertificateObject correspondiente al InputStream actual
     * @throws SgiCriptoException Excepción generada si no coinciden los tipos
     *			  CertificateParsingException y SgiCriptoException
     */
    public X509CertificateObject cargaObjX_509()
            throws SgiCriptoException {
        try {
            // Every getter calls this, so the certificate is re-parsed from the stream on each
            // call. Nothing is cached between calls.
            X509CertificateStructure x509CS = getX509Certificate();
            return new X509CertificateObject(x509CS);

        } catch (CertificateParsingException ex) {
            throw new SgiCriptoException(ex.getMessage(),
                    1000);
        }

    }

    /**
     * Coloca la marca para seccionar el certificado.
     *
     * @param inStr certificado a utilizar.
     * @throws SgiCriptoException Excepción generada si no hay un certificado inicializado.
     */
    public void cargaCert(BufferedInputStream inStr)
            throws SgiCriptoException {

        try {
            // A mark followed directly by reset leaves the stream position where it was. Any
            // exception is reported as code 1000.
            inStr.mark(available);
            if (inStr.markSupported()) {
                inStr.reset();
            }

        } catch (Exception ex) {
            throw new SgiCriptoException("Objeto SgiCertificado no iniciado. " +
                    ex.getMessage(),
                    1000);
        }
    }

    /**
     * Obtiene un atributo a partir de su OID y la posicion del Sequence especificada.
     * Puede regresar un atributo del emisor (posicion 3) o del titular (posicion 5)
     *
     * @param noSecuencia Numero de secuencia dentro del objeto Sequence en el cual se encuentra el atributo
     * @param valorOID    Elemento específico que se éste recuperando
     * @return String con el atributo encontrado, o null si no existe
     * @throws SgiCriptoException Excepción generada si no coinciden los tipos IOException y SgiCriptoException
     */
    private String findAttributeValue(int noSecuencia, String valorOID)
            throws SgiCriptoException {
        String res = null;

        try {
            // The whole certificate is copied into a buffer of the size recorded in inicia. The
            // mark and reset return the stream to its start so later getters can read it again.
            byte[] data = new byte[available];
            bufferedStream.mark(available);
            bufferedStream.read(data);
            bufferedStream.reset();

            ASN1InputStream decoder = new ASN1InputStream(data);
            DERObject obj = decoder.readObject();
            decoder.close();

            ASN1Sequence seq = ASN1Sequence.getInstance(obj);

            // Element 0 of the certificate SEQUENCE is the to-be-signed part. Inside it, positions
            // 3 (issuer) and 5 (subject) hold only when the explicit version field is present at
            // index 0, as in v2 and v3 certificates.
            seq = (ASN1Sequence) seq.getObjectAt(0);

            seq = (ASN1Sequence) seq.getObjectAt(noSecuencia);

            // The name is walked as a SEQUENCE of SETs of (OID, value) pairs. The first matching
            // pair wins, so a repeated attribute only ever returns its first occurrence.
            for (int j = 0; j < seq.size(); j++) {
                ASN1Set sSets = (DERSet) seq.getObjectAt(j);
                for (int i = 0; i < sSets.size(); i++) {
                    ASN1Sequence setSOID = (ASN1Sequence) sSets.getObjectAt(i);
                    if (setSOID.getObjectAt(0).toString().compareTo(valorOID) == 0) {
                        res = setSOID.getObjectAt(1).toString();
                        return res;
                    }
                }
            }

        } catch (IOException ex) {
            throw new SgiCriptoException(ex.getMessage(),
                    1000);
        }

        return res;
    }

    /**
     * Obtiene de un InputStream el objeto X509CertificateStructure
     *
     * @return X509CertificateStructure con el InputStream actual
     * @throws SgiCriptoException Excepción generada si el objeto no fue inicializado
     */
    public X509CertificateStructure getX509Certificate()
            throws SgiCriptoException {

        if (initialized == true) {
            try {
                // The mark must come before the parse, and reset must run after it. Otherwise the
                // next call would start reading past the certificate instead of at its first byte.
                bufferedStream.mark(available);

                ASN1InputStream derCheck = new ASN1InputStream(bufferedStream);
                DERObject obj = derCheck.readObject();

                X509CertificateStructure cert;

                cert = X509CertificateStructure.getInstance(obj);

                // The stream is rewound only after a successful parse.
                bufferedStream.reset();

                return cert;

            } catch (IOException ex) {
                throw new SgiCriptoException(ex.getMessage(),
                        1000);
            }
        } else {
            throw new SgiCriptoException("Objeto SgiCertificado no iniciado",
                    1000);
        }
    }

    /**
     * Regresa un objeto X509Certificate creado a partir de un InputStream
     * especificado al inicializar la clase. Se crea una instancia de
     * CertificateFactory para obtener un objeto X509Certificate
     *
     * @return Un objeto de tipo X509Certificate a partir del InpuStream
     * actual
     * @throws SgiCriptoException Excepción generada si no coindiden los tipos
     *                            CertificateException, IOException y SgiCriptoException
     */
    public X509Certificate getX509_Certificate()
            throws SgiCriptoException {

        if (initialized == true) {
            try {
                // Same mark and reset rule as getX509Certificate: the factory consumes the stream,
                // so it must be rewound for the next call.
                bufferedStream.mark(available);

                X509Certificate cert;
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                cert = (X509Certificate) certFactory.generateCertificate(bufferedStream);

                bufferedStream.reset();

                return cert;
            } catch (CertificateException ex) {
                throw new SgiCriptoException(ex.getMessage(),
                        1000);
            } catch (IOException ex) {
                throw new SgiCriptoException(ex.getMessage(),
                        1000);
            }
        } else {
            throw new SgiCriptoException("Objeto SgiCertificado no iniciado",
                    1000);
        }
    }
}
