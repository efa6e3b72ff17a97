// Stand-in for the platform's com.cyteto.v20.locale.DocumentCaptionPathProcessor (the platform is
// not available here): translates a dotted field path of a document type into captions.
package com.cyteto.v20.locale;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;

/**
 * Follows a path such as "Unit.CostCenter" from a document type through its link fields and gives
 * the caption of each field on the way, joined by ".".
 */
public class DocumentCaptionPathProcessor {

   private final String type;

   private final Translator translator;

   private final TemplateFactory templates;

   public DocumentCaptionPathProcessor( String type, Translator translator, TemplateFactory templates ) {
      this.type = type;
      this.translator = translator;
      this.templates = templates;
   }

   /**
    * @throws LocalizationException where a field of the path is not in its type, or a field before
    *            the last one links to no document type
    */
   public String translate( Application application, String path ) throws LocalizationException {
      StringBuilder caption = new StringBuilder();
      String current = type;
      String[] fields = path.split( "\\." );
      for( int i = 0; i < fields.length; i++ ) {
         DocumentTemplate template = current == null ? null : templates.getTemplate( application, current );
         DocumentField field = template == null ? null : template.getField( fields[ i ] );
         if( field == null ) {
            throw new LocalizationException( "No field " + fields[ i ] + " in type " + current + " of path " + path );
         }
         if( i > 0 ) {
            caption.append( "." );
         }
         caption.append( translator.getCaption( current, fields[ i ] ) );
         current = field.getAllowedDocumentType();
      }
      return caption.toString();
   }

}
