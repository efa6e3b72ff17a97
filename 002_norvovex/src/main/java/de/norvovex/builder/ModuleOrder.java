package de.norvovex.builder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The order in which the distribution's Ant build (build.xml) applies the modules: the module's
 * files by its elements applyFiles, its scripts by its elements applyScript, each with the
 * attributes module (the module's name) and if (the property that switches the module on), in the
 * order they stand in the file.
 */
public class ModuleOrder {

	private final List<Module> filesOrder = new ArrayList<Module>();

	private final List<Module> scriptsOrder = new ArrayList<Module>();

	public static ModuleOrder getModuleOrder( File buildXml )
		throws IOException, SAXException, ParserConfigurationException {
		org.w3c.dom.Document build =
			DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( buildXml );
		ModuleOrder order = new ModuleOrder();
		// Each pass fills its own list, so file order and script order are kept apart.
		order.read( build, "applyFiles", order.filesOrder );
		order.read( build, "applyScript", order.scriptsOrder );
		return order;
	}

	private void read( org.w3c.dom.Document build, String tag, List<Module> modules ) {
		// getElementsByTagName returns matches at any depth in document order, so each list keeps
		// the order of build.xml.
		NodeList elements = build.getElementsByTagName( tag );
		for ( int i = 0; i < elements.getLength(); i++ ) {
			Element element = (Element) elements.item( i );
			// A missing attribute gives an empty string, not null.
			modules.add( new Module( element.getAttribute( "module" ), element.getAttribute( "if" ) ) );
		}
	}

	public List<Module> getFilesOrder() {
		return filesOrder;
	}

	public List<Module> getScriptsOrder() {
		return scriptsOrder;
	}
}
