// Stand-in for the platform's com.cyteto.v20.thirdparty.datev.kne.KneDataFile (the platform's DATEV
// interface is not available here): one data file of a KNE set, a record (booking) a line. Holds only
// the members the project calls.
package com.cyteto.v20.thirdparty.datev.kne;

import java.util.ArrayList;
import java.util.List;

public class KneDataFile {

   private final int number;
   private final List<String> records;

   KneDataFile( int number, List<String> records ) {
      this.number = number;
      this.records = new ArrayList<String>( records );
   }

   static String name( int number ) {
      return "ED" + String.format( "%05d", number );
   }

   /** The file name, ED00001 for the first file. */
   public String getName() {
      return name( number );
   }

   /** Adds a record (booking) after the last one. */
   public void add( String record ) {
      records.add( record );
   }

   public List<String> getRecords() {
      return records;
   }

}
