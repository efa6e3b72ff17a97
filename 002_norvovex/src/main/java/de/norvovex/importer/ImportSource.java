/*
 * Wraps one import origin, either an input stream or a datastore plus a template string, and
 * passes it to a reader that turns it into rows mapping field names to values. Each constructor
 * sets only its own fields, so the process overload that does not match the constructor used hands
 * its reader null.
 */
package de.norvovex.importer;

import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.Value;

import de.norvovex.importer.reader.DatastoreReader;
import de.norvovex.importer.reader.StreamReader;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class ImportSource {
  private InputStream stream;
  private Datastore datastore;
  private String template;
  
  public ImportSource(Datastore datastore, String template) {
    this.datastore = datastore;
    this.template = template;
  }

  public ImportSource(InputStream stream) {
    this.stream = stream;
  }
  
  public List<Map<String, Value>> process(StreamReader reader) throws ImportException {
    return reader.readStream(stream);
  }
  
  public List<Map<String, Value>> process(DatastoreReader reader) throws ImportException {
    return reader.readFromDatastore(datastore, template);
  }
  
}
