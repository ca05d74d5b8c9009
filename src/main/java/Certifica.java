/*
 * Checks whether a certificate file validates against any certificate chain bundled under
 * /Certificados on the class path. esCDFEA loads configuracion.properties from there. Each key
 * names a resource passed first to SgiCadCert.inicia, and each value lists further resources,
 * separated by "|", that are passed with it. The chains are tried one by one, and the first that
 * validates the file gives true.
 */
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.Security;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import mx.gob.dravotra.sgi.SgiCripto.SgiCadCert;
import mx.gob.dravotra.sgi.SgiCripto.SgiCriptoException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Certifica
{
  private static final String versionHarvest= "drversion = @(#) 0 : 0 : Certifica.java";
  
  private String ARCHIVO_PROPERTIES = "configuracion.properties";  
  private Properties props = new Properties();
  private InputStream is = null;
  private URL ruta = null;
  
  public boolean esCDFEA(String Certificado)
  {
    /*****************************************************************
    * Carga el archivo que corresponde al ambiente actual a utilizar *
    *****************************************************************/
    try
    {
      is = this.getClass().getResourceAsStream("/Certificados/"+ARCHIVO_PROPERTIES);
      // props is an instance field, so a second call loads into the same table: entries accumulate
      // and a repeated key takes the newer value.
      props.load(is);
    }
    catch(IOException e)
    {
      System.out.println("Archivo no encontrado: " + e.getMessage());
      return false;      
    }
    
      Enumeration llaves = props.keys();
      HashMap cerHokPair = new HashMap();

      while (llaves.hasMoreElements()) 
      {
        Vector cer = new Vector();
        String key = llaves.nextElement().toString();
        String value = props.getProperty(key);
        // For example the value "B.cer|C.cer" opens two streams, in that order, into this key's
        // Vector.
        StringTokenizer st = new StringTokenizer(value, "|");
        
        while (st.hasMoreTokens()) 
        {
          String nombreCertHokPair = st.nextToken().toString();
          
          try
          {
            cer.add(this.getClass().getResourceAsStream("/Certificados/"+nombreCertHokPair.toString()));
          }
          catch(Exception e)
          {
            System.out.println("No se encontró el archivo: " + ruta);
            return false;
          } 
        }
        
        cerHokPair.put(key,cer);
      }
      
      // Keys are tried in the Hashtable's iteration order, which need not match the order in the
      // file; both loops see the same order because the table is unchanged between them.
      Enumeration llaves2 = props.keys();
      while (llaves2.hasMoreElements()) 
      {
        String key = llaves2.nextElement().toString();
        Vector cer = (Vector)cerHokPair.get(key);

        try
        {
          Security.addProvider(new BouncyCastleProvider());
          SgiCadCert cadenaCertificacion = new SgiCadCert();      
          cadenaCertificacion.inicia(this.getClass().getResourceAsStream("/Certificados/"+key), cer);
          ruta = null;
          
          FileInputStream isOrigen = new FileInputStream( Certificado );
          boolean ok = cadenaCertificacion.valida(isOrigen);
            
          
          if(ok) {
            return true;
          }
        }
        catch (SgiCriptoException e)
        {
          // A chain that fails with SgiCriptoException only moves on to the next key, while a
          // missing certificate file ends the whole check with false.
          continue;
        }
        catch (FileNotFoundException e)
        {
          System.out.println("Cadena de certificacion no validada: " + e.getMessage());
          return false;
        }        
      }      
      // Reached when no key yields a chain that validates the file, including when the properties
      // file has no entries.
      return false;
  }     
  
}
