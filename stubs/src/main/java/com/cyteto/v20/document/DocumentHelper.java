// Stand-in for the platform's builder of document type definitions
// com.cyteto.v20.document.DocumentHelper (the platform is not available here).
package com.cyteto.v20.document;

import com.cyteto.v20.application.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a definition document from lines of Name=Value pairs: "DocumentType=X Key=Value ..."
 * names the type (and sets its properties), "FieldName=F Type=FLOAT Caption=... IsKey=1 ..." adds
 * a field with its properties.
 */
public class DocumentHelper {

   public static final String DOCUMENT_TYPE = "DocumentType";

   private final List<String[]> lines = new ArrayList<String[]>();

   public DocumentHelper() {
   }

   /**
    * Adds one line.
    *
    * @throws DuplicateValueException when the line defines a field already defined
    */
   public void put( String line ) throws DuplicateValueException {
      String[] pairs = line.trim().split( "\\s+" );
      String fieldName = value( pairs, "FieldName" );
      if( fieldName != null ) {
         for( String[] old : lines ) {
            if( fieldName.equals( value( old, "FieldName" ) ) ) {
               throw new DuplicateValueException( "Field " + fieldName + " defined twice" );
            }
         }
      }
      lines.add( pairs );
   }

   private static String value( String[] pairs, String key ) {
      for( String pair : pairs ) {
         int eq = pair.indexOf( '=' );
         if( eq > 0 && pair.substring( 0, eq ).equals( key ) ) {
            return pair.substring( eq + 1 );
         }
      }
      return null;
   }

   /**
    * The definition document of the lines put so far.
    */
   public Document getDocument( Application application ) {
      Document definition = new DocumentImpl( application );
      definition.setType( "DocumentTemplate" );
      for( String[] pairs : lines ) {
         String fieldName = value( pairs, "FieldName" );
         for( String pair : pairs ) {
            int eq = pair.indexOf( '=' );
            if( eq <= 0 ) {
               continue;
            }
            String key = pair.substring( 0, eq );
            String value = pair.substring( eq + 1 );
            if( fieldName != null ) {
               if( !key.equals( "FieldName" ) ) {
                  definition.setProperty( fieldName, key, value );
               }
            }
            else if( key.equals( DOCUMENT_TYPE ) ) {
               definition.setValue( DOCUMENT_TYPE, new Value( value ) );
            }
            else {
               definition.setProperty( key, value );
            }
         }
         if( fieldName != null ) {
            // the field holds its FieldValue read as its Type
            definition.setValue( fieldName, new Value( value( pairs, "FieldValue" ),
               com.cyteto.v20.document.template.impl.TemplateValues.type( value( pairs, "Type" ) ) ) );
         }
      }
      return definition;
   }

}
