// Stand-in for the platform's com.cyteto.v20.document.importProcessor.TMPBasedImportProcessor (the
// platform is not available here): imports the records of a mapping datastore into the default
// datastore by the mappings of its TemplateMappingProcessor.
package com.cyteto.v20.document.importProcessor;

import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.MappingEnabledDatastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.mapping.keyMapper.BaseTemplateKeyMapper;
import com.cyteto.v20.document.mapping.processor.MappingEntity;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Each record of a mapped type is matched by the type's key mapper to a document of the default
 * datastore (among all of its default type); a matched document is updated, else a new one is
 * added, with the mapped fields of the record. Records that fail are logged and counted;
 * stopImport reports them as an ImportException.
 */
public abstract class TMPBasedImportProcessor implements DocumentImportProcessor {

   protected final Datastore defaultDatastore;

   protected final MappingEnabledDatastore importDatastore;

   protected final Logger logger;

   private int added;

   private int updated;

   private int failed;

   public TMPBasedImportProcessor( Datastore defaultDatastore, MappingEnabledDatastore importDatastore, Logger logger ) {
      this.defaultDatastore = defaultDatastore;
      this.importDatastore = importDatastore;
      this.logger = logger;
   }

   protected void startImport() {
      added = 0;
      updated = 0;
      failed = 0;
      logger.info( "Import from " + importDatastore.getName() + " into " + defaultDatastore.getName() );
   }

   protected void updateOrAdd() throws ImportException {
      for( MappingEntity entity : importDatastore.getTemplateMappingProcessor().getMappingEntities() ) {
         BaseTemplateKeyMapper keyMapper;
         try {
            keyMapper = (BaseTemplateKeyMapper) Class.forName( entity.getKeyMapperClass() )
               .getConstructor( Datastore.class, MappingEnabledDatastore.class )
               .newInstance( defaultDatastore, importDatastore );
         }
         catch( ReflectiveOperationException e ) {
            throw new ImportException( "Cannot create key mapper " + entity.getKeyMapperClass() + ": " + e );
         }
         CollectionDocument candidates = defaultDatastore.query( query( entity.getDefaultDSTemplateName() ) );
         for( Document record : importDatastore.query( query( entity.getCustomDSTemplateName() ) ) ) {
            try {
               Document target = keyMapper.identifyDefaultDSDocument( record, candidates );
               boolean add = target == null;
               if( add ) {
                  target = defaultDatastore.getApplication().create( defaultDatastore, entity.getDefaultDSTemplateName() );
               }
               for( Map.Entry<String, String> field : entity.getFields().entrySet() ) {
                  target.setValue( field.getValue(), record.getValue( field.getKey() ) );
               }
               target.save();
               if( add ) {
                  candidates.addDocument( target );
                  added++;
               }
               else {
                  updated++;
               }
            }
            catch( Exception e ) {
               failed++;
               logger.error( record.getType() + " " + record.getKeyValue() + ": " + e.getMessage() );
            }
         }
      }
   }

   protected void stopImport() throws ImportException {
      logger.info( "Import done: " + added + " added, " + updated + " updated, " + failed + " failed" );
      if( failed > 0 ) {
         throw new ImportException( failed + " records could not be imported" );
      }
   }

   private static Query query( String type ) {
      Query query = new Query();
      query.setDocumentType( type );
      query.setAccessControl( false );
      return query;
   }

}
