/*
 * Edits the tree of a header document whose children are blocks, grouping positions and lines, on
 * top of DocumentStructureEditor. A subclass constructor supplies the four document types and the
 * header link field. getDDConfig and createTypeConfig describe which types may sit under which.
 * moveDocument, deleteDocument and setDefaults keep each child's links to its block, grouping
 * position and header in step with the tree. During a save, beforeDocumentSave and
 * afterDocumentSave share three counters that number documents in the order they are saved,
 * afterSave restores their starting values, and the comparator sorts children by the stored
 * PositionNumber strings.
 */
package de.norvovex.gui.ajax;

import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.util.StringUtils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A special DocumentStructureEditor for grouping structures of BsmDocuments,
 * built from header, block, grouping position and line documents.
 *
 * Only two Types can be created: * BlockType * GroupingPositionType
 *
 * The Drag & Drop function has a structure configuration: 1) HeaderType accepts
 * blocks, grouping positions and lines 2) BlockType accepts grouping positions
 * and lines 3) GroupingPositionType accepts lines
 *
 * On saving, position numbers are assigned to blocks (A-Z), grouping positions
 * and lines.
 */
public abstract class GroupingStructureEditor extends DocumentStructureEditor {

	protected String headerType;
	protected String lineType;
	protected String blockType;
	protected String groupingPositionType;
	protected String headerField;


	/**
	 * Save counters shared across one save pass: the next block letter, the next two-digit
	 * position and the next sub position under a grouping position; afterSave resets all three.
	 */
	protected Character blockNumber = 'A';
	protected int positionNumber = 1;
	protected int subPositionNumber = 1;
	
	/**
	 * Built on first use in getComparator and reused after that.
	 */
	protected Comparator<Value> comparator;

	final protected static String PLURAL_ENDING = "s";

	public GroupingStructureEditor(
		Application application,
		Long jsonid,
		DocumentLink link,
		String headerType,
		String lineType,
		String blockType,
		String groupingPositionType,
		String headerField
	) {
		super(application, jsonid, link);

		setFolder("dse");

		this.headerType = headerType;
		this.lineType = lineType;
		this.blockType = blockType;
		this.groupingPositionType = groupingPositionType;
		this.headerField = headerField;
	}

	@Override
	protected void prepareFetch() {
		;
	}

	@Override
	public String getIconCss() {

		return createIconCss(headerType, blockType, groupingPositionType, lineType);

	}

	/**
	 * Maps each parent type to the child types the drag and drop tree accepts under it; lines are
	 * leaves and never appear as a key.
	 */
	@Override
	public JSONObject getDDConfig() throws JSONException {
		JSONObject cfg = new JSONObject();
		JSONArray children;

		children = new JSONArray();
		children.put(blockType);
		children.put(groupingPositionType);
		children.put(lineType);
		cfg.put(headerType, children);

		children = new JSONArray();
		children.put(groupingPositionType);
		children.put(lineType);
		cfg.put(blockType, children);

		children = new JSONArray();
		children.put(lineType);
		cfg.put(groupingPositionType, children);

		return cfg;
	}

	@Override
	public JSONArray getCreateableTypes() throws JSONException {
		JSONArray types = new JSONArray();

		String[] documentTypes = new String[] {
			groupingPositionType,
			blockType
		};

		// Each entry is a pair of type name and localized caption, added only if the header
		// document shows the matching plural field, such as groupingPositionType plus "s".
		for (String documentType : documentTypes) {
			if (document.isVisible(documentType + "s")) {
				JSONArray entry = new JSONArray();
				entry.put(documentType);
				entry.put(application.name(documentType));
				types.put(entry);
			}
		}

		return types;
	}

	@Override
	public boolean isSaveable() {
		return true;
	}

	@Override
	public String getCustomTbar() throws JSONException {
		return "";
	}

	/**
	 * Maps each parent type to the collection fields that hold its children, formed as child type
	 * plus "s"; the header lists three collections, while blocks and grouping positions list only
	 * the line collection.
	 */
	@Override
	protected Map<String, List<String>> createTypeConfig() {
		Map<String, List<String>> config = new HashMap<String, List<String>>();
		List<String> fields;

		fields = new Vector<String>();
		fields.add(blockType + PLURAL_ENDING);
		fields.add(groupingPositionType + PLURAL_ENDING);
		fields.add(lineType + PLURAL_ENDING);

		config.put(headerType, fields);

		
		fields = new Vector<String>();
		fields.add(lineType + PLURAL_ENDING);
		
		config.put(blockType, fields);

		fields = new Vector<String>();
		fields.add(lineType + PLURAL_ENDING);
		
		config.put(groupingPositionType, fields);

		return config;
	}

	@Override
	protected boolean includeField(DocumentField field) {
		// Only fields that are both required and visible are taken.
		return field.isRequired() && field.isVisible();
	}

	@Override
	protected Document prepareDocument(Document document) {
		return document;
	}

	@Override
	protected void moveDocument(Document document, Document parent) {
		if(document == null || parent == null)
			return;
		
		String parentType = parent.getType();
		String docType = document.getType();
		

		// An empty document link value clears that link, so a line ends up linked to at most its
		// new direct parent among block and grouping position.
		if (docType.equals(lineType)) {
			if (parentType.equals(headerType)) {
				
				// remove Block and GroupingPosition
				document.setValue(blockType, new Value(
					Value.TYPE_DOCUMENT_LINK
				));
				document.setValue(groupingPositionType, new Value(
					Value.TYPE_DOCUMENT_LINK
				));
				
			} else if(parentType.equals(blockType)) {
				
				document.setValue(blockType, new Value(parent));
				document.setValue(groupingPositionType, new Value(
					Value.TYPE_DOCUMENT_LINK
				));
				
			} else if(parentType.equals(groupingPositionType)) {
				
				document.setValue(blockType, new Value(
					Value.TYPE_DOCUMENT_LINK
				));
				document.setValue(groupingPositionType, new Value(parent));
				
			}
			
		} else if (docType.equals(groupingPositionType)) {
			
			// A grouping position has no grouping position link of its own; only its block link
			// changes.
			if (parentType.equals(headerType)) {
				
				// remove Block
				document.setValue(blockType, new Value(
					Value.TYPE_DOCUMENT_LINK
				));
				
			} else if(parentType.equals(blockType)) {
				
				document.setValue(blockType, new Value(parent));
				
			}
			
		}

		// Every move of a non-null pair also points the document at the header being edited,
		// whatever its type.
		document.setValue(headerField, new Value(this.document));
	}

	@Override
	protected void deleteDocument(Document document, Document parent) {
		
		String parentType = parent.getType();
		String docType = document.getType();
		
		// Blocks and grouping positions are deleted from the store; a failed delete is logged and
		// the method goes on.
		if((parentType.equals(headerType) || parentType.equals(blockType)) && (docType.equals(groupingPositionType) || docType.equals(blockType))) {
			
			// Delete document if it's blockType or groupingPositionType
			try {
				document.delete(false, true, ArchiveManagerContainer.DEFAULT);
			} catch (BsmException e) {
				application.log(e);
			}
		} 
		// Lines are only dropped from the parent's line collection, not deleted as documents.
		if ((parentType.equals(groupingPositionType) || parentType.equals(blockType)) && docType.equals(lineType)) {
			
			// Remove document from collection of parent
			ValueList collection = parent.collectionValue(lineType + PLURAL_ENDING);
			collection.remove(new Value(document));
		}
		
	}

	@Override
	protected void clearCollection(Document parent) {

	}

	@Override
	protected void setDefaults(Document document) {

		String documentType = document.getType();

		// New blocks and grouping positions get the header link; other types are left unchanged.
		if (documentType.equals(blockType) || documentType.equals(groupingPositionType)) {
			document.setValue(headerField, new Value(this.document));
		}

	}

	@Override
	protected void beforeDocumentSave(
		Document document,
		Document parent
	) {
		// Numbers depend on save order: a block takes the next letter, and the children saved
		// after it number from 1 on. Example: block "A", its second line "A02", first sub line of
		// a grouping position "A01.01" (of one right below the header "01.01").
		if(document.getType().equals(lineType)) {
			//Counting DocumentType Line
			if(parent.getType().equals(headerType) && positionNumber < 100) {
				// Pads to two digits: 7 becomes "07", 12 stays "12"; once the counter reaches 100
				// the document gets no number.
				String number = positionNumber < 10 ? "0" +positionNumber : ""+positionNumber ;
				document.setValue("PositionNumber", number);
				positionNumber++;
			} else if(parent.getType().equals(blockType) && positionNumber < 100) {
				String number = positionNumber < 10 ? "0" +positionNumber : ""+positionNumber ;
				document.setValue(
					"PositionNumber", 
					blockNumber.toString() + number);
				positionNumber++;
			} else if(parent.getType().equals(groupingPositionType) && positionNumber < 100 && subPositionNumber < 100) { 
				String number = positionNumber < 10 ? "0" +positionNumber : ""+positionNumber ;
				String subNumber = subPositionNumber < 10 ? ".0" +subPositionNumber : "."+subPositionNumber ;
				document.setValue(
					"PositionNumber", 
					(parent.getValue(blockType).isNull() ? "" : blockNumber.toString()) + number + subNumber);
				subPositionNumber++;
			}
		} else if(document.getType().equals(blockType) && blockNumber <= 'Z') {
			//Counting DocumentType Block
			document.setValue(
				"PositionNumber", 
				blockNumber.toString());
			blockNumber++;
		} else if(document.getType().equals(groupingPositionType)) {
			//Counting DocumentType GroupingPosition
			if(parent.getType().equals(headerType) && positionNumber < 100) {
				String number = positionNumber < 10 ? "0" +positionNumber : ""+positionNumber ;
				document.setValue("PositionNumber", number);
				positionNumber++;
			} else if(parent.getType().equals(blockType) && positionNumber < 100) {
				String number = positionNumber < 10 ? "0" +positionNumber : ""+positionNumber ;
				document.setValue(
					"PositionNumber", 
					blockNumber.toString() + number);
				positionNumber++;
			}
		}
	}

	@Override
	protected void afterDocumentSave(
		Document document,
		Document parent
	) {
		// Positions restart at 1 when a block's save finishes, and sub positions restart when a
		// grouping position's save finishes.
		if(document.getType().equals(blockType)) {
			//Reset position counting after a Block
			positionNumber = 1;
		} else if(document.getType().equals(groupingPositionType)) {
			//Reset sub position counting after a GroupingPosition
			subPositionNumber = 1;
		}
	}
	
	@Override
	protected void afterSave(Document document) {
		
		// Restores the starting counters so the next save numbers from "A", 1 and 1 again.
		blockNumber = 'A';
		positionNumber = 1;
		subPositionNumber = 1;
		
	}

	@Override
	protected Comparator<Value> getComparator() {
		
		if(comparator == null) {
			
			comparator = new Comparator<Value>() {
				@Override
				public int compare(Value v1, Value v2) {
					
					String s1 = null;
					String s2 = null;
					
					try {
						// Each comparison loads both linked documents; if a load throws
						// DataNotFoundException, that string stays null and is still passed to
						// StringUtils.compare.
						s1 = application.load(v1.documentLinkValue())
							.stringValue("PositionNumber");
						s2 = application.load(v2.documentLinkValue())
							.stringValue("PositionNumber");
					} catch (DataNotFoundException ex) {
					}
					
					return StringUtils.compare(s1, s2, true, true, true, true, null);
				}
			};
			
		}
		
		return comparator;
		
	}

}
