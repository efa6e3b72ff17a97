/*
 * Builds an application with the planning column components and minimal Job and Project templates,
 * then takes the default configuration document from DocumentBasedConfiguration. It changes the
 * sort key of one column, the visibility of another and the name of a third. The test then checks
 * the column list that a new DocumentBasedConfiguration derives from that document: its length,
 * the classes and visibility at fixed positions, and the date range and detail level.
 */
package de.norvovex.projectPlanning.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.multiclient.ProjectileClients;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.projectPlanning.PlanViewColumn;
import de.norvovex.projectPlanning.column.PlanningColumnsImpl;
import de.norvovex.projectile.ProjectileImpl;

import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

class DocumentBasedConfigurationTest {

   /**
    * Builds a template from text lines, one naming the document type and one for each field, every
    * field typed STRING, and registers it as a session template of the Default datastore.
    */
   private static void type( Application application, String type, String... fields ) throws Exception {
      DocumentHelper dh = new DocumentHelper();
      dh.put( "DocumentType=" + type );
      for ( String field : fields ) {
         dh.put( "FieldName=" + field + " Type=STRING" );
      }
      Templates.addSessionTemplate( application, "Default", new DocumentBasedTemplate( dh.getDocument( application ), "Default", false ) );
   }

   @Test
   void theStoredColumnsComeBackInTheirSortOrder() throws Exception {
      // The nanoTime suffix keeps both in-memory databases of this run apart from any other.
      String clientId = "ppconfig" + System.nanoTime();
      Application application = new UserApplication( new User( 1, clientId, "alice" ) ) {
         @SuppressWarnings( "unchecked" )
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Arrays.<Class<? extends Component>>asList( ProjectileImpl.class, ProjectileDefault.class, ProjectileClients.class,
               PMEntityRealm.class, PlanningColumnsImpl.class );
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:" + clientId ) );
      ClientsDatastore clients = new ClientsDatastore( application, DriverManager.getConnection( "jdbc:h2:mem:clients" + clientId ) );
      application.addDatastore( clients );
      application.addComponent( clients );
      // jobs with a phase, no resource, progress, approval or price; projects without type
      type( application, "Job", "Job", "Phase" );
      type( application, "Project", "Project" );

      // Only the three values set below are changed from what createConfigurationDocument returns.
      Document document = DocumentBasedConfiguration.createConfigurationDocument( application );
      // the description moves up to the sort key of the type icon; the estimated time is shown
      document.setValue( "Column3_Sort", new Value( "A" ) );
      document.setValue( "Column4_Visible", new Value( true ) );
      // the harmless mistake: a column name no column answers to is left out
      document.setValue( "Column2_Name", new Value( "NoSuchField" ) );

      // The configuration reads the changed document; getColumns builds the list from it.
      DocumentBasedConfiguration configuration = new DocumentBasedConfiguration();
      configuration.setDocument( document );

      List<PlanViewColumn> columns = configuration.getColumns();
      // 16 columns for these types, the unknown one left out
      assertEquals( 15, columns.size() );
      assertTrue( columns.get( 0 ) instanceof EntityTypeColumnImpl );
      assertTrue( columns.get( 1 ) instanceof DescriptionColumn );
      assertTrue( columns.get( 2 ) instanceof FixedColumn );
      assertTrue( columns.get( 3 ) instanceof EstimatedTimeColumn );
      assertTrue( columns.get( 3 ).getVisible() );
      // The fixed column stays hidden, while the estimated time column is visible through
      // Column4_Visible.
      assertFalse( columns.get( 2 ).getVisible() );
      assertTrue( columns.get( 9 ) instanceof PhaseColumn );
      // 14 and 3 are what the document carries when these settings are left unchanged.
      assertEquals( 14, configuration.getDateRange() );
      assertEquals( 3, configuration.getDetailLevel() );
   }

}
