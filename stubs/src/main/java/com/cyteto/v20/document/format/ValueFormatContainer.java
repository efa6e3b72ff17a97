// Stand-in for the platform's registry of field looks
// com.cyteto.v20.document.format.ValueFormatContainer (the platform is not available here).
package com.cyteto.v20.document.format;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.template.DocumentTemplate;

import java.util.HashMap;
import java.util.Map;

/**
 * The conditional looks set for fields of document types.
 */
public class ValueFormatContainer {

   private static final ValueFormatContainer INSTANCE = new ValueFormatContainer();

   private final Map<String, ValueBasedFormats> formats = new HashMap<String, ValueBasedFormats>();

   private ValueFormatContainer() {
   }

   public static ValueFormatContainer getInstance() {
      return INSTANCE;
   }

   /**
    * The looks set for the field of the type (none where none are set), or null without a type.
    */
   public synchronized ValueBasedFormats getVisualFormat( Application application, DocumentTemplate template, String field ) {
      if( template == null ) {
         return null;
      }
      ValueBasedFormats set = formats.get( template.getType() + "." + field );
      return set != null ? set : new ValueBasedFormatsImpl();
   }

}
