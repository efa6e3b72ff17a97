package de.norvovex.modules.customerImport;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import de.norvovex.TestServer;
import de.norvovex.builder.ProjectileRunner;

import org.junit.jupiter.api.Test;

/**
 * The customer import of the shipped installation, started by a user: each customer record of the
 * import datastore updates the customer it stands for (by import number, else by name and city)
 * or adds one; a record without name and city is reported and the others are still imported.
 */
class CustomerImportTest {

   /**
    * a record of the import datastore Saperion, keyed by its number; null name and city leave it
    * without them
    */
   private static void kunde( UserApplication application, String number, String name, String city ) throws Exception {
      stored( application.create( "Saperion", "Kunde" ), number, "Nummer", number, "Name", name, "Stadt", city );
   }

   @Test
   void recordsUpdateTheirCustomerOrAddOne() throws Exception {
      ProjectileRunner runner = TestServer.runner();
      try {
         runner.startServer();
         UserApplication application = new UserApplication( new User( 7302, Server.getServer().getClientId(), "admin" ) );
         // no import number yet: record 100 finds this customer by name and city
         Document known = stored( application, "Customer", "C1", "Customer1", "Muster GmbH", "City", "Berlin" );
         kunde( application, "100", "Muster GmbH", "Berlin" );
         kunde( application, "200", "Neu AG", "Hamburg" );
         // the record without name and city, reported while 100 and 200 are still imported
         kunde( application, "300", null, null );

         application.performAction( "java:" + CustomerImportStarter.class.getName() );
         // a second run finds both by their import number: nothing is added
         application.performAction( "java:" + CustomerImportStarter.class.getName() );

         // two customers: the known one updated and one added for 200; nothing for 300 and nothing
         // from the second run
         assertEquals( 2, application.performQuery( Query.create( false, "Customer" ) ).getDocumentCount() );
         // the match by name and city leaves the record's number on the customer
         assertEquals( "100", application.load( known.createDocumentLink() ).stringValue( "ImportNummer" ) );
         Query query = Query.create( false, "Customer" );
         query.add( Query.exp( "ImportNummer", "=", new Value( "200" ) ) );
         CollectionDocument added = application.performQuery( query );
         assertEquals( 1, added.getDocumentCount() );
         assertEquals( "Hamburg", added.getDocument( 0 ).stringValue( "City" ) );
      } finally {
         runner.stopServer();
      }
   }

}
