/*
 * Asks the Projectile drill backend for the members of three dimensions over two stored customers
 * and three projects. The expected counts show that each distinct customer, project and state is
 * listed once.
 */
package de.norvovex.controlling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.controlling.drill.DrillInstances;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import de.norvovex.controlling.drill.ProjectileDrillBackend;
import de.norvovex.controlling.drill.ProjectileDrillDimension;

import java.util.Arrays;
import java.util.Collection;

import org.junit.jupiter.api.Test;

class DrillTest {

   @Test
   void drillingAlongCustomersAndStatesGivesEachMemberOfTheStoredProjectsOnce() throws Exception {
      // The nanoTime suffix keeps this client and its database apart from others in the same JVM.
      String clientId = "drill" + System.nanoTime();
      User user = new User( 1, clientId, "carol" );
      // The user is added to the shared AccessManager before the application for that user is
      // built.
      AccessManager.getInstance().addUser( user );
      // The drill backend is the only registered component; it is fetched further down with
      // `getComponentOfType`.
      Application application = new UserApplication( user ) {
         @SuppressWarnings( "unchecked" )
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Arrays.<Class<? extends Component>>asList( ProjectileDrillBackend.class );
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:drill" + System.nanoTime() ) );
      Document first = store( application, "Customer", "C1", null, null );
      Document second = store( application, "Customer", "C2", null, null );
      // P1 and P2 share C1 with the states Active and Passive, and P3 is Active under C2. That
      // gives two customers, three projects and two distinct states.
      store( application, "Project", "P1", first, "Active" );
      store( application, "Project", "P2", first, "Passive" );
      store( application, "Project", "P3", second, "Active" );

      ProjectileDrillBackend backend = application.getComponentOfType( ProjectileDrillBackend.class );
      DrillInstances customers = backend.getInstances( ProjectileDrillDimension.CUSTOMER );
      assertEquals( 2, customers.getInstances().size() );
      // Customer members are document links, so a link to C2 must be among the values.
      assertTrue( customers.getValues().contains( new Value( second.createDocumentLink() ) ) );
      assertEquals( 3, backend.getInstances( ProjectileDrillDimension.PROJECT ).getInstances().size() );
      // Three projects but only two states, because Active occurs twice.
      assertEquals( 2, backend.getInstances( ProjectileDrillDimension.PROJECT_STATE ).getInstances().size() );
   }

   /**
    * Stores a keyed document. Only when a customer is given does it set the Customer link and the
    * state, which goes into the field named Active; the customers themselves get neither.
    */
   private Document store( Application application, String type, String key, Document customer, String state ) throws Exception {
      Document document = application.create( type );
      document.setValue( type, new Value( key ) );
      if( customer != null ) {
         document.setValue( "Customer", customer.createDocumentLink() );
         document.setValue( "Active", new Value( state ) );
      }
      document.save();
      return document;
   }
}
