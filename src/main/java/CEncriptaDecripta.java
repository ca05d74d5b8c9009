/*
 * Envelopes one file with SgiSobre.genera and DES-EDE in CBC mode, using a certificate read from a
 * path. EncriptarArchivoInternet opens the certificate, source and destination streams, loads the
 * certificate, runs genera and closes the streams. Any caught error returns false and leaves a
 * text for getDecripcionError.
 */
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Security;

import mx.gob.dravotra.sgi.SgiCripto.AlgSimetrico;
import mx.gob.dravotra.sgi.SgiCripto.SgiCertificado;
import mx.gob.dravotra.sgi.SgiCripto.SgiCriptoException;
import mx.gob.dravotra.sgi.SgiCripto.SgiLlavePrivada;
import mx.gob.dravotra.sgi.SgiCripto.SgiSobre;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CEncriptaDecripta
{
  private static final String versionHarvest= "drversion = @(#) 0 : 0 : CEncriptaDecripta.java";
  
  private int NumError;          // identifica numero de error                                  
  private String DescripcionError;  // identifica descripcion de error
  
 public boolean EncriptarArchivoInternet(String archivoOrigen,
         String archivoDestino,
         String Certificado,
         int Modo) 
 {
    // addProvider ignores a provider name that is already installed, so repeated calls add
    // nothing.
    Security.addProvider(new BouncyCastleProvider());
    String Certificado1 = Certificado;
    String archivoOrigen1=archivoOrigen;
    String archivoDestino1=archivoDestino;
    SgiCertificado certificado = new SgiCertificado();
    // The object initialised below is the one returned by getInstance, not the one just
    // constructed.
    certificado = certificado.getInstance();
    
    SgiCertificado[] certificados = null;    
    SgiLlavePrivada[] llavesPrivadas = null;
    SgiLlavePrivada llavePrivada = new SgiLlavePrivada();
    SgiSobre sobre = new SgiSobre();
    
    // Each array holds one newly constructed object with no inicia call here; only the certificate
    // loaded from the file goes in the last argument of genera.
    certificados = new SgiCertificado[]{new SgiCertificado()};    
    llavesPrivadas = new SgiLlavePrivada[]{ new SgiLlavePrivada()};
    
    try
    {
      FileInputStream isCertificado = new FileInputStream( Certificado1);
      FileInputStream isOrigen = new FileInputStream(archivoOrigen1);
      // Opening the destination creates or truncates it before any crypto work, so a failure can
      // leave it empty or partial.
      FileOutputStream osDestino = new FileOutputStream(archivoDestino1);
      
      certificado.inicia(SgiCertificado.TC_UTF8, isCertificado);
      
      sobre.genera(certificados, 
        llavesPrivadas, 
        isOrigen, 
        Modo, 
        osDestino, 
        AlgSimetrico.AEnc_DES_EDE_CBC, 
        new SgiCertificado[]{certificado});
      
      isOrigen.close();
      isCertificado.close();
      osDestino.close();
      
      certificado = null;
      isCertificado = null; 
      isOrigen = null;
      osDestino = null;
      return true;
    }
    catch (FileNotFoundException e)
    {
      // FileNotFoundException must be caught before IOException because it is a subclass; the
      // reverse order would not compile.
      DescripcionError = "No se encontró el archivo: " + e.getMessage();
      return false;
    }
    catch (SgiCriptoException e)
    {
      DescripcionError = "Error: " + e.getMensaje();
      return false;
    }
    catch (IOException e)
    {
      DescripcionError = "No se encontró el archivo: " + e.getMessage();
      return false;
    }
  }
  
  public String getDecripcionError() {
    return DescripcionError;
  }
    
  public int getNumeroError() {
    return NumError;
  }  
}
