// Stand-in for the platform's com.cyteto.v20.document.mapping.action.Action_AddDefaultDSDocument
// (the platform is not available here).
package com.cyteto.v20.document.mapping.action;

import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.mapping.processor.MappingEntity;
import com.cyteto.v20.document.mapping.processor.TemplateMappingProcessor;
import com.cyteto.v20.document.mapping.processor.TemplateMappingProcessorException;

import java.util.Map;

/**
 * A new document of the default datastore (not saved) of the record's mapped type, holding the
 * record's mapped fields.
 */
public class Action_AddDefaultDSDocument implements MappingActionExecuter {

   private final Document customDocument;

   private final TemplateMappingProcessor processor;

   public Action_AddDefaultDSDocument( Document customDocument, TemplateMappingProcessor processor ) {
      this.customDocument = customDocument;
      this.processor = processor;
   }

   public Document execute() throws TemplateMappingProcessorException {
      MappingEntity entity = processor.getMappingEntity( customDocument.getType(), true );
      Datastore datastore = customDocument.getApplication().getDefaultDatastore();
      Document document = datastore.getApplication().create( datastore, entity.getDefaultDSTemplateName() );
      for( Map.Entry<String, String> field : entity.getFields().entrySet() ) {
         document.setValue( field.getValue(), customDocument.getValue( field.getKey() ) );
      }
      return document;
   }

}
