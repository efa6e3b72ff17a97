package de.norvovex.projectCreation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.util.DateTime;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.multiclient.ProjectileClients;
import de.norvovex.projectile.ProjectileDirectoryService;
import de.norvovex.projectile.ProjectileImpl;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;

import org.junit.jupiter.api.Test;

/**
 * A project is created from a template the way the project creation view does it: load, enter the
 * top project's parameters, complete the form, check and save.
 */
class ProjectCreationTest {

   /**
    * Items are sections opened by "[TYPE]:ID" and filled by KEY:value lines. Dates are formulas
    * over the top project's $Start and $End, or over another item such as $P2.Start. With 2 March
    * to 31 March, P2 starts 4 March and J1 ends 7 March.
    */
   private static final String TEMPLATE = String.join( "\n",
      "// Website",
      "[PROJECT]:P",
      "NAME:Website",
      "[PROJECT]:P2",
      "PARENTPROJECT:P",
      "NAME:Design of $Name",
      "START:$Start + 2",
      "END:$Start + 1W",
      "[JOB]:J1",
      "PROJECT:P2",
      "NAME:Layout",
      "START:$P2.Start",
      "END:$P2.Start + 3D",
      "OCCUPATION:DEV",
      "EMPLOYEE:alice",
      "[JOB]:J2",
      "PROJECT:P",
      "NAME:Launch",
      "START:$End - 1",
      "END:$End",
      "OCCUPATION:DEV",
      "EMPLOYEE:bob",
      // the harmless mistake: a job without occupation is left out
      "[JOB]:J3",
      "PROJECT:P",
      "NAME:Someday",
      "START:$Start",
      "END:$End",
      "[MILESTONE]:M1",
      "PROJECT:P",
      "NAME:Go live",
      "DATE:$End" );

   private Application application;

   /**
    * Registers a session template "Default" for one document type. Each row is {field, type} or
    * {field, type, property}, and the optional third entry is set to true on that field, e.g.
    * AutoNumber. Templates must exist before a creator is loaded.
    */
   private void template( String type, String[][] fields ) {
      Document definition = new DocumentImpl( application );
      definition.setValue( DocumentHelper.DOCUMENT_TYPE, new Value( type ) );
      for( String[] field : fields ) {
         definition.setValue( field[0], new Value( Value.TYPE_STRING ) );
         definition.setProperty( field[0], "Type", field[1] );
         if( field.length > 2 ) {
            definition.setProperty( field[0], field[2], new Value( true ) );
         }
      }
      Templates.addSessionTemplate( application, "Default", new DocumentBasedTemplate( definition, "Default", false ) );
   }

   /**
    * The client id carries System.nanoTime(), so every test gets its own named in-memory H2
    * databases and sees no documents from another test.
    */
   private void setUp() throws Exception {
      String clientId = "projectcreation" + System.nanoTime();
      application = new UserApplication( new User( 1, clientId, "alice" ) ) {
         @SuppressWarnings( "unchecked" )
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Arrays.<Class<? extends Component>>asList( ProjectileImpl.class, ProjectileDefault.class,
               ProjectileClients.class );
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:" + clientId ) );
      ClientsDatastore clients = new ClientsDatastore( application, DriverManager.getConnection( "jdbc:h2:mem:clients" + clientId ) );
      application.addDatastore( clients );
      application.addComponent( clients );
      application.addComponent( new ProjectileDirectoryService( application ) );
      int id = 1;
      // Ids start at 1, so alice gets the same id as the application's own user; each employee
      // gets both a user and an Employee document.
      for( String employee : new String[] { "alice", "bob" } ) {
         application.getAccessManager().addUser( new User( id++, clientId, employee ) );
         Document document = new DocumentImpl( application );
         document.setType( "Employee" );
         document.setValue( "Employee", new Value( employee ) );
         document.save();
      }
      template( "Project", new String[][] { { "Project", "STRING", "AutoNumber" }, { "Description", "STRING" },
         { "ProjectBeginDatePlanning", "DATETIME" }, { "ProjectEndDatePlanning", "DATETIME" }, { "Active", "STRING" },
         { "ParentProject", "LINK" }, { "TopProject", "LINK" }, { "Subprojects", "COLLECTION" }, { "Jobs", "COLLECTION" },
         { "Milestones", "COLLECTION" }, { "Processes", "COLLECTION" }, { "ProjectTeam", "COLLECTION" },
         { "ProjectManagers", "COLLECTION" } } );
      template( "Job", new String[][] { { "Job", "STRING", "AutoNumber" }, { "Description", "STRING" },
         { "BeginDatePlanning", "DATETIME" }, { "EndDatePlanning", "DATETIME" }, { "Occupation", "LINK" },
         { "Employee", "LINK" }, { "Project", "LINK" }, { "Process", "LINK" }, { "EstimatedTime", "DOUBLE" } } );
      template( "Milestone", new String[][] { { "Milestone", "STRING", "AutoNumber" }, { "Description", "STRING" },
         { "Date", "DATETIME" }, { "Project", "LINK" } } );
   }

   /**
    * The creator reads the template from the given reader; setupComplete() runs before the top
    * project is read or edited.
    */
   private ProjectTemplatesCreator load( String text ) {
      ProjectTemplatesCreator creator = new ProjectTemplatesCreator( application, application.getDefaultDatastore(),
         null, null, new BufferedReader( new StringReader( text ) ) );
      creator.setImportNumbers( false );
      creator.setupComplete();
      return creator;
   }

   /**
    * Queries the datastore, so this counts what save() really wrote, not what the creator holds.
    */
   private CollectionDocument stored( String type ) {
      return application.performQuery( Query.create( false, type ) );
   }

   @Test
   void aProjectIsCreatedFromATemplateWithItsSubprojectJobsAndMilestone() throws Exception {
      setUp();
      ProjectTemplatesCreator creator = load( TEMPLATE );
      Document top = creator.getTopProject().getDocument();
      DateTime begin = new DateTime( 2026, Calendar.MARCH, 2 );
      DateTime end = new DateTime( 2026, Calendar.MARCH, 31 );
      top.setValue( "Description", "Shop" );
      top.setValue( "ProjectBeginDatePlanning", begin );
      top.setValue( "ProjectEndDatePlanning", end );
      // Validity 0 means no message; the second test shows 2 for an item past the project end.
      ProjectCreator.Validity validity = creator.getParameterValidity();
      assertEquals( 0, validity.validity, validity.message );

      creator.formDataCompleted( true );
      // J3 is still listed although it is not saved: the list comes before the check that leaves
      // it out.
      assertEquals( Arrays.asList( "J2", "J3", "J1" ), creator.getAllJobs() );
      creator.validityCheck();
      // Below 2 lets save go ahead; 2 is the error level seen in the second test.
      assertTrue( creator._getValidity() < 2 );
      creator.save();

      // P and P2 only.
      assertEquals( 2, stored( "Project" ).getDocumentCount() );
      Document design = creator.getProject( "P2" ).getDocument();
      assertEquals( "Design of Shop", design.stringValue( "Description" ) );
      // "$Start + 2" adds days: 2 March + 2 = 4 March.
      assertEquals( new DateTime( 2026, Calendar.MARCH, 4 ), design.dateTimeValue( "ProjectBeginDatePlanning" ) );
      assertEquals( top.createDocumentLink(), design.documentLinkValue( "ParentProject" ) );
      assertEquals( 1, top.collectionValue( "Subprojects" ).size() );

      // one job document per employee; the job without occupation is not saved
      CollectionDocument jobs = stored( "Job" );
      assertEquals( 2, jobs.getDocumentCount() );
      Document layout = creator.getJob( "J1" ).getDocument( 0 );
      assertEquals( "alice", layout.documentLinkValue( "Employee" ).getKey().stringValue() );
      // "$P2.Start + 3D": 4 March + 3 days = 7 March.
      assertEquals( new DateTime( 2026, Calendar.MARCH, 7 ), layout.dateTimeValue( "EndDatePlanning" ) );
      assertEquals( design.createDocumentLink(), layout.documentLinkValue( "Project" ) );
      assertEquals( 1, design.collectionValue( "Jobs" ).size() );
      // Saving also stores two Process documents, although the template names no process.
      assertEquals( 2, stored( "Process" ).getDocumentCount() );

      assertEquals( 1, stored( "Milestone" ).getDocumentCount() );
      // "DATE:$End" takes the top project's end, 31 March.
      assertEquals( end, creator.getMilestone( "M1" ).getDocument().dateTimeValue( "Date" ) );
   }

   /**
    * Values are name/value pairs; an odd count throws ArrayIndexOutOfBoundsException and a
    * non-String name throws ClassCastException.
    */
   private Document store( String type, String key, Object... values ) throws Exception {
      Document document = new DocumentImpl( application );
      document.setType( type );
      document.setValue( type, new Value( key ) );
      for( int i = 0; i < values.length; i += 2 ) {
         document.setValue( (String) values[i], values[i + 1] );
      }
      document.save();
      return document;
   }

   /**
    * Enters the top parameters as the view would, but leaves validity and form completion to the
    * caller.
    */
   private ProjectTemplatesCreator loadWithDates( String text, DateTime begin, DateTime end ) {
      ProjectTemplatesCreator creator = load( text );
      Document top = creator.getTopProject().getDocument();
      top.setValue( "Description", "Shop" );
      top.setValue( "ProjectBeginDatePlanning", begin );
      top.setValue( "ProjectEndDatePlanning", end );
      return creator;
   }

   @Test
   void templateDatesFollowTheFormulasAndAnItemBeyondTheProjectEndIsAnError() throws Exception {
      setUp();
      DateTime begin = new DateTime( 2026, Calendar.MARCH, 2 );
      DateTime end = new DateTime( 2026, Calendar.MARCH, 12 );
      // With 2 March to 12 March: "$Start + 50%" is half of the 10-day span, 7 March. "$Start +
      // 1W" is 9 March. "$Start + 1M" is 1 April, 30 days after the start.
      ProjectTemplatesCreator creator = loadWithDates( String.join( "\n",
         "[PROJECT]:P", "NAME:Website",
         "[JOB]:J1", "PROJECT:P", "NAME:Layout", "START:$Start + 50%", "END:$Start + 1W",
         "[MILESTONE]:M1", "PROJECT:P", "NAME:Go live", "DATE:$Start + 1M" ), begin, end );

      ProjectCreator.Validity validity = creator.getParameterValidity();
      // Go live on 1 April lies after the end of 12 March, so validity is 2 and the message names
      // the item.
      assertEquals( 2, validity.validity );
      assertTrue( validity.message.contains( "Go live" ), validity.message );

      creator.formDataCompleted( true );
      assertEquals( new DateTime( 2026, Calendar.MARCH, 7 ), creator.getJob( "J1" ).getDocument().dateTimeValue( "BeginDatePlanning" ) );
      assertEquals( new DateTime( 2026, Calendar.MARCH, 9 ), creator.getJob( "J1" ).getDocument().dateTimeValue( "EndDatePlanning" ) );
      assertEquals( new DateTime( 2026, Calendar.APRIL, 1 ), creator.getMilestone( "M1" ).getDocument().dateTimeValue( "Date" ) );
      // date() evaluates a formula directly: 2 March − 7 days = 23 February.
      assertEquals( new DateTime( 2026, Calendar.FEBRUARY, 23 ), creator.date( "$Start - 1W", begin, end ) );
   }

   @Test
   void emptySubprojectsAreLeftOutAndWeekendDatesMoveToTheNextWorkingDay() throws Exception {
      setUp();
      // Both documents are needed: the Config names the Filiale, and its Calendar with a 5-day
      // week tells working days from weekends.
      store( "Config", "Config", "Filiale", "Berlin" );
      store( "Calendar", "Berlin", "Filiale", "Berlin", "WorkingDaysWeek", 5.0, "WorkingHoursDay", 8.0 );
      ProjectTemplatesCreator creator = loadWithDates( String.join( "\n",
         "[PROJECT]:P", "NAME:Website",
         "[PROJECT]:P2", "PARENTPROJECT:P", "NAME:Design", "START:$Start", "END:$End",
         "[PROJECT]:P3", "PARENTPROJECT:P", "NAME:Nothing yet", "START:$Start", "END:$End",
         "[JOB]:J1", "PROJECT:P2", "NAME:Layout", "START:$Start + 50%", "END:$Start + 8",
         "OCCUPATION:DEV", "EMPLOYEE:alice",
         // a job nobody is allocated to: not created, left out with its empty project
         "[JOB]:J2", "PROJECT:P3", "NAME:Later", "START:$Start", "END:$End", "OCCUPATION:DEV" ),
         new DateTime( 2026, Calendar.MARCH, 2 ), new DateTime( 2026, Calendar.MARCH, 12 ) );
      // The mode must be set before formDataCompleted, which is where dates are computed and
      // moved.
      creator.setBeautifyBeginEndDatesMode( new Value( ProjectCreationConstants.BEAUTIFY_FORWARD, Value.TYPE_INT ) );

      // Saturday 7 March becomes Monday 9 March; the end keeps the duration; both are reported
      assertEquals( 2, creator.formDataCompleted( true ).size() );
      assertEquals( new DateTime( 2026, Calendar.MARCH, 9 ), creator.getJob( "J1" ).getDocument().dateTimeValue( "BeginDatePlanning" ) );
      // "$Start + 8" gives 10 March; the two days the begin moved are added, giving 12 March.
      assertEquals( new DateTime( 2026, Calendar.MARCH, 12 ), creator.getJob( "J1" ).getDocument().dateTimeValue( "EndDatePlanning" ) );

      // P3's only job has no employee and is not created, so P3 is empty; with empty projects off,
      // only P and P2 are saved.
      assertTrue( creator.hasProjectsWithoutJobs() );
      creator.setCreateEmptyProjects( false );
      creator.save();
      assertEquals( 2, stored( "Project" ).getDocumentCount() );
      assertEquals( 1, stored( "Job" ).getDocumentCount() );
   }

   @Test
   void aTemplateLineWithoutColonIsRejected() throws Exception {
      setUp();
      // A line without a colon surfaces as a NullPointerException from load.
      assertThrows( NullPointerException.class, () -> load( "[PROJECT]:P\nNAME Website" ) );
   }

   @Test
   void aJobOfAnEmployeeWhoseDocumentIsNotFoundIsStillSaved() throws Exception {
      setUp();
      // The employee key has no Employee document.
      ProjectTemplatesCreator creator = loadWithDates( String.join( "\n",
         "[PROJECT]:P", "NAME:Website",
         "[JOB]:J1", "PROJECT:P", "NAME:Layout", "START:$Start", "END:$End", "OCCUPATION:DEV", "EMPLOYEE:g7carol" ),
         new DateTime( 2026, Calendar.MARCH, 2 ), new DateTime( 2026, Calendar.MARCH, 12 ) );
      creator.formDataCompleted( true );
      creator.save();
      assertEquals( 1, stored( "Job" ).getDocumentCount() );
   }

}
