/*
 * Tests ConfirmationUtils and OrderUtils against an in-memory H2 datastore attached to a bare
 * Application that is rebuilt before each test. The store helper saves ConfirmationHeader
 * documents, and the first test runs billedExpression as a query filter over them, comparing the
 * sorted keys it returns. The second test links one header to a project that has no order lines.
 * It then checks that after OrderUtils.addOrderLines the project read back from the datastore
 * lists exactly one confirmation.
 */
package de.norvovex.pmkernel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConfirmationUtilsTest {

   private Application application;

   /**
    * Saves a header whose key field has the same name as its type; a null status leaves
    * ConfirmationStatus unset, which is how the header without status is built.
    */
   private Document store( String key, String status ) throws Exception {
      Document header = new Document( application );
      header.setType( "ConfirmationHeader" );
      header.setValue( "ConfirmationHeader", new Value( key ) );
      if( status != null ) {
         header.setValue( "ConfirmationStatus", new Value( status ) );
      }
      header.save();
      return header;
   }

   @BeforeEach
   void setUp() throws Exception {
      // The anonymous Application has no registered component classes and no parent, so the
      // datastore added below is the only one it uses.
      application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Collections.emptyList();
         }
         protected Application getParent() {
            return null;
         }
      };
      // System.nanoTime in the JDBC URL gives each test its own in-memory database, so headers
      // saved in one test never show up in another test's query.
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:conf" + System.nanoTime() ) );
   }

   @Test
   void billedConfirmationsAreFound() throws Exception {
      store( "C1", "Billed" );
      store( "C2", "Signed" );
      store( "C3", "No Confirmation" );
      store( "C4", "Cancelled" );
      // the harmless mistake: a header without status is not billed
      store( "C5", null );

      Query query = Query.create( false, "ConfirmationHeader" );
      query.add( ConfirmationUtils.billedExpression() );
      CollectionDocument billed = application.perform( query, application.getDefaultDatastore() );
      List<String> keys = new ArrayList<String>();
      for( int i = 0; i < billed.getDocumentCount(); i++ ) {
         keys.add( billed.getDocument( i ).getKeyValue().stringValue() );
      }
      // Sorting makes the check independent of the order the query returns; of the five headers
      // only C1 (Billed) and C2 (Signed) are expected to match.
      Collections.sort( keys );
      assertEquals( Arrays.asList( "C1", "C2" ), keys );
      assertFalse( ConfirmationUtils.isBilledState( "Cancelled" ) );
   }

   @Test
   void theConfirmationsOfAProjectWithoutOrderLinesAreStoredInIt() throws Exception {
      Document project = new Document( application );
      project.setType( "Project" );
      project.setValue( "Project", new Value( "P1" ) );
      project.setValue( "OrderLines", Value.create( new ArrayList<Object>() ) );
      project.setValue( "Confirmations", Value.create( new ArrayList<Object>() ) );
      project.save();
      Document header = store( "C1", "Signed" );
      // The link back to the project is set only after the header's first save, so the header is
      // saved a second time to store it.
      header.setValue( "Project", new Value( project.createDocumentLink() ) );
      header.save();

      OrderUtils.addOrderLines( project );
      // The project is read back from the datastore instead of using the in-memory object, so the
      // assertion sees what addOrderLines actually saved.
      Document stored = application.getDefaultDatastore().getDocument( project.createDocumentLink() );
      assertEquals( 1, stored.collectionValue( "Confirmations" ).size() );
   }

}
