/*
 * Reads one parameter value from an XML file bundled on the classpath. Each getTagValue call opens
 * and parses the whole file again, walks every "sat" element and takes the text of the first
 * descendant with the requested tag name. The found node is kept in a field between calls.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ReadXMLFile {
    private static final String versionHarvest = "drversion = @(#) 0 : 0 : ReadXMLFile.java";
    /**
     * Survives between calls; if a parse fails after an earlier successful call, the earlier value
     * is returned.
     */
    private Node nValue;

    public String getTagValue(String tag)
    {
        try{
            // The leading slash resolves the path from the classpath root rather than this class's
            // package.
            InputStream classResource = getClass().getResourceAsStream("/Certificados/paramsis.xml");//te trae el archivo de los parametros del sistema
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // sin entidades externas ni DTD externos
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(classResource);
            doc.getDocumentElement().normalize();
            // Each "sat" element overwrites nValue, so when several exist the last one wins.
            NodeList nList = doc.getElementsByTagName("sat");
            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) 
                {
                    Element eElement = (Element) nNode;
                    // Takes the first matching descendant and its first child, normally the text
                    // node; a missing tag gives a null item and a NullPointerException, which none
                    // of the catch clauses handle.
                    nValue = eElement.getElementsByTagName(tag).item(0).getChildNodes().item(0);
                }
              }
        }
        catch(SAXException ex){
            Logger.getLogger(ReadXMLFile.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch(IOException ex){
            Logger.getLogger(ReadXMLFile.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch(ParserConfigurationException ex){
            Logger.getLogger(ReadXMLFile.class.getName()).log(Level.SEVERE, null, ex);
        }
        // On the first call, if parsing failed, nValue is still null and this throws.
        return nValue.getNodeValue();
    }

}
