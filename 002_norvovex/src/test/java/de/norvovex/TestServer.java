package de.norvovex;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import de.norvovex.builder.ProjectileRunner;

import java.nio.file.Files;

/**
 * The application server of the tests as Main starts it (a ProjectileRunner of the shipped
 * installation on a new run directory), a user's application on it, and the documents the tests
 * store.
 */
public class TestServer {

   /** A runner on a new temporary run directory; the test starts and stops it. */
   public static ProjectileRunner runner() throws Exception {
      // Each call creates a new temporary directory, so runs share no files.
      return new ProjectileRunner( Files.createTempDirectory( "run" ).toFile(), null );
   }

   /** What a test does in a user's application. */
   public interface Steps {
      void run( UserApplication application ) throws Exception;
   }

   /** Starts the server on a new run directory, runs the steps in a new user's application and stops it. */
   public static void runAs( int id, String name, Steps steps ) throws Exception {
      ProjectileRunner runner = runner();
      try {
         // The server must be started before userApplication, which takes the client id and access
         // manager from Server.getServer().
         runner.startServer();
         steps.run( userApplication( id, name ) );
      } finally {
         // Stopped in finally, so a failing step still stops the server before the next test
         // starts one.
         runner.stopServer();
      }
   }

   /** The application of a new user of the started server's client, added to its access manager. */
   public static UserApplication userApplication( int id, String name ) {
      User user = new User( id, Server.getServer().getClientId(), name );
      Server.getServer().getAccessManager().addUser( user );
      return new UserApplication( user );
   }

   /** A new document of the type in the default datastore, stored as below. */
   public static Document stored( Application application, String type, String key, Object... values ) throws Exception {
      return stored( application.create( type ), key, values );
   }

   /**
    * The new document with its key (in the field named like its type; null: none) and the values of
    * the fields given in pairs (a document as its link, else as Value.create makes it), saved.
    */
   public static Document stored( Document document, String key, Object... values ) throws Exception {
      // With a null key the field named like the type is left unset.
      if( key != null ) {
         document.setValue( document.getType(), new Value( key ) );
      }
      // Values come in name/value pairs; an odd count fails on values[i + 1], a name that is no
      // String fails on the cast. Example: "Travel", doc, "Description", "x" sets Travel to doc's
      // link and Description to Value.create("x").
      for( int i = 0; i < values.length; i += 2 ) {
         document.setValue( (String) values[i], values[i + 1] instanceof Document
            ? new Value( ( (Document) values[i + 1] ).createDocumentLink() ) : Value.create( values[i + 1] ) );
      }
      document.save();
      return document;
   }

}
