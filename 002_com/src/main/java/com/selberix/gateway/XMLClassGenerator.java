/*
 * Builds one class definition as a DOM document and writes it out as XML text. createEmptyClass
 * starts a fresh document with an Export root and a single named Class element, and hands that
 * element back as a plain Object. Every other public method casts the Object back to Element and
 * appends children to it, so the output order is the order of the calls. saveClass then serializes
 * the whole owning document, Export root included, and no two classes share a document.
 */
package com.selberix.gateway;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds a class definition document, one class in an Export element:
 * <pre>
 * &lt;Export&gt;&lt;Class name="Event.A.B"&gt;&lt;Final&gt;1&lt;/Final&gt;&lt;SqlTableName&gt;B&lt;/SqlTableName&gt;&lt;Super&gt;..&lt;/Super&gt;
 *  &lt;ClassType&gt;persistent&lt;/ClassType&gt;&lt;Parameter name=".."&gt;&lt;Default&gt;..&lt;/Default&gt;&lt;/Parameter&gt;
 *  &lt;Index name=".."&gt;&lt;Properties&gt;a,b&lt;/Properties&gt;&lt;Type&gt;bitmap&lt;/Type&gt;&lt;/Index&gt;
 *  &lt;Property name=".."&gt;&lt;Type&gt;%Integer&lt;/Type&gt;&lt;/Property&gt;
 *  &lt;Storage name=".."&gt;&lt;DataLocation&gt;..&lt;/DataLocation&gt;&lt;IdLocation/&gt;&lt;IndexLocation/&gt;&lt;StreamLocation/&gt;
 *   &lt;Data name=".."&gt;&lt;Value name="1"&gt;&lt;Value&gt;property&lt;/Value&gt;&lt;/Value&gt;..&lt;/Data&gt;&lt;/Storage&gt;
 * &lt;/Class&gt;&lt;/Export&gt;</pre>
 * The class objects handed out are the Class elements.
 */
public class XMLClassGenerator {

	public Object createEmptyClass(String name) throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element export = document.createElement("Export");
		document.appendChild(export);
		// The handle is the Class element, not the document; saveClass reaches the document again
		// through getOwnerDocument.
		return named(export, "Class", name);
	}

	public void defineIsFinal(Object cls, boolean isFinal) {
		// Nothing replaces an earlier element, so calling this twice leaves two Final elements.
		add(cls, "Final", isFinal ? "1" : "0");
	}

	public void addSuper(Object cls, String name) {
		add(cls, "Super", name);
	}

	public void setSqlTableName(Object cls, String name) {
		add(cls, "SqlTableName", name);
	}

	public void setClassType(Object cls, String type) {
		add(cls, "ClassType", type);
	}

	public void createParameter(Object cls, String name, String value) {
		add(named(cls, "Parameter", name), "Default", value);
	}

	public void createProperty(Object cls, String name, String type) {
		add(named(cls, "Property", name), "Type", type);
	}

	/**
	 * The properties text is copied as given, for example "a,b"; nothing here splits or checks the
	 * names.
	 */
	public void createIndex(Object cls, String name, String properties, String type) {
		Element index = named(cls, "Index", name);
		add(index, "Properties", properties);
		add(index, "Type", type);
	}

	/** The storage's data list holds the properties in the given order, from slot 1. */
	public void createStorage(Object cls, String name, String[] properties, String dataLocation, String idLocation,
			String indexLocation, String streamLocation, String dataName) {
		Element storage = named(cls, "Storage", name);
		// A null location gives an empty element such as IdLocation, because add skips setting its
		// text.
		add(storage, "DataLocation", dataLocation);
		add(storage, "IdLocation", idLocation);
		add(storage, "IndexLocation", indexLocation);
		add(storage, "StreamLocation", streamLocation);
		Element data = named(storage, "Data", dataName);
		// Slots are numbered i + 1, so properties {"x","y"} give Value name="1" holding x and
		// Value name="2" holding y; a null array throws NullPointerException here.
		for (int i = 0; i < properties.length; i++)
			add(named(data, "Value", String.valueOf(i + 1)), "Value", properties[i]);
	}

	/** The document of the class as XML text to read. */
	public Reader saveClass(Object cls) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// INDENT only adds line breaks and spacing, and the element content is unchanged.
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		StringWriter out = new StringWriter();
		transformer.transform(new DOMSource(((Element) cls).getOwnerDocument()), new StreamResult(out));
		return new StringReader(out.toString());
	}

	/**
	 * Both helpers cast parent to Element, so any other Object throws ClassCastException.
	 */
	private static Element named(Object parent, String tag, String name) {
		Element e = add(parent, tag, null);
		e.setAttribute("name", name);
		return e;
	}

	private static Element add(Object parent, String tag, String text) {
		Element e = ((Element) parent).getOwnerDocument().createElement(tag);
		if (text != null)
			e.setTextContent(text);
		((Element) parent).appendChild(e);
		return e;
	}
}
