// Stand-in for Restlet (org.restlet, not served by any registry here): the query parameters of a
// call; a name may come more than once.
package org.restlet.data;

import java.util.ArrayList;
import java.util.List;

import org.restlet.util.Series;

public class Form extends Series<Object> {

   /** The first value of the name (names differ by case). */
   @Override
   public String getFirstValue( String name ) {
      String[] values = getValuesArray( name );
      return values.length == 0 ? null : values[0];
   }

   public String[] getValuesArray( String name ) {
      List<String> values = new ArrayList<String>();
      for( String[] entry : entries() ) {
         if( entry[0].equals( name ) ) {
            values.add( entry[1] );
         }
      }
      return values.toArray( new String[values.size()] );
   }

}
