/*
 * Turns the stored documents of one document type into a raw import table. read passes the reader
 * to the source, and readFromDatastore queries the type given as template and copies each
 * document's fields into an ordered row.
 */
package de.norvovex.importer.reader;

import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import de.norvovex.importer.ImportException;
import de.norvovex.importer.ImportSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads every stored document of one document type (the template name) as a row of its field
 * values.
 */
public class DatastoreReader implements Reader {

  public List<Map<String, Value>> read( ImportSource source ) throws ImportException {
    // Hands this reader to the source.
    return source.process( this );
  }

  public List<Map<String, Value>> readFromDatastore( Datastore datastore, String template ) throws ImportException {
    // Both the datastore and the template are required.
    if( datastore == null || template == null ) {
      throw new ImportException( "no datastore or template to import from" );
    }
    List<Map<String, Value>> table = new ArrayList<Map<String, Value>>();
    CollectionDocument documents = datastore.query( Query.create( false, template ) );
    // One row per document; an empty result gives an empty table.
    for( int i = 0; i < documents.getDocumentCount(); i++ ) {
      Document document = documents.getDocument( i );
      Map<String, Value> row = new LinkedHashMap<String, Value>();
      // Columns follow each document's own field names, so rows may hold different columns.
      for( Object name : document.getFieldNames() ) {
        row.put( (String) name, document.getValue( (String) name ) );
      }
      table.add( row );
    }
    return table;
  }

}
