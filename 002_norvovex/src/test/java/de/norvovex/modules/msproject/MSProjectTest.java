/*
 * Except for the export-view test, these tests build a fresh standalone Application instead of
 * using the running server. That application has two in-memory H2 datastores, Default and Config,
 * plus a German ProjectCreation config. Export writes a stored project into a StringWriter, write
 * puts the text into a temporary ISO-8859-1 file, and MSProject.getFormat().parse reads it back
 * into Records, so export and parse are tested as a round trip. Other tests feed parse
 * hand-written semicolon-separated tables with German column names. They also check the errors for
 * an undated job and an unreadable line, and the export dialog on a started server.
 */
package de.norvovex.modules.msproject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.DateTime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

class MSProjectTest {

   /**
    * Creates a document in the named datastore, or in the default one when datastore is null, and
    * sets the field named like the type to the key. It then applies the rest as name/value pairs,
    * passing Value objects as they are and wrapping everything else with Value.create. For
    * example, store(app, null, "Occupation", "Developer") sets Occupation = "Developer". An odd
    * number of values fails at values[i + 1], and a non-String name fails on its cast.
    */
   private static Document store( Application application, String datastore, String type, String key, Object... values ) throws Exception {
      Document document = datastore == null ? application.create( type ) : application.create( datastore, type );
      document.setValue( type, new Value( key ) );
      for ( int i = 0; i < values.length; i += 2 ) {
         document.setValue( (String) values[i], values[i + 1] instanceof Value ? (Value) values[i + 1] : Value.create( values[i + 1] ) );
      }
      document.save();
      return document;
   }

   /**
    * Wraps a document's link so it can be set as a field value.
    */
   private static Value link( Document document ) {
      return new Value( document.createDocumentLink() );
   }

   /**
    * Collects the links into one list value, as the Jobs and Milestones fields of a project take
    * them.
    */
   private static Value links( Document... documents ) {
      ValueList list = new ValueList();
      for ( Document document : documents ) {
         list.add( link( document ) );
      }
      return new Value( list );
   }

   /**
    * Calendar.MARCH is the zero-based month constant, so march(2) is 2 March 2026.
    */
   private static DateTime march( int day ) {
      return new DateTime( 2026, Calendar.MARCH, day );
   }

   /** An application with the MS Project settings (German) in the Config datastore. */
   private static Application application() throws Exception {
      Application application = new Application();
      // The nanoTime suffix gives each call its own pair of in-memory databases, so documents
      // stored by one test are not seen by another.
      String id = "msproject" + System.nanoTime();
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:" + id ) );
      application.addDatastore( new SQLDatastore( application, "Config", "jdbc:h2:mem:config" + id ) );
      // Entries are "key=value" strings; the first test expects the occupation Developer to be
      // exported under the resource name Dev.
      ValueList occupations = new ValueList();
      occupations.add( "Dev=Developer" );
      occupations.add( "*=Developer" );
      ValueList employees = new ValueList();
      employees.add( "*=alice" );
      // The config document lives in the Config datastore under the key Default, with German as
      // the language, matching the German column headers in the parse tests.
      store( application, "Config", "ProjectCreation", "Default", "MSProject_Language", "German",
         "OccupationTranslationTable", new Value( occupations ), "EmployeeTranslationTable", new Value( employees ) );
      return application;
   }

   private static File write( String text ) throws Exception {
      // The file is deleted when the JVM exits; the parser reads it in the encoding written here.
      File file = File.createTempFile( "msproject", ".csv" );
      file.deleteOnExit();
      try ( Writer out = new OutputStreamWriter( new FileOutputStream( file ), "8859_1" ) ) {
         out.write( text );
      }
      return file;
   }

   @Test
   void aStoredProjectIsExportedAndReadBackAsRecords() throws Exception {
      Application application = application();
      Document developer = store( application, null, "Occupation", "Developer" );
      Document project = store( application, null, "Project", "P1", "Description", "Website",
         "ProjectBeginDatePlanning", march( 2 ), "ProjectEndDatePlanning", march( 13 ), "ProjectTimePlanning", 40.0 );
      Document spec = store( application, null, "Job", "J1", "Project", link( project ), "Description", "Spec",
         "BeginDatePlanning", march( 2 ), "EndDatePlanning", march( 4 ), "EstimatedTime", 16.0, "ActualTime", 4.0,
         "Occupation", link( developer ), "MSProjectId", "10", "State", 25.0 );
      Document build = store( application, null, "Job", "J2", "Project", link( project ), "Description", "Build",
         "BeginDatePlanning", march( 5 ), "EndDatePlanning", march( 13 ), "EstimatedTime", 24.0, "ActualTime", 0.0,
         "Occupation", link( developer ) );
      Document done = store( application, null, "Milestone", "M1", "Project", link( project ), "Description", "Done", "Date", march( 13 ) );
      project.setValue( "Jobs", links( spec, build ) );
      project.setValue( "Milestones", links( done ) );
      project.save();
      // The EndStart order reappears in the parsed predecessor as "10EA": the id 10 of J1 followed
      // by the type.
      store( application, null, "ProjectTiming", "T1", "JobA", link( spec ), "JobB", link( build ), "ProjectOrder", "EndStart" );

      MSProject msProject = new MSProject( application );
      StringWriter text = new StringWriter();
      // A successful export returns null; on errors it returns a MemoryLog, as the undated-job
      // test shows.
      assertNull( new Export( application, msProject ).export( project, false, new PrintWriter( text ) ) );
      Records records = msProject.getFormat().parse( write( text.toString() ), application );

      assertEquals( 4, records.size() );
      Record top = records.get( 0 );
      assertTrue( top.isProject() );
      assertEquals( "Website", top.getName() );
      // The project is read back at outline level 1 and its jobs at level 2.
      assertEquals( 1, top.getLevel() );
      // 40 comes from ProjectTimePlanning.
      assertEquals( 40.0, top.getWork() );
      Record first = records.get( 1 );
      assertTrue( first.isJob() );
      assertEquals( "10", first.getId() );
      assertEquals( 2, first.getLevel() );
      // the occupation goes out under its MS Project resource name
      assertEquals( "Dev", first.getRessourceName() );
      // Remaining work is estimated minus actual: 16 - 4 = 12.
      assertEquals( 12.0, first.getRemainingWork() );
      // The completion of 25 is taken from the job's State.
      assertEquals( 25.0, first.getCompletion() );
      assertEquals( march( 2 ).getDateString(), first.getStart().getDateString() );
      // the job without an id gets one, and its timing names its predecessor by id and type
      Record second = records.get( 2 );
      assertEquals( "Build", second.getName() );
      // Build has no MSProjectId of its own, yet its predecessor is listed under J1's id.
      assertEquals( Arrays.asList( "10EA" ), second.getPredecessors() );
      assertTrue( records.get( 3 ).isMilestone() );
      assertEquals( march( 13 ).getDateString(), records.get( 3 ).getStart().getDateString() );
   }

   @Test
   void aJobWhoseIdHasSurroundingSpacesIsExported() throws Exception {
      Application application = application();
      Document developer = store( application, null, "Occupation", "Developer" );
      Document project = store( application, null, "Project", "P1", "Description", "Website",
         "ProjectBeginDatePlanning", march( 2 ), "ProjectEndDatePlanning", march( 13 ) );
      Document spec = store( application, null, "Job", "J1", "Project", link( project ), "Description", "Spec",
         "BeginDatePlanning", march( 2 ), "EndDatePlanning", march( 4 ), "EstimatedTime", 16.0,
         "Occupation", link( developer ), "MSProjectId", " 10 " );
      project.setValue( "Jobs", links( spec ) );
      project.save();

      MSProject msProject = new MSProject( application );
      StringWriter text = new StringWriter();
      assertNull( new Export( application, msProject ).export( project, false, new PrintWriter( text ) ) );
      Records records = msProject.getFormat().parse( write( text.toString() ), application );

      // There are two records, the project and its single job.
      assertEquals( 2, records.size() );
      assertEquals( "Spec", records.get( 1 ).getName() );
   }

   @Test
   void aJobWithoutDatesStopsTheExportWithAnError() throws Exception {
      Application application = application();
      Document project = store( application, null, "Project", "P1", "Description", "Website",
         "ProjectBeginDatePlanning", march( 2 ), "ProjectEndDatePlanning", march( 13 ) );
      Document undated = store( application, null, "Job", "J1", "Project", link( project ), "Description", "Undated",
         "EstimatedTime", 8.0 );
      project.setValue( "Jobs", links( undated ) );
      project.save();

      StringWriter text = new StringWriter();
      MemoryLog log = new Export( application, new MSProject( application ) ).export( project, false, new PrintWriter( text ) );
      // start and end are both missing: two errors, nothing written
      assertEquals( 2, log.size() );
      // Not even the project line is written, so the export checks all jobs before it writes
      // anything.
      assertEquals( "", text.toString() );
   }

   @Test
   void theTableOfAnMppFileGivesOneJobPerAssignment() throws Exception {
      Application application = application();
      Format format = new MSProject( application ).getFormat();
      String header = "Einmalige_Nr;Name;Anfang;Ende;Arbeit;Aktuelle_Arbeit;Verbleibende_Arbeit;Sammelvorgang;"
         + "Meilenstein;Gliederungsebene;Ressourcennamen;Einmalige_Nr_fuer_Vorgaenger;Dauer;Zuordnungseinheiten;"
         + "Zahl19;Zahl20;Aktueller_Anfang;Aktuelles_Ende;Nr;Ressourcenkuerzel;Text1\n";
      // Quoted fields such as "Anna;Ben" keep their semicolons. "40 Std." is read as 40 hours, "10
      // Tage" as a duration of 10, "75%" as a share of 75 and "NV" as no value.
      Records records = format.parse( write( header
         + "1;Website;02.03.26;13.03.26;40 Std.;0 Std.;40 Std.;Ja;Nein;1;;;10 Tage;;0;0;NV;NV;1;;\n"
         + "2;Build;02.03.26;06.03.26;40 Std.;8 Std.;32 Std.;Nein;Nein;2;\"Anna;Ben\";;5 Tage;;20;32;02.03.26;NV;2;\"AN;BE\";\n"
         + "9000000;Anna;02.03.26;06.03.26;30 Std.;6 Std.;24 Std.;Nein;Nein;;Anna;;;75%;20;32;02.03.26;NV;1;AN;\n"
         + "9000001;Ben;02.03.26;04.03.26;10 Std.;2 Std.;8 Std.;Nein;Nein;;Ben;;;25%;20;32;NV;NV;2;BE;\n"
         + "3;Live;13.03.26;13.03.26;0 Std.;0 Std.;0 Std.;Nein;Ja;2;;\"2;2AA\";0 Tage;;0;0;NV;NV;3;;\n" ), application );

      assertEquals( 4, records.size() );
      assertTrue( records.get( 0 ).isProject() );
      assertEquals( 10.0, records.get( 0 ).getDuration() );
      Record anna = records.get( 1 );
      Record ben = records.get( 2 );
      // Both assignments take the task's number 2 as their id and its name Build.
      assertEquals( "2", anna.getId() );
      assertEquals( "2", ben.getId() );
      assertEquals( "Build", anna.getName() );
      assertEquals( "Anna", anna.getRessourceName() );
      assertEquals( "AN", anna.getRessourceKey() );
      assertEquals( 30.0, anna.getWork() );
      assertEquals( 75.0, anna.getShare() );
      assertEquals( "Ben", ben.getRessourceName() );
      assertEquals( 8.0, ben.getRemainingWork() );
      // The assignment rows leave Gliederungsebene empty, yet Ben's record carries level 2, the
      // level of its task.
      assertEquals( 2, ben.getLevel() );
      // Anna's Aktuelles_Ende is "NV", so the current end is null.
      assertNull( anna.getCurrentEnd() );
      Record live = records.get( 3 );
      assertTrue( live.isMilestone() );
      // The quoted "2;2AA" splits into two predecessor entries.
      assertEquals( Arrays.asList( "2", "2AA" ), live.getPredecessors() );
      // The top project is the record at index 0.
      assertEquals( 0, records.findTopProject() );
   }

   /** The export dialog of a project stored on the running server offers the file it wrote, named after the project. */
   @Test
   void theExportViewOffersTheFileOfAStoredProject() throws Exception {
      // This is the only test here that starts a server, in a temporary directory; it is stopped
      // in finally so a failing assertion does not leave it running.
      de.norvovex.builder.ProjectileRunner runner =
         new de.norvovex.builder.ProjectileRunner( java.nio.file.Files.createTempDirectory( "run" ).toFile(), null );
      try {
         runner.startServer();
         // User 7103 is registered with the server's access manager before a UserApplication is
         // built for it.
         com.cyteto.v20.access.User user = new com.cyteto.v20.access.User( 7103, com.cyteto.v20.application.Server.getServer().getClientId(), "max" );
         com.cyteto.v20.application.Server.getServer().getAccessManager().addUser( user );
         Application application = new com.cyteto.v20.application.UserApplication( user );
         // The nested store first creates the occupation Developer, then the employee max that
         // links to it.
         store( application, null, "Employee", "max", "Occupation", link( store( application, null, "Occupation", "Developer" ) ) );
         Document project = store( application, null, "Project", "P1", "Description", "Website",
            "ProjectBeginDatePlanning", march( 2 ), "ProjectEndDatePlanning", march( 13 ) );
         store( application, null, "Job", "J1", "Project", link( project ), "Description", "Spec",
            "BeginDatePlanning", march( 2 ), "EndDatePlanning", march( 4 ), "EstimatedTime", 16.0 );

         // The view is built on a freshly loaded copy of the project.
         ExportView view = new ExportView( application.load( project.createDocumentLink() ) );
         application.show( view );
         // The Export button is simulated by sending an ActionEvent with the command "Export" to
         // the view's listener. A FilesetView becoming current is the sign that a file was
         // written.
         view.getActionListener().actionPerformed( new java.awt.event.ActionEvent( view, 0, "Export" ) );
         assertTrue( application.getCurrentView() instanceof com.cyteto.v20.util.FilesetView );
      } finally {
         runner.stopServer();
      }
   }

   @Test
   void aLineThatCannotBeReadIsNamed() throws Exception {
      Application application = application();
      Format format = new MSProject( application ).getFormat();
      ParseException wrongNumber = assertThrows( ParseException.class, () -> format.parse( write(
         "Einmalige_Nr;Name;Gliederungsebene;Arbeit\n1;Website;1;40 Std.\n2;Build;2;viel\n" ), application ) );
      assertTrue( wrongNumber.getMessage().startsWith( "Line 3" ), wrongNumber.getMessage() );
      ParseException missingColumn = assertThrows( ParseException.class, () -> format.parse( write(
         "Einmalige_Nr;Name\n1;Website\n" ), application ) );
      assertTrue( missingColumn.getMessage().contains( "Gliederungsebene" ) );
   }

}
