// Stand-in for the platform's com.cyteto.v20.document.diff.DocumentSnapshot (the platform is not
// available here): the values of a document at one moment, to find the fields changed since.
// Holds only the members the project calls.
package com.cyteto.v20.document.diff;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentSnapshot {

   private final Map<String, Value> values = new LinkedHashMap<String, Value>();

   public DocumentSnapshot( Document document ) {
      for( int i = 0; i < document.size(); i++ ) {
         Value value = document.getValue( i );
         values.put( document.getName( i ), value == null ? null : new Value( value ) );
      }
   }

   /**
    * The fields whose value differs in the other snapshot, or that only one of them has.
    */
   public Collection<String> getChangedFields( DocumentSnapshot other ) {
      Collection<String> result = new ArrayList<String>();
      for( Map.Entry<String, Value> entry : values.entrySet() ) {
         Value otherValue = other.values.get( entry.getKey() );
         if( !other.values.containsKey( entry.getKey() ) || !equal( entry.getValue(), otherValue ) ) {
            result.add( entry.getKey() );
         }
      }
      for( String name : other.values.keySet() ) {
         if( !values.containsKey( name ) ) {
            result.add( name );
         }
      }
      return result;
   }

   private static boolean equal( Value a, Value b ) {
      return a == null ? b == null : a.equals( b );
   }

}
