/*
 * Tests the baseline comparison against two plan projects stored in an in-memory H2 datastore
 * under a temporary application home. For each baseline, set-up stores a job with an estimated
 * time, a process linking that job and a project linking that process. It then puts links to both
 * projects into a PlanProjectList document shown by a view. Each test selects entries of that list
 * and runs the comparison with an action event whose source is that view. It judges the result by
 * the files in the application's download directory and by the view's messages.
 */
package de.norvovex.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Comparing two selected baselines (plan projects) hands out an HTML page of the differences of
 * their summaries, processes and jobs included.
 */
class FrontendListener_BaselineTest {

   /**
    * JUnit makes a fresh directory for each test, and setUp makes it the application path, so
    * every test starts with its own home.
    */
   @TempDir
   File home;

   private Application application;

   private View list;

   @BeforeEach
   void setUp() throws Exception {
      ApplicationPath.setApplicationPath( home.getAbsolutePath() );
      // An anonymous Application with no registered component classes and no parent application;
      // the only datastore it gets is the one added next.
      application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Collections.emptyList();
         }
         protected Application getParent() {
            return null;
         }
      };
      // The System.nanoTime() suffix gives each test its own named in-memory database instead of
      // the tables of an earlier test in the same JVM.
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:baseline" + System.nanoTime() ) );
      ValueList baselines = new ValueList();
      // The two baselines differ only in the job's estimated time, 40.0 against 65.0, so any
      // reported difference must come from the job two links below the project.
      baselines.add( new Value( baseline( "B1", 40.0 ).createDocumentLink() ) );
      baselines.add( new Value( baseline( "B2", 65.0 ).createDocumentLink() ) );
      Document selection = new Document( application );
      selection.setType( "PlanProjectList" );
      selection.setValue( "PlanProjects", new Value( baselines ) );
      list = new View( selection );
   }

   /**
    * Stores a document whose key field is named like its type, e.g. type PlanJob with PlanJob =
    * "B1-J", plus one further field, and saves it so a link to it can be taken.
    */
   private Document store( String type, String key, String field, Value value ) throws Exception {
      Document document = new Document( application );
      document.setType( type );
      document.setValue( type, new Value( key ) );
      document.setValue( field, value );
      document.save();
      return document;
   }

   private Document baseline( String key, double hours ) throws Exception {
      Document job = store( "PlanJob", key + "-J", "EstimatedTime", new Value( hours ) );
      Document process = store( "PlanProcess", key + "-P", "Jobs", new Value( Arrays.asList( new Value( job.createDocumentLink() ) ) ) );
      return store( "PlanProject", key, "Processes", new Value( Arrays.asList( new Value( process.createDocumentLink() ) ) ) );
   }

   /**
    * listFiles returns null when the directory does not exist, as when nothing was downloaded; the
    * empty array lets a test count zero instead.
    */
   private File[] downloads() {
      File[] files = new File( application.fullname( "download" ) ).listFiles();
      return files == null ? new File[0] : files;
   }

   @Test
   void theDifferenceOfTwoBaselinesReachesTheirJobs() throws Exception {
      list.getDocument().collectionValue( "PlanProjects" ).selectAll( true );
      new FrontendListener_Baseline().compareTwoBaselines( new ActionEvent( list, ActionEvent.ACTION_PERFORMED, "Compare" ), list );
      assertEquals( 1, downloads().length );
      String html = new String( Files.readAllBytes( downloads()[0].toPath() ), "UTF-8" );
      // The del and ins tags mark removed and inserted text, and the EstimatedTime label proves
      // the differences reached the job documents.
      assertTrue( html.contains( "<del" ) && html.contains( "<ins" ), html );
      assertTrue( html.contains( "EstimatedTime: " ), html );
   }

   @Test
   void oneSelectedBaselineIsNotCompared() throws Exception {
      // Only the first entry is selected, so the comparison writes no download and leaves one
      // message on the view instead.
      list.getDocument().collectionValue( "PlanProjects" ).select( 0, true );
      new FrontendListener_Baseline().compareTwoBaselines( new ActionEvent( list, ActionEvent.ACTION_PERFORMED, "Compare" ), list );
      assertEquals( 0, downloads().length );
      assertEquals( 1, list.getMessages().size() );
   }

}
