/*
 * Shows caption translations in one of three layouts chosen by the constructor: a list of faulty
 * entries, an editable grid of translations, or a notice that nothing was found. Captions are
 * nested maps keyed by language, category and caption key. The install methods load the
 * EditCaptions.rav layout and create document values named "field" plus a running index, and the
 * references map records which language, category and key each field stands for. On Save,
 * actionPerformed merges the edited values back into the shared maps through mergeChanges or
 * mergeWrongEntries and writes the sorted entries with CaptionManagementUtils.saveCaptions.
 * Standard captions and customer captions are handled separately.
 */
package de.norvovex.modules.captionManagement;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.util.StringUtils;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CaptionManagementView extends View implements ExtendedActionListener {
	
	/**
	 * Each map goes from language to category to caption key to translation. mergeEntries writes
	 * every accepted edit into both the full caption map and the matching map shown in the grid.
	 */
	private Map<String, Map<String, Map<String, String>>> captions;
	private Map<String, Map<String, Map<String, String>>> customizedCaptions;
	private Map<String, Map<String, Map<String, String>>> matches;
	private Map<String, Map<String, Map<String, String>>> customizedMatches;
	private String term;
	private String customer;
	/**
	 * Faulty entries keyed by number. Each value is a code, the marker "-->>", then the entry
	 * text, for example "syntax-->>some line".
	 */
	private Map<Integer, String> wrongEntries;
	private Map<Integer, String> wrongCustomEntries;
	
	/**
	 * Document value names of the translation fields and of the disabled key fields, split by
	 * table. createMatchingView fills them and mergeEntries reads them back in the same order.
	 */
	private List<String> fields = new ArrayList<String>();
	private List<String> customFields = new ArrayList<String>();
	private List<String> keyFields = new ArrayList<String>();
	private List<String> keyCustomFields = new ArrayList<String>();
	private List<String> newEntries = new ArrayList<String>();
	private List<String> newCustomEntries = new ArrayList<String>();
	/**
	 * One counter serves both createMatchingView calls, so field names stay unique across the
	 * standard and customized tables.
	 */
	private int index = 0;
	/**
	 * Maps a field name to an encoded path. Key fields get "capKey_category_key" and translation
	 * fields get "value_language_category_key"; mergeEntries splits these paths on SEPARATOR.
	 */
	private Map<String, String> references = new HashMap<>();
	/**
	 * createMatchingView sets this to false as soon as it builds a key field, and mergeEntries
	 * handles key renames and deletions only while it is true.
	 */
	private boolean captionsEditable = true;
	private boolean develop = false;
	Document document;
	
	/**
	 * Language and category are read as the text up to the next separator, so they cannot contain
	 * it. The caption key is read last and may contain it.
	 */
	private final String SEPARATOR = "_";


	public CaptionManagementView(Application application, String term,
            Map<String, Map<String, Map<String, String>>> captions,
            Map<String, Map<String, Map<String, String>>> customizedCaptions,
            Map<String, Map<String, Map<String, String>>> matches,
            Map<String, Map<String, Map<String, String>>> customizedMatches, Map<Integer,String> wrongEntries, Map<Integer,String> wrongCustomEntries, String customer, boolean develop) {
		super(application, new Gui5Ref(CaptionManagementView.class));
		
		this.develop = develop;
		this.captions = captions;
		this.customizedCaptions = customizedCaptions;
		this.matches = matches;
		this.customizedMatches = customizedMatches;
		this.term = term;
		this.customer = customer;
		this.wrongEntries = wrongEntries;
		this.wrongCustomEntries = wrongCustomEntries;
		
		// Conditions are checked in priority order: error maps, then match maps, then caption
		// maps. Only the first branch that applies is installed, and if all maps are null no
		// layout is loaded.
		if(J.notNull(wrongEntries) || J.notNull(wrongCustomEntries)){
			installErrorView(wrongEntries,wrongCustomEntries);
		}else if(J.notNull(matches) || J.notNull(customizedMatches)){
			installMatchingView();
		}else if(J.notNull(captions) || J.notNull(customizedCaptions)){
			installEmpty(term);
		}
		
		// Routes the Close and Save commands from this view to actionPerformed.
		setActionListener(this);
	}
	
	
	/**
	 * Creates the view for editing captions. The caption keys are taken from the German entries and
	 * shown as disabled fields; the translations of every language are shown in a table like structure.
	 * 
	 */
	private void createMatchingView(Document doc, Map<String, Map<String, Map<String, String>>> matches, String table, String file){
		
		// The customer name goes into the Info table at a fixed cell, apart from the caption
		// table.
		if(customer != null){
			addLabel(new Geometry(1,1,1,1), customer, "Info");
		}
		int column = 0;
		int row = 0;
		
		addLabel(new Geometry(1,1,column,row), file, table);
		// Key rows start at row 2, below the file label at row 0.
		row = row + 2;
		
		//Iterating through the German entries for the caption keys
		Map<String, Map<String, String>> keyEntries = matches.get("German");
		String newEntry = null;
		if(J.notNull(keyEntries)){
			List<String> categoryKeys = CaptionManagementUtils.sortStrings(keyEntries.keySet());
			
			for(String category: categoryKeys){
				addLabel(new Geometry(1,1,column,row), category, table);
				row++;
				Map<String, String> captions = keyEntries.get(category);
				List<String> captionKeys = CaptionManagementUtils.sortStrings(captions.keySet());
				if(J.notNull(captions)){
					for(String key: captionKeys){
						String field = "capKey" + SEPARATOR + category + SEPARATOR + key;
						// Each key is shown as a disabled text value, so its caption key can be
						// displayed but not edited.
						doc.addValue("field" + index, (byte) 0, false);
						doc.setValue("field" + index, key);
						doc.setProperty("field" + index, "Caption", "Name");
						captionsEditable = false;
						doc.setProperty("field" + index, "Enabled", false);
						addField(new Geometry(1,1,column,row), "field" + index, table);
						if(table == "CustomizedCaptionList"){
							keyCustomFields.add("field" + index);
						}else{
							keyFields.add("field" + index);
						}
						// Post-increment: the reference is stored under the current index, then
						// the index moves on for the next field.
						references.put("field" + index++, field);
						row++;
					}
				}
			}
		}
		
		//Iterating through All languages for fields
		Iterator<String> i = matches.keySet().iterator();
		while (i.hasNext()) {
			String language = i.next();
			// Language columns start at column 1 and follow the map's iteration order. row resets
			// so each column's header sits at row 1 above the key rows.
			column++;
			row = 1;
			addLabel(new Geometry(1,1,column,row), "                    " + language, table);
			row++;
			Map<String, Map<String, String>> categories = matches.get(language);
			if(J.notNull(categories)){
				List<String> categoryKeys = CaptionManagementUtils.sortStrings(categories.keySet());
				
				for(String category: categoryKeys){
					// This blank row lines up with the category label in the key column. Trace:
					// the key column puts the label at row 2 and the first key at row 3; the
					// language column puts its header at row 1, moves to row 2, then skips here to
					// row 3 for the first translation.
					row++;
					Map<String, String> captions = categories.get(category);
					List<String> keys = CaptionManagementUtils.sortStrings(captions.keySet());
					if(J.notNull(captions)){
						for(String key: keys){
							String translation = captions.get(key);
							String field = "value" + SEPARATOR + language + SEPARATOR + category + SEPARATOR + key;
							doc.addValue("field" + index, (byte) 0, false);
							doc.setValue("field" + index, translation);
							doc.setProperty("field" + index, "Caption", "Caption");
							addField(new Geometry(1,1,column,row), "field" + index, table);
							if(table == "CustomizedCaptionList"){
								customFields.add("field" + index);
							}else{
								fields.add("field" + index);
							}
							references.put("field" + index++, field);
							row++;
						}
					}
				}
			}
		}
		
	}


	private void installEmpty(String term){

		RapidView rapidView = null;
		try {
			// A layout that fails to load is logged and rethrown as an unchecked exception, which
			// makes the constructor fail.
			rapidView = new RapidView(application, this, "EditCaptions.rav");
		} catch (IOException ex) {
			application.log(ex);
			throw new RuntimeException("Cannot load rav file: EditCaptions.rav. Reason: "
					+ ex.getMessage());
		}
		rapidView.install(this);
		getDocument(true);
		
		
		// The not-found message is shown only when a search term was given.
		if(term != null){
			String msg = "keinen Eintrag gefunden für: " + term;
			addLabel(new Geometry(1,1,0,0), msg, "Info");
		}
	
		
	}
	
	
	private void installMatchingView() {
		RapidView rapidView = null;
		// The document values and the view's components are cleared before the layout is installed
		// and the fields are added.
		document = getDocument();
		document.clear();
		clear();
		
		try {
			rapidView = new RapidView(application, this, "EditCaptions.rav");
		} catch (IOException ex) {
			application.log(ex);
			throw new RuntimeException("Cannot load rav file: EditCaptions.rav. Reason: "
					+ ex.getMessage());
		}
		rapidView.install(this);
	
		
		if(J.notNull(matches)){
			// The standard table is built first and the customized table second, and the shared
			// index keeps counting across both.
			createMatchingView(document, matches, "CaptionList", "Captions.txt");
		}
		if(J.notNull(customizedMatches)){
			createMatchingView(document, customizedMatches, "CustomizedCaptionList", "CustomizedCaptions.txt");
		}
		
		// Redisplays the view so that the fields added after install are shown.
		redisplay();
	
	}
	
	
	private void createErrorView(Document doc, Map<Integer,String> entries, String table, String file){
		
		if(customer != null){
			addLabel(new Geometry(1,1,1,1), customer, "Info");
		}
		int column = 0;
		int row = 0;
		
		addLabel(new Geometry(1,1,column,row), file, table);
		row++;
		// Shows how many faulty entries this file has.
		addLabel(new Geometry(1,1,column,row), "Fehler: " + entries.size(), table);
		row++;
		List<Integer> keys = CaptionManagementUtils.sortIntegers(entries.keySet());
		for(Integer key: keys){
			String value = entries.get(key);
			// The value is split at the first "-->>". For example, "cexists-->>abc" gives code
			// "cexists" and entry "abc", and the +4 skips the four marker characters. A value
			// without the marker makes indexOf return -1, and substring throws.
			String code = value.substring(0,value.indexOf("-->>"));
			String entry = value.substring(value.indexOf("-->>")+4);
			
			//Add the entry key
			addLabel(new Geometry(1,1,column,row), key.toString(), table);
			// These duplicate-type codes get a checkbox named "remove_" plus the key, preset to
			// true, so a Save drops the entry unless the user unticks it. The entry text is shown
			// with "<" escaped.
			if(code.equals("c=t") || code.equals("cexists") || code.equals("texists") || code.equals("exists")){
				String msg = null;
				if(code.equals("c=t")){
					msg = "Caption equals Translation";
				}else if(code.equals("cexists")){
					msg = "Caption already exists";
				}else if(code.equals("texists")){
					msg = "Translation already exists";
				}else if(code.equals("exists")){
					msg = "Entry already exists";
				}
				addLabel(new Geometry(1,1,column + 1 ,row), application.getCaption("CaptionManagement", msg), table);
				addLabel(new Geometry(1,1,column + 2 ,row), entry.replace("<", "&lt;"), table);
				doc.addValue("remove_" + key.toString(), (byte) 3, false);
				doc.setValue("remove_" + key.toString(), true);
				addField(new Geometry(1,1, column + 3 ,row), "remove_" + key.toString(), table);
			}else if(code.equals("syntax") || code.equals("transitive")){
				String msg = null;
				if(code.equals("syntax")){
					msg = "syntax error";
				}else if (code.equals("transitive")){
					msg = "transitive translation";
				}
				addLabel(new Geometry(1,1,column + 1 ,row), msg, table);
				doc.addValue(key.toString(), (byte) 0, false);
				doc.setValue(key.toString(), entry);
				addField(new Geometry(1,1, column + 2 ,row), key.toString(), table);
				addSpace(new Geometry(1,1, column + 3 ,row), table);
				
			}
			row++;
		}
	}
	
	
	private void installErrorView(Map<Integer,String> wrongEntries, Map<Integer,String> wrongCustomEntries){
		RapidView rapidView = null;
		document = getDocument();
		document.clear();
		clear();
		
		try {
			rapidView = new RapidView(application, this, "EditCaptions.rav");
		} catch (IOException ex) {
			application.log(ex);
			throw new RuntimeException("Cannot load rav file: EditCaptions.rav. Reason: "
					+ ex.getMessage());
		}
		rapidView.install(this);
		Document doc = getDocument(true);
		
		if(J.notNull(wrongEntries)){
			createErrorView(doc, wrongEntries,"CaptionList", "Captions.txt");
		}
		if(J.notNull(wrongCustomEntries)){
			createErrorView(doc, wrongCustomEntries,"CustomizedCaptionList", "CustomizedCaptions.txt");
		}
		
		redisplay();
	
		
	}

	/**
	 * Merges the changes in captions made by the user
	 * 
	 */
	private boolean mergeChanges(boolean custom, Document viewDoc) {
		boolean hasChanged = false;
		// The custom flag picks which set is merged: customer captions and their fields, or the
		// standard ones.
		if(custom){
			hasChanged = mergeEntries(viewDoc, customizedCaptions, customizedMatches, keyCustomFields, customFields, true);
		}else{
			hasChanged = mergeEntries(viewDoc, captions, matches, keyFields, fields, false);
		}
		
		return hasChanged;
	}

	private boolean mergeEntries(Document viewDoc, Map<String, Map<String, Map<String, String>>> map, 
			Map<String, Map<String, Map<String, String>>> matches, List<String> keyFields, List<String> fields, boolean custom) {
		boolean hasChanged = false;
		List<String> removedFields = new ArrayList<String>();
		
		//Check captionKeys if they have changed
		if(captionsEditable){
			for(String reference: keyFields){
				String field = references.get(reference);
				//Split the field back to category and caption
				field = StringUtils.afterFirst(field, SEPARATOR);
				String category = StringUtils.beforeFirst(field, SEPARATOR);
				String caption = StringUtils.afterFirst(field, SEPARATOR);
				String oldValue = caption;
				String newValue = viewDoc.stringValue(reference);
				if(!oldValue.equals(newValue)){
					// An empty key deletes that key from every language in both maps and records
					// "language_category_key" in removedFields.
					if(J.isNull(newValue)){
						for(String lan: map.keySet()){
							if(map.get(lan).containsKey(category)){
								if(map.get(lan).get(category).containsKey(oldValue)){
									map.get(lan).get(category).remove(oldValue);
									matches.get(lan).get(category).remove(oldValue);
									//removedFields muss später für fields verwendet werden, um die Felder nicht mehr zu berücksichtigen!!
									removedFields.add(lan + SEPARATOR + category + SEPARATOR + caption);
								}
							}
						}
						hasChanged = true;
					}else{
						//Check for every language if key exists
						for(String lan: map.keySet()){
							if(!map.get(lan).get(category).containsKey(newValue)){
								String value = map.get(lan).get(category).get(oldValue);
								map.get(lan).get(category).put(newValue, value);
								matches.get(lan).get(category).put(newValue, value);
								map.get(lan).get(category).remove(oldValue);
								matches.get(lan).get(category).remove(oldValue);
								hasChanged = true;
							}else{
								application.getCurrentView().showDialog(new ViewDialog((byte) 2, application.getCaption(
										"CaptionManagement", "Caption already exists") + " " + newValue,  null));
								return false;
							}
						}
					}
				}
			}
			//Remove the removedFields from fields (wird verwendet, damit nicht probiert wird ein Wert hinzuzufügen
			//den der Key aber nicht mehr hat)
			for(String field: removedFields){
				fields.remove(field);
			}
		}
		//For each field check if it needs to be saved
		for(String reference: fields){
			String field = references.get(reference);
			field = StringUtils.afterFirst(field, SEPARATOR);
			String language = StringUtils.beforeFirst(field, SEPARATOR);
			field = StringUtils.afterFirst(field, SEPARATOR);
			String category = StringUtils.beforeFirst(field, SEPARATOR);
			String caption = StringUtils.afterFirst(field, SEPARATOR);
			String oldValue = matches.get(language).get(category).get(caption);
			// Null values on either side become "", so an untouched empty field matches a missing
			// translation and is not counted as a change.
			if(J.isNull(oldValue)){
				oldValue = "";
			}
			String newValue =  viewDoc.stringValue(reference);
			if(J.isNull(newValue)){
				newValue = "";
			}
			// A field counts as changed when its key is absent from the matching map or when its
			// text differs.
			if(!matches.get(language).get(category).containsKey(caption) || !oldValue.equals(newValue)){
				// A non-blank translation that another key in the same category already uses
				// rejects the whole Save with a dialog. Changes merged from earlier fields remain
				// in the maps but are not written.
				if(!newValue.trim().isEmpty() && matches.get(language).get(category).containsValue(newValue)){
					application.getCurrentView().showDialog(new ViewDialog((byte) 2, application.getCaption(
							"CaptionManagement", "Translation already exists") + " " + newValue,  null));
					return false;
				}else{
					// The change goes into the full map through addEntry and into the matching
					// map, so a second Save compares against the new value.
					CaptionManagementUtils.addEntry(map, language, category, caption, newValue);
					matches.get(language).get(category).put(caption, newValue);
					hasChanged = true;
				}
			}
		}		
		return hasChanged;
	}
	
	
	/**
	 * Removes the wrong entries the user marked for removal and applies the ones the user corrected
	 * 
	 */
	private boolean mergeWrongEntries(List<String> sortedEntries, boolean custom, Document viewDoc) {
		boolean hasChanged = false;
		if(custom){
			hasChanged = mergeErrors(viewDoc, sortedEntries, wrongCustomEntries);
		}else{
			hasChanged = mergeErrors(viewDoc, sortedEntries, wrongEntries);
		}
		return hasChanged;
	}

	private boolean mergeErrors(Document doc, List<String> sortedEntries, Map<Integer, String> errors) {
		boolean hasChanged = false;
		List<Integer> removedEntries = new ArrayList<Integer>();
		// Keys marked for removal are collected and deleted from errors after the loop, not while
		// the key-set iterator is running.
		Iterator<Integer> i = errors.keySet().iterator();
		while (i.hasNext()) {
			Integer key = i.next();
			String field = "remove_" + key.toString();
			// The entry's checkbox is present and ticked.
			if(J.notNull(field) && doc.hasValue(field) && doc.booleanValue(field)){
				sortedEntries.remove(field);
				removedEntries.add(key);
				hasChanged = true;
			}else if(doc.hasValue(key.toString()) && J.notEmpty(doc.stringValue(key.toString()))
					&& !doc.stringValue(key.toString()).equals(StringUtils.afterFirst(errors.get(key), "-->>"))){
				// A corrected syntax or transitive entry takes the place of its line. The entry stays
				// in errors, so a later Save writes the correction again.
				sortedEntries.remove(StringUtils.afterFirst(errors.get(key), "-->>"));
				sortedEntries.add(doc.stringValue(key.toString()));
				hasChanged = true;
			}
		}
		for(Integer key: removedEntries){
			errors.remove(key);
		}
		
		return hasChanged;
	}


	@Override
	public void actionPerformed(ActionEvent actionEvent) throws Exception {
		String command = actionEvent.getActionCommand();
		View view = (View) actionEvent.getSource();
		//Document of view
		Document viewDoc = getDocument();
		
		if(command.equals("Close")){
			application.close(this);
		}else if(command.equals("Save")){
			// Each set that was passed in is handled on its own. Standard and customer captions
			// are written only when merging reports a change. The standard file is saved with no
			// customer and the custom flag false; the customer file gets the customer name and
			// true.
			if(J.notNull(matches)){
				if(mergeChanges(false, viewDoc)){
					List<String> sortedEntries = CaptionManagementUtils.sortCaptions(captions);
					CaptionManagementUtils.saveCaptions(null, sortedEntries, null , false, develop);
				}
			}
			if(J.notNull(customizedMatches)){
				if(mergeChanges(true, viewDoc)){
					List<String> sortedEntries = CaptionManagementUtils.sortCaptions(customizedCaptions);
					CaptionManagementUtils.saveCaptions(null, sortedEntries, customer, true, develop);
				}
			}
			if(J.notNull(wrongEntries)){
				// For error lists, the full caption map is first flattened into sorted lines, then
				// mergeErrors edits those lines in place before they are written.
				List<String> sortedEntries = CaptionManagementUtils.sortCaptions(captions);
				if(mergeWrongEntries(sortedEntries, false, viewDoc)){
					CaptionManagementUtils.saveCaptions(null, sortedEntries, null , false, develop);
				}
			}
			if(J.notNull(wrongCustomEntries)){
				List<String> sortedEntries = CaptionManagementUtils.sortCaptions(customizedCaptions);
				if(mergeWrongEntries(sortedEntries, true, viewDoc)){
					CaptionManagementUtils.saveCaptions(null, sortedEntries, customer, true, develop);
				}
			}
			
		}
		
	}


}
