package de.norvovex.workflow.workflows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.components.impl.AbstractComponentRepository;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.ballot.base.SimpleVote;
import com.cyteto.v20.workflow.base.SimpleWorkflowConfig;
import com.cyteto.v20.workflow.base.SimpleWorkflowGroup;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;

import de.norvovex.pmkernel.util.ControllingSheetUtils;
import de.norvovex.workflow.util.Voters;

import java.nio.file.Files;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * All tests share one server started per class, so units, employees and sheets need keys no other
 * test uses.
 */
class OrderValidationTest {

   /** The server repository with the voter resolver and the order validation, as the product registers them. */
   public static class OrderComponents implements com.cyteto.v20.application.components.ApplicationComponents {
      private final AbstractComponentRepository server = new AbstractComponentRepository() {
         protected void addClasses( Set<Class<? extends Component>> classes ) {
            classes.add( Voters.class );
            classes.add( OrderValidation.class );
         }
         public boolean isServerContext() {
            return true;
         }
         public boolean isClientContext() {
            return false;
         }
      };
      /**
       * The client repository is empty, so Voters and OrderValidation are only registered in the
       * server context.
       */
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
      // The temporary application path keeps each run's stored data apart. It is set before the
      // server starts.
      ApplicationPath.setApplicationPath( Files.createTempDirectory( "order" ).toFile().getAbsolutePath() );
      // This is set before startServer and cleared in stopServer. Otherwise test classes started
      // later would get these components too.
      System.setProperty( Server.COMPONENTS_PROPERTY, OrderComponents.class.getName() );
      Server.startServer();
      server = Server.getServer();
      // the installation's document types, which the product's server component installs (the unit's listener reads them)
      de.norvovex.projectile.templates.ProjectileTemplates.createGlobalTemplates();
      // The boss is the only member of OrderValidators, the group of the workflow's single level,
      // so the ballots are his.
      boss = new User( 8, server.getClientId(), "validator" );
      server.getAccessManager().addUser( boss );
      Group validators = new Group( 80, server.getClientId(), "OrderValidators", true );
      validators.addUser( boss );
      server.getAccessManager().addGroup( validators );
      SimpleWorkflowConfig config = new SimpleWorkflowConfig( "OrderValidation", "OrderValidation" );
      config.addLevel( new SimpleWorkflowGroup( "OrderValidators" ) );
      WorkflowContainer.getInstance().addWorkflowConfig( server.getClientId(), config );
   }

   @AfterAll
   static void stopServer() {
      // Shutting down and setting the server to null lets the next startServer build a fresh
      // server.
      Server.shutdown( false );
      Server.setNull();
      System.clearProperty( Server.COMPONENTS_PROPERTY );
   }

   private static Document store( String type, String key ) throws Exception {
      Document document = server.create( type );
      document.setValue( type, new Value( key ) );
      document.save();
      return document;
   }

   /** Starts the order validation (N): the sheet's listener adds the first vote result and starts the workflow (WF3). */
   private static void startValidation( Document sheet ) throws Exception {
      sheet.setValue( "Status", "N" );
      sheet.save();
   }

   private static String status( Document sheet ) throws Exception {
      return server.load( sheet.createDocumentLink() ).stringValue( "Status" );
   }

   private static int openBallots() {
      // A null user counts the open ballots of all users.
      return WorkflowContainer.getInstance().getOpenBallots( server.getClientId(), null ).size();
   }

   private static void vote( boolean agree ) throws Exception {
      // Only the first open ballot of the boss is voted on. If none is open, nothing is voted and
      // nothing fails.
      for ( Ballot ballot : WorkflowContainer.getInstance().getOpenBallots( server.getClientId(), new BsmWorkflowUser( boss ) ) ) {
         WorkflowContainer.getInstance().vote( server, ballot.getId(), new SimpleVote( new BsmWorkflowUser( boss ), agree, null, null ) );
         return;
      }
   }

   /**
    * The unit managers validate the order one after the other: started (N), the sheet's listener adds
    * the first vote result and starts the workflow; a disagreement closes the sheet with an escalation.
    */
   @Test
   void theUnitManagersValidateTheOrderOneAfterTheOther() throws Exception {
      Document unit = server.create( "Unit" );
      unit.setValue( "Unit", new Value( "U1" ) );
      ValueList managers = unit.collectionValue( "UnitManagers" );
      managers.add( store( "Employee", "E1" ).createDocumentLink() );
      managers.add( store( "Employee", "E2" ).createDocumentLink() );
      unit.save();
      Document sheet = store( "ControllingSheet", "CS1" );
      // the listener of the sheet works on its status and copies its results to its sales pipeline
      sheet.setValue( "Status", "A" );
      sheet.setValue( "SalesPipeline", new Value( store( "SalesPipeline", "SPCS1" ) ) );
      sheet.save();
      // Until startValidation saves the sheet, the unit is set only on the document in memory.
      sheet.setValue( "Unit", new Value( unit ) );

      // a status without a step starts no workflow
      sheet.setValue( "Status", "A" );
      ControllingSheetUtils.startWorkflow( sheet );
      assertEquals( 0, openBallots() );

      startValidation( sheet );
      assertEquals( "WF3", status( sheet ) );
      assertEquals( 1, openBallots() );
      // The unit has two managers, but only one vote result exists after the start. The results
      // are added one at a time.
      assertEquals( 1, server.load( sheet.createDocumentLink() ).collectionValue( "OrderValidations" ).size() );

      // the first manager disagrees: handed back (X3), the sheet closes with an escalation
      vote( false );
      Document stored = server.load( sheet.createDocumentLink() );
      assertEquals( "0", ControllingSheetUtils.getLastVoteResult( stored, "OrderValidations" ).stringValue( "Reply" ) );
      assertEquals( 0, ControllingSheetUtils.getAgreed( stored, "OrderValidations" ).size() );
      assertEquals( "Z3", stored.stringValue( "Status" ) );
      assertEquals( "ESCALATION", stored.stringValue( "FinalState" ) );
      // after a disagreement no validator is left
      assertNull( ControllingSheetUtils.createNextVoteResultOrder( stored ) );
      assertEquals( 0, openBallots() );
   }

   /** Deleting a controlling sheet ends its running validation and removes its vote results. */
   @Test
   void aDeletedSheetTakesItsValidationAndVotesAlong() throws Exception {
      Document unit = server.create( "Unit" );
      unit.setValue( "Unit", new Value( "U2" ) );
      unit.collectionValue( "UnitManagers" ).add( store( "Employee", "E3" ).createDocumentLink() );
      unit.save();
      Document sheet = store( "ControllingSheet", "CS2" );
      // the listener of the sheet works on its status and copies its results to its sales pipeline
      sheet.setValue( "Status", "A" );
      sheet.setValue( "SalesPipeline", new Value( store( "SalesPipeline", "SPCS2" ) ) );
      sheet.save();
      sheet.setValue( "Unit", new Value( unit ) );
      startValidation( sheet );
      assertEquals( 1, openBallots() );
      assertEquals( 1, voteResultsOf( sheet.createDocumentLink() ) );

      // Deleting the sheet has to close its open ballot and delete its vote results as well.
      ControllingSheetUtils.deleteControllingSheet( sheet );
      assertEquals( 0, openBallots() );
      assertEquals( 0, voteResultsOf( sheet.createDocumentLink() ) );
   }

   /**
    * This counts across all stored vote results, matching them by their ControllingSheet link. The
    * link can still be built from the deleted sheet's document in memory.
    */
   private static int voteResultsOf( DocumentLink sheet ) {
      int count = 0;
      for ( Document voteResult : server.perform( Query.create( false, "VoteResult" ) ) ) {
         if ( sheet.equals( voteResult.documentLinkValue( "ControllingSheet" ) ) ) {
            count++;
         }
      }
      return count;
   }
}
