/*
 * Checks a file's name before the file is processed. ProcesaArchivo resets the state, strips the
 * directory and extension and hands the base name to ValidaNombreArchivo. That method needs 24
 * characters and a DIM or DIA prefix, then passes the name to five Utilerias checks in turn.
 * Failures are shown in dialogs and kept for the getters: Mensaje with ErrorClases for a missing
 * or empty name, and DescripError for failed name rules.
 */
import java.io.File;

import javax.swing.JOptionPane;

public class GestionArchivos
{
  private static final String versionHarvest= "drversion = @(#) 0 : 0 : GestionArchivos.java";
  
  
  /**
   * Message texts are read from configuration once, when the object is built.
   */
  private String mensaje_01 = Utilerias.getConfigValue("M_GestionArchivos_01");
  private String mensaje_02 = Utilerias.getConfigValue("M_GestionArchivos_02");
  private String mensaje_03 = Utilerias.getConfigValue("M_GestionArchivos_03");
  private String mensaje_04 = Utilerias.getConfigValue("M_GestionArchivos_04");
  private String mensaje_05 = Utilerias.getConfigValue("M_GestionArchivos_05");
  private String mensaje_06 = Utilerias.getConfigValue("M_GestionArchivos_06");
  private String mensaje_07 = Utilerias.getConfigValue("M_GestionArchivos_07");
  private String mensaje_08 = Utilerias.getConfigValue("M_GestionArchivos_08");
  private String mensaje_09 = Utilerias.getConfigValue("M_ValidaXML_01");
  
  private String Mensaje = null;      //Mensaje de error a mostrar.
  private String DescripError = null;
  private boolean ErrorClases = false;     //Si hubo algun error en este paquete de clases.  (Para poner algun indicador visual)
  
  private String rfcInstitucion = "";
  private String rfcInstitucion2 = "";
  private String TipoPersona = "";
  private String TipoPersona2 = "";
  private byte TipoError = -1;
  public String lsCertificado="";
		  
  /*******************************************************************************
  'DENOMINACIÓN   : ProcesaArchivo
  'OBJETIVO       : Hace una validación al archivo original.
  '                  Valida el tipo de archivo y luego el nombre.
  'PARÁMETROS     : -nombre: nombre del archivo a procesar.
  ********************************************************************************/
  public boolean ProcesaArchivo (String nombre, String Certificado)
  {
    // Each call clears the outcome of the previous one, so the getters describe only the last
    // call.
    DescripError = null;
    ErrorClases = false;
    Mensaje = null;
    rfcInstitucion = "";
    
    if ((nombre == null) || (nombre.trim().length() == 0))
    {    
      Mensaje = "Se requiere el nombre del archivo.";
      ErrorClases = true;
      return false;
    }
    String nombreSinRuta;
    
    // Keeps everything after the last separator; with no separator lastIndexOf gives -1 and the
    // whole name is kept.
    nombreSinRuta = nombre.substring(nombre.lastIndexOf(File.separator)+1, nombre.length());       
    
    if(nombreSinRuta.indexOf(".") > -1)
    {   
      // A wrong file type only shows a dialog; Mensaje and ErrorClases stay unset.
      if(!Utilerias.validaTipoArchivo(nombreSinRuta))
      {
        JOptionPane.showMessageDialog(null, nombre+mensaje_01,"",JOptionPane.INFORMATION_MESSAGE);
        return false;
      }    nombreSinRuta = nombreSinRuta.substring(0, nombreSinRuta.indexOf(".")); }
    // An empty base comes from a name such as ".txt".
    if (nombreSinRuta.length() == 0) 
    {
      Mensaje = mensaje_02;
      ErrorClases = true; return false;
    }
    if (!ValidaNombreArchivo(nombreSinRuta)) return false;
    
    
    String[] lineas = null;
    
    return true;    
  }
  
  private boolean ValidaNombreArchivo(String nombre)
  {
    DescripError = null;
    rfcInstitucion = null;
    TipoPersona = null;
    
    if ((nombre.length() == 24) || (nombre.length() == 24))
    {
      // The first three characters must be DIM or DIA, and the RFC is then characters 3 to 14, so
      // the base above gives "ABC010101XY1".
      if ((!nombre.substring(0, 3).trim().equals("DIM")) && (!nombre.substring(0, 3).trim().equals("DIA")))
      {
        nombre.substring(0, 3).toString();
        DescripError = mensaje_03;
        JOptionPane.showMessageDialog(null, DescripError);
        return false; }
      rfcInstitucion = nombre.substring(3, 15);

      
      // The checks run in this order and stop at the first failure, so only that failure's message
      // is shown and kept.
      if (!Utilerias.validarCampo(rfcInstitucion, "-1"))
      {
        DescripError = mensaje_04;
        JOptionPane.showMessageDialog(null, DescripError);        
        return false; }
      if (!Utilerias.validaPeriodo(nombre)) {
        DescripError = mensaje_05;
        JOptionPane.showMessageDialog(null, DescripError);
        return false; }
      if (!Utilerias.validaEjercicio(nombre)) {
        DescripError = mensaje_06;
        JOptionPane.showMessageDialog(null, DescripError);
        return false; }
      if (!Utilerias.validaTipoDecla(nombre)) {
        DescripError = mensaje_07;
        JOptionPane.showMessageDialog(null, DescripError);
        return false; }
      if (!Utilerias.validaNumComp(nombre)) {
        DescripError = mensaje_08;
        JOptionPane.showMessageDialog(null, DescripError);
        return false;
      }
      
      return true;
    }
    // Any length other than 24 is rejected with the same message as an empty base.
    DescripError = mensaje_02;
    JOptionPane.showMessageDialog(null, DescripError);

    return false;
  }
  

  /**
   * Empty data fails with mensaje_02; otherwise the result of Validacion.validaContenido is
   * returned as it is.
   */
  private boolean validaContenidoArchivo(String nombre, String datos)
  {
    DescripError = null;
    rfcInstitucion = null;
    TipoPersona = null;
    
    Validacion validacion = new Validacion();

    if (datos.length() == 0) {
      DescripError = mensaje_02;
      JOptionPane.showMessageDialog(null, DescripError);
      return false; }
    if (!validacion.validaContenido(nombre, datos)) {
      return false;
    }
    return true;
  }
  
  
  public String getTipoPersona()
  {
    return TipoPersona;
  }
  
  public String getMensajeAplicacion() 
  {
    return Mensaje;
  }
  
  public String getMensajeValidacion()
  {
    return DescripError;
  }
  
  public boolean getErrorAplicacion()
  {
    return ErrorClases;
  }
  
  public byte getTipoError()
  {
    return TipoError;
  }
  
  public void setCertificado(String Certificado)
  {
	  this.lsCertificado = Certificado;  
  }
  
  public String getCertificado()
  {
	  return this.lsCertificado;
  }
}
