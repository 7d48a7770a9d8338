package jp.dradania.vx.util.activelocalsecurity;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Reads and writes an XML file in the shared-preferences form
 * {@code <map><int name="..." value="..." /><boolean name="..." value="..." /></map>}.
 * A missing or unreadable file, or a missing entry, gives the default.
 */
public class XmlRWCmn {
	private final File file;
	private Document document;

	public XmlRWCmn(String path) {
		file = new File(path);
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			try {
				document = builder.parse(file);
			} catch (Exception e) {
				// No file yet, or not readable: start an empty map.
				document = builder.newDocument();
				document.appendChild(document.createElement("map"));
			}
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Text of the first {@code <type name="name">} inside a {@code <section>}, or null.
	 */
	public String read(String section, String type, String name) {
		NodeList sections = document.getElementsByTagName(section);
		for (int i = 0; i < sections.getLength(); i++) {
			Element entry = find((Element) sections.item(i), type, name);
			if (entry != null) return entry.getTextContent();
		}
		return null;
	}

	public int getInt(String name, int def) {
		String value = value("int", name);
		return value == null ? def : Integer.parseInt(value);
	}

	public boolean getBoolean(String name, boolean def) {
		String value = value("boolean", name);
		return value == null ? def : Boolean.parseBoolean(value);
	}

	public void putInt(String name, int value) {
		put("int", name, String.valueOf(value));
	}

	public void putBoolean(String name, boolean value) {
		put("boolean", name, String.valueOf(value));
	}

	/**
	 * Writes the entries to the file, creating it.
	 */
	public void flush() {
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(file));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Element find(Element parent, String type, String name) {
		NodeList entries = parent.getElementsByTagName(type);
		for (int i = 0; i < entries.getLength(); i++) {
			Element entry = (Element) entries.item(i);
			if (name.equals(entry.getAttribute("name"))) return entry;
		}
		return null;
	}

	private String value(String type, String name) {
		Element entry = find(document.getDocumentElement(), type, name);
		return entry == null ? null : entry.getAttribute("value");
	}

	private void put(String type, String name, String value) {
		Element entry = find(document.getDocumentElement(), type, name);
		if (entry == null) {
			entry = document.createElement(type);
			entry.setAttribute("name", name);
			document.getDocumentElement().appendChild(entry);
		}
		entry.setAttribute("value", value);
	}
}
