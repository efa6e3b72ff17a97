// Stand-in for the platform's report framework (not in this repository): the output formats of
// reports and charts, with their file extensions.
package com.cyteto.v20.report;

public enum OutputFormat {

   DEFAULT( ".html" ),
   HTML( ".html" ),
   VIEW( ".html" ),
   EDIT( ".html" ),
   PDF( ".pdf" ),
   RTF( ".rtf" ),
   CSV( ".csv" ),
   XLS( ".xls" ),
   XLSX( ".xlsx" ),
   OPENOFFICE( ".odt" ),
   CHART( ".jpg" );

   private final String extension;

   OutputFormat( String extension ) {
      this.extension = extension;
   }

   public String getName() {
      return name();
   }

   public String getExtension() {
      return extension;
   }

   /** The format of that name (any case); an unknown name is refused. */
   public static OutputFormat forName( String name ) throws ClassNotFoundException {
      if( name != null ) {
         for( OutputFormat format : values() ) {
            if( format.name().equalsIgnoreCase( name.trim() ) ) {
               return format;
            }
         }
      }
      throw new ClassNotFoundException( "Unknown output format: " + name );
   }

   /** The format of an old numeric format code (its position in this list); DEFAULT when out of range. */
   public static OutputFormat fromLegacy( byte code ) {
      return code >= 0 && code < values().length ? values()[code] : DEFAULT;
   }
}
