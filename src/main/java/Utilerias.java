/*
 * Static helpers for the rest of the program: number, date and file-name checks, file, directory
 * and ZIP handling, Swing look-and-feel selection, and config lookups through ReadXMLFile. Several
 * methods report failure by returning false and leave the reason in the shared static Mensaje,
 * read through getMensaje. Each of them clears it on entry, so read it right after the call it
 * belongs to. Because it is static, all callers share it. RFC failures go instead to the separate
 * error string through setError. The file-name checks cut fixed substrings from a single name
 * layout, so names must reach the positions they read.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public abstract class Utilerias
{
  private static final String versionHarvest="drversion = @(#) 0 : 0 : Utilerias.java"; 
  /**
   * Read through getError; validarCampo fills it with the ValidarRFC message when a check fails,
   * and a passing check leaves an earlier message in place.
   */
  private static String error = "";
  /**
   * Reason for the last failure in validaNumero, setLookAndFeel, copiarArchivo, validaFecha or
   * guardaTextArea; each of these resets it to empty before working.
   */
  private static String Mensaje = "";
  /**
   * Code recorded by setLookAndFeel: 1 Windows class, 2 the UNIX (Metal) class, 3 the LINUX
   * (Motif) class; it stays 0 until a code is recorded.
   */
  private static int TipoLookAndFeel = 0;
  private static final String WINDOWS = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
  private static final String UNIX = "javax.swing.plaf.metal.MetalLookAndFeel";
  private static final String LINUX = "com.sun.java.swing.plaf.motif.MotifLookAndFeel";
  /**
   * Replaced by a new reader on every getConfigValue call.
   */
  private static ReadXMLFile readxml;
  public static String configFile = "paramsis.xml";

  public static final byte TIPO_PERSONA_NINGUNA = 0;
  public static final byte TIPO_PERSONA_FISICA = 1;
  public static final byte TIPO_PERSONA_MORAL = 2;
  public static final byte TIPO_PERSONA_FISICA_MORAL = 3;
  /**
   * Chunk size for comprimirZIP, both for its read buffer and for the BufferedInputStream.
   */
  static final int BUFFER = 2048;

  /**
   * Accepts whatever Double.parseDouble accepts, so "1e3", "NaN" and text with surrounding spaces
   * pass; a null argument throws NullPointerException, since only NumberFormatException is caught.
   */
  public static boolean validarNumero(String pAValidar)
  {
    try
    {
      Double.parseDouble(pAValidar);
      return true;
    }
    catch (NumberFormatException e)
    {
        return false;
    }

  }

  public static void setError(String pMensaje)
  {
    error = pMensaje;
  }

  public static String getError()
  {
    return error;
  }

  /**
   * Joins the parts with a dot, so an extension that already starts with one doubles it: "a" and
   * ".txt" give "a..txt".
   */
  public static String getNombreArchivo(String pNombreBase,String pExtension)
  {//Devuelve el nuevo nombre del Archivo, considerando
   //el nombre base y la extensión
    return (pNombreBase+"."+pExtension);
  }

  /**
   * False when the file is missing or can't be removed, and also for a directory that still has
   * entries.
   */
  public static boolean eliminarArchivo(String pNombreArchivo)
  {//Borra el archivo solicitado

    File Archivo = new File(pNombreArchivo);
    return Archivo.delete();
  }

  public static String getMensaje()
  {
     return Mensaje;
  }

  /**
   * Stricter than validarNumero: only values in int range without a decimal point pass.
   * "2147483648" or "1.5" fails, and the parser's message is left in Mensaje.
   */
  public static boolean validaNumero(String pNumero)
  {//Valida que el número sea un entero sin punto decimal
    Mensaje = "";
    try
    {
      Integer.parseInt(pNumero);
      return true;
    }
    catch (NumberFormatException e)
    {
      Mensaje = e.getMessage();
      return false;
    }
  }

  /**
   * With 0 the class is chosen by the os.name prefix. A system matching none of the three leaves
   * lookandfeel null, so nothing is installed and TipoLookAndFeel keeps its previous value. Codes
   * other than 0 to 3 fall back to the Windows class. Errors in loading or installing the class
   * are caught and only recorded in Mensaje.
   */
  public static void setLookAndFeel(int LookAndFeel)
  {//Método que asigna el Look and feel solicitado (0 para el default según el sistema operativo)
    Mensaje = "";
    try
    {
      String lookandfeel = null;
      if (LookAndFeel == 0)
      {
        if (System.getProperty("os.name").startsWith("Windows"))
        {
          lookandfeel = WINDOWS;
          TipoLookAndFeel = 1;
        }
        else
        if (System.getProperty("os.name").startsWith("Unix"))
        {
          lookandfeel = UNIX;
          TipoLookAndFeel = 2;
        }
        else
        if (System.getProperty("os.name").startsWith("Linux"))
        {
          lookandfeel = LINUX;
          TipoLookAndFeel = 3;
        }
      }
      else
      if (LookAndFeel == 1)
      {
        lookandfeel = WINDOWS;
      }
      else
      if (LookAndFeel == 2)
      {
        lookandfeel = UNIX;
      }
      else
      if (LookAndFeel == 3)
      {
        lookandfeel = LINUX;
      }
      else
      {
        lookandfeel = WINDOWS;
      }

      // The code is stored before installation, so it is kept even when installation fails; 5 is
      // stored although the Windows class is used.
      if (LookAndFeel != 0)
        TipoLookAndFeel = LookAndFeel;
      if (lookandfeel != null)
      {
        UIManager.setLookAndFeel(lookandfeel);
      }
    }
    catch (UnsupportedLookAndFeelException e)
    {
      Mensaje = e.getMessage();
    }
    catch (IllegalAccessException e)
    {
      Mensaje = e.getMessage();
    }
    catch (InstantiationException e)
    {
      Mensaje = e.getMessage();
    }
    catch (ClassNotFoundException e)
    {
      Mensaje = e.getMessage();
    }
  }

  public static int getlookAndFeel()
  {//Método que devuelve el Look and feel asignado
    return TipoLookAndFeel;
  }

  public static boolean creaDirectorio(String pRuta)
  {//Método que crea el directorio solicitado
  //Recibe como parametro la ruta del directorio
    if (pRuta != null)
    {
      // mkdir creates only the last path element, returning false when the parent is missing or
      // the directory already exists.
      return new File(pRuta).mkdir();
    }
    return false;
  }

  public static void eliminaDirectorio(String pruta)
  {//Elimina el directorio vacio solicitado indicado
  //en pruta (mediante su ruta)
    if (pruta != null)
    {
      File directorio = new File(pruta);
      // Succeeds only on an empty directory, and the result is discarded, so the caller learns
      // nothing on failure.
      directorio.delete();
    }
  }

  /**
   * Empties the tree depth-first: each subdirectory is emptied recursively and then removed, and
   * plain files are removed directly. At the first entry that can't be removed it returns false,
   * leaving the remaining entries in place. A path that isn't a directory makes listFiles return
   * null, which throws NullPointerException.
   */
  public static boolean eliminaContenidoDirectorio(String pruta)
  {//Elimina todos los archivos del directorio solicitado indicado
  //en pruta (mediante su ruta)
  //dICHO DIRECTORIO PERMANECE VACIO
    File directorio = new File(pruta);
    String pathactual = pruta;
    boolean ok=false;

    // listFiles is called again on each pass, so the bound and the entry read both reflect the
    // deletions made so far.
    for (int i = 0;i<directorio.listFiles().length;i++)
    {
      File archivo = directorio.listFiles()[i];
      if (archivo.isDirectory())
      {
        ok = eliminaContenidoDirectorio(pathactual+File.separator+archivo.getName());
        if (ok)
        {
          ok = archivo.delete();
          if (!ok)
            return false;
          else
           i=i-1;
        }
        else
          return false;
      }
      else
      {
        ok = archivo.delete();
        if (!ok)
          return false;
        else
          i=i-1;
      }
    }
    return true;
  }

  public static boolean existeArchivo(String pNombreArchivo)
  {
    System.out.println("pNombreArchivo"+pNombreArchivo);
    if (pNombreArchivo != null)
    {
      File archivo = new File(pNombreArchivo);
      // Directories give false; only existing regular files count.
      return archivo.exists() && archivo.isFile() ;
    }
    return false;
  }

  /**
   * Null-tolerant form of eliminarArchivo: a null name, or an exception such as a
   * SecurityException, gives false, and the exception message is printed.
   */
  public static boolean eliminaArchivo(String pNombreArchivo)
  {
    try
    {
      if (pNombreArchivo != null)
      {
        // A File object to represent the filename
        File f = new File(pNombreArchivo);
        // Attempt to delete it
        return f.delete();
      }
    }
    catch (Exception e)
    {
      System.out.println(e.getMessage());
      return false;
    }
    return false;
  }

  public static boolean copiarArchivo(String pArchivofuente,String pArchivodestino)
  {//Copia el archivo pArchivofuente sobre pArchivodestino, devolviendo true
    //en caso de éxito (en caso contrario, devuelve false)
    Mensaje = "";
    try
    {
      File archivofuente = new File(pArchivofuente);
      File archivodestino = new File(pArchivodestino);
      // The destination is opened before the source, so it is created or truncated even when the
      // source can't be read.
      FileOutputStream archivosalida = new FileOutputStream(archivodestino);
      FileInputStream archivoentrada = new FileInputStream(archivofuente);
      byte buffer[] = new byte[1024];
      int read;
      // Writes only the count actually read, so the last partial 1024-byte chunk is not padded.
      while ( (read = archivoentrada.read(buffer)) != -1)
      {
        archivosalida.write(buffer, 0, read);
      }
      archivosalida.close();
      archivosalida = null;
      archivoentrada.close();
      archivoentrada = null;
      return true;
    }
    catch(Exception e)
    {
      Mensaje = e.getMessage();
      return false;
    }
  }

/**
 * The year argument is clamped at 0. Values from 0 to 999 are offsets giving two candidate years,
 * an = 1900 + pysis and al = 2000 + pysis; 1000 and above is used as is for both. Each failed rule
 * overwrites Mensaje, so the text of the last failing rule is the one kept.
 */
public static boolean validaFecha(int pysis,int pmes,int pdia)
{//Valida la fecha de un cierto periodo
  Mensaje = "";
  boolean ok = true;
  int an = 1900;
  int al = 2000;
  if (pysis < 0)
    pysis = 0;

  if (pysis >= 0 && pysis <= 999)
  {
    an += pysis;
    al += pysis;
  }
  if (pysis >= 1000)
  {
    an = pysis;
    al = pysis;
  }
  if (pmes <= 0 || pmes > 12)
  {
    Mensaje = "El mes debe de estar entre 1 y 12.";
    ok = false;
  }
  if (pdia <= 0)
  {
    Mensaje = "El día debe de estar entre 1 y (30 ó 31).";
    ok = false;
  }
  // Only days above 29 are refused here; the 29th is settled by the leap-year rule below.
  if (pdia > 29 && pmes==2)
  {
    Mensaje = "El día debe de estar entre 1 y (28 ó 29).";
    ok = false;
  }
  if ((pmes==1 || pmes==3 || pmes==5 || pmes==7 || pmes==8 || pmes==10 || pmes==12) && pdia>31)
  {
    Mensaje = "El día debe de estar entre 1 y 31.";
    ok = false;
  }
  if ((pmes==4 || pmes==6 || pmes==9 || pmes==11) && pdia>30)
  {
    Mensaje = "El día debe de estar entre 1 y 30.";
    ok = false;
  }
  // Since pmes is 2, this holds only when pdia is 29 and neither an nor al is a Gregorian leap
  // year. pysis 0 gives 1900 and 2000; 2000 is a leap year, so February 29 passes. pysis 1 gives
  // 1901 and 2001, so it is refused.
  if (pmes==2 && (pmes>29 || pdia==29 && an%400 != 0 && (an%4 != 0 || an%100 == 0)) && pmes==2 && (pdia>29 || pdia==29 && al%400 != 0 && (al%4 != 0 || al%100 == 0)))
  {
    Mensaje = "El día debe de estar entre 1 y 28.";
    ok = false;
  }
  return ok;
}

  /**
   * Creates the file if it is missing, truncates it, and writes each line of the area ending in
   * CRLF, using the default charset. StringTokenizer drops empty tokens, so "a\n\nb" is written as
   * "a\r\nb\r\n". On an IOException the file is deleted, even if it existed before the call.
   */
  public static boolean guardaTextArea(String pNomArchivo,JTextArea pArea)
{//Guardar el contenido de un JTextArea a un archivo de texto
  Mensaje = "";
  String registro = "";
  File f = null;
  System.out.println("pNomArchivo "+pNomArchivo);
  System.out.print("pArea"+pArea.getText());
  try
  {
    f = new File(pNomArchivo);
    f.createNewFile();
    // A path that is a directory or is not writable returns false without deleting anything.
    if (f.isFile() && f.canWrite())
    {
      RandomAccessFile raff = new RandomAccessFile(f,"rw");
      raff.setLength(0);
      registro = pArea.getText();
      StringTokenizer st = new StringTokenizer(registro,"\n");
      while (st.hasMoreTokens())
        raff.write((st.nextToken()+"\r\n").getBytes());
      raff.close();
      raff = null;
    }
    else
      return false;
    f = null;
    return true;
  }
  catch ( FileNotFoundException e)
  {
    Mensaje = "Error: "+e.getMessage();
  }
  catch (IOException e)
  {
    Mensaje = "Error: "+e.getMessage();
  }
  f.delete();
  return false;
}
  /**
   * Case-sensitive prefix test on the untrimmed name, so " PF..." or "pf..." fails; blank names
   * fail, and null throws NullPointerException.
   */
  public static boolean validaTipoPerso(String pNomArchivo)
{
  {
    if (pNomArchivo.trim().length() == 0)
    {
      return false;
    }
    if (pNomArchivo.startsWith("PF")
        || pNomArchivo.startsWith("PM"))
         return true;
    else
      return false;
  }
  }

  public static boolean validaTipoArchivo(String pNomArchivo)
  {
    if (pNomArchivo.trim().length() == 0)
    {
      return false;
    }
    // Case-insensitive, so "A.XML" passes. The single | evaluates both endsWith calls and gives
    // the same result as ||.
    if (pNomArchivo.toLowerCase().endsWith(".xml")|
        pNomArchivo.toLowerCase().endsWith(".zip"))
      return true;
    else
      return false;
  }

  public static String getConfigValue(String pClave)
{//Regresa el String que está asociado con la etiqueta que
  //se pasa como parámetro, leído mediante ReadXMLFile
  readxml = new ReadXMLFile();
  return readxml.getTagValue(pClave);
}

  public static  boolean validarCampo(String RFCArchivo,String claveRFC )
{
   boolean completo=true;
   boolean valido=true;
   // completo is fixed at true, so the RFC is checked in its complete form.
   ValidarRFC validar=new ValidarRFC(RFCArchivo,(byte)2);
     if (completo)
          valido=validar.validarRFCCompleto(claveRFC);
        else
        {
          valido=validar.validarRFCSinHomoclave(claveRFC);
        }
     if (!valido)
     {
        setError(validar.getMensaje());
     }
    // dispose runs on both outcomes, after any failure message has been copied out.
    validar.dispose();
    return valido;
}

  
  /**
   * Months come from positions 19-20. Only the upper bound is tested, so "00" passes and "13"
   * fails. Names shorter than 21 characters throw StringIndexOutOfBoundsException, because
   * substring runs before the try.
   */
  public static boolean validaPeriodo(String pNombre)
  {
    boolean regresa = false;
    String Mes = null;
    Mes = pNombre.substring(19,21);
    try
    {
      if (Integer.parseInt(Mes) <= 12)
        regresa = true;
    }
    catch (Exception e)
    {
      regresa = false;
    }
    return regresa;
  }

  /**
   * Years come from positions 15-18 and pass when they are not later than the current calendar
   * year. Non-digits fail, and names shorter than 19 characters throw.
   */
  public static boolean validaEjercicio(String pNombre)
  {
    boolean regresa = false;
    String Anio = null;
    Calendar c = Calendar.getInstance();
    String SysAnio = Integer.toString(c.get(Calendar.YEAR));
    Anio = pNombre.substring(15,19);
    try
    {
      if (Integer.parseInt(Anio) > Integer.parseInt(SysAnio))
        regresa = false;
      else
        regresa = true;
    }
    catch (Exception e)
    {
      regresa = false;
    }
    return regresa;
  }

  /**
   * Position 21 must be exactly "N" or "C" (case-sensitive); names shorter than 22 characters
   * throw before the try.
   */
  public static boolean validaTipoDecla(String pNombre)
  {
    boolean regresa = false;
    String Tipo = null;
    Tipo = pNombre.substring(21,22);
    try
    {
      if (Tipo.equals("N"))
        regresa = true;
      else
      if (Tipo.equals("C"))
        regresa = true;
      else
        regresa = false;
    }
    catch (Exception e)
    {
      regresa = false;
    }
    return regresa;
  }

  /**
   * Positions 22-23 pass for anything Integer.parseInt accepts, such as "07" or "-1".
   */
  public static boolean validaNumComp(String pNombre)
  {
    boolean regresa = false;
    String Tipo = null;
    Tipo = pNombre.substring(22,24);
    try
    {
      Integer.parseInt(Tipo);
      regresa = true;
    }
    catch (Exception e)
    {
      regresa = false;
    }
    return regresa;
  }
  
  
  
   /**
    * The archive is written to rutaSalida + nombre with no separator added, so rutaSalida needs a
    * trailing one. Each element of rutas must be a String path. Its entry is named by the text
    * after the last File.separator, so two sources with the same file name cause a duplicate-entry
    * ZipException. That exception is printed and the method returns false.
    */
   public static boolean comprimirZIP(String nombre,Vector rutas,String rutaSalida)
   {//Comprime uno o varios archivos(recibe en el parámetro nombre el nombre con el que se quiere dejar un archivo
   //dentro del .ZIP y en el vector rutas las ruta de los archivos a comprimir)
     String path = "";
     FileOutputStream stockFile = null;
     boolean estatus = false;
     try
     {
       stockFile = new FileOutputStream(rutaSalida + nombre);
       ZipOutputStream zipOutStream = new ZipOutputStream(new BufferedOutputStream(stockFile));
       byte[] buffer = new byte[BUFFER];
       for(int i = 0; i<rutas.size(); i++)
       {
         path=(String)rutas.get(i);
         FileInputStream fileInStream = new FileInputStream(path);
         // On Windows "C:\dir\a.xml" becomes the entry "a.xml".
         String path1 = path.substring(path.lastIndexOf(File.separator) + 1, path.length());
         BufferedInputStream buffInstream = new BufferedInputStream(fileInStream, BUFFER);
         ZipEntry zipEntrada = new ZipEntry(path1);
         zipOutStream.putNextEntry(zipEntrada);
         int cant = 0;
         while ((cant = buffInstream.read(buffer, 0, BUFFER)) != -1)
           zipOutStream.write(buffer, 0, cant);
         buffInstream.close();
       }
       zipOutStream.close();
       estatus=true;
     }
     catch (Exception ex)
     {
       ex.printStackTrace();
     }
     return estatus;
   }

   /**
    * Scans the entries until one's name equals pnomArch exactly. It writes that entry to
    * prutaDestino + entry name, with no separator added, and stops. It returns false when no entry
    * matches or on any I/O error.
    */
   public static boolean desComprimirArchivo(JFrame pframe,String pnomZip,String pnomArch,String prutaDestino)
   {//pnomZip=nombre con el que está el archivo comprimido y pnomArch el nombre con el que debe quedar
   //el mismo.
     try
     {
       JarInputStream jIs = new JarInputStream(new FileInputStream(pnomZip));
       ZipEntry mze = null;
       boolean encontrado = false;
       while((mze = jIs.getNextEntry()) != null)
       {
         if (mze.getName().equals(pnomArch))
         {
           encontrado = true;
           FileOutputStream fos;
           fos = new FileOutputStream(prutaDestino + mze.getName());
           // getSize is -1 when the size isn't recorded, so the buffer holds at least 4096 bytes;
           // a larger known size gets one buffer of that full size.
           int maxBlock = Math.max((int)mze.getSize(),4096);
           byte[] buffer = new byte[maxBlock];
           int cant = 0;
           while ((cant = jIs.read(buffer,0,maxBlock)) != -1)
             fos.write(buffer,0,cant);
           fos.close();
           fos = null;
           break;
         }
       }
       jIs.close();
       return encontrado;
     }
     catch (FileNotFoundException ex)
     {
       return false;
     }
     catch (IOException ex)
     {
       return false;
     }
   }
}
