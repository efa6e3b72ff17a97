package de.norvovex.templates.application;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import de.norvovex.TestServer;
import de.norvovex.builder.ProjectileRunner;

import org.junit.jupiter.api.Test;

/**
 * On the application server a user's new product module takes its depth below its top module as
 * its type and the user's employee as its employee; a stored module keeps its type.
 */
class ModuleListenerTest {

   /**
    * The change is raised before saving, so the listener types the module from its parent while it
    * is new.
    */
   private static Document module( Application application, String key, Document parent ) throws Exception {
      Document module = application.create( "Module" );
      module.setValue( "Module", new Value( key ) );
      if( parent != null ) {
         module.setValue( "ParentModule", new Value( parent.createDocumentLink() ) );
         module.notifyChange( "ParentModule" );
      }
      module.save();
      return module;
   }

   @Test
   void aNewModuleIsTypedByItsDepthBelowTheTopModule() throws Exception {
      ProjectileRunner runner = TestServer.runner();
      runner.startServer();
      try {
         Server server = Server.getServer();
         // The employee key is the user's login; the new modules take their Employee link from it.
         stored( server, "Employee", "eve" );
         Application eve = new UserApplication( new User( 7002, server.getClientId(), "eve" ) );
         Document top = module( eve, "Top", null );
         Document sub = module( eve, "Sub", top );
         Document part = module( eve, "Part", sub );
         // Depth below the top module: 0 for the top, 1 below it, 2 one further down.
         assertEquals( 0, top.intValue( "Type" ) );
         assertEquals( 1, sub.intValue( "Type" ) );
         assertEquals( 2, part.intValue( "Type" ) );
         assertEquals( "eve", part.documentLinkValue( "Employee" ).getKey().stringValue() );

         // moved under the top module once stored, it keeps its type
         part.setValue( "ParentModule", new Value( top.createDocumentLink() ) );
         part.notifyChange( "ParentModule" );
         assertEquals( 2, part.intValue( "Type" ) );
      } finally {
         // Stopped even when an assertion fails, so the next server test can start.
         runner.stopServer();
      }
   }

}
