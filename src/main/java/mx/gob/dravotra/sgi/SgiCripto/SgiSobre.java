package mx.gob.dravotra.sgi.SgiCripto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mx.gob.dravotra.sgi.SgiCripto.sobre.Ensobretado;
import mx.gob.dravotra.sgi.SgiCripto.sobre.Firmado;
import mx.gob.dravotra.sgi.SgiCripto.sobre.FirmadoyEnsobretado;
import mx.gob.dravotra.sgi.SgiCripto.sobre.Util;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

/**
 * Soporta el procesamiento y generacion de estructuras del tipo ContentInfo seguun PKCS7 en tipos 
 * SignedData, EnvelopedData y SignedAndEnvelopedData.
 */
public class SgiSobre {
	/**
	 * Identificador para indicar que se trata de una estructura de tipo SignedData
	 */
	public static final int TPKCS7_Firmado = 1;

	/**
	 * Identificador para indicar que se trata de una estructura de tipo EnvelopedData
	 */
	public static final int TPKCS7_Ensobretado = 2;

	/**
	 * Identificador para indicar que se trata de una estructura de tipo SignedAndEnvelopedData
	 */
	public static final int TPKCS7_FirmadoYEnsobretado = 3;

	private boolean initialized = false;
	private int envelopeType = 0;

	// Sólo uno de estos objetos tiene información.
	/**
	 * Objeto con informacion firmada
	 */
	private Firmado			signedData	 = null;
	/**
	 * Objeto con informacion ensobretada	
	 */
	private Ensobretado		envelopedData = null;
	/**
	 * Objeto con informacion firmada y ensobretada
	 */
	private FirmadoyEnsobretado	signedAndEnvelopedData = null;

	/**
	 * Carga un ContentInfo PKCS#7 desde un flujo de bytes, lo valida y lo almacena en la clase.
	 * @param envelopeIn El flujo de bytes al que se aplica el decodificador
	 * @return true en caso de haber sido inicializado y valido
	 * @throws SgiCriptoException Si ocurre algún error.
	 */
	public boolean inicia(InputStream envelopeIn) throws SgiCriptoException {
		
		try{
			
			ASN1Sequence seq = ASN1Sequence.getInstance(new ASN1InputStream(envelopeIn).readObject());
			
			ContentInfo cnt = new ContentInfo(seq);

			//Se verifica que sea un tipo sobre válido.	
			if (cnt.getContentType().equals(PKCSObjectIdentifiers.signedData)) {
				signedData = new Firmado();
				signedData.inicia(cnt.getContent());
				envelopeType = TPKCS7_Firmado;
			}
			else if (cnt.getContentType().equals(PKCSObjectIdentifiers.envelopedData)) {
				envelopedData = new Ensobretado();
				envelopedData.inicia(cnt.getContent());
				envelopeType = TPKCS7_Ensobretado;
			}
			else if (cnt.getContentType().equals(PKCSObjectIdentifiers.signedAndEnvelopedData)) {
				signedAndEnvelopedData = new FirmadoyEnsobretado();
				signedAndEnvelopedData.inicia(cnt.getContent());
				envelopeType = TPKCS7_FirmadoYEnsobretado;
			}
			else 
				throw new SgiCriptoException("Tipo de Sobre desconocido.", 4001);			
				
			initialized = true;

		} catch(IOException e){
			throw new SgiCriptoException("Error al leer la estructura del Sobre.", 4000);
		}

		return initialized;
	}

	/**
	 * Procesa la estructura CMS segun el tipo de sobre PKCS#7.
	 * @param cTitular Si se conoce. Algunas implementaciones requieren el certificado correcto para poder desensobretar correctamente.
	 * @param cRemitente El certificado del remitente si se está conciderando. Usado en SignedData, su uso es opcional.
	 * @param key El objeto PrivateKey para implementacion del tiptop Ensobretado.
	 * @param payloadOut El flujo de salida donde se recibe el contenido despues de procesarse.
	 * @throws SgiCriptoException Si ocurre algún error o se especifican valores nulos o incorrectos.
	 */
	public void procesa(SgiCertificado cTitular, SgiCertificado cRemitente, SgiLlavePrivada key, OutputStream payloadOut) throws SgiCriptoException{
		if (!initialized)
			throw new SgiCriptoException("Sobre no se ha iniciado.", 4002);

		try{
			X509CertificateStructure destinatario = null;
			X509CertificateStructure remitente = null;
			
			switch (envelopeType) {
			case TPKCS7_Firmado:
				if (cRemitente != null)
					remitente = (X509CertificateStructure)Util.certificados(new SgiCertificado[]{cRemitente}).get(0);
				signedData.procesa(payloadOut, remitente);
				break;
				
			case TPKCS7_Ensobretado:
				destinatario = (X509CertificateStructure)Util.certificados(new SgiCertificado[]{cTitular}).get(0);
				envelopedData.procesa(destinatario, key, payloadOut);
				break;
			
			case TPKCS7_FirmadoYEnsobretado:
				if (cTitular != null && cRemitente != null ){
					destinatario = (X509CertificateStructure)Util.certificados(new SgiCertificado[]{cTitular}).get(0);
					remitente = (X509CertificateStructure)Util.certificados(new SgiCertificado[]{cRemitente}).get(0);
				}
				else{ // Solo se verifica el remitente:
					if (cRemitente != null)
						remitente = (X509CertificateStructure)Util.certificados(new SgiCertificado[]{cRemitente}).get(0);
				}
				signedAndEnvelopedData.procesa(payloadOut, remitente, destinatario, key);
				break;
			}
			
		} catch (IOException ioe){
			throw new SgiCriptoException("Sobre no procesado.", 4002);
		}
	}

	/**
	 * Genera una estructura CMS segun el tipo de sobre PKCS#7.
	 * @param certificadoRemitente Si se quiere incluir al firmante, para el caso SignedData.
	 * @param keyRemitente La llave privada que define al firmante
	 * @param payloadIn El flujo de entrada de informacion a tratar
	 * @param tipoEnvelope El tipo de informacion saliente. (TPKCS7_Firmado, TPKCS7_Ensobretado, TPKCS7_FirmadoYEnsobretado)
	 * @param payloadOut El flujo de salida donde se genera la estructura
	 * @param Criptoalgoritmo Como simetrico en el caso de Ensobretado.
	 * @param certificadoTitular El destinatario en el caso de Ensobretado. Para FirmadoYEnsobretado es obligatorio.
	 * @throws SgiCriptoException Ocurre cuando hay algún error y/o se pasen parámetros incorrectos.
	 */
	public void genera(	SgiCertificado[] certificadoRemitente, 
						SgiLlavePrivada[] keyRemitente, 
						InputStream payloadIn, 
						int tipoEnvelope, 
						OutputStream payloadOut, 
						int Criptoalgoritmo, 
						SgiCertificado[] certificadoTitular) throws SgiCriptoException {
		
		int nSigners = 0;
		if (certificadoRemitente != null)
			nSigners = certificadoRemitente.length;
		else if (certificadoTitular != null)
			nSigners = certificadoTitular.length;
		int[] dAlgos = new int[nSigners];
		for (int i = 0; i < nSigners; i++)
			dAlgos[i] = SgiDigest.SHA1;
		try{
			switch (tipoEnvelope){
			case TPKCS7_Firmado:
				signedData = new Firmado();
				signedData.generaFirmado(certificadoRemitente, keyRemitente, dAlgos, payloadIn, payloadOut);
				break;
			case TPKCS7_Ensobretado:
				envelopedData = new Ensobretado();
				envelopedData.generaEnsobretado(certificadoTitular, Criptoalgoritmo, payloadIn, payloadOut);
				break;
			case TPKCS7_FirmadoYEnsobretado:
				signedAndEnvelopedData = new FirmadoyEnsobretado();
				signedAndEnvelopedData.generaFirmadoyEnsobretado(certificadoTitular, certificadoRemitente, keyRemitente, Criptoalgoritmo, payloadIn, dAlgos, payloadOut);
				break;
			}
		} catch(IOException ioe){
			throw new SgiCriptoException("Sobre no generado. " + ioe.getMessage(), 4002);
		}
	}
}
