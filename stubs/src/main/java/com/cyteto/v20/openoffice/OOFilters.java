// Stand-in for the platform's office-suite output filters com.cyteto.v20.openoffice.OOFilters (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.openoffice;

public class OOFilters {

   private OOFilters() {
   }

   /** The formats a printed document can be written in. */
   public enum Format {
      RTF, PDF, ODT, DOC
   }

   /**
    * The format of that name (any case, e.g. "pdf"), or null when there is none.
    */
   public static Format getFormatByString( String name ) {
      for( Format format : Format.values() ) {
         if( format.name().equalsIgnoreCase( name == null ? "" : name.trim() ) ) {
            return format;
         }
      }
      return null;
   }

   /**
    * The file extension of the format, e.g. "pdf".
    */
   public static String getExtension( Format format ) {
      return format.name().toLowerCase();
   }

}
