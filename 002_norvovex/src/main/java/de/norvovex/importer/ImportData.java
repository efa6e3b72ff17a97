package de.norvovex.importer;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Import data
 */
public class ImportData implements Iterable<Map<String, Value>> {

  List<Map<String, Value>> table;
  /**
   * Per row and column, keeps the value from before the first change. Later edits never overwrite
   * it, so a reset goes back to the value that was imported.
   */
  Map<Integer, Map<String, Value>> modified = new HashMap<Integer, Map<String, Value>>();
  /**
   * Per row and column, keeps the change messages. They are never cleared, not even by resetValue.
   */
  Map<Integer, Map<String, String>> log = new HashMap<Integer, Map<String, String>>();

  /**
   * Create new instance
   * @param table the data (a list of rows, each row being a map with column names as keys and
   *        values)
   */
  public ImportData(List<Map<String, Value>> table) {
    this.table = table;
  }

  /**
   * Get a row
   * @param index row index
   * @return {@link Map}
   */
  public final Map<String, Value> get(int index) {
    return table.get(index);
  }

  /**
   * Get number of rows
   * @return int
   */
  public final int size() {
    return table.size();
  }

  /**
   * Modify value
   * @param index row index
   * @param name name of column
   * @param value new value
   */
  public final void setValue(int index, String name, Value value) {
    Map<String, Value> row = table.get(index);
    // A column that did not exist is recorded as an empty string value. A reset therefore stores
    // that value instead of removing the column.
    Value old = J.onNull(row.get(name), new Value(Value.TYPE_STRING));
    row.put(name, value);
    Map<String, Value> mod = modified.get(index);
    if (mod == null) {
      mod = new HashMap<String, Value>();
      modified.put(index, mod);
    }
    if (!mod.containsKey(name)) {
      mod.put(name, old);
    }
    String msg = name + ": '" + old + "' -> '" + value + "'";
    // Messages have the form name: 'old' -> 'new'.
    log(index, name, msg);
  }

  /**
   * Reset modification
   * @param index row index
   * @param name name of column
   */
  public final void resetValue(int index, String name) {
    Map<String, Value> row = table.get(index);
    Map<String, Value> mod = modified.get(index);
    if (mod != null) {
      Value original = mod.get(name);
      if (original != null) {
        row.put(name, original);
      }
      // The log entry for this cell is kept after a reset.
      mod.remove(name);
    }
  }

  /**
   * Update data
   * @param rows updated rows
   */
  public final void update(List<Document> rows) {
    // If the row count differs, the whole update is silently skipped.
    if (size() != rows.size()) {
      return;
    }
    for (int i = 0; i < size(); i++) {
      Map<String, Value> oldRow = get(i);
      Document row = rows.get(i);
      if (row != null) {
        for (String col : row.names()) {
          // The _Id column is never copied back into the rows.
          if (!J.equal(col, "_Id")) {
            Value value = row.get(col);
            Value old = oldRow.get(col);
            if (!J.equal(value, old)) {
              setValue(i, col, value);
            }
          }
        }
      }
    }
  }

  private void log(int index, String name, String message) {
    Map<String, String> item = log.get(index);
    if (item == null) {
      item = new HashMap<String, String>();
      log.put(index, item);
    }
    String old = item.get(name);
    if (old != null) {
      // Repeated changes to one cell are joined with newlines, oldest first.
      message = old + "\n" + message;
    }
    item.put(name, message);
  }

  /**
   * Get log
   * @return {@link Map}
   */
  public Map<Integer, Map<String, String>> getLog() {
    // Returns the live map, not a copy.
    return log;
  }

  @Override
  public Iterator<Map<String, Value>> iterator() {
    return table.iterator();
  }

  @Override
  public String toString() {
    String string = "";
    for (Map<String, Value> row : this) {
      for (String name : row.keySet()) {
        string += " | " + name + ": " + row.get(name);
      }
      string += "\n";
    }
    return string;
  }

}
