// Stand-in for the platform's com.cyteto.v20.locale.CategorizedTranslations (the platform is not
// available here): value translations by category, read from a settings document. Each list field
// of the document is a category named after the field; its entries "outer=inner" translate an outer
// value (e.g. of an imported file) into the inner one and back. Holds only the members the project
// calls.
package com.cyteto.v20.locale;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class CategorizedTranslations {

   /** The translations of the document's categories: category to {in, out} maps. */
   public static Hashtable createTranslations( Document config ) {
      Hashtable<String, Map<String, String>[]> translations = new Hashtable<String, Map<String, String>[]>();
      for( Object name : config.getFieldNames() ) {
         String field = (String) name;
         Value value = config.getValue( field );
         if( value.getType() != Value.TYPE_COLLECTION || value.isNull() ) {
            continue;
         }
         @SuppressWarnings( "unchecked" )
         Map<String, String>[] maps = new Map[] { new HashMap<String, String>(), new HashMap<String, String>() };
         ValueList entries = value.collectionValue();
         for( int i = 0; i < entries.size(); i++ ) {
            String entry = entries.get( i ).stringValue();
            int eq = entry == null ? -1 : entry.indexOf( '=' );
            if( eq > 0 ) {
               maps[0].put( entry.substring( 0, eq ), entry.substring( eq + 1 ) );
               maps[1].put( entry.substring( eq + 1 ), entry.substring( 0, eq ) );
            }
         }
         translations.put( field, maps );
      }
      return translations;
   }

   /** Whether the category translates the value (in: outer to inner, else inner to outer). */
   public static boolean hasTranslation( Hashtable translations, String category, String value, boolean in ) {
      Map<String, String>[] maps = maps( translations, category );
      return maps != null && maps[in ? 0 : 1].containsKey( value );
   }

   public static String translate( Hashtable translations, String category, String value, boolean in ) {
      Map<String, String>[] maps = maps( translations, category );
      return maps == null ? null : maps[in ? 0 : 1].get( value );
   }

   @SuppressWarnings( "unchecked" )
   private static Map<String, String>[] maps( Hashtable translations, String category ) {
      return translations == null ? null : (Map<String, String>[]) translations.get( category );
   }

}
