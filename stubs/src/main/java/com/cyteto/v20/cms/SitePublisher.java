// Stand-in for the publisher of the platform's web content management (the CMS is not rebuilt here):
// writes a site as the page index.html, a heading of its Id and a list of its fields with their
// values, into the folder data/cms/<Id> of the installation. See CMSManager.
package com.cyteto.v20.cms;

import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.FileUtils;

import java.io.File;
import java.io.IOException;

public class SitePublisher {

   /** Writes the site's page; there is no site to publish without one. */
   public void publish( Site site ) throws BaseException, IOException {
      if( site == null ) {
         throw new BaseException( new LocalizedString( "CMS", "There is no such site" ) );
      }
      StringBuilder html = new StringBuilder( "<html><head><title>" ).append( escape( site.getId() ) )
         .append( "</title></head><body>\n<h1>" ).append( escape( site.getId() ) ).append( "</h1>\n<dl>\n" );
      Document document = site.getDocument();
      for( String name : document.names() ) {
         String value = document.stringValue( name );
         if( value != null && value.length() > 0 ) {
            html.append( "<dt>" ).append( escape( name ) ).append( "</dt><dd>" ).append( escape( value ) )
               .append( "</dd>\n" );
         }
      }
      html.append( "</dl>\n</body></html>\n" );
      File folder = new File( ApplicationPath.getFile( "data/cms" ), site.getId().replaceAll( "[^A-Za-z0-9._-]", "_" ) );
      folder.mkdirs();
      FileUtils.setText( new File( folder, "index.html" ), html.toString(), false );
   }

   private static String escape( String text ) {
      return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
   }

}
