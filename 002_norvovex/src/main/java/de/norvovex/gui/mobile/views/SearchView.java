/*
 * Serves a mobile search page with two modes. Quick mode searches by a document type and a
 * free-text pattern. Advanced mode builds a query expression from dropdown choices, and can save,
 * load and delete named queries kept as "IDQLQuery" documents in the "Settings" datastore. Each
 * request goes through fetchContext: it may toggle the mode, then runs at most one advanced
 * action, refreshes the dropdown options in the application's tags and runs the search. The shared
 * result map is filled by fetchResult and then narrowed by filterResult against a case-insensitive
 * pattern. The queries cache is rebuilt lazily whenever saving or deleting sets it to null.
 */
package de.norvovex.gui.mobile.views;

import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.access.FieldCredentials;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.figures.constants.FigureAvailability;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.query.ParseException;

import de.norvovex.gui.mobile.MServletApplication;
import de.norvovex.gui.mobile.MView;
import de.norvovex.gui.mobile.MobileGuiUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class SearchView extends MView {

  /**
   * Rows of the last search, keyed "document-" plus the document link, each holding column name to
   * encoded localized value. The LinkedHashMap keeps the query's row order. The map outlives a
   * request so a later "dofilter" can narrow it, and each new search clears it first.
   */
  private Map<String, Map<String, String>> result = new LinkedHashMap<String, Map<String, String>>();
  private boolean advanced = false;
  /**
   * Saved query names mapped to their encoded form; null means advancedQueries reloads it from the
   * datastore on its next call.
   */
  private Map<String, String> queries = null;

  public SearchView(final MServletApplication application){
    super(application);
  }

  @Override
  protected void init() {
    setTemplate("search");
    setCaption(new LocalizedString("Application", "Searching").toString(application));
    setName("search");
  }

  @Override
  protected boolean fetchContext() {
    // Problems are cleared on toggle so messages from the previous mode do not show in the new
    // one.
    if (has("toggleAdvanced")) {
      advanced = !advanced;
      clearProblems();
    }

    contextMap.put("advanced", advanced);
    // Quick mode has no toolbar; advanced mode puts it back in fetchAdvanced.
    contextMap.remove("tbar");

    if (advanced) {
      fetchAdvanced();
    } else {
      fetchQuick();
    }

    // Re-filters the rows kept from an earlier search without running the query again.
    if (has("dofilter")) {
      filterResult();
    }

    return true;
  }

  private void fetchAdvanced() {
    // The else-if chain runs at most one action per request; if several parameters are present,
    // the first one listed wins.
    if (has("aSave")) {
      saveQuery();
    } else if (has("aClear")) {
      clearQuery();
    } else if (has("aDelete")) {
      deleteQuery();
    } else if (has("aLoad")) {
      loadQuery();
    } else if (has("aAddType")) {
      addType();
    } else if (has("aAddField")) {
      addField();
    } else if (has("aAddValue")) {
      addValue();
    }
    
    // Options are built after the action so they reflect a changed aType or aField and a saved
    // query list that was just reset.
    contextMap.put("tbar", advancedTbar());
    advancedQueries();
    advancedTypes();
    advancedFields();
    advancedOptions();

    if (has("dosearch")) {
      doAdvancedSearch();
    }
  }

  private void fetchQuick() {
    contextMap.put("toMode", application.name("IDQLQuery"));
    // The TreeMap sorts the types by key; only types for which the application has a template are
    // offered.
    Map<String, String> searchtypes = new TreeMap<String, String>();
    String[] stypes = new String[] { "Project", "Employee", "Travel", "TimeEntry", "Action", "Customer",
        "Contact" };

    for (String t : stypes) {
      if (application.hasTemplate(t)) {
        searchtypes.put(t, application.name(t));
      }
    }

    contextMap.put("searchtypes", searchtypes);

    if (has("dosearch")) {
      doSearch();
      
    }
  }

  private void doAdvancedSearch() {
    result.clear();
    
    try {
      // Any exception from parsing or running the query ends up in the catch, so filterResult is
      // skipped and only the parse problem is reported.
      Query query = QueryManager.parse(get("aQuery"), application);
      query.setShowMarkedDocuments(false);
      CollectionDocument queryResult = application.perform(query);
      
      if (queryResult!=null && queryResult.getDocumentCount()>0) {
        fetchResult(queryResult);
      }
      
      filterResult();
    } catch (Exception e) {
      addProblem(0, "Cannot parse query expression: " + e);
    }
  }

  private void saveQuery() {
    String queryName = getValue("aName");
    
    // A blank name and a name already in the saved list both produce the same "Empty Name"
    // problem.
    if (J.isEmpty(queryName) || queryName.trim().length()<=0 || queries.containsKey(queryName)) {
      addProblem(0, new LocalizedString("Error", "Empty Name"));
    } else {
      // The new document replaces the inherited current document, so after saving, the toolbar
      // shows a delete button for it and aDelete would delete it.
      document = application.create("Settings", "IDQLQuery");
      document.setValue("Name", queryName.trim());
      String queryText = getValue("aQuery");
      
      try {
        Query query = QueryManager.parse(queryText, application);
        query.setShowMarkedDocuments(false);
        // The stored text is the parsed query written back out, not the raw input; on a parse
        // error nothing is saved.
        document.setValue("Query", query.toIdql());
        
        try {
          document.setValue("International", true);
          document.save(true);
          // Nulling the cache makes advancedQueries reload the list in this same request, and
          // setting aLoad selects the new entry.
          queries = null; // reset
          setValue("aLoad", queryName);
        } catch (BsmException e) {
          addProblem(e);
        }
      } catch (ParseException e) {
        addProblem(e);
      }
    }    
  }
  
  private void clearQuery() {
    setValue("aName", "");
    setValue("aQuery", "");
    setValue("aType", "");
    setValue("aField", "");
    setValue("aValue", "");
  }
  
  private void deleteQuery() {
    if (document!=null) {
      try {
        document.delete("Shredder");
        // After deletion a fresh document replaces the deleted one so later actions and the
        // toolbar no longer refer to it.
        document = new Document(application);
        queries = null; // reset
      } catch (BsmException e) {
        addProblem(0, "Cannot delete Query: " + e);
        application.logError("Cannot delete Query: " + e);
      }
    }
  }
  
  private void addType() {
    String value = get("aType", true, null);
    
    if (!J.isEmpty(value)) {
      String query = get("aQuery", true, "");
      // The type's localized display name is escaped before insertion, so the query uses display
      // names rather than type keys.
      value = Query.escapedName(application.name(value));
      
      // Example: an empty query becomes "Name: "; a query "x" that does not end in a space becomes
      // "x Name.", ready for a field to follow the dot.
      if (query.length()>0 && query.charAt(query.length()-1)!=' ') {
        query += " " + value + ".";
      } else {
        query += value + ": ";
      }
      
      setValue("aQuery", query);
    }
  }
  
  private void addField() {
    if (!hasValue("aType")) {
      return;
    }
    
    String value = get("aField", true, null);
    
    if (!J.isEmpty(value)) {
      String query = get("aQuery", true, "");
      
      try {
        DocumentField field = getField(getValue("aType"), value);
        if (field!=null) {
          value = Query.escapedName(application.name(field.getCaption().toString(application)));
          // A space is added unless the query ends with a dot, so "Project." plus "Status" gives
          // "Project.Status".
          if (query.length()>0 && query.charAt(query.length()-1)!='.') {
            query += " ";
          }
          query += value;
          setValue("aQuery", query);
        }
      } catch (Exception e) {
        addProblem(0, "Cannot add Value: " + e);
        application.logError("Cannot add Value: " + e);        
      }
    }
  }
  
  private void addValue() {
    if (!hasValue("aType") || !hasValue("aField")) {
      return;
    }
    
    String value = get("aOption", true, null);
    
    if (!J.isEmpty(value)) {
      String query = get("aQuery", true, "");
      
      try {
        DocumentField field = getField(getValue("aType"), getValue("aField"));
        if (field!=null) {
          value = field.formatAndLocalize(application, new Value(value));
          // The " =" is added only if the query does not already end with "=" and optional
          // whitespace. For example "Project.Status" plus option "open" gives: Project.Status =
          // "open", with the value formatted and localized by the field first.
          if (!query.matches(".*=\\s*$")) {
            query += " =";
          }
          query += " \"" + value + "\"";
          setValue("aQuery", query);
        }
      } catch (Exception e) {
        addProblem(0, "Cannot add Value: " + e);
        application.logError("Cannot add Value: " + e);        
      }
    }
  }
  
  private void loadQuery() {
    document = QueryManager.getIdqlQueryDocument(application, get("aLoad"));
    
    // Only documents with access level 2 or more are loaded; otherwise the current document is
    // reset to an empty one.
    if (document!=null && document.getAccess()>=2) {
      String idql = document.stringValue("Query");
      
      // Flagged queries are parsed and written back out through the application, and aType is set
      // from the parsed type. If parsing fails, the stored text is shown unchanged.
      if (document.booleanValue("International")) {
        try {
          Query parsed = QueryManager.parse(idql, application, false);
          parsed.setShowMarkedDocuments(false);
          setValue("aType", parsed.getDocumentType());
          idql = parsed.toIdql(application);
        } catch (ParseException e) {
          addProblem(0, "Cannot parse saved Query: " + e);
          application.logWarn("Cannot parse saved Query: " + e);
        }
      }
      
      setValue("aName", document.stringValue("Name"));
      setValue("aQuery", idql);
    } else {
      document = new Document(application);
    }
  }
  
  private void advancedQueries() {
    if (queries == null) {
    	// The blank entry gives the dropdown an empty first choice; entries are sorted by encoded
    	// name before being inverted.
    	Map<String, String> entries = new TreeMap<String, String>();
    	entries.put("","");
    	
      for (Document idql : application.perform(Query.create(true, "IDQLQuery"), "Settings")) {
        if (idql.getAccess()>=2) {
          String name = idql.stringValue("Name");
          entries.put(MobileGuiUtils.encode(name),name);
        }
      }
      
      // After inversion the map holds raw name to encoded name, which is what saveQuery checks
      // with containsKey.
      queries = switchKeyValue(entries);
      application.getTags().setOptions("aQueries", queries);
    }
  }
  
  private void advancedTypes() {
  	Map<String, String> entries = new TreeMap<String, String>();
  	entries.put("","");
  	
    for(DocumentTemplate template : Templates.getTemplates(application, application.getCurrentDatastoreName())) {
      String type = template.getType();
      // Keying by the encoded display name sorts the list as the user sees it; two types with the
      // same display name keep only the later one.
      entries.put(MobileGuiUtils.encode(application.name(type)),type);
    }
    
    application.getTags().setOptions("aTypes", switchKeyValue(entries));
  }
  
  private void advancedFields() {
  	Map<String, String> entries = new TreeMap<String, String>();
  	String type = getValue("aType");
  	
  	// Without a chosen type the options map stays empty, with no blank entry either.
  	if (!J.isEmpty(type)) {
    	entries.put("","");
      DocumentTemplate template = getTemplate(type);
      
      if (template!=null) {
      	FieldCredentials fieldCredentials = new FieldCredentials(application);
      	
        for(int i=0; i<template.size(); i++) {
          DocumentField field = template.getField(i);
          // Only visible fields with access level 2 or more are offered. A field with a "Figure"
          // property is hidden only when its availability parses to NONE; an unknown availability
          // name throws ClassNotFoundException and the field stays visible.
          if (field.isVisible() && fieldCredentials.getAccess(template, i) >= 2) {
            boolean show = true;
            Value figureName = field.getProperty("Figure");
            
            if (figureName!=null && !figureName.isNull()) {
              Value figureAvailabilityName = field.getProperty("FigureAvailability");
              
              if (figureAvailabilityName!=null && !figureAvailabilityName.isNull()) {
                try {
                  FigureAvailability figureAvailability = FigureAvailability.forName(figureAvailabilityName.stringValue());
                  
                  if (figureAvailability==FigureAvailability.NONE) {
                    show = false;
                  }
                } catch (ClassNotFoundException e) {
                  // ok. Don't hide then.
                }
              }
              
            }
            if (show) {
              // These entries are keyed by the plain caption, unlike the encoded keys of the other
              // lists; fields with equal captions overwrite each other.
              entries.put(field.getCaption().toString(application),field.getName());
            }
          }
        }
      }      
    }
    application.getTags().setOptions("aFields", switchKeyValue(entries));  	
  }
  
  private void advancedOptions() {
  	Map<String, String> entries = new TreeMap<String, String>();
  	String type = getValue("aType");
  	String fieldName = getValue("aField");
  	
  	if (!J.isEmpty(type) && !J.isEmpty(fieldName)) {
  		// The template is checked first because getField dereferences it without a check.
  		DocumentField field = getTemplate(type)!=null ? getField(type, fieldName) : null;
  		if (field!=null) {
  			// boolean field
  			if (field.getType() == 3) {
  				// Boolean options map the localized true and false to "1" and "0", with no blank
  				// entry.
  				entries.put(application.name("true"),"1");
  				entries.put(application.name("false"),"0");
  			} else {
        	entries.put("","");
    	  	ValueList values = field.getAvailableValues(application);
      		if (values!=null) {
  	    		for (Value entry : values) {
  		    		String caption = field.formatAndLocalize(application, entry);
  		    		entries.put(MobileGuiUtils.encode(caption), entry.stringValue());
  	    		}
    			}
  			}
  		}
  	}
  	
    application.getTags().setOptions("aOptions", switchKeyValue(entries));  	
  }
  
  /**
   * Inverts keys and values while keeping the sorted input order. For example {"":"",
   * "Kunde":"Customer"} becomes {"":"", "Customer":"Kunde"}; if two keys share a value, the later
   * key wins.
   */
  private Map<String, String> switchKeyValue(Map<String, String> original) {
  	Map<String, String> switched = new LinkedHashMap<String, String>();
  	for (Map.Entry<String, String> entry : original.entrySet()) {
  		switched.put(entry.getValue(), entry.getKey());
  	}
  	return switched;
  }

  private void doSearch() {
    result.clear();
    // perform returns null when neither a type nor a pattern is given, so the count check below
    // guards against that.
    CollectionDocument queryResult = perform(get("sType"), get("sPattern"));
    
    if (queryResult!=null && queryResult.getDocumentCount()>0) {
      fetchResult(queryResult);
    }

    filterResult();
  }

  private void fetchResult(final CollectionDocument queryResult) {
    // Columns come from the first row only and are applied to every row; callers ensure the
    // collection is not empty.
    List<String> columns = getVisibleColumns(queryResult.get(0));

    for (Document row : queryResult) {
      Map<String, String> data = new LinkedHashMap<String, String>();

      for (String column : columns) {
        String value = row.getLocalizedValue(column);
        data.put(column, MobileGuiUtils.encode(value));
      }

      result.put("document-" + row.createDocumentLink().toString(), data);
    }

    contextMap.put("columns", columns);
    contextMap.put("result", result);
  }

  private void filterResult() {
    // With no rows, the empty map is still published so the template shows an empty list along
    // with the warning.
    if (result.isEmpty()) {
      contextMap.put("result", result);
      addProblem(2, "System", "No data found");
      return;
    }
    
    String needle = get("fPattern");

    if (!J.isEmpty(needle)) {
      needle = needle.toLowerCase();
      Map<String, Map<String, String>> filtered = new LinkedHashMap<String, Map<String, String>>();

      for (Map.Entry<String, Map<String, String>> row : result.entrySet()) {
        String haystack = "";

        // Values are joined with newlines, so a needle cannot match across two columns. Values
        // "Foo" and "Bar" give "\nfoo\nbar", which matches "bar" but not "obar". Matching runs on
        // the encoded values.
        for (String value : row.getValue().values()) {
          haystack += "\n" + value.toLowerCase();
        }

        if (haystack.contains(needle)) {
          filtered.put(row.getKey(), row.getValue());
        }
      }

      contextMap.put("result", filtered);
    } else {
      contextMap.put("result", result);
    }
    // Problems are cleared after filtering, so a filter that matches nothing shows an empty list
    // without a message.
    clearProblems();
    if (result.isEmpty()) {
      addProblem(2, "System", "No data found");
    }
    
  }

  private List<String> getVisibleColumns(final Document first) {
    List<String> columns = new Vector<String>();
    // Columns are the descriptive fields of a copy of the first row, in the order its name
    // iterator returns them.
    Document resultDoc = new Document(first);
    final Iterator<String> names = resultDoc.getNames();

    while (names.hasNext()) {
      String name = names.next();

      if (resultDoc.getField(name).isDescriptive()) {
        columns.add(name);
      }
    }

    return columns;
  }

  private CollectionDocument perform(String type, String pattern) {
    Query query = new Query();
    query.setShowMarkedDocuments(false);

    if (!J.isEmpty(type)) {
      query.addType(type);
    }

    if (!J.isEmpty(pattern)) {
      query.addFreetext(pattern);
    }

    // The query is run only if it has free text or a type; otherwise a warning is added and null
    // is returned.
    if (query.size() > 0 || query.getTypeCount() > 0) {
      return application.perform(query);
    } else {
      addProblem(2, new LocalizedString("*", "Please enter a type."));
    }

    return null;
  }

  private DocumentTemplate getTemplate(final String type) {
    return Templates.getTemplate(application, application.getCurrentDatastoreName(), type);
  }

  private DocumentField getField(final String type, final String name) {
    // Needs an existing template for the type; addField and addValue catch the exception thrown
    // otherwise.
    return getTemplate(type).getField(name);
  }

  @Override
  protected boolean beforeClose() {
    return true;
  }

  @Override
  protected boolean beforeSave() {
    return false;
  }

  @Override
  protected void storeValues() {
    if (advanced) {
      // In advanced mode the selection fields are stored with the extra true flag, while the name
      // and query text are stored without it; fPattern is stored in both modes.
      storeValues(true, new String[]{"aLoad","aType","aField","aOption"});
      storeValues(new String[]{"aName","aQuery"});
    } else {
      storeValues(new String[]{"sType","sPattern"});
    }
    storeValues(new String[]{"fPattern"});
  }
  
  private List<List> advancedTbar() {
    List<List> tbar = new Vector<List>();
    List<Map> group = new Vector<Map>();
    Map<String, Object> item;
    item = new HashMap<String, Object>();
    item.put("type", "image");
    item.put("name", "aSave");
    item.put("param", "images/save_i1_16.gif");
    item.put("cssClass", "button");
    group.add(item);
    item = new HashMap<String, Object>();
    item.put("type", "image");
    item.put("name", "aClear");
    item.put("param", "images/cancel_partially_i1_22.gif");
    item.put("cssClass", "button");
    group.add(item);
    // The delete button appears only while the current document is a saved query, that is after
    // loading or saving one.
    if ("IDQLQuery".equals(document.getType())) {
      item = new HashMap<String, Object>();
      item.put("type", "image");
      item.put("name", "aDelete");
      item.put("param", "images/delete_document_i1_16.gif");
      item.put("cssClass", "button");
      group.add(item);
    }
    tbar.add(group);
    
    group = new Vector<Map>();
    item = new HashMap<String, Object>();
    item.put("type", "submit");
    item.put("name", "toggleAdvanced");
    // The second group holds a submit link that switches back to quick search through the
    // toggleAdvanced parameter.
    item.put("param", application.name("Quick search"));
    item.put("cssClass", "link east");
    
    group.add(item);
    tbar.add(group);
    
    return tbar;
  }

}
