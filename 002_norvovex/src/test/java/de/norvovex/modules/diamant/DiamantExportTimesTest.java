/*
 * Three tests cover the Diamant time export. The first builds its own application on an in-memory
 * H2 database, stores an employee, a project without a unit, a job and two time bits, and runs the
 * starter twice. The second uses TestServer to export one project with a unit and one without,
 * then reads the targets from the Diamant datastore. The third counts calls of a static
 * ActionAfterSave hook while BillexModule exports a single time.
 */
package de.norvovex.modules.diamant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.action.SimpleAction;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.util.DateTime;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.projectile.ProjectileImpl;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;

import org.junit.jupiter.api.Test;

/**
 * "Diamant export times" sums the not yet exported time bits of each employee and top project; a
 * top project whose unit has no cost center (which Diamant needs) stops the whole export with a
 * log of what is missing, and leaves the time bits unexported.
 */
public class DiamantExportTimesTest {

   /**
    * Returns the current date moved by offset days. For example, day(-1) is yesterday and day(0)
    * is today; the tests build their date ranges and time-bit dates from it.
    */
   private static DateTime day( int offset ) {
      DateTime day = new DateTime();
      day.setMidnight( false );
      day.add( Calendar.DAY_OF_MONTH, offset );
      return day;
   }

   @Test
   void aTopProjectWithoutCostCenterStopsTheExport() throws Exception {
      String clientId = "diamant" + System.nanoTime();
      // Registers only the ProjectileImpl, ProjectileDefault and PMEntityRealm components for this
      // application.
      Application application = new UserApplication( new User( 1, clientId, "alice" ) ) {
         @SuppressWarnings( "unchecked" )
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Arrays.<Class<? extends Component>>asList( ProjectileImpl.class, ProjectileDefault.class,
               PMEntityRealm.class );
         }
      };
      // The H2 database is named after the unique client id, so every run gets a database of its
      // own.
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:" + clientId ) );
      Document alice = application.create( "Employee" );
      alice.setValue( "Employee", new Value( "alice" ) );
      // The employee has both a cost center and a personal number, which leaves the project's unit
      // cost center as the only value missing.
      alice.setValue( "CostCenter", new Value( "CC1" ) );
      alice.setValue( "PersonalNumber", new Value( "4711" ) );
      alice.save();
      // the path Unit.CostCenter of a project, as its types name it
      DocumentHelper types = new DocumentHelper();
      types.put( "DocumentType=Project" );
      types.put( "FieldName=Unit Type=DOCUMENT_LINK AllowedDocumentType=Unit" );
      Templates.addSessionTemplate( application, "Default", new DocumentBasedTemplate( types.getDocument( null ), "Default", false ) );
      types = new DocumentHelper();
      types.put( "DocumentType=Unit" );
      types.put( "FieldName=CostCenter Type=STRING" );
      Templates.addSessionTemplate( application, "Default", new DocumentBasedTemplate( types.getDocument( null ), "Default", false ) );
      Document project = application.create( "Project" );
      project.setValue( "Description", new Value( "Diamant" ) );
      project.save();
      Document job = application.create( "Job" );
      job.setValue( "Employee", new Value( alice ) );
      job.setValue( "TopProject", new Value( project ) );
      job.save();
      // Time bit 1 is yesterday with 1.5 hours, and time bit 2 is two days ago with 3.0 hours.
      // Both fall in the range day(-3) to day(0) used further down.
      for( int i = 1; i <= 2; i++ ) {
         Document timeBit = application.create( "TimeBit" );
         timeBit.setValue( "Job", new Value( job ) );
         timeBit.setValue( "Date", new Value( day( -i ) ) );
         timeBit.setValue( "Time", new Value( 1.5 * i ) );
         timeBit.save();
      }

      new SimpleAction( DiamantExportTimesStarter.class ).perform( application );
      View view = application.getCurrentView();
      Document data = view.getDocument();

      // the end before the start: refused
      data.setValue( "Start", new Value( day( -1 ) ) );
      // An end of day(-3) after a start of day(-1) is refused with one message and no log view, so
      // no export is attempted.
      data.setValue( "End", new Value( day( -3 ) ) );
      view.getActionListener().actionPerformed( new ActionEvent( view, 0, "Perform" ) );
      assertEquals( 1, view.getMessages().size() );
      assertEquals( null, view.getLogView() );

      // This range covers both time bits, so the export reaches the project's missing cost center.
      data.setValue( "Start", new Value( day( -3 ) ) );
      data.setValue( "End", new Value( day( 0 ) ) );
      view.getActionListener().actionPerformed( new ActionEvent( view, 0, "Perform" ) );
      assertNotNull( view.getLogView() );
      assertTrue( view.getLogView().getLog().hasErrors() );
      boolean costCenter = false;
      for( LogMessage message : view.getLogView().getLog().getMessageList() ) {
         // The |= keeps the flag set once any message names the path.
         costCenter |= message.toString( application ).contains( "Unit.CostCenter" );
      }
      assertTrue( costCenter );
      // Every time bit still has a null DiamantExportState, so the stopped export marked none of
      // them as exported.
      for( Document timeBit : application.perform( com.cyteto.v20.datastore.Query.create( false, "TimeBit" ) ) ) {
         assertTrue( timeBit.getValue( "DiamantExportState" ).isNull() );
      }
   }

   /** A project's unit gives the cost center exported; the path's caption names it where a project has no unit. */
   @Test
   void theExportReadsTheCostCenterOfTheProjectsUnit() throws Exception {
      // Runs the body as user 4101 in an application that TestServer provides. The unit carries
      // cost center UC1 and lists the employee as its manager.
      de.norvovex.TestServer.runAs( 4101, "dia", application -> {
         Document employee = de.norvovex.TestServer.stored( application, "Employee", "dia", "CostCenter", "CC1", "PersonalNumber", "4711" );
         Document unit = de.norvovex.TestServer.stored( application, "Unit", "U1", "CostCenter", "UC1", "UnitManagers",
            java.util.Arrays.asList( employee.createDocumentLink() ) );
         // The first pass exports a project P1 with the unit, and the second a project P2 without
         // one. Each pass stores its own job and a 2.0-hour time bit for yesterday, then runs the
         // whole export again.
         for( Object projectUnit : new Object[] { unit, null } ) {
            Document project = projectUnit == null ? de.norvovex.TestServer.stored( application, "Project", null, "Number", "P2" )
               : de.norvovex.TestServer.stored( application, "Project", null, "Number", "P1", "Unit", projectUnit );
            Document job = de.norvovex.TestServer.stored( application, "Job", null, "Employee", employee, "TopProject", project );
            de.norvovex.TestServer.stored( application, "TimeBit", null, "Job", job, "Date", day( -1 ).getTime(), "Time", 2.0 );
            new SimpleAction( DiamantExportTimesStarter.class ).perform( application );
            View view = application.getCurrentView();
            view.getDocument().setValue( "Start", new Value( day( -3 ) ) );
            view.getDocument().setValue( "End", new Value( day( 0 ) ) );
            view.getActionListener().actionPerformed( new ActionEvent( view, 0, "Perform" ) );
            // The query reads every DiamantTime target in the Diamant datastore, including the
            // targets written in earlier passes.
            com.cyteto.v20.datastore.Query diamant = com.cyteto.v20.datastore.Query.create( false, "DiamantTime" );
            diamant.setDatastore( "Diamant" );
            java.util.List<Object> exported = new java.util.ArrayList<>();
            for( Document time : application.perform( diamant ) ) {
               exported.add( time.getValue( "ProjectCostCenter" ) );
            }
            // the second project has no unit: the export stops and names the unit's cost center
            assertEquals( Arrays.asList( new Value( "UC1" ) ), exported );
            boolean named = false;
            // Without a log view the loop runs over an empty list, so named stays false.
            for( LogMessage message : view.getLogView() == null ? Arrays.<LogMessage>asList() : view.getLogView().getLog().getMessageList() ) {
               named |= message.toString( application ).contains( "'Unit.CostCenter' must not be empty" );
            }
            // The message about the empty path is expected only on the pass whose project has no
            // unit.
            assertEquals( projectUnit == null, named );
         }
      } );
   }

   /**
    * A static counter, because the export calls afterSave by its qualified name as a static
    * method. The test resets it to zero right before its export.
    */
   private static int afterSaves;

   /** The ActionAfterSave of the case below: counts the targets saved. */
   public static void afterSave( com.cyteto.v20.scripting.bsh.ContextParameters parameters ) {
      // Each call is one saved target, as the assertion in eachTargetIsSavedOnce reads it.
      afterSaves++;
   }

   /** The export of one time saves its one target once, so the action after its save runs once. */
   @Test
   void eachTargetIsSavedOnce() throws Exception {
      de.norvovex.TestServer.runAs( 4102, "dia2", application -> {
         Document config = de.norvovex.modules.export.util.ExportUtils.getExportConfigDocument( application, "Diamant:Default", "Billex" );
         // ActionAfterSave names the static method by its class name followed by ".afterSave".
         config.setValue( "ActionAfterSave", new Value( DiamantExportTimesTest.class.getName() + ".afterSave" ) );
         Document time = application.create( DiamantExportTimes.TEMPLATE_NAME );
         time.setValue( "Time", new Value( 2.0 ) );
         afterSaves = 0;
         // Exports a selection holding only the one time with 2.0 hours, through a BillexModule
         // built from the config above.
         new de.norvovex.modules.billex.BillexModule( application, new de.norvovex.modules.billex.DocumentBasedBillexConfig( config ) )
            .export( new de.norvovex.modules.billex.BillexGuiSelectionImpl( time, false, new de.norvovex.modules.export.ExportContext() ) );
         // Exactly one call is expected: one time gives one target, and that target is saved once.
         assertEquals( 1, afterSaves );
      } );
   }

}
