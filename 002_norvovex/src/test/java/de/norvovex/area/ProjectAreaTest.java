package de.norvovex.area;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.area.impl.AreaBrowseView;
import com.cyteto.v20.build.impl.AbstractBuildNode;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;

import de.norvovex.area.project.ProjectArea;
import de.norvovex.area.project.ProjectAreaCharts;
import de.norvovex.config.ProjectileDefault;
import de.norvovex.multiclient.ProjectileClients;
import de.norvovex.projectCreation.ProjectCreationConfig;
import de.norvovex.projectile.ProjectileImpl;

import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Collection;

import org.junit.jupiter.api.Test;

/**
 * The project area, made the way the host makes it, lists the stored projects and their parts and
 * offers the configured ways to create a project.
 */
class ProjectAreaTest {

   private static Document store( Application application, String datastore, String type, String key ) throws Exception {
      Document document = new DocumentImpl( application );
      if( datastore != null ) {
         document.setDatastore( application.getDatastore( datastore ) );
      }
      document.setType( type );
      document.setValue( type, new Value( key ) );
      return document;
   }

   @Test
   void theProjectAreaListsProjectsJobsAndMilestonesAndOffersTheConfiguredCreation() throws Exception {
      String clientId = "projectarea" + System.nanoTime();
      Application application = new UserApplication( new User( 1, clientId, "alice" ) ) {
         @SuppressWarnings( "unchecked" )
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Arrays.<Class<? extends Component>>asList( ProjectileImpl.class, ProjectileDefault.class,
               ProjectileClients.class, ProjectCreationConfig.class );
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:" + clientId ) );
      ClientsDatastore clients = new ClientsDatastore( application, DriverManager.getConnection( "jdbc:h2:mem:clients" + clientId ) );
      application.addDatastore( clients );
      application.addComponent( clients );
      Document creation = store( application, ClientsDatastore.DATASTORE_NAME, "ProjectCreation", "Default" );
      // the harmless mistake: an import option nobody offers is left out
      creation.setValue( "ImportOptions", new Value( Arrays.asList( new Value( "Template" ), new Value( "Punchcards" ) ) ) );
      creation.save();
      Document charts = new DocumentImpl( application );
      charts.setValue( DocumentHelper.DOCUMENT_TYPE, new Value( "ProjectChart" ) );
      charts.setProperty( "Action_Budget", new Value( true ) );
      Templates.addGlobalTemplate( "Default", new DocumentBasedTemplate( charts, "Default", false ) );
      for( String[] stored : new String[][] { { "Project", "P1" }, { "Project", "P2" }, { "Job", "J1" },
         { "Milestone", "M1" }, { "Employee", "alice" } } ) {
         store( application, null, stored[0], stored[1] ).save();
      }

      ProjectArea area = new ProjectArea( application, new ProjectAreaCharts( ServerCollectionManager.getInstance() ) );
      area.perform( application );
      AreaBrowseView view = (AreaBrowseView) application.getCurrentView();
      assertEquals( 4, view.getCollection().size() );

      AbstractBuildNode createNew = area.getBuildNode().getChild( "projectcreatenew" );
      assertNotNull( createNew.getChild( "Template" ) );
      assertNull( createNew.getChild( "Punchcards" ) );
      assertNotNull( area.getBuildNode().getChild( "projectcharts" ).getChild( "Budget" ) );
   }

}
