// Stand-in for the platform's CalDAV settings of a client com.cyteto.v20.collab.caldav.CaldavConfig (the
// platform's CalDAV server is not available here).
package com.cyteto.v20.collab.caldav;

import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.document.Document;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The CalDAV settings of a client, read from its configuration document "Caldav" (named by the
 * client id): the field CategoryMappingOutbound holds lines "client category=stored category".
 */
public class CaldavConfig {

   public static final String CONFIG_TYPE = "Caldav";

   private static final Map<String, CaldavConfig> configs = new HashMap<String, CaldavConfig>();

   private final Map<String, String> categoryMappingOutbound = new LinkedHashMap<String, String>();

   private CaldavConfig( Document document ) {
      if( document != null && document.hasValue( "CategoryMappingOutbound" ) ) {
         for( String line : document.stringValue( "CategoryMappingOutbound" ).split( "\\r?\\n" ) ) {
            int eq = line.indexOf( '=' );
            if( eq > 0 ) {
               categoryMappingOutbound.put( line.substring( 0, eq ).trim(), line.substring( eq + 1 ).trim() );
            }
         }
      }
   }

   public static synchronized CaldavConfig getInstance( String clientId ) {
      CaldavConfig config = configs.get( clientId );
      if( config == null ) {
         config = new CaldavConfig( ConfigDatastore.readConfigDocument( CONFIG_TYPE, clientId ) );
         configs.put( clientId, config );
      }
      return config;
   }

   /**
    * The category a client's event gets when stored, by the client's category.
    */
   public Map getCategoryMappingOutbound() {
      return categoryMappingOutbound;
   }

}
