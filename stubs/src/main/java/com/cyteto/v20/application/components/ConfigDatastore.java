// Stand-in for the platform's configuration datastore (host program not in this repository):
// configuration documents (Type_Name) kept in the server's database under the datastore name Config.
package com.cyteto.v20.application.components;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.sql.Connection;

public class ConfigDatastore extends SQLDatastore {

   public static final String DATASTORE_NAME = "Config";

   public ConfigDatastore( Application application, Connection connection ) throws DatastoreException {
      super( application, DATASTORE_NAME, connection );
   }

   /**
    * The configuration datastore the application's host holds.
    */
   public static ConfigDatastore getInstance( Application application ) {
      return application.getComponentOfType( ConfigDatastore.class );
   }

   /**
    * The configuration document of the running server; null if there is none.
    */
   public static Document readConfigDocument( String type, String name ) {
      ConfigDatastore datastore = Server.getServer() == null ? null : getInstance( Server.getServer() );
      return datastore == null ? null : datastore.getConfigDocument( type, name );
   }

   /**
    * The configuration document of the type under the name; null if there is none.
    */
   public Document getConfigDocument( String type, String name ) {
      try {
         return getDocument( new DocumentLink( DATASTORE_NAME, type, new Value( name ) ) );
      } catch( DataNotFoundException ex ) {
         return null;
      } catch( DatastoreException ex ) {
         getApplication().log( ex );
         return null;
      }
   }

}
