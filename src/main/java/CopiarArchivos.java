/*
 * Copies one file byte for byte to another path, creating or truncating the destination. Input or
 * output errors are printed and swallowed, so the caller gets no failure signal.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CopiarArchivos
{
  private static final String versionHarvest = "drversion = @(#) 0 : 0 : CopiarArchivos.java";
  
  public void copiar(String archivo_fuente,String archivo_destino)
  {
    System.out.println("Desde: " +archivo_fuente);
    System.out.println("Hacia: " +archivo_destino);
    try
    {
      File a_fuente = new File(archivo_fuente);
      File a_destino = new File(archivo_destino);
      
      FileInputStream entrada = new FileInputStream(a_fuente);
      FileOutputStream salida = new FileOutputStream(a_destino);
      
      byte[] buf = new byte[1024];
      int leido;
      
      // read returns -1 at end of file, which ends the loop; each pass writes only the leido bytes
      // actually filled.
      while( (leido = entrada.read(buf)) > 0){
        salida.write(buf,0, leido);
      }
      entrada.close();
      salida.close();
    }
    
    catch (IOException e){
      System.out.println("ERROR "+ e);
      System.err.println("Hubo un error de entrada/salida!!!");
    }
  }
}
