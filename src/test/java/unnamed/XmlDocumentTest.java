package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import unnamed.XmlDocument.XmlElement;

@RunWith(RobolectricTestRunner.class)
public class XmlDocumentTest {
    // writes <playlist> with the given element and a station after it, and counts the stations read back
    private int stationsAfter(XmlElement element) throws Exception {
        XmlDocument document = new XmlDocument();
        XmlElement root = new XmlElement("playlist");
        root.addChild(element);
        root.addChild(new XmlElement("station"));
        document.addRootElement(root);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "out.xml");
        assertTrue(new XmlDocument.XmlSerializer(document).writeToFile(file));
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("station").getLength();
    }

    private static XmlElement element(String name, String text) {
        XmlElement element = new XmlElement(name);
        element.text = text;
        return element;
    }

    @Test
    public void elementsWithBadNamesAreWrittenAsClosedComments() throws Exception {
        XmlElement parent = new XmlElement("a b");
        parent.addChild(new XmlElement("c"));
        assertEquals(1, stationsAfter(parent));
        assertEquals(1, stationsAfter(element("", "one\ntwo")));
        assertEquals(1, stationsAfter(element("a b", "one")));
    }
}
