package de.norvovex.importer;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.util.SimpleCompoundComparable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class for converting import data to {@link Document}
 */
public abstract class Converter {

  /**
   * Set once from the constructor argument; the application and logger below are taken from it.
   */
  protected Importer importer;

  protected Application application;

  /**
   * Cache of documents by identifier for the lifetime of this converter. A row that names an
   * identifier already seen gets the same document back, not a new one.
   */
  protected Map<SimpleCompoundComparable, Document> created =
      new HashMap<SimpleCompoundComparable, Document>();

  protected Logger logger;

  /**
   * Create a new instance
   * @param importer {@link Importer}
   */
  public Converter(Importer importer) {
    this.importer = importer;
    this.application = importer.getApplication();
    this.logger = importer.getLogger();
    // Runs for every converter instance, after the application and logger fields are set.
    importer.initMappings();
  }

  /**
   * Convert selected rows
   * @param data {@link ImportData}
   * @param selected selected rows (by index)
   * @param view {@link Document}
   * @return {@link CollectionDocument}
   */
  public CollectionDocument convert(ImportData data, List<Integer> selected, Document view) {
    CollectionDocument result = new CollectionDocument(application);
    // A null selection means all rows, indices 0 to size - 1.
    if (selected == null) {
      selected = new ArrayList<Integer>(data.size());
      for (int i = 0; i < data.size(); i++) {
        selected.add(i);
      }
    }
    Matcher matcher = importer.getMatcher();
    for (Integer i : selected) {
      CollectionDocument items =
          createDocuments(data.get(i), matcher.getMatches(i), matcher.getMissingKeys(i), view);
      // A row for which the subclass returns null adds nothing to the result.
      if (items != null) {
        result.add(items, false);
      }
    }
    return result;
  }

  /**
   * Create a document
   * @param identifier {@link SimpleCompoundComparable}
   * @return {@link Document}
   */
  protected final Document createDocument(SimpleCompoundComparable identifier) {
    Document document = created.get(identifier);
    if (document == null) {
      Matcher matcher = importer.getMatcher();
      String type = matcher.getType(identifier);
      // If the matcher knows no type, null is returned and nothing is cached, so a later call asks
      // the matcher again.
      if (type != null) {
        document = application.create(type);
        created.put(identifier, document);
      }
    }
    return document;
  }

  /**
   * Fill a document with values from a row
   * @param document {@link Document}
   * @param data {@link Map}
   * @param mapping Map
   */
  protected final void fillDocument(Document document, Map<String, Value> data,
      Map<String, String> mapping) {
    // Mapping keys are source column names and its values are target field names.
    for (String source : mapping.keySet()) {
      String target = mapping.get(source);
      Value value = data.get(source);
      // Columns missing from the row leave the target field as it was.
      if (value != null) {
        document.set(target, value);
      }
    }
  }

  /**
   * Create a collection of documents based on one row. Typically one row -> one document, but not
   * always.
   * @param row {@link Map}
   * @param matches list of matching {@link Document}s
   * @param missing keys that are required but were not resolved
   * @param view {@link Document}
   * @return {@link CollectionDocument}
   */
  protected abstract CollectionDocument createDocuments(Map<String, Value> row,
      List<Document> matches, Set<SimpleCompoundComparable> missing, Document view);
}
