/*
 * Validates documents and collects the ones that cannot be saved. The collection form drops
 * duplicates by hashCode, keeps first-seen order, and runs the single-document form on each, which
 * calls the document's own validate and then the validateDocument hook that subclasses may
 * override.
 */
package de.norvovex.importer;

import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidity;

import java.util.LinkedHashMap;
import java.util.Map;

public class Validator {
  
  public final CollectionDocument validate( final CollectionDocument items ) {
    CollectionDocument invalid = new CollectionDocument( items.getApplication() );
    Map<Integer,Document> invalidSet = new LinkedHashMap<Integer,Document>();
    // Two documents with equal hash codes share one slot, so the later one is validated in the
    // earlier one's position.
    for( Document doc : items ) invalidSet.put( doc.hashCode(), doc );
    for( Document item : invalidSet.values() ) {
      validate( item );
      DocumentValidity validity = item.getValidity();
      // A document with null validity counts as saveable.
      if( validity != null && ! validity.isSaveable() ) {
        invalid.addDocument( item );
      }
    }
    return invalid;
  }
  
  public final void validate( Document item ) {
    item.validate();
    validateDocument( item );
  }
  
  protected void validateDocument( Document item ) {}

}
