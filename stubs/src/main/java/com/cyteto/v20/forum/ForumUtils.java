// Stand-in for the platform's forum helpers com.cyteto.v20.forum.ForumUtils (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.forum;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.event.DatastoreListener;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import java.util.ArrayList;
import java.util.List;

public class ForumUtils {

   /**
    * Prepares the forum for the REST API at server start: the stand-in store gives every forum entry
    * its id when it is made; from now on each entry stored, changed or deleted keeps the Topic
    * document of its topic (Title) up to date, the summary of the entries under it that the API lists.
    */
   public static void ensureRestability() {
      DatastoreEventManager.getInstance().addListener( new DatastoreListener() {
         public void wasCreated( Document document ) {
            wasChanged( document );
         }
         public void wasChanged( Document document ) {
            if( "ForumEntry".equals( document.getType() ) && document.stringValue( "Topic" ) != null ) {
               keepTopic( document.getApplication(), document.getDatastoreName(), document.stringValue( "Topic" ) );
            }
         }
         public void wasDeleted( Document document ) {
            wasChanged( document );
         }
      } );
   }

   private static void keepTopic( Application application, String datastore, String title ) {
      Query entries = Query.create( true, "ForumEntry" );
      entries.add( Query.exp( "Topic", "=", new Value( title ) ) );
      CollectionDocument under = application.perform( entries, datastore );
      Query topics = Query.create( true, "Topic" );
      topics.add( Query.exp( "Title", "=", new Value( title ) ) );
      CollectionDocument found = application.perform( topics, datastore );
      try {
         if( under.getDocumentCount() == 0 ) {
            if( found.getDocumentCount() > 0 ) {
               found.getDocument( 0 ).delete();
            }
            return;
         }
         Document last = under.getDocument( under.getDocumentCount() - 1 );
         Document topic = found.getDocumentCount() > 0 ? found.getDocument( 0 ) : application.create( datastore, "Topic" );
         topic.setValue( "Title", new Value( title ) );
         topic.setValue( "Size", new Value( under.getDocumentCount() ) );
         topic.setValue( "LastModified", new Value( new DateTime() ) );
         topic.setValue( "LastEntry", last.getKeyValue() );
         topic.setValue( "LastEntryText", new Value( last.stringValue( "Text" ) ) );
         topic.save();
      } catch( DatastoreException ex ) {
         application.log( ex );
      }
   }

   /**
    * The ids of the forum entries written in reply to the given one.
    */
   public static List<String> findChildEntries( Application application, String id ) {
      Query query = Query.create( true, "ForumEntry" );
      query.add( Query.exp( "InReplyTo", "=", new Value( new DocumentLink( "Default", "ForumEntry", new Value( id ) ) ) ) );
      List<String> ids = new ArrayList<String>();
      for( Document entry : application.performQuery( query ) ) {
         ids.add( entry.getKeyValue().stringValue() );
      }
      return ids;
   }

}
