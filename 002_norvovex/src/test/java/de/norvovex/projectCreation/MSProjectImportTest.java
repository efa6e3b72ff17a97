/*
 * Sets up an in-memory application with Project, Job and Milestone templates, two employees and
 * import settings. It then writes a semicolon-separated task table to a temporary file and runs it
 * through the MSProject module's parser and filler into a ProjectCreator. The creator is
 * completed, checked and saved in that order, and the test reads the stored documents back by
 * type. setUp must run before the test body because every helper works on the shared application
 * field. The table's German column headers match the German import language set in the settings.
 */
package de.norvovex.projectCreation;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.modules.msproject.MSProject;
import de.norvovex.modules.msproject.Records;
import de.norvovex.multiclient.ProjectileClients;
import de.norvovex.projectile.ProjectileDirectoryService;
import de.norvovex.projectile.ProjectileImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Collection;

import org.junit.jupiter.api.Test;

/**
 * The table of an MS Project file is read and its projects, jobs, milestone and timings are
 * created the way the project creation view does it for an MS Project upload.
 */
class MSProjectImportTest {

   /**
    * Shared by template, stored and the test body; it is assigned only in setUp, so calling a
    * helper before setUp meets a null application.
    */
   private Application application;

   /**
    * Registers a session template for one document type in the Default datastore. Each field row
    * is name, type and an optional third entry naming a flag set to true, so { "Job", "STRING",
    * "AutoNumber" } gives the Job field a string value, Type STRING and AutoNumber true; a row
    * shorter than two entries fails on field[1].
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

   private void setUp() throws Exception {
      // The nanoTime suffix gives every run its own names, so the three in-memory H2 databases
      // built from it never share tables with another run in the same JVM.
      String clientId = "msprojectimport" + System.nanoTime();
      application = new UserApplication( new User( 1, clientId, "alice" ) ) {
         @SuppressWarnings( "unchecked" )
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Arrays.<Class<? extends Component>>asList( ProjectileImpl.class, ProjectileDefault.class,
               ProjectileClients.class );
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:" + clientId ) );
      application.addDatastore( new SQLDatastore( application, "Config", "jdbc:h2:mem:config" + clientId ) );
      // The clients store is added both as a datastore and as a component, so it is reachable
      // through either kind of lookup.
      ClientsDatastore clients = new ClientsDatastore( application, DriverManager.getConnection( "jdbc:h2:mem:clients" + clientId ) );
      application.addDatastore( clients );
      application.addComponent( clients );
      application.addComponent( new ProjectileDirectoryService( application ) );
      // The occupation is created and saved first so that its link exists when each employee
      // document refers to it.
      Document developer = new DocumentImpl( application );
      developer.setType( "Occupation" );
      developer.setValue( "Occupation", new Value( "DEV" ) );
      developer.save();
      // User ids count up from 1, so the first employee gets the same id and name as the
      // application's own user, and the second gets id 2.
      int id = 1;
      for( String employee : new String[] { "alice", "bob" } ) {
         application.getAccessManager().addUser( new User( id++, clientId, employee ) );
         Document document = new DocumentImpl( application );
         document.setType( "Employee" );
         document.setValue( "Employee", new Value( employee ) );
         // the user's occupation is the default one of new jobs
         document.setValue( "Occupation", new Value( developer.createDocumentLink() ) );
         document.save();
      }
      template( "Project", new String[][] { { "Project", "STRING", "AutoNumber" }, { "Description", "STRING" },
         { "ProjectBeginDatePlanning", "DATETIME" }, { "ProjectEndDatePlanning", "DATETIME" }, { "Active", "STRING" },
         { "ParentProject", "LINK" }, { "TopProject", "LINK" }, { "Subprojects", "COLLECTION" }, { "Jobs", "COLLECTION" },
         { "Milestones", "COLLECTION" }, { "Processes", "COLLECTION" }, { "ProjectTeam", "COLLECTION" },
         { "ProjectManagers", "COLLECTION" }, { "MSProjectId", "STRING" } } );
      template( "Job", new String[][] { { "Job", "STRING", "AutoNumber" }, { "Description", "STRING" },
         { "BeginDatePlanning", "DATETIME" }, { "EndDatePlanning", "DATETIME" }, { "Occupation", "LINK" },
         { "Employee", "LINK" }, { "Project", "LINK" }, { "Process", "LINK" }, { "EstimatedTime", "DOUBLE" },
         { "MSProjectId", "STRING" } } );
      template( "Milestone", new String[][] { { "Milestone", "STRING", "AutoNumber" }, { "Description", "STRING" },
         { "Date", "DATETIME" }, { "Project", "LINK" }, { "MSProjectId", "STRING" } } );
      // the application's settings document and the calendar of its branch
      Document config = application.create( "Config" );
      config.setValue( "Config", new Value( "Default" ) );
      config.setValue( "Filiale", new Value( "Essen" ) );
      config.save();
      Document calendar = application.create( "Calendar" );
      calendar.setValue( "Calendar", new Value( "Essen" ) );
      calendar.setValue( "Filiale", new Value( "Essen" ) );
      calendar.setValue( "WorkingHoursDay", new Value( 8.0 ) );
      calendar.save();
      // Each translation table holds one entry beginning with *, naming the DEV occupation and the
      // first employee respectively.
      ValueList occupations = new ValueList();
      occupations.add( "*=DEV" );
      ValueList employees = new ValueList();
      employees.add( "*=alice" );
      Document settings = application.create( "Config", "ProjectCreation" );
      settings.setValue( "ProjectCreation", new Value( "Default" ) );
      // German here matches the German column headers of the table written in the test.
      settings.setValue( "MSProject_Language", new Value( "German" ) );
      settings.setValue( "MSProjectResourcesAreEmployees", new Value( true ) );
      settings.setValue( "OccupationTranslationTable", new Value( occupations ) );
      settings.setValue( "EmployeeTranslationTable", new Value( employees ) );
      settings.save();
   }

   /**
    * Writes the text as ISO-8859-1 into a new temporary .csv file that is deleted when the JVM
    * exits; try-with-resources closes the writer before the file is returned, so the parser sees
    * all of the text.
    */
   private static File write( String text ) throws Exception {
      File file = File.createTempFile( "msproject", ".csv" );
      file.deleteOnExit();
      try ( Writer out = new OutputStreamWriter( new FileOutputStream( file ), "8859_1" ) ) {
         out.write( text );
      }
      return file;
   }

   /**
    * Fetches the documents of one type through performQuery; the test calls it after save to count
    * what the import wrote.
    */
   private CollectionDocument stored( String type ) {
      return application.performQuery( Query.create( false, type ) );
   }

   @Test
   void theTasksOfAnMsProjectTableBecomeProjectJobsMilestoneAndTimings() throws Exception {
      setUp();
      // Each row follows the header's column order. Einmalige_Nr 1 has Sammelvorgang Ja and
      // outline level 1 and ends up as the project. Task 2 is ordinary, with two resources quoted
      // because the semicolon is the separator. Rows 9000000 and 9000001 have no outline level and
      // carry the 75% and 25% Zuordnungseinheiten with 30 and 10 hours. Task 3 has Meilenstein Ja
      // and names 2 as its predecessor.
      File table = write( "Einmalige_Nr;Name;Anfang;Ende;Arbeit;Aktuelle_Arbeit;Verbleibende_Arbeit;Sammelvorgang;"
         + "Meilenstein;Gliederungsebene;Ressourcennamen;Einmalige_Nr_fuer_Vorgaenger;Dauer;Zuordnungseinheiten;"
         + "Zahl19;Zahl20;Aktueller_Anfang;Aktuelles_Ende;Nr;Ressourcenkuerzel;Text1\n"
         + "1;Website;02.03.26;13.03.26;40 Std.;0 Std.;40 Std.;Ja;Nein;1;;;10 Tage;;0;0;NV;NV;1;;\n"
         + "2;Build;02.03.26;06.03.26;40 Std.;8 Std.;32 Std.;Nein;Nein;2;\"alice;bob\";;5 Tage;;20;32;02.03.26;NV;2;\"AN;BE\";\n"
         + "9000000;alice;02.03.26;06.03.26;30 Std.;6 Std.;24 Std.;Nein;Nein;;alice;;;75%;20;32;02.03.26;NV;1;AN;\n"
         + "9000001;bob;02.03.26;04.03.26;10 Std.;2 Std.;8 Std.;Nein;Nein;;bob;;;25%;20;32;NV;NV;2;BE;\n"
         + "3;Live;13.03.26;13.03.26;0 Std.;0 Std.;0 Std.;Nein;Ja;2;;2;0 Tage;;0;0;NV;NV;3;;\n" );

      MSProject msProject = new MSProject( application );
      // The creator writes into the default datastore; the module's class of the same simple name,
      // written out in full below, fills it from the parsed records.
      ProjectCreator creator = new ProjectCreator( application, application.getDefaultDatastore(), null, null );
      Records records = msProject.getFormat().parse( table, application );
      new de.norvovex.modules.msproject.ProjectCreator( msProject ).fill( creator, records );
      // Completion, validity check and save run in this order after filling; the assertions read
      // only the datastore, so anything not saved here would not be counted.
      creator.formDataCompleted( true );
      creator.validityCheck();
      creator.save();

      CollectionDocument projects = stored( "Project" );
      assertEquals( 1, projects.getDocumentCount() );
      assertEquals( "Website", projects.getDocument( 0 ).stringValue( "Description" ) );
      // one job per assignment of the task, each for the employee its resource names
      CollectionDocument jobs = stored( "Job" );
      assertEquals( 2, jobs.getDocumentCount() );
      for( Document job : jobs ) {
         // Both jobs carry the Einmalige_Nr of their task, 2, not the numbers of the assignment
         // rows.
         assertEquals( "2", job.stringValue( "MSProjectId" ) );
      }
      // The two estimated times add up to the task's Arbeit of 40 hours: 30 from the 75%
      // assignment plus 10 from the 25% one. Comparing the sum keeps the check independent of the
      // order in which the query returns the jobs.
      assertEquals( 30.0 + 10.0, jobs.getDocument( 0 ).doubleValue( "EstimatedTime" ) + jobs.getDocument( 1 ).doubleValue( "EstimatedTime" ) );
      CollectionDocument milestones = stored( "Milestone" );
      assertEquals( 1, milestones.getDocumentCount() );
      assertEquals( "Live", milestones.getDocument( 0 ).stringValue( "Description" ) );
      // the milestone follows both jobs of its predecessor task
      assertEquals( 2, stored( "ProjectTiming" ).getDocumentCount() );
   }

}
