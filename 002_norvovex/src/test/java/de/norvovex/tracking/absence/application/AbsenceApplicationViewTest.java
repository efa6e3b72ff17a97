/*
 * Builds an application on fresh in-memory H2 databases with a stub workflow configuration. It
 * adds one employee with a yearly contract and two holiday days applied for in December, then
 * drives an AbsenceApplicationView for that employee. The first test reads the view's vacation
 * figures and its chart image. The second fires the view's action commands to apply for and
 * confirm an absence, and the third prints the absent times sheet through
 * AbsenceApplicationManager. Every test calls setUp itself first, since setUp writes the fields
 * the tests read.
 */
package de.norvovex.tracking.absence.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.util.DateTime;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.multiclient.ProjectileClients;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.ProjectileImpl;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The absence application view of an employee: a chart row per absence type the workflow
 * configuration offers, and the employee's vacation account of the year.
 */
class AbsenceApplicationViewTest {

   /**
    * Shared by all tests of the class as the application path; setUp creates a tmp folder inside
    * it.
    */
   @TempDir
   static File runDirectory;

   /**
    * Sets the name-value pairs in order and saves the document. Names must be Strings and values
    * Value objects, or the casts throw, and an odd count of arguments fails on the missing last
    * value.
    */
   private static Document store( Application application, String type, Object... fieldsAndValues ) throws Exception {
      Document document = new Document( application );
      document.setType( type );
      for( int i = 0; i < fieldsAndValues.length; i += 2 ) {
         document.setValue( (String)fieldsAndValues[i], (Value)fieldsAndValues[i + 1] );
      }
      document.save();
      return document;
   }

   private WebBasedApplication application;
   private int year;
   private Document employeeDocument;

   /**
    * Each call builds a new application on new databases. System.nanoTime in the H2 URLs gives
    * every call its own in-memory database names, so records saved by one test are not seen by the
    * next.
    */
   private void setUp() throws Exception {
      ApplicationPath.setApplicationPath( runDirectory.getAbsolutePath() );
      new File( runDirectory, "tmp" ).mkdirs();
      // Registers exactly the three listed component classes and gives the application no parent.
      application = new WebBasedApplication( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Arrays.<Class<? extends Component>>asList( ProjectileImpl.class, ProjectileDefault.class, ProjectileClients.class );
         }
         protected Application getParent() {
            return null;
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:absenceview" + System.nanoTime() ) );
      // The clients datastore runs on its own connection and is added both as a datastore and as a
      // component.
      ClientsDatastore clients = new ClientsDatastore( application, DriverManager.getConnection( "jdbc:h2:mem:absenceviewclients" + System.nanoTime() ) );
      application.addDatastore( clients );
      application.addComponent( clients );
      // the workflow settings offer holidays and sickness; the third name is no absence type and is left out
      final ValueList offered = new ValueList();
      offered.add( "Holiday" );
      offered.add( "Sickness" );
      offered.add( "NoSuchAbsence" );
      // Stands in for the workflow configuration: getRelevantAbsences returns the offered list,
      // and every other method returns null.
      application.addComponent( Proxy.newProxyInstance( getClass().getClassLoader(), new Class[] { ProjectWorkflowConfig.class },
         ( Object proxy, Method method, Object[] args ) -> method.getName().equals( "getRelevantAbsences" ) ? offered : null ) );

      store( application, "Calendar", "Calendar", new Value( "Standard" ), "WorkingHoursDay", new Value( 8.0 ) );
      // The current year of the application's local time, so the contract, the applied days and
      // the view's dates all fall into the same year.
      year = application.getLocalTime().now().get( Calendar.YEAR );
      // A contract from 1 January of that year with 30 vacation days a year, the YearlyEntitlement
      // the first test expects.
      Document contract = store( application, "EmployeeContract", "EmployeeContract", new Value( "C1" ),
         "ContractBegin", new Value( new DateTime( year, Calendar.JANUARY, 1 ) ), "YearlyVacation", new Value( 30.0 ),
         "WorkTime", new Value( 100.0 ) );
      ValueList contracts = new ValueList();
      contracts.add( contract.createDocumentLink() );
      employeeDocument = store( application, "Employee", "Employee", new Value( "E1" ), "Active", new Value( true ),
         "Contracts", new Value( contracts ) );
      Value employee = new Value( employeeDocument.createDocumentLink() );
      // two days applied for, one of them a half day
      store( application, "WorkingTime", "Employee", employee, "Date", new Value( new DateTime( year, Calendar.DECEMBER, 21 ) ),
         "Presence", new Value( "AppliedForHoliday" ), "Mode", new Value( 2L ) );
      // Mode 1 marks this day as the half one: with the Mode 2 day of 21 December, the applied
      // total is 1 + 0.5 = 1.5.
      store( application, "WorkingTime", "Employee", employee, "Date", new Value( new DateTime( year, Calendar.DECEMBER, 22 ) ),
         "Presence", new Value( "AppliedForHoliday" ), "Mode", new Value( 1L ) );

   }

   @Test
   void theViewChartsTheOfferedAbsenceTypesAndCountsTheVacationOfTheYear() throws Exception {
      setUp();
      // Opened at 1 December of the year, the month of the two applied days.
      AbsenceApplicationView view = new AbsenceApplicationView( application, null, new EmployeeDocument( employeeDocument ),
         new DateTime( year, Calendar.DECEMBER, 1 ).getTime() );

      Document document = view.getDocument();
      assertEquals( employeeDocument.createDocumentLink(), document.documentLinkValue( "Employee" ) );
      assertEquals( 30.0, document.doubleValue( "YearlyEntitlement" ), 0.001 );
      assertEquals( 1.5, document.doubleValue( "AppliedForHolidays" ), 0.001 );
      // The final figure is the remaining vacation less the 1.5 days applied for.
      assertEquals( document.doubleValue( "RemainingHolidays" ) - 1.5, document.doubleValue( "FinalHolidays" ), 0.001 );
      BufferedImage image = ImageIO.read( view.getGanttImage().getFile() );
      // two rows (holiday, sickness) below the four header lines
      AbsenceGanttRow holidays = (AbsenceGanttRow)view.getGanttImage().getGanttChart().getRow( 0 );
      // Row 0 is the holiday row, matching the first name of the offered list.
      assertTrue( holidays.getCaption( false ).contains( "Holiday" ), holidays.getCaption( false ) );
      // Six lines of 12 pixels each plus one: 24 + 48 + 1 = 73.
      assertEquals( 2 * 12 + 4 * 12 + 1, image.getHeight() );
   }

   @Test
   void anAbsenceAppliedForInTheViewIsCheckedAndCreatedOnConfirmation() throws Exception {
      setUp();
      // the host's schema of working times, by which absences are created
      Document definition = new DocumentImpl( application );
      definition.setValue( DocumentHelper.DOCUMENT_TYPE, new Value( "WorkingTime" ) );
      String[][] fields = { { "Employee", "DOCUMENT_LINK" }, { "Date", "DATE" }, { "Presence", "STRING" }, { "Duration", "FLOAT" },
         { "Note", "STRING" }, { "Mode", "INTEGER" } };
      for( String[] field : fields ) {
         definition.setValue( field[0], new Value( Value.TYPE_STRING ) );
         definition.setProperty( field[0], "Type", field[1] );
      }
      Templates.addSessionTemplate( application, "Default", new DocumentBasedTemplate( definition, "Default", false ) );
      AbsenceApplicationView view = new AbsenceApplicationView( application, null, new EmployeeDocument( employeeDocument ),
         new DateTime( year, Calendar.DECEMBER, 1 ).getTime() );
      Document document = view.getDocument();
      document.setValue( "ChoiceOfAbsence", new Value( "ScheduledVacation" ) );
      // Monday to Wednesday of a week in December
      DateTime monday = new DateTime( year, Calendar.DECEMBER, 14 );
      // Steps forward from 14 December to the first Monday, which is at most the 20th. Wednesday
      // is then at most the 22nd, so all three days stay in December.
      while( monday.get( Calendar.DAY_OF_WEEK ) != Calendar.MONDAY ) {
         monday.add( Calendar.DATE, 1 );
      }
      DateTime wednesday = new DateTime( monday );
      wednesday.add( Calendar.DATE, 2 );
      // start and end mixed up: refused, nothing to confirm
      document.setValue( "ApplyFrom", new Value( wednesday ) );
      document.setValue( "ApplyTo", new Value( monday ) );
      // Fires the apply command directly through the view's action listener.
      view.getActionListener().actionPerformed( new ActionEvent( view, 0, "ApplyForAbsence" ) );
      assertNull( view.getDialog() );
      // The refusal is reported as the view's single message.
      assertEquals( 1, view.getMessages().size() );

      document.setValue( "ApplyFrom", new Value( monday ) );
      document.setValue( "ApplyTo", new Value( wednesday ) );
      view.getActionListener().actionPerformed( new ActionEvent( view, 0, "ApplyForAbsence" ) );
      // With start and end in the right order a confirmation dialog opens, and answering it with
      // its yes command creates the absence.
      assertNotNull( view.getDialog() );
      view.getActionListener().actionPerformed( new ActionEvent( view, 0, "ConfirmApplicationYes" ) );

      // scheduled vacation needs no approval: it is created at once and the view says so
      String created = view.getMessages().get( view.getMessages().size() - 1 ).getText();
      assertTrue( created.contains( "was created" ), created );
      // one scheduled vacation day for each of the three working days
      assertEquals( 3, new EmployeeDocument( employeeDocument ).findAbsences( new DateTime( year, Calendar.DECEMBER, 1 ).getTime(),
         new DateTime( year, Calendar.DECEMBER, 31 ).getTime(), WorkingTimeType.SCHEDULED_VACATION ).values().size() );
   }

   /** The absent times sheet shows an employee's comment as text, its markup written out. */
   @Test
   void theAbsentTimesSheetShowsTheMarkupOfACommentAsText() throws Exception {
      setUp();
      // The request's fields are set directly: a holiday over 21 and 22 December with a comment
      // that holds markup characters.
      AbsenceApplicationRequest request = new AbsenceApplicationRequest();
      request.employee = new EmployeeDocument( employeeDocument );
      request.absenceType = WorkingTimeType.HOLIDAY;
      request.start = new DateTime( year, Calendar.DECEMBER, 21 );
      request.end = new DateTime( year, Calendar.DECEMBER, 22 );
      request.comment = "<b>back on Monday</b> & reachable";
      AbsenceApplicationReply reply = new AbsenceApplicationReply();
      // Writes the sheet into the reply's file set; its first file is read back as UTF-8 text.
      AbsenceApplicationManager.printAbsentTimesSheet( request, true, null, reply );
      String sheet = new String( java.nio.file.Files.readAllBytes( reply.fileset.get( 0 ).toPath() ), "UTF-8" );
      // Each of <, > and & in the comment must appear as its HTML entity, &lt;, &gt; and &amp;,
      // inside the table cell.
      assertTrue( sheet.contains( "<td>&lt;b&gt;back on Monday&lt;/b&gt; &amp; reachable</td>" ), sheet );
   }

}
