/*
 * Turns an import source into ImportData in two steps: the Reader reads the source into rows that
 * map column names to values, then the subclass's prepareTable reshapes them. parse keeps the raw
 * rows in table, so getRawTable returns them afterwards and null before any parse.
 */
package de.norvovex.importer;

import com.cyteto.v20.document.Value;

import de.norvovex.importer.reader.Reader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class Parser {

  protected List<Map<String,Value>> table;
  private Reader reader;
  protected List<String> columns = new ArrayList<String>();
  
  public Parser( Reader reader ) {
    this.reader = reader;
  }
  
  public final ImportData parse( ImportSource source ) throws ImportException {
    table = readTable( source );
    return prepareTable( table );
  }
  
  public final List<Map<String,Value>> getRawTable() {
    return table;
  }

  protected abstract ImportData prepareTable( List<Map<String,Value>> table );
  
  /**
   * Uses String.split, so sep is a regular expression and splits caps the number of parts: "a;b;c"
   * with ";" and 2 stores prefix_0 = "a" and prefix_1 = "b;c".
   */
  protected final void splitValue( Map<String,Value> row, String keyPrefix, Value value, String sep, int splits ) {
    String raw = value.stringValue();
    String[] values = raw.split( sep, splits );
    for( int i = 0; i < values.length; i++ ) {
      row.put( keyPrefix + '_' + i, new Value( values[i] ) );
    }
  }
  
  private List<Map<String,Value>> readTable( ImportSource source ) throws ImportException {
    return reader.read( source );
  }
  
}
