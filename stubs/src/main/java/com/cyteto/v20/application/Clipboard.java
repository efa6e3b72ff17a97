// Stand-in for the platform's com.cyteto.v20.application.Clipboard (the platform is not available
// here): the links of the documents a user put aside. The personal clipboard is kept in a stored
// document of type "Clipboard" (key: the user's name, links in "Documents"). Holds only the members
// the project calls.
package com.cyteto.v20.application;

import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

public class Clipboard extends ValueList {

   private final Application application;

   private final String owner;

   /** The stored clipboard of the owner (empty when none is stored yet). */
   public Clipboard( Application application, String owner ) {
      this.application = application;
      this.owner = owner;
      Document stored = find();
      if( stored != null ) {
         addAll( stored.collectionValue( "Documents" ) );
      }
   }

   /** Puts the document on the clipboard and stores the clipboard. */
   public void addAndSave( Document document ) throws DatastoreException, ApplicationException {
      add( new Value( document.createDocumentLink() ) );
      Document stored = find();
      if( stored == null ) {
         stored = new Document( application );
         stored.setType( "Clipboard" );
         stored.setValue( "Clipboard", new Value( owner ) );
      }
      stored.setValue( "Documents", new Value( new ValueList( this ) ) );
      stored.save( true );
   }

   private Document find() {
      Query query = Query.create( false, "Clipboard" );
      query.add( Query.exp( "Clipboard", "=", new Value( owner ) ) );
      CollectionDocument found = application.perform( query );
      return found.getDocumentCount() == 0 ? null : found.getDocument( 0 );
   }

}
