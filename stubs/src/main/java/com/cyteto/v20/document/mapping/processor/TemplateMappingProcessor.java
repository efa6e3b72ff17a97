// Stand-in for the platform's com.cyteto.v20.document.mapping.processor.TemplateMappingProcessor
// (the platform is not available here): the type mappings of a mapping datastore.
package com.cyteto.v20.document.mapping.processor;

import java.util.ArrayList;
import java.util.List;

public class TemplateMappingProcessor {

   private final List<MappingEntity> entities;

   public TemplateMappingProcessor( List<MappingEntity> entities ) {
      this.entities = new ArrayList<MappingEntity>( entities );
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
