// Stand-in for the platform's relation along a link field
// com.cyteto.v20.document.relation.LinkRelation (the platform is not available here).
package com.cyteto.v20.document.relation;

import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Relates a document to the documents linked in one of its fields (a link or a list of links).
 */
public class LinkRelation extends Relation {

   private final String linkField;

   public LinkRelation( String name, LocalizedString caption, String recursionField, String linkField,
                        boolean recursive, String datastoreName, String[] contextTypes ) {
      super( name, caption, recursionField, recursive, datastoreName, contextTypes );
      this.linkField = linkField;
   }

   protected List getDirectDocuments( Document context ) throws DatastoreException {
      List result = new ArrayList();
      if( !context.hasValue( linkField ) ) {
         return result;
      }
      for( Iterator i = context.getValue( linkField ).collectionValue().iterator(); i.hasNext(); ) {
         Value value = (Value) i.next();
         if( value.documentLinkValue() != null ) {
            result.add( context.getDatastore().getDocument( value.documentLinkValue() ) );
         }
      }
      return result;
   }

}
