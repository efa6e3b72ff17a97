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
    * Hands the documents the query finds to the iterator one by one, until it returns false.
    */
   public default void query( Query query, QueryIterator iterator ) {
      for( Document document : query( query ).toList() ) {
         if( !iterator.iterate( document, true ) ) {
            break;
         }
      }
   }

   /**
    * Deletes the document; the reason (e.g. "Shredder") names who deletes it.
    */
   public default void delete( Document document, String reason ) throws DatastoreException {
      delete( document );
   }

   /**
    * Whether the query finds at least one stored document.
    */
   public default boolean hasResult( Query query ) {
      return query( query ).getDocumentCount() > 0;
   }

   /**
    * Whether saving and deleting documents runs the actions (listeners) of their types.
    */
   public void activateActions( boolean active );

   public boolean actionsActivated();

   /**
    * Another instance on the same stored data. Queries here keep no cursor between calls, so the
    * same instance serves.
    */
   public default Datastore newInstance() {
      return this;
   }

   /**
    * Turns the actions off until the returned StopEvents is restarted.
    */
   public StopEvents stopEvents();

   /**
    * Hands the iterator the fields' values of each document the query finds, in the store's order,
    * until it asks to stop.
    */
   public default void find( Query query, FindFields fields, FindIterator iterator ) {
      for( com.cyteto.v20.document.Document document : query( query ).toList() ) {
         java.util.Map<String, com.cyteto.v20.document.Value> values = new java.util.HashMap<String, com.cyteto.v20.document.Value>();
         for( java.util.Map.Entry<String, Byte> field : fields.getFields().entrySet() ) {
            values.put( field.getKey(), document.has( field.getKey() ) ? document.getValue( field.getKey() )
               : new com.cyteto.v20.document.Value( field.getValue().byteValue() ) );
         }
         if( iterator.iterate( new FindRow( values ) ) == IteratorControl.STOP ) {
            break;
         }
      }
   }

   /** The store's settings: the stand-in stores keep every type in one table, with no structure to check. */
   /**
    * The document types of this datastore, as the templates registered under its name.
    */
   public default com.cyteto.v20.document.template.TemplateFactory getTemplateContainer() {
      return ( application, type ) -> com.cyteto.v20.document.template.Templates.getTemplate( application, getName(), type );
   }

   public default DatastoreConfig getConfig() {
      return new DatastoreConfig( false );
   }

   /** Brings the store's structure in line with the templates (create, drop what is left over). */
   public default void checkStructure( boolean create, boolean drop ) {
   }

   /**
    * Deletes every stored document of the client in this datastore (each datastore of the stand-in
    * host holds the data of one client): the documents of each type the datastore's templates name.
    */
   public default void deleteClientData( com.cyteto.v20.multiclient.Client client ) throws DatastoreException {
      for( com.cyteto.v20.document.template.DocumentTemplate template
         : com.cyteto.v20.document.template.Templates.getTemplates( getApplication(), getName() ) ) {
         Query query = Query.create( false, template.getType() );
         CollectionDocument documents = query( query );
         for( int i = 0; i < documents.getDocumentCount(); i++ ) {
            delete( documents.getDocument( i ) );
         }
      }
   }

}
