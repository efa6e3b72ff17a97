// Stand-in for the platform's com.cyteto.v20.thirdparty.datev.DatevManager (the platform's DATEV
// interface is not available here): the DATEV export directory of one consultant, holding its KNE set
// (the data files and their index file). Holds only the members the project calls.
package com.cyteto.v20.thirdparty.datev;

import com.cyteto.v20.thirdparty.datev.kne.KneSet;

import java.io.File;
import java.io.IOException;

public class DatevManager {

   private final KneSet kneSet;

   /** Opens the set in the directory (created if missing), with the data files written there before. */
   public DatevManager( File directory, int consultantNumber, String consultantName ) throws IOException {
      kneSet = new KneSet( directory, consultantNumber, consultantName );
   }

   public KneSet getKneSet() {
      return kneSet;
   }

}
