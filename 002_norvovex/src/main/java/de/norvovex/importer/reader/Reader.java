package de.norvovex.importer.reader;

import com.cyteto.v20.document.Value;

import de.norvovex.importer.ImportException;
import de.norvovex.importer.ImportSource;

import java.util.List;
import java.util.Map;

/**
 * Reads an import source into a raw table: a list of rows, each a map of column name to value.
 */
public interface Reader {

  /**
   * Each row maps a column name to its value, keyed in column order by the readers here.
   */
  public List<Map<String, Value>> read( ImportSource source ) throws ImportException;

}
