// Stand-in for the platform's com.cyteto.v20.document.mapping.processor.TemplateMappingProcessor
// (the platform is not available here): the type mappings of a mapping datastore.
package com.cyteto.v20.document.mapping.processor;

import java.util.ArrayList;
import java.util.List;

public class TemplateMappingProcessor {

   private final List<MappingEntity> entities;

   private com.cyteto.v20.datastore.MappingEnabledDatastore customDatastore;

   private org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger( "mapping" );

   public TemplateMappingProcessor( List<MappingEntity> entities ) {
      this.entities = new ArrayList<MappingEntity>( entities );
   }

   /** Set by the mapping datastore the processor belongs to. */
   public void setCustomDatastore( com.cyteto.v20.datastore.MappingEnabledDatastore customDatastore ) {
      this.customDatastore = customDatastore;
   }

   /** The mapping logs to that logger (of the caller's class) from now on. */
   public void setLogger( Class<?> caller, org.apache.log4j.Logger logger ) {
      this.logger = logger;
   }

   public org.apache.log4j.Logger getLogger() {
      return logger;
   }

   /**
    * The key mapper of the mapping: an instance of its key mapper class over the application's
    * default datastore and the mapping datastore.
    */
   public com.cyteto.v20.document.mapping.keyMapper.BaseTemplateKeyMapper getKeyMapper( MappingEntity entity )
         throws TemplateMappingProcessorException {
      try {
         return (com.cyteto.v20.document.mapping.keyMapper.BaseTemplateKeyMapper) Class.forName( entity.getKeyMapperClass() )
            .getConstructor( com.cyteto.v20.datastore.Datastore.class, com.cyteto.v20.datastore.MappingEnabledDatastore.class )
            .newInstance( customDatastore.getApplication().getDefaultDatastore(), customDatastore );
      }
      catch( ReflectiveOperationException e ) {
         throw new TemplateMappingProcessorException( "Cannot create key mapper " + entity.getKeyMapperClass() + ": " + e );
      }
   }

   /** The record among the candidates the default document stands for, null for none. */
   public com.cyteto.v20.document.Document findCustomDSDocument( com.cyteto.v20.document.Document defaultDocument,
         com.cyteto.v20.document.CollectionDocument candidates ) throws TemplateMappingProcessorException {
      try {
         return getKeyMapper( getMappingEntity( defaultDocument.getType(), false ) ).identifyCustomDSDocument( defaultDocument, candidates );
      }
      catch( com.cyteto.v20.document.mapping.keyMapper.TemplateKeyMappingException e ) {
         throw new TemplateMappingProcessorException( e.getMessage() );
      }
   }

   /** The default document among the candidates the record stands for, null for none. */
   public com.cyteto.v20.document.Document findDefaultDSDocument( com.cyteto.v20.document.Document customDocument,
         com.cyteto.v20.document.CollectionDocument candidates ) throws TemplateMappingProcessorException {
      try {
         return getKeyMapper( getMappingEntity( customDocument.getType(), true ) ).identifyDefaultDSDocument( customDocument, candidates );
      }
      catch( com.cyteto.v20.document.mapping.keyMapper.TemplateKeyMappingException e ) {
         throw new TemplateMappingProcessorException( e.getMessage() );
      }
   }

   public List<MappingEntity> getMappingEntities() {
      return entities;
   }

   /**
    * The mapping of the type: of the custom (mapping datastore's) type where custom, else of the
    * default datastore's type.
    *
    * @throws TemplateMappingProcessorException where no mapping has that type
    */
   public MappingEntity getMappingEntity( String type, boolean custom ) throws TemplateMappingProcessorException {
      for( MappingEntity entity : entities ) {
         if( type.equals( custom ? entity.getCustomDSTemplateName() : entity.getDefaultDSTemplateName() ) ) {
            return entity;
         }
      }
      throw new TemplateMappingProcessorException( "No mapping of type " + type );
   }

}
