// Stand-in for the platform's datastore of the clients' settings (host program not in this
// repository): settings documents kept in the server's database under the datastore name Clients.
package com.cyteto.v20.application.config;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.sql.Connection;

public class ClientsDatastore extends SQLDatastore {

   public static final String DATASTORE_NAME = "Clients";

   public ClientsDatastore( Application application, Connection connection ) throws DatastoreException {
      super( application, DATASTORE_NAME, connection );
   }

   /**
    * The clients datastore the application's host holds.
    */
   public static ClientsDatastore getInstance( Application application ) {
      return application.getComponentOfType( ClientsDatastore.class );
   }

   /**
    * The client's settings document of the type under the name (the stand-in host keeps one
    * client's settings); null if there is none.
    */
   public Document getConfigDocument( String clientId, String type, String name, boolean unused ) {
      return getConfigDocument( type, name );
   }

   /**
    * The settings document of the type under the name; null if there is none.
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
