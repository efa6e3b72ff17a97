// Stand-in for Restlet (org.restlet, not served by any registry here): a list of named values,
// here the HTTP headers of a call (names compared without case).
package org.restlet.util;

import java.util.ArrayList;
import java.util.List;

public class Series<T> {

   private final List<String[]> entries = new ArrayList<String[]>();

   public void add( String name, String value ) {
      entries.add( new String[] { name, value } );
   }

   public String getFirstValue( String name ) {
      for( String[] entry : entries ) {
         // Case-insensitive here; Restlet's one-argument getFirstValue matches case.
         if( entry[0].equalsIgnoreCase( name ) ) {
            return entry[1];
         }
      }
      return null;
   }

   /** Each entry as { name, value }, in the order added. */
   public List<String[]> all() {
      return entries;
   }

   protected List<String[]> entries() {
      return entries;
   }

   public int size() {
      return entries.size();
   }

}
