/*
 * Checks that a data file belongs to the authenticated RFC and that the certificate matches it and
 * has not expired, then envelopes the file with SgiSobre.genera. Encriptar takes the RFC from the
 * file name and the holder text and end date from the certificate, runs the checks and calls
 * EncriptarArchivo. After a failed check or encryption it passes the destination to
 * Utilerias.eliminaArchivo. Encriptar shows problems in dialogs owned by the given Firma, while
 * EncriptarArchivo returns false and keeps its text in DescripcionError.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.Security;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JOptionPane;

import mx.gob.dravotra.sgi.SgiCripto.AlgSimetrico;
import mx.gob.dravotra.sgi.SgiCripto.SgiCertificado;
import mx.gob.dravotra.sgi.SgiCripto.SgiCriptoException;
import mx.gob.dravotra.sgi.SgiCripto.SgiFirma;
import mx.gob.dravotra.sgi.SgiCripto.SgiLlavePrivada;
import mx.gob.dravotra.sgi.SgiCripto.SgiSobre;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Encripta 
{
  private static final String versionHarvest= "drversion = @(#) 0 : 0 : Encripta.java";
  
  private boolean Result;
  private String RFCInstTemp = new String();
  private String RFCInst = new String();
  private String certificateRFC = "";
  private Date fechaVencimiento = new Date();
  private SimpleDateFormat sdfUTC = new SimpleDateFormat("yyMMddhhmmss"); // Datos Entrada
  private SimpleDateFormat sdfLocal = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss"); 
  private Date localDate = new Date();
  private String DescripcionError;
  /**
   * Title and message texts are read once, when the object is built, through
   * Utilerias.getConfigValue.
   */
  private String tituloInicial = Utilerias.getConfigValue("TITULO_APLICACION");
  
  private String mensaje_01 = Utilerias.getConfigValue("M_Encripta_01");    
  private String mensaje_02 = Utilerias.getConfigValue("M_Encripta_02");
  private String mensaje_03 = Utilerias.getConfigValue("M_Encripta_03");
  private String mensaje_04 = Utilerias.getConfigValue("M_Encripta_04");
  
  private String NombreArchivoDestino=null;

  public boolean Encriptar(String archivoOrigen,
          String archivoDestino,
          String A_DestinoSAT1os,
          String A_DestinoTemp,
          String Certificado,
          String LlavePrivada,
          char[] Password,
          String OtrasRutas,
          int Modo, Firma fir, String RFC)
  {
    // Result starts true for every call. A path containing "sat.txt" skips the extraction block,
    // leaving RFCInst, certificateRFC and fechaVencimiento at the values from an earlier call on
    // this instance or at their initial ones.
    Result = true;
    
    // Obtengo el RFC de los datos del certificado a actualizar
    if(archivoOrigen.indexOf("sat.txt")<0)
    {
      // Take the text after the last path separator of the platform up to 9 characters before
      // the first '.' in the whole path. Example: "DIMABC010101XY1123456789.txt" gives
      // "DIMABC010101XY1".
      RFCInstTemp = archivoOrigen.substring(archivoOrigen.lastIndexOf(File.separatorChar) + 1, archivoOrigen.indexOf('.') - 9);
      // Dropping the first three characters keeps the RFC: continuing the example above,
      // "DIMABC010101XY1" gives "ABC010101XY1". The dot is searched in the whole path, so the
      // first dot must be the one in the file name.
      RFCInst = RFCInstTemp.substring(3, RFCInstTemp.trim().length());
      
        SgiFirma firma = new SgiFirma();
        
        SgiCertificado certificado = new SgiCertificado();
        FileInputStream isCertificado = null;
        try
        {
          Security.addProvider(new BouncyCastleProvider());
          certificado.inicia(SgiCertificado.TC_UTF8,
            isCertificado = new FileInputStream(Certificado));
          
          // The text from getTitular(1) only needs to contain the file's RFC somewhere for the
          // check below to pass.
          certificateRFC = certificado.getTitular(1);
          
          fechaVencimiento = formatUtcToLocalDate(certificado.getVigenciaFinal());
        }
        catch (FileNotFoundException e)
        {
          JOptionPane.showMessageDialog(fir, mensaje_01, " ", JOptionPane.WARNING_MESSAGE);
          
          return false;
        }
        catch (SgiCriptoException e)
        {
          JOptionPane.showMessageDialog(fir, mensaje_02+ e.getMensaje(), " ", JOptionPane.WARNING_MESSAGE);

          return false;
        }
    }
    
    // Verifica que el RFC del archivo sea igual al de la institucion              
    if (!RFC.toUpperCase().equals(RFCInst.toUpperCase()))
    {
      // The authenticated RFC and the file's RFC are compared ignoring case; a mismatch returns at
      // once without touching the destination.
      JOptionPane.showMessageDialog(fir, "El archivo no corresponde al RFC Autenticado.", "Favor de Verificar", JOptionPane.WARNING_MESSAGE);
      
      return false;
    }
    
    // Unlike the RFC test, this test and the expiry test only clear Result, so both warnings can
    // appear before encryption is skipped.
    if (certificateRFC.indexOf(RFCInst)<0)
    {
      Result = false;
      JOptionPane.showMessageDialog(fir, mensaje_03, tituloInicial, JOptionPane.WARNING_MESSAGE);
    }
    
    // The certificate counts as expired when its end date lies before the current moment.
    if (fechaVencimiento.compareTo(new Date())<0)
    {
      Result = false;
      JOptionPane.showMessageDialog(fir, mensaje_04, tituloInicial, JOptionPane.WARNING_MESSAGE);
    }           
      // Encriptar
      if( (Result) && (!EncriptarArchivo(archivoOrigen, archivoDestino, A_DestinoSAT1os, A_DestinoTemp, Certificado, LlavePrivada, Password, OtrasRutas, Modo)))
      {
        JOptionPane.showMessageDialog(fir, mensaje_02+"\tERROR"+ this.getDecripcionError(), tituloInicial, JOptionPane.WARNING_MESSAGE);
        Result = false;
      }                                        
      
    if(!Result)
    {
      // Reached after a failed certificate check or encryption, never after the early returns
      // above.
      Utilerias.eliminaArchivo(archivoDestino);
    }
    
    return Result;
  }
  
   public Date formatUtcToLocalDate(String fecha) {
    // The input is read as UTC with the yyMMddhhmmss layout, then formatted and reparsed with
    // sdfLocal in the default zone; a failed parse at either step returns null. The result is also
    // left in the localDate field.
    sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
    try {
      localDate = sdfUTC.parse(fecha);
    } catch (ParseException e) {
      return null;
    }
    try {
      localDate = sdfLocal.parse(sdfLocal.format(localDate));
    } catch (ParseException e) {
      return null;
    }
    return localDate;
  }
  
  public boolean EncriptarArchivo(
          String archivoOrigen,
          String archivoDestino,
          String A_DestinoSAT1os,
          String A_DestinoTemp,
          String Certificado,
          String LlavePrivada,
          char[] Password,
          String OtrasRutas,
          int Modo)
  {
    // Cleared first so that a message from an earlier failure does not survive a success.
    DescripcionError = "";
    SgiSobre SobreEnvuelto = new SgiSobre();
    
    SgiCertificado certificado = new SgiCertificado();
    
    try
    {
            certificado.inicia(SgiCertificado.TC_UTF8, new FileInputStream(Certificado));
            SgiLlavePrivada llavePrivada = new SgiLlavePrivada();
            Security.addProvider(new BouncyCastleProvider());            
            FileInputStream isLlavePrivada = new FileInputStream(LlavePrivada);
            InputStream trustedCert1os = null;
            
          // The last argument of genera is this certificate loaded from the class path, not one of
          // the file arguments.
          trustedCert1os = this.getClass().getResourceAsStream("/Certificados/De_srv_x509.CER");
          // The password characters become a String and then bytes in the platform default
          // charset.
          llavePrivada.inicia(isLlavePrivada, new String(Password).getBytes() );
            
            SgiCertificado[] certificados = {certificado};
            SgiLlavePrivada[] llavesPrivadas = {llavePrivada};
            
            SgiCertificado certificado1os = new SgiCertificado();            
            certificado1os.inicia(SgiCertificado.TC_UTF8, trustedCert1os);
            
            SgiCertificado[] certificados1os = {certificado1os};
            
            // Output goes to archivoDestino with ".dec" appended, and the source file is only
            // read.
            FileOutputStream osDestino = new FileOutputStream(archivoDestino + ".dec");
            FileInputStream isOrigen = new FileInputStream(archivoOrigen);
            
            SobreEnvuelto.genera(certificados, llavesPrivadas, isOrigen, Modo, osDestino, AlgSimetrico.AEnc_DES_EDE_CBC, certificados1os);
            
            isOrigen.close();
            osDestino.close();
            return true;
    }
    catch (FileNotFoundException e)
    {
      DescripcionError = mensaje_02 + e.getMessage();
      return false;
    }
    catch (SgiCriptoException e)
    {
      DescripcionError = mensaje_02 + e.getMessage();
      return false;
    }
    catch(Exception e){
      e.printStackTrace();
      DescripcionError = "Error al encriptar generico: " + e.getMessage();
      return false;
    }
  }

  public String getDecripcionError() {
    return DescripcionError;
  }
}
