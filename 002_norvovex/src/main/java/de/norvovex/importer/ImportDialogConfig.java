package de.norvovex.importer;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <pre>
 * ------------------------+---------------------------------------------+----------+-------------------------
 * Subdocument            |Value                                        |Type      |Combination
 * ------------------------+---------------------------------------------+----------+-------------------------
 * ImportDialog_Type      |Name                                         |String    |unique
 * ImportDialog_Type      |Source Type                                  |String    |
 * ImportDialog_Type      |URL                                          |String    |
 * ImportDialog_Type      |Type                                         |String    |
 * ImportDialog_Type      |Datastore                                    |Link      |
 * ImportDialog_Type      |TemplateName                                 |String    |
 * ImportDialog_Type      |Notification Type                            |String    |
 * ImportDialog_Type      |Notification Employees                       |Link      |CollectionDocument
 * ImportDialog           |ImportDialog_Type                            |Collection|CollectionDocument
 * ------------------------+---------------------------------------------+----------+-------------------------
 * </pre>
 */
public class ImportDialogConfig {

  // Cached config document, loaded on first access
  Document configDocument = null;

  private Application application;

  private Map<String, ImportDialogConfigType> types;

  /**
   * Create a new instance
   * @param application {@link Application}
   */
  public ImportDialogConfig(Application application) {
    this.application = application;
    loadTypes();

  }

  /**
   * A stored ImportDialog document is preferred. The ImportDialog_Types collection is used only
   * when none is found.
   */
  private void loadTypes() {
    types = new HashMap<String, ImportDialogConfigType>();
    Document config = getConfig();
    ValueList collection = null;
    if (config != null) {
      collection = config.collectionValue("ImportDialogTypes");
    } else {
      collection = application.getCollectionManager().getCollection("ImportDialog_Types");
    }
    // On DataNotFoundException no type is added at all, because the list is never returned. Other
    // exceptions, such as an unknown source type, propagate.
    try {
      List<ImportDialogConfigType> typesList =
          ImportDialogConfigType.createFromValueList(application, collection);
      for (ImportDialogConfigType type : typesList) {
        // With duplicate names, the later entry wins.
        types.put(type.getName(), type);
      }
    } catch (DataNotFoundException e) {
      application.log(e);
    }
  }

  /**
   * Get type names
   * @return {@link Set}
   */
  public Set<String> getTypeNames() {
    // Live key set view of a HashMap, so the order is unspecified.
    return types.keySet();
  }

  /**
   * Get types
   * @return {@link Collection}
   */
  public Collection<ImportDialogConfigType> getTypes() {
    return types.values();
  }

  /**
   * Get a type for a name
   * @param typeName name
   * @return {@link ImportDialogConfigType}
   */
  public ImportDialogConfigType getType(String typeName) {
    return types.get(typeName);
  }

  private Document getConfig() {
    if (configDocument == null) {
      // Only the first matching document in the Clients datastore is used.
      Query query = Query.create(false, "ImportDialog");
      query.setDatastore("Clients");
      query.setDistinct(true);
      CollectionDocument result = application.perform(query);
      // A null or empty result leaves the cache empty, so the next call queries again.
      if (result != null) {
        if (result.getDocumentCount() > 0) {
          configDocument = result.getDocument(0);
        }
      }
    }
    return configDocument;
  }

}
