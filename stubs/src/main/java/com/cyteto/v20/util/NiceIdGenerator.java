// Stand-in for the platform's com.cyteto.v20.util.NiceIdGenerator (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Readable unique ids from the current time, e.g. "20240131-235959-001"; ids of one generator
 * sort in the order they were made.
 */
public class NiceIdGenerator {

   private String last = "";
   private int counter = 0;

   public synchronized String newId() {
      String time = new SimpleDateFormat( "yyyyMMdd-HHmmss" ).format( new Date() );
      if( time.equals( last ) ) {
         counter++;
      } else {
         last = time;
         counter = 0;
      }
      return time + "-" + String.format( "%03d", counter );
   }

}
