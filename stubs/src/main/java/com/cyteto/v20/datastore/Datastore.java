// Stand-in for the platform's document store com.cyteto.v20.datastore.Datastore (the platform is
// not available here). Holds only the members the project calls.
package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

/**
 * A named store of documents: documents go in by insert/update, come back by link or by query.
 */
public interface Datastore {

   public String getName();

   /**
    * The application the datastore belongs to.
    */
   public Application getApplication();

   /**
    * The stored document the link points at.
    *
    * @throws DataNotFoundException when nothing is stored under the link
    */
   public Document getDocument( DocumentLink link ) throws DatastoreException;

   public void insert( Document document ) throws DatastoreException;

   public void update( Document document ) throws DatastoreException;

   public void delete( Document document ) throws DatastoreException;

   /**
    * The stored documents of the query's type that meet all its expressions.
    */
   public CollectionDocument query( Query query );

   /**
    * Hands each document the query finds to the iterator until it returns false.
    */
   public default void query( Query query, QueryIterator iterator ) {
      for( Document document : query( query ) ) {
         if( !iterator.iterate( document, query.getAccessControl() ) ) {
            break;
         }
      }
   }

   /**
    * Whether saving and deleting documents runs the actions (listeners) of their types.
    */
   public void activateActions( boolean active );

   public boolean actionsActivated();

   /**
    * Turns the actions off until the returned StopEvents is restarted.
    */
   public StopEvents stopEvents();

}
