/*
 * Wraps a Reader in a Parser that hands each read table to ImportData unchanged, and picks the
 * reader from the import source type.
 */
package de.norvovex.importer;

import com.cyteto.v20.document.Value;

import de.norvovex.importer.reader.CsvReader;
import de.norvovex.importer.reader.DatastoreReader;
import de.norvovex.importer.reader.Reader;

import java.util.List;
import java.util.Map;

/**
 * Default parser
 */
public class DefaultParser extends Parser {

  /**
   * @param reader the reader
   */
  public DefaultParser(Reader reader) {
    super(reader);
  }

  @Override
  protected ImportData prepareTable(List<Map<String, Value>> table) {
    // No columns are renamed or rows filtered here, so the rows the reader produced are the import
    // data as is.
    return new ImportData(table);
  }

  /**
   * Create a default parser
   * @param type {@link ImportDialogSourceType}
   * @return {@link DefaultParser}
   */
  public static DefaultParser createDefaultParser(ImportDialogSourceType type) {
    if (type == null) {
      throw new IllegalArgumentException("import dialog source type should not be null");
    }
    // Only Datastore gets a DatastoreReader; File and URL sources both fall through to CsvReader.
    if (type.equals(ImportDialogSourceType.Datastore)) {
      return new DefaultParser(new DatastoreReader());
    } else {
      return new DefaultParser(new CsvReader());
    }
  }

}
