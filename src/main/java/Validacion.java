/*
 * Checks that a declared file holds XML valid against a fixed XSD, unpacking it first when it is a
 * ZIP. validaContenido takes the extension from positions 24-27 of the given name. For ".xml" it
 * passes the path straight to validaXML. For ".zip" it passes the path returned by descomprimeZip.
 * descomprimeZip writes entries into the current working directory and, through estaDentro, skips
 * any entry whose canonical path falls outside it.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;

public class Validacion
{
  private static final String versionHarvest="drversion = @(#) 0 : 0 : ValidarRFC.java"; 
  /**
   * Result of the latest validaContenido call, overwritten on every call.
   */
  private boolean valida;
  public Validacion()
  {

  }

  /**
   * pnombre supplies the extension and pruta the real path. A missing or empty file gives false
   * before the name is read. Otherwise the name needs at least 28 characters, and the comparison
   * is case-sensitive, so ".XML" is refused.
   */
  public boolean validaContenido(String pnombre,String pruta)
  {
    File f1;
    String rutaArch = pruta;
    f1 = new File(pruta);
    if (!f1.exists())
      valida = false;
    else
    if (f1.length() == 0L)
     valida = false;
    else
      if (pnombre.substring(24,28).equals(".xml"))
      {
        if (!validaXML(rutaArch))
          valida = false;
        else
          valida = true;
      }
      else
        if (pnombre.substring(24,28).equals(".zip"))
        {
          // The path validated is the last entry extracted; null means nothing was written.
          rutaArch = descomprimeZip(pruta);
          if (rutaArch == null || !validaXML(rutaArch))
           valida = false;
          else
           valida = true;
        }
        else
          valida = false;
    return valida;
  }

  /**
   * Parses the file into a DOM and validates that against the schema. Any exception, whether from
   * loading the schema, parsing or validating, gives false.
   */
  public boolean validaXML(String pnombre)
  {
      boolean local = false;
      StreamSource stream = new StreamSource(new File(pnombre));
      SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
      Schema schemaDom = null;
      Validator myValidator = null;
      DocumentBuilder parser = null;
      Document document = null;
      try {

         schemaDom = factory.newSchema(new File("C:/share/XML_Files/Validar.xsd"));
         myValidator = schemaDom.newValidator();
         DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
         // No se resuelven entidades ni DTD externos del documento
         builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         builderFactory.setExpandEntityReferences(false);
         parser = builderFactory.newDocumentBuilder();
         document = parser.parse(new File(pnombre));
         myValidator.validate(new DOMSource(document));

         local = true;

       } catch (Exception exception) {
         local = false;
       }


      return local;
  }

  /**
   * Writes each entry under its own name relative to the working directory and returns the
   * absolute path of the last one written, or null. An error, such as an entry under a folder that
   * doesn't exist, is printed and ends extraction; the path found up to that point is still
   * returned.
   */
  public String descomprimeZip(String pnombre)
  {
    int origen;
    int BUFFER = 2048;
    byte data[] = null;
    String rutXml = null;

    try
    {
      BufferedOutputStream elbuffer = null;
      FileInputStream elarchivo = new FileInputStream(pnombre);
      ZipInputStream elzip = new ZipInputStream(new BufferedInputStream(elarchivo));
      ZipEntry contenido;
      File base = new File(".").getCanonicalFile();
        while((contenido=elzip.getNextEntry())!=null)
       {
        // Names like "../x" resolve outside the canonical working directory and are skipped.
        if (!estaDentro(base, new File(contenido.getName())))
          continue;
        System.out.println("Extracting: " +contenido);
         data = new byte[BUFFER];
       // write the files to the disk
         FileOutputStream elSalida = new FileOutputStream(contenido.getName());
         elbuffer = new BufferedOutputStream(elSalida, BUFFER);
        while ((origen = elzip.read(data, 0, BUFFER)) != -1)
       {
        elbuffer.write(data, 0, origen);
       }
       rutXml = new File(contenido.getName()).getAbsolutePath();
       elbuffer.flush();
       elbuffer.close();
       }
       elzip.close();
    }
    catch (Exception ex)
     {
         ex.printStackTrace();
     }
    return rutXml;
  }

  private static boolean estaDentro(File base, File archivo) throws IOException
  {
    String rutaBase = base.getCanonicalPath();
    // The trailing separator stops "/work" from matching "/workother/x"; the base directory itself
    // also fails the test.
    if (!rutaBase.endsWith(File.separator))
      rutaBase = rutaBase + File.separator;
    return archivo.getCanonicalPath().startsWith(rutaBase);
  }
}
