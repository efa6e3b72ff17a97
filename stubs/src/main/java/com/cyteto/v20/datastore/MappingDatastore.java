// Stand-in for the platform's mapping datastores (the platform is not available here): a source
// datastore (e.g. SQL or CSV) whose records are mapped onto the documents of the default datastore
// by the mappings of its TemplateMappingProcessor.
package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.mapping.processor.TemplateMappingProcessor;

/**
 * Reads and writes through the source datastore; names itself as the source does.
 */
public class MappingDatastore implements MappingEnabledDatastore {

   private final Datastore source;

   private final TemplateMappingProcessor processor;

   public MappingDatastore( Datastore source, TemplateMappingProcessor processor ) {
      this.source = source;
      this.processor = processor;
      processor.setCustomDatastore( this );
   }

   public TemplateMappingProcessor getTemplateMappingProcessor() {
      return processor;
   }

   public String getName() {
      return source.getName();
   }

   public Application getApplication() {
      return source.getApplication();
   }

   public Document getDocument( DocumentLink link ) throws DatastoreException {
      return source.getDocument( link );
   }

   public void insert( Document document ) throws DatastoreException {
      source.insert( document );
   }

   public void update( Document document ) throws DatastoreException {
      source.update( document );
   }

   public void delete( Document document ) throws DatastoreException {
      source.delete( document );
   }

   public void activateActions( boolean active ) {
      source.activateActions( active );
   }

   public boolean actionsActivated() {
      return source.actionsActivated();
   }

   public StopEvents stopEvents() {
      return source.stopEvents();
   }

   public CollectionDocument query( Query query ) {
      return source.query( query );
   }

}
