/*
 * Turns each exported document into its own pretty-printed XML document and writes it to the
 * stream getFile picks from the Filename property. The root element takes the document's Name
 * property, or its type if Name is absent. The recursive generateDomDoc then adds one element per
 * visible field and nests linked documents as subtrees. Any failure in the recursion is wrapped as
 * IllegalStateException and turned into ExportException by export.
 */
package de.norvovex.modules.export.exporter;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import de.norvovex.modules.export.ExportConfig;
import de.norvovex.modules.export.ExportException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class XMLExporter extends IOBasedExporter {

	public XMLExporter(ExportConfig exportConfig) throws ExportException {
		super(exportConfig);
	}


	/**
	 * @see de.norvovex.modules.export.exporter.IOBasedExporter#export(Document)
	 */
	public void export(Document target) throws ExportException {
		org.dom4j.Document doc;
		try {
			// The tree is built before getFile is called, so a document whose fields fail never
			// causes its file to be opened.
			doc = generateDomDoc(target);
		} catch (IllegalStateException e) {
			throw new ExportException(e);
		}
		OutputFormat format = OutputFormat.createPrettyPrint();
		XMLWriter writer = null;
		try {
			writer = new XMLWriter(super.getFile(target).getOutputStream(), format);
			writer.write(doc);
		} catch (UnsupportedEncodingException e) {
			throw new ExportException(e);
		} catch (IOException e) {
			throw new ExportException(e);
		}
		try {
			writer.close();
		} catch (IOException e) {
			throw new ExportException(e);
		}
	}


	/**
	 * generates a xml damentstructure from a projektILE document structure
	 * @param root
	 * @param targetDoc
	 */
	private void generateDomDoc(Element root, Document targetDoc) {
		for (int i = 0; i < targetDoc.size(); i++) {
			try {
				if (targetDoc.isVisible(i) == true) {
					Value value = new Value(targetDoc.getValue(i));
                    Element currentElem = root;
                    // type 7: collection value, type 8: document link
                    if (value.getType() == 7) {
						Value xMLSkipElementCreation = targetDoc.getProperty(i, "XMLSkipElementCreation");
						// If XMLSkipElementCreation is absent or false, the collection entries
						// nest inside an element named after the field. If it is true, they attach
						// straight to the parent. For example, a field Lines linking two Item
						// documents yields Lines holding Item, Item, or two Item siblings under
						// the parent.
						if (xMLSkipElementCreation == null || xMLSkipElementCreation.booleanValue() == false) {
							currentElem = root.addElement(targetDoc.getName(i));
						}
						ValueList confirmationLines = targetDoc.collectionValue(i);
						for (int j = 0; j < confirmationLines.size(); j++) {
							Value colValue = confirmationLines.get(j);
							if (colValue.getType() == 8) {
								// Each linked entry is loaded from the application and becomes a
								// child named after its document type, filled by recursing into
								// its fields.
								Document colDoc = targetDoc.getApplication().load(colValue.documentLinkValue());
								Element currentElem1 = currentElem.addElement(colDoc.getType());
								generateDomDoc(currentElem1, colDoc);
							} else {
                                // A plain entry gets its own element named after the collection
                                // field, so each value repeats that name.
                                Element currentElem1 = currentElem.addElement(targetDoc.getName(i));
                                currentElem1.addText(getFormatUtils().formatValue(colValue, null));
							}
						}
					} else {
						currentElem = root.addElement(targetDoc.getName(i));							
					}
					if (value.getType() == 8) {
						// A single document link is followed and its fields nest inside this
						// field's element; an empty link leaves the element empty.
						if (!value.isNull()) {
							generateDomDoc(currentElem, targetDoc.followLink(i));
						}
					} else if (value.getType() != 7) {
							currentElem.addText(getFormatUtils().formatValue(value, null));
					}
				}
			} catch (Exception ex) {
				// The unchecked wrapper lets any checked failure leave the recursion. The first
				// failing field aborts the whole document.
				throw new IllegalStateException(ex);
			}
		}
	}


	/**
	 * generates a xml dokuemntstructure from a projektILE document objekt
	 * @param targetDoc
	 * @return
	 */
	private org.dom4j.Document generateDomDoc(Document targetDoc) {
		org.dom4j.Document expDoc = DocumentHelper.createDocument();
		String name = targetDoc.getType();
		if (targetDoc.getProperty("Name") != null) {
			name = targetDoc.getProperty("Name").stringValue();
		}
		Element root = expDoc.addElement(name);
		generateDomDoc(root, targetDoc);
		return expDoc;
	}


	
}
