/*
 * SAX handler that collects the text of resourceId elements inside entry elements and records
 * whether any entry appeared. Element names are matched case-insensitively, using the local name,
 * or the qualified name when the parser gives no local name. Character data from every matching
 * resourceId is appended to one string, so several matches are concatenated.
 */
package unnamed;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ResourceIdHandler extends DefaultHandler {

    private boolean inEntry = false;
    private boolean inResourceId = false;
    private String resourceId = "";
    private boolean hasEntry = false;

    @Override
    public void startElement(String
                                     uri, String localName, String qName, Attributes
                                     attributes) {

        localName = localName.length() == 0 ? qName : localName;
        localName = localName.toLowerCase().trim();
        if (localName.equals("entry")) {
            inEntry = true;
            hasEntry = true;
        }
        if (inEntry && localName.equals("resourceid")) {
            inResourceId = true;
        }
    }

    @Override
    public void endElement(String
                                   uri, String localName, String qName) {

        localName = localName.length() == 0 ? qName : localName;
        localName = localName.toLowerCase().trim();
        if (localName.equals("entry")) {
            inEntry = false;
        }
        // Checked after inEntry may have been cleared, so the flag is reset only for a resourceId
        // that closes inside an entry.
        if (inEntry && localName.equals("resourceid")) {
            inResourceId = false;
        }
    }

    @Override
    public void characters(char[] ch, int
            start, int length) {
        if (inResourceId) {
            // A parser may deliver one text node in several chunks, so the pieces are appended.
            resourceId += new String(ch, start, length);
        }
    }

    public String getResourceId() {
        return resourceId;
    }

    public boolean hasEntries() {
        return hasEntry;
    }
}
