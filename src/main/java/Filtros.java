/*
 * Decides which files a Swing file chooser or a java.io listing shows, by lower-cased extension,
 * with "*" accepting every file. Extensions are kept as keys of a Hashtable. getDescription builds
 * the label from the description and those keys and caches it, and addExtension and setDescription
 * clear that cache.
 */
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.filechooser.FileFilter;

public class Filtros extends FileFilter implements java.io.FileFilter
{
  private static final String versionHarvest= "drversion = @(#) 0 : 0 : Filtros.java";
  
  /**
   * Keys are lower-cased extensions; the value is this filter, and only the presence of a key is
   * tested.
   */
  private Hashtable filters = null;
  
  private String description = null;
  
  private String fullDescription = null;
  
  private boolean useExtensionsInDescription = true;
  

  public Filtros() { filters = new Hashtable(); }
  

  public Filtros(String extension) { this(extension, null); }
  
  /**
   * accion is ignored. "*" accepts every file. The first argument becomes the description.
   */
  public Filtros(String extension, int accion) {
    this();
    addExtension("*");
    if (extension != null) {
      setDescription(extension);
    }
  }
  

  public Filtros(String extension, String description)
  {
    this();
    if (extension != null) addExtension(extension);
    if (description != null) setDescription(description);
  }
  

  public Filtros(String[] filters) { this(filters, null); }
  

  public Filtros(String[] filters, String description)
  {
    this();
    for (int i = 0; i < filters.length; i++)
      addExtension(filters[i]);
    if (description != null) { setDescription(description);
    }
  }
  

  public boolean accept(File f) {
    boolean accept = false;
    if (f != null) {
      // Directories always pass, so the chooser can still be browsed.
      if (f.isDirectory() || filters.get("*") != null) { accept = true;
      }
      // Matching ignores case because both the stored and the tested extensions are lower-cased:
      // "A.TXT" matches an added "txt".
      if (getExtension(f) != null)  {
        if (filters.get(getExtension(f)) != null) 
        		{
          accept = true;
        		}
      }
    }
    return accept;
  }
  

  public boolean accept(File f,String nombre) {
	    boolean accept = false;    
	    // True only for a name longer than 16 characters whose first "2007" starts after index 12:
	    // "ABCDEFGHIJKLM2007.txt" has it at 13 and passes.
	    if(nombre!=null && nombre.length()>16 && nombre.indexOf("2007")>12){
	    	if(nombre.substring(12,16)!=null){
	    		String archivo = f.getName();
	            return accept=true;
	    	}    		    		    		    	
	    }
	    return accept;
  }

  
  public String getExtension(File f)
  {
    if (f != null) {
      String filename = f.getName();
      int i = filename.lastIndexOf('.');
      // There is no extension when the dot is first or last: ".perfil" and "dato." give null,
      // while "a.b.XML" gives "xml".
      if ((i > 0) && (i < filename.length() - 1)) {
        return filename.substring(i + 1).toLowerCase();
      }
    }
    return null;
  }
  

  public void addExtension(String extension)
  {
    if (filters == null) {
      filters = new Hashtable(5);
    }
    filters.put(extension.toLowerCase(), this);
    fullDescription = null;
  }
  

  public String getDescription()
  {
    if (fullDescription == null) {
      if ((description == null) || (isExtensionListInDescription())) {
        fullDescription = (description == null) ? "(" : description + " (";
        
        Enumeration extensions = filters.keys();
        if (extensions.hasMoreElements()) {
          // Only the first extension gets a leading dot, and the order follows the Hashtable.
          // Description "Datos" with txt and xml can give "Datos (.txt, xml)", and with no
          // description the label starts with "(".
          fullDescription += "." + (String)extensions.nextElement();
          while (extensions.hasMoreElements()) {
            fullDescription += ", " + (String)extensions.nextElement();
          }
        }
        fullDescription += ")";
      } else { fullDescription = description;
      }
    }
    return fullDescription;
  }
  

  public void setDescription(String description)
  {
    this.description = description;
    fullDescription = null;
  }
  

  public boolean isExtensionListInDescription()
  {
    return useExtensionsInDescription;
  }
}
