// Stand-in for the platform's document helpers com.cyteto.v20.document.util.DocumentUtils (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.document.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;

public class DocumentUtils {

   /**
    * The value of the field as shown to the user: a link as the caption of the linked document,
    * a text through the application's captions of the field, anything else as its text.
    */
   public static String formatAndLocalize( Application application, Value value, DocumentField field ) {
      if( value == null || value.isNull() ) {
         return "";
      }
      DocumentLink link = value.documentLinkValue();
      if( link != null ) {
         return application.getCaption( link );
      }
      if( value.getType() == Value.TYPE_STRING && field != null ) {
         String caption = application.getCaption( field.getName(), value.stringValue() );
         return caption == null ? value.stringValue() : caption;
      }
      return value.toString();
   }

}
