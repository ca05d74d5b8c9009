/*
 * Answers every external entity with an empty input source, so a SAX parser using it reads nothing
 * instead of the referenced systemId.
 */
import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class NullResolver
  implements EntityResolver
{
  public InputSource resolveEntity(String publicId, String systemId)
    throws SAXException, IOException
  {
    StringReader sr = null;
    
    sr = new StringReader("");
    
    return new InputSource(sr);
  }
}
