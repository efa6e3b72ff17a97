// Stand-in for the platform's com.cyteto.v20.util.collections.PrettyPrinter (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util.collections;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Prints nested maps and collections one entry a line, indented by depth; map keys sorted by
 * their text.
 */
public class PrettyPrinter {

   public void print( Object object, PrintWriter out, int indent ) {
      if ( object instanceof Map ) {
         Map<String, Map.Entry<?, ?>> sorted = new TreeMap<String, Map.Entry<?, ?>>();
         for ( Map.Entry<?, ?> entry : ( (Map<?, ?>) object ).entrySet() )
            sorted.put( String.valueOf( entry.getKey() ), entry );
         for ( Map.Entry<String, Map.Entry<?, ?>> entry : sorted.entrySet() ) {
            Object value = entry.getValue().getValue();
            if ( value instanceof Map || value instanceof Collection ) {
               out.println( pad( indent ) + entry.getKey() + ":" );
               print( value, out, indent + 1 );
            }
            else
               out.println( pad( indent ) + entry.getKey() + " = " + value );
         }
      }
      else if ( object instanceof Collection ) {
         for ( Object item : (Collection<?>) object )
            print( item, out, indent );
      }
      else
         out.println( pad( indent ) + object );
      out.flush();
   }

   private static String pad( int indent ) {
      StringBuilder pad = new StringBuilder();
      for ( int i = 0; i < indent; i++ )
         pad.append( "   " );
      return pad.toString();
   }

}
