package de.norvovex.projectile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CostManagerTest {

   @AfterEach
   void dropListeners() {
      // CostManager registers with the shared event manager; resetting it stops managers from
      // earlier tests from reacting to later saves.
      DatastoreEventManager.getInstance().reset();
   }

   @Test
   void storingACostDropsTheCachesAndPublishesTheProjectCosts() throws Exception {
      Application application = new Application();
      // Its own database per test, so the cost documents of one test never reach the other.
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:costs" + System.nanoTime() ) );
      CostManager costs = new CostManager( DatastoreEventManager.getInstance() );
      // no project cost yet: the manager keeps that until a cost changes
      assertNull( costs.getProjectCost( application ) );

      Document travel = application.create( "Cost" );
      travel.setValue( "Cost", new Value( "Fahrtkosten" ) );
      travel.save();
      Document project = application.create( "Cost" );
      project.setValue( "Cost", new Value( CostManager.PROJECT_COST_NAME ) );
      project.setValue( "Subcosts", new Value( Collections.singletonList( new Value( new DocumentLink( travel ) ) ) ) );
      project.save();

      // Saving the costs drops the cached empty result, so the project cost is found now.
      assertNotNull( costs.getProjectCost( application ) );
      ValueList published = application.getCollectionManager().getCollection( CostManager.PROJECT_COST_COLLECTION );
      // Two entries are published, the travel subcost first.
      assertEquals( 2, published.size() );
      assertEquals( "Fahrtkosten", published.get( 0 ).documentLinkValue().getKey().stringValue() );
   }

   @Test
   void aSubcostThatCannotBeReadLeavesNoPartialProjectCostList() throws Exception {
      Application application = new Application();
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:costs" + System.nanoTime() ) );
      CostManager costs = new CostManager( DatastoreEventManager.getInstance() );
      Document travel = application.create( "Cost" );
      travel.setValue( "Cost", new Value( "Fahrtkosten" ) );
      travel.save();
      Document project = application.create( "Cost" );
      project.setValue( "Cost", new Value( CostManager.PROJECT_COST_NAME ) );
      project.setValue( "Subcosts", new Value( Collections.singletonList( new Value( new DocumentLink( travel ) ) ) ) );
      project.save();

      // Deleting the travel cost leaves a link in the project's Subcosts that cannot be read; both
      // lists are then null, never half filled.
      travel.delete();
      assertNull( costs.getAllProjectCosts( application ) );
      assertNull( costs.getAllProjectCostsTravel( application ) );
   }

}
