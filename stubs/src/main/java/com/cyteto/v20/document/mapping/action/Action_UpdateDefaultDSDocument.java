// Stand-in for the platform's com.cyteto.v20.document.mapping.action.Action_UpdateDefaultDSDocument
// (the platform is not available here).
package com.cyteto.v20.document.mapping.action;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.mapping.processor.MappingEntity;
import com.cyteto.v20.document.mapping.processor.TemplateMappingProcessor;
import com.cyteto.v20.document.mapping.processor.TemplateMappingProcessorException;

import java.util.Map;

/**
 * Copies the mapped fields of the record into the default document (not saved); gives the
 * document where a value changed, else null.
 */
public class Action_UpdateDefaultDSDocument implements MappingActionExecuter {

   private final Document customDocument;

   private final Document defaultDocument;

   private final TemplateMappingProcessor processor;

   public Action_UpdateDefaultDSDocument( Document customDocument, Document defaultDocument, TemplateMappingProcessor processor ) {
      this.customDocument = customDocument;
      this.defaultDocument = defaultDocument;
      this.processor = processor;
   }

   public Document execute() throws TemplateMappingProcessorException {
      MappingEntity entity = processor.getMappingEntity( customDocument.getType(), true );
      boolean changed = false;
      for( Map.Entry<String, String> field : entity.getFields().entrySet() ) {
         Value value = customDocument.getValue( field.getKey() );
         Value old = defaultDocument.hasValue( field.getValue() ) ? defaultDocument.getValue( field.getValue() ) : null;
         if( old == null || !String.valueOf( old.stringValue() ).equals( String.valueOf( value.stringValue() ) ) ) {
            defaultDocument.setValue( field.getValue(), value );
            changed = true;
         }
      }
      return changed ? defaultDocument : null;
   }

}
