// Stand-in for the platform's value format of a template field
// com.cyteto.v20.document.TemplateBasedValueFormat (the platform is not available here).
package com.cyteto.v20.document;

import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.Translator;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats and reads the values of one field of a document type by the field's value type: dates
 * as dd.MM.yyyy, numbers with two decimals, links by their key.
 */
public class TemplateBasedValueFormat implements ValueFormat {

   private final DocumentTemplate template;
   private final String field;

   /** A format that goes by each value's own type. */
   public TemplateBasedValueFormat() {
      this( null, null );
   }

   public TemplateBasedValueFormat( DocumentTemplate template, String field ) {
      this.template = template;
      this.field = field;
   }

   private byte type( Value value ) {
      return template != null && template.has( field ) ? template.getType( field ) : value.getType();
   }

   public String format( Translator translator, Value value ) {
      if( value == null || value.isNull() ) {
         return "";
      }
      switch( type( value ) ) {
         case Value.TYPE_DATE:
            return new SimpleDateFormat( "dd.MM.yyyy" ).format( value.dateValue().getTime() );
         case Value.TYPE_DATETIME:
            return new SimpleDateFormat( "dd.MM.yyyy HH:mm" ).format( value.dateValue().getTime() );
         case Value.TYPE_DOUBLE:
            return new DecimalFormat( "0.00", DecimalFormatSymbols.getInstance( Locale.GERMANY ) ).format( value.doubleValue() );
         case Value.TYPE_DOCUMENT_LINK:
            return value.documentLinkValue().getKey().toString();
         default:
            return value.toString();
      }
   }

   public Value parse( Translator translator, String userInput, int rowIndex ) {
      byte type = type( new Value( Value.TYPE_STRING ) );
      if( userInput == null || userInput.trim().length() == 0 ) {
         return new Value( type );
      }
      String text = userInput.trim();
      try {
         switch( type ) {
            case Value.TYPE_DATE:
            case Value.TYPE_DATETIME:
               Date date = new SimpleDateFormat( type == Value.TYPE_DATE ? "dd.MM.yyyy" : "dd.MM.yyyy HH:mm" ).parse( text );
               return new Value( date, type );
            case Value.TYPE_DOUBLE:
               return new Value( Double.parseDouble( text.replace( ".", "" ).replace( ',', '.' ) ) );
            case Value.TYPE_INT:
               return new Value( Long.parseLong( text ) );
            default:
               return new Value( text );
         }
      }
      catch( Exception ex ) {
         return new Value( type );
      }
   }

}
