// Stand-in for the platform's relation by query
// com.cyteto.v20.document.relation.NamedQueryRelation (the platform is not available here).
package com.cyteto.v20.document.relation;

import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Relates a document to the documents a query finds. The query is written
 * "idql: Datastore.Type: Field = $Context", where $Context stands for a link to the context
 * document.
 */
public class NamedQueryRelation extends Relation {

   private static final Pattern IDQL =
      Pattern.compile( "\\s*idql:\\s*(\\w+)\\.(\\w+):\\s*(\\w+)\\s*(=|!=)\\s*\\$Context\\s*" );

   private final String query;

   public NamedQueryRelation( String name, LocalizedString caption, String recursionField, String query,
                              boolean recursive, String datastoreName, String[] contextTypes ) {
      super( name, caption, recursionField, recursive, datastoreName, contextTypes );
      this.query = query;
   }

   protected List getDirectDocuments( Document context ) throws DatastoreException {
      Matcher m = IDQL.matcher( query );
      if( !m.matches() ) {
         throw new DatastoreException( "Unsupported relation query: " + query );
      }
      Query q = new Query();
      q.setDocumentType( m.group( 2 ) );
      q.add( Query.exp( m.group( 3 ), m.group( 4 ), new Value( context.createDocumentLink() ) ) );
      CollectionDocument found = context.getDatastore().query( q );
      List result = new ArrayList();
      for( int i = 0; i < found.getDocumentCount(); i++ ) {
         result.add( found.getDocument( i ) );
      }
      return result;
   }

}
