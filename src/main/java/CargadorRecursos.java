/*
 * Resolves a resource name against this class, logs the request and returns the URL, or null when
 * the resource is absent.
 */
import java.net.URL;

public class CargadorRecursos
{
  private static final String versionHarvest= "drversion = @(#) 0 : 0 : CargadorRecursos.java";

  public URL ubicacion(String RecursoAPI)
  {
    URL resURL = getClass().getResource(RecursoAPI);
    
    System.out.println("[method: CLASS ] [resource ID:  " + RecursoAPI + " ][URL: " + resURL + "]");
    
    return (resURL);
  }
}
