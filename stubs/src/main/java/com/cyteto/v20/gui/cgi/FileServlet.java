// Stand-in for the platform GUI's com.cyteto.v20.gui.cgi.FileServlet (the renderer is not rebuilt here):
// the names of the files the web GUI offers for download: files an application registered
// ("$APPREG_<id>") and charts written to the charts folder. Holds only the members the project calls.
package com.cyteto.v20.gui.cgi;

import java.io.File;

public class FileServlet {

   /** Prefix of the name of a file an application registered. */
   public static final String APPREG = "$APPREG_";

   /**
    * The id in the name of a registered file ("$APPREG_<id>", optionally followed by '/' or '_' and a
    * name).
    */
   public static long parseFileId( String name ) {
      if( name == null || !name.startsWith( APPREG ) ) {
         throw new IllegalArgumentException( "Not a registered file: " + name );
      }
      int end = APPREG.length();
      while( end < name.length() && Character.isDigit( name.charAt( end ) ) ) {
         end++;
      }
      return Long.parseLong( name.substring( APPREG.length(), end ) );
   }

   /**
    * The path a chart file of that name is written to for download: the folder of the setting
    * "bsm.charts.dir" (default: charts in the temp folder), created if missing.
    */
   public static String getChartDownloadPath( com.cyteto.v20.application.WebBasedApplication application, String name ) {
      File dir = new File( System.getProperty( "bsm.charts.dir",
         new File( System.getProperty( "java.io.tmpdir" ), "charts" ).getPath() ) );
      dir.mkdirs();
      return new File( dir, name ).getPath();
   }

}
