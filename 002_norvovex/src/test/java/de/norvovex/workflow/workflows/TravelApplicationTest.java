package de.norvovex.workflow.workflows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.components.impl.AbstractComponentRepository;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowStarting;
import com.cyteto.v20.workflow.AfterWorkflowStart;
import com.cyteto.v20.workflow.ballot.base.SimpleVote;
import com.cyteto.v20.workflow.base.SimpleWorkflowConfig;
import com.cyteto.v20.workflow.base.SimpleWorkflowGroup;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;

import de.norvovex.workflow.util.Voters;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TravelApplicationTest {

   /** The server repository with the voter resolver and the travel workflow, as the product registers them. */
   public static class TravelComponents implements com.cyteto.v20.application.components.ApplicationComponents {
      private final AbstractComponentRepository server = new AbstractComponentRepository() {
         protected void addClasses( Set<Class<? extends Component>> classes ) {
            classes.add( Voters.class );
            classes.add( TravelApplication.class );
         }
         public boolean isServerContext() {
            return true;
         }
         public boolean isClientContext() {
            return false;
         }
      };
      private final AbstractComponentRepository none = new AbstractComponentRepository() {
         protected void addClasses( Set<Class<? extends Component>> classes ) {
         }
         public boolean isServerContext() {
            return false;
         }
         public boolean isClientContext() {
            return true;
         }
      };
      public AbstractComponentRepository getApplicationRepository() {
         return none;
      }
      public AbstractComponentRepository getServerRepository() {
         return server;
      }
   }

   private static Server server;
   private static User boss;

   @BeforeAll
   static void startServer() throws Exception {
      ApplicationPath.setApplicationPath( Files.createTempDirectory( "travel" ).toFile().getAbsolutePath() );
      DocumentHelper receipt = new DocumentHelper();
      receipt.put( "DocumentType=Receipt" );
      receipt.put( "FieldName=Travel Type=DOCUMENT_LINK AllowedDocumentType=Travel" );
      Templates.addGlobalTemplate( "Default", new DocumentBasedTemplate( receipt.getDocument( null ), "Default", false ) );
      System.setProperty( Server.COMPONENTS_PROPERTY, TravelComponents.class.getName() );
      assertTrue( Server.startServer() );
      server = Server.getServer();
      boss = new User( 7, server.getClientId(), "boss" );
      server.getAccessManager().addUser( boss );
      Group managers = new Group( 70, server.getClientId(), "TravelManagers", true );
      managers.addUser( boss );
      server.getAccessManager().addGroup( managers );
      SimpleWorkflowConfig config = new SimpleWorkflowConfig( "TravelApplication", "TravelApplication" );
      config.addLevel( new SimpleWorkflowGroup( "TravelManagers" ) );
      WorkflowContainer.getInstance().addWorkflowConfig( server.getClientId(), config );
   }

   @AfterAll
   static void stopServer() {
      Server.shutdown( false );
      Server.setNull();
      System.clearProperty( Server.COMPONENTS_PROPERTY );
   }

   private static DocumentLink storeTravel( String key ) throws Exception {
      Document travel = server.create( "Travel" );
      travel.setValue( "Travel", new Value( key ) );
      travel.save();
      return travel.createDocumentLink();
   }

   private static String start( DocumentLink travel ) {
      Map<String, Object> args = new HashMap<String, Object>();
      args.put( "travel", travel );
      final boolean[] started = { false };
      ( (WorkflowStarting) server.getComponentOfType( WorkflowStarting.class ) ).startWorkflow( server,
         WorkflowContainer.getInstance().getWorkflowConfig( server.getClientId(), "TravelApplication" ), args,
         new AfterWorkflowStart() {
            public void wasStarted() {
               started[0] = true;
            }
         } );
      return started[0] ? "started" : "not started";
   }

   private static String checked( DocumentLink travel ) throws Exception {
      return server.load( travel ).stringValue( "TravelChecked" );
   }

   private static void vote( DocumentLink travel, boolean agree ) throws Exception {
      for ( Ballot ballot : WorkflowContainer.getInstance().getOpenBallots( server.getClientId(), new BsmWorkflowUser( boss ) ) ) {
         if ( ballot.getDescription().equals( "TravelApplication" ) ) {
            WorkflowContainer.getInstance().vote( server, ballot.getId(), new SimpleVote( new BsmWorkflowUser( boss ), agree, null, null ) );
            return;
         }
      }
   }

   /** A travel applied for is cleared when the travel managers agree and denied when they don't. */
   @Test
   void theTravelManagersClearOrDenyTheTravelsAppliedFor() throws Exception {
      DocumentLink first = storeTravel( "T1" );
      DocumentLink second = storeTravel( "T2" );

      assertEquals( "started", start( first ) );
      assertEquals( "applied for clearance", checked( first ) );
      vote( first, true );
      assertEquals( "cleared", checked( first ) );

      assertEquals( "started", start( second ) );
      vote( second, false );
      assertEquals( "clearance denied", checked( second ) );

      // a travel that is not stored is not applied for
      assertEquals( "not started", start( new DocumentLink( "Default", "Travel", new Value( "T3" ) ) ) );
      assertFalse( WorkflowContainer.getInstance().getOpenBallots( server.getClientId(), null ).size() > 0 );
   }
}
