// Stand-in for the platform's mapping of one document type onto another (the platform is not
// available here).
package com.cyteto.v20.document.mapping.processor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One type of the mapping datastore (custom type), the type of the default datastore its records
 * become, the fields copied (custom field to default field) and the key mapper class that finds
 * the default document a record stands for.
 */
public class MappingEntity {

   private final String customDSTemplateName;

   private final String defaultDSTemplateName;

   private final String keyMapperClass;

   private final Map<String, String> fields;

   public MappingEntity( String customDSTemplateName, String defaultDSTemplateName, String keyMapperClass,
         Map<String, String> fields ) {
      this.customDSTemplateName = customDSTemplateName;
      this.defaultDSTemplateName = defaultDSTemplateName;
      this.keyMapperClass = keyMapperClass;
      this.fields = new LinkedHashMap<String, String>( fields );
   }

   public String getCustomDSTemplateName() {
      return customDSTemplateName;
   }

   public String getDefaultDSTemplateName() {
      return defaultDSTemplateName;
   }

   public String getKeyMapperClass() {
      return keyMapperClass;
   }

   /** The fields copied: custom field name to default field name. */
   public Map<String, String> getFields() {
      return fields;
   }

}
