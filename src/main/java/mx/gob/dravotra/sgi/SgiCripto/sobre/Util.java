package mx.gob.dravotra.sgi.SgiCripto.sobre;

import java.util.Vector;

import mx.gob.dravotra.sgi.SgiCripto.SgiCertificado;
import mx.gob.dravotra.sgi.SgiCripto.SgiCriptoException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;

/**
 * Clase que contiene métodos de utileria.
 * 
 */
public class Util {

	/**
	 * Genera la colección de algoritmos.
	 * 
	 * @param algoritmos
	 * @return ASN1EncodableVector con los algoritmos. 
	 */
	public static ASN1EncodableVector algoritmos(int [] algoritmos){
		// A null array returns null rather than an empty vector. An empty array returns an empty
		// vector.
		ASN1EncodableVector algoritmosUnif = null;
		if(algoritmos != null){
			algoritmosUnif = new ASN1EncodableVector();
			for(int cnt=0; cnt < algoritmos.length; cnt++){
				// Codes other than those listed are skipped without error, so the result can be
				// shorter than the input.
				if(4 == algoritmos[cnt])
					algoritmosUnif.add(new AlgorithmIdentifier(PKCSObjectIdentifiers.md5, null));
				else if(9 == algoritmos[cnt])
					algoritmosUnif.add(new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1, null));
				else if(21 == algoritmos[cnt])
					algoritmosUnif.add(new AlgorithmIdentifier(PKCSObjectIdentifiers.des_EDE3_CBC, null));
				else if(13 == algoritmos[cnt])
					algoritmosUnif.add(new AlgorithmIdentifier(OIWObjectIdentifiers.desCBC, null));
				else if(10 == algoritmos[cnt])
					algoritmosUnif.add(new AlgorithmIdentifier("2.16.840.1.101.3.4.1.2"));
			}
		}
		return algoritmosUnif;
	}

	/**
	 * Verifica si los emisores y serial coinciden.
	 * 
	 * @param receiver
	 * @param issuerReceiver
	 * @return True si los emisores y serial coinciden. Caso Contrario False. 
	 */
	public static boolean verifUser(IssuerAndSerialNumber receiver, IssuerAndSerialNumber issuerReceiver){
		// Equal structures match at once. Otherwise a match needs the same serial and overlapping
		// names.
		if(receiver.equals(issuerReceiver))
			return(true);
		//El numero de serie debe coincidir siempre
		if(!receiver.getSerialNumber().equals(issuerReceiver.getSerialNumber()))
			return(false);
		//Compara los nombres sin el primer RDN de uno ni el ultimo RDN del otro
		Vector receiver2Vec = receiver.getName().getValues();
		// getValues gives only RDN values, so attribute types are not compared. For example, [A,
		// B, C] in issuerReceiver and [B, C, D] in receiver both reduce to [B, C] and match.
		Vector issuerReceiverVec = issuerReceiver.getName().getValues();
		// A name with no RDN values makes remove throw ArrayIndexOutOfBoundsException.
		issuerReceiverVec.remove(0);
		receiver2Vec.remove(receiver2Vec.size()-1);
		// containsAll ignores order and repetition, so extra values left in issuerReceiver still
		// match.
		if(issuerReceiverVec.containsAll(receiver2Vec))
			return(true);
		return(false);
	}

	/**
	 * Genera la colección de certificados.
	 * 
	 * @param cerArr
	 * @return ASN1EncodableVector de los certificados. 
	 * @throws SgiCriptoException
	 */
	public static ASN1EncodableVector certificados(SgiCertificado [] cerArr) throws SgiCriptoException {
		ASN1EncodableVector cerUnif = new ASN1EncodableVector();
		// Certificates keep the array order. A null array or element throws NullPointerException.
		for(int cnt=0; cnt < cerArr.length; cnt++)
			cerUnif.add(cerArr[cnt].getX509Certificate());
		return(cerUnif);
	}
	
}
