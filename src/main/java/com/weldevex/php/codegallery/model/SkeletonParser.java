/*
 * Turns the gallery's structure XML into an entry tree. parse builds a DOM document and returns a
 * CompositeEntry named "ROOT". buildTree walks each element's direct child elements recursively:
 * every "snippet" element becomes an unloaded LeafEntry, and any other element becomes a
 * CompositeEntry, each named by its name attribute.
 */
package com.weldevex.php.codegallery.model;

import com.weldevex.php.codegallery.CodeGalleryMessages;
import com.weldevex.php.codegallery.ZCodeGallery;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.php.internal.ui.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SkeletonParser {
	
	/**
	 * Not instantiable; only the static methods are used.
	 */
	private SkeletonParser() {}

	public static IEntry parse(String structure, ZCodeGallery gallery) throws IOException, SAXException, ParserConfigurationException {
		// A null structure is logged and rejected with IllegalStateException rather than
		// IOException.
		if (structure == null) {
			Logger.log(IStatus.ERROR, CodeGalleryMessages.getString("SkeletonParser.1")); //$NON-NLS-1$
			throw new IllegalStateException(CodeGalleryMessages.getString("SkeletonParser.0")); //$NON-NLS-1$
		}
		StringReader stringReader = new StringReader(structure);
		InputSource inputSource = new InputSource(stringReader);

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Turns off external entities and external DTD loading, so the parse reads only the
			// given string.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			Element root = factory
				.newDocumentBuilder().parse(inputSource)
				.getDocumentElement();

			CompositeEntry rootEntry = new CompositeEntry("ROOT", gallery);//$NON-NLS-1$
			
			buildTree(rootEntry, root, gallery);
			
			return rootEntry;
		}
		finally {
			// Closes the reader whether parsing succeeds or throws.
			stringReader.close();
		}
	}

	/**
	 * Elements of any tag other than "snippet" become categories. Siblings with the same name
	 * replace each other in the parent's map, and recursion depth equals the XML nesting depth.
	 */
	private static void buildTree(CompositeEntry parent, Element element, ZCodeGallery gallery) {
		for (int i = 0, childCount = element.getChildNodes().getLength();i < childCount;++i) {
			Node node = element.getChildNodes().item(i);
			if (!(node instanceof Element)) { // whitespace and other text between the elements
				continue;
			}
			Element child = (Element) node;
			
			String name = child.getAttribute("name");
			if ("snippet".equals(child.getNodeName())) { //$NON-NLS-1$
				parent.addEntry(new LeafEntry(name, child.getAttribute("last_modified"), parent)); //$NON-NLS-1$
				continue;
			}
			
			CompositeEntry entry = new CompositeEntry(name, parent, gallery);
			parent.addEntry(entry);
			buildTree(entry, child, gallery);
		}
	}
}
