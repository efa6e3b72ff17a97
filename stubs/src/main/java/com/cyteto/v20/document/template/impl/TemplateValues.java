// Stand-in helper of the platform's templates (the platform is not available here): the value type
// names of template definitions and the reading of values from text.
package com.cyteto.v20.document.template.impl;

import com.cyteto.v20.document.Value;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class TemplateValues {

   private TemplateValues() {
   }

   /**
    * The value type (Value.TYPE_...) for a type name of a template definition; FLOAT, MONEY and
    * DURATION are numbers.
    */
   public static byte type( String name ) {
      String n = name == null ? "STRING" : name.toUpperCase();
      if( n.equals( "INTEGER" ) || n.equals( "INT" ) || n.equals( "LONG" ) ) {
         return Value.TYPE_INT;
      }
      if( n.equals( "FLOAT" ) || n.equals( "DOUBLE" ) || n.equals( "MONEY" ) || n.equals( "DURATION" ) ) {
         return Value.TYPE_DOUBLE;
      }
      if( n.equals( "BOOLEAN" ) ) {
         return Value.TYPE_BOOLEAN;
      }
      if( n.equals( "DATE" ) ) {
         return Value.TYPE_DATE;
      }
      if( n.equals( "DATETIME" ) || n.equals( "TIME" ) ) {
         return Value.TYPE_DATETIME;
      }
      if( n.equals( "TEXT" ) ) {
         return Value.TYPE_TEXT;
      }
      if( n.equals( "COLLECTION" ) ) {
         return Value.TYPE_COLLECTION;
      }
      if( n.equals( "DOCUMENT_LINK" ) ) {
         return Value.TYPE_DOCUMENT_LINK;
      }
      return Value.TYPE_STRING;
   }

   /**
    * The value of the given type written as text (numbers with . or ,; dates as yyyy-MM-dd or
    * dd.MM.yyyy); an empty value when the text does not fit.
    */
   static Value parse( byte type, String text ) {
      if( text == null || text.trim().length() == 0 ) {
         return new Value( type );
      }
      String t = text.trim();
      try {
         switch( type ) {
            case Value.TYPE_INT:
               return new Value( Long.parseLong( t ) );
            case Value.TYPE_DOUBLE:
               return new Value( Double.parseDouble( t.replace( ',', '.' ) ) );
            case Value.TYPE_BOOLEAN:
               return new Value( Value.toBoolean( t ) );
            case Value.TYPE_DATE:
            case Value.TYPE_DATETIME:
               String pattern = t.indexOf( '.' ) > 0 ? "dd.MM.yyyy" : "yyyy-MM-dd";
               return new Value( new SimpleDateFormat( pattern ).parse( t ), type );
            default:
               return new Value( t );
         }
      }
      catch( NumberFormatException ex ) {
         return new Value( type );
      }
      catch( ParseException ex ) {
         return new Value( type );
      }
   }

}
