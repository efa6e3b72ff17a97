// Stand-in for the platform's consolidator (not in this repository): the consolidators' settings.
package com.cyteto.v20.consolidator2;

public class ConsolidatorConfig {

   private static ConsolidatorConfig instance;

   public static synchronized ConsolidatorConfig getInstance() {
      if( instance == null ) {
         instance = new ConsolidatorConfig();
      }
      return instance;
   }
}
