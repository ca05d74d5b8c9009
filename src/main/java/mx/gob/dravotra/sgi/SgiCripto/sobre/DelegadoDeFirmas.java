/*
 * Declares two operations on byte arrays: one takes a signature and a certificate, the other takes
 * plain bytes, a digest algorithm identifier and a private key, and both may throw IOException or
 * SgiCriptoException.
 */
package mx.gob.dravotra.sgi.SgiCripto.sobre;

import java.io.IOException;

import mx.gob.dravotra.sgi.SgiCripto.SgiCertificado;
import mx.gob.dravotra.sgi.SgiCripto.SgiCriptoException;
import mx.gob.dravotra.sgi.SgiCripto.SgiLlavePrivada;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Genera y recupera la firma de un digesto para Firmado.
 */
public interface DelegadoDeFirmas
{
	byte[] getFirmaPlana(byte[] firma, SgiCertificado certificado) throws IOException, SgiCriptoException;

	byte[] getFirmaCifrada(byte[] plano, AlgorithmIdentifier digestAlgID, SgiLlavePrivada pkey)
			throws IOException, SgiCriptoException;
}
