/*
 * Draws stored projects through ProjectGanttDialogModel and ProjectGanttImage and checks the rows
 * of the resulting GanttChart and the pixels of the written image. The first test builds a project
 * with one process, three jobs, one milestone and a day of absence and draws it with the default
 * configuration. It then shows jobs, reloading before drawing again, and finally hides absences.
 * The second test marks one changed job twice, hands it to the planning view with save, and has
 * the view write it to the datastore.
 */
package de.norvovex.projectPlanning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.DateTime;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.gantt.Gantt;
import de.norvovex.gantt.GanttChart;
import de.norvovex.gantt.GanttHelper;
import de.norvovex.gantt.impl.SimpleGanttConfiguration;
import de.norvovex.gantt.row.EntityBasedGanttRow;
import de.norvovex.multiclient.ProjectileClients;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Gantt image of a stored project: one row per shown project, process and milestone, drawn
 * into an image file of the chosen width.
 */
class ProjectGanttImageTest {

   /**
    * Static and shared by both tests, which both point the application path at it.
    */
   @TempDir
   static File runDirectory;

   /**
    * Takes alternating field names and Values and saves the document before returning it, so its
    * link can be stored in other documents.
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

   private static Value date( int year, int month, int day ) {
      return new Value( new DateTime( year, month, day ) );
   }

   /** Pixels near Gantt.ABSENCE_COLOR (the image is a JPEG, so colours are not exact). */
   private static boolean hasAbsenceColour( BufferedImage image ) {
      Color absence = Gantt.ABSENCE_COLOR;
      for( int x = 0; x < image.getWidth(); ++x ) {
         for( int y = 0; y < image.getHeight(); ++y ) {
            // getRGB packs the pixel into an int; Color(int) takes its red, green and blue and
            // ignores the alpha byte.
            Color pixel = new Color( image.getRGB( x, y ) );
            if( Math.abs( pixel.getRed() - absence.getRed() ) < 20 && Math.abs( pixel.getGreen() - absence.getGreen() ) < 20
               && Math.abs( pixel.getBlue() - absence.getBlue() ) < 20 ) {
               return true;
            }
         }
      }
      return false;
   }

   @Test
   void aStoredProjectIsDrawnWithARowPerProjectProcessAndMilestone() throws Exception {
      ApplicationPath.setApplicationPath( runDirectory.getAbsolutePath() );
      new File( runDirectory, "tmp" ).mkdirs();
      Application application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Arrays.<Class<? extends Component>>asList( ProjectileImpl.class, ProjectileDefault.class, ProjectileClients.class );
         }
         protected Application getParent() {
            return null;
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:gantt" + System.nanoTime() ) );
      ClientsDatastore clients = new ClientsDatastore( application, DriverManager.getConnection( "jdbc:h2:mem:ganttclients" + System.nanoTime() ) );
      application.addDatastore( clients );
      application.addComponent( clients );
      Projectile projectile = (Projectile)application.getComponentOfType( ProjectileImpl.class );

      store( application, "Calendar", "Calendar", new Value( "Standard" ) );
      Value employee = new Value( store( application, "Employee", "Employee", new Value( "E1" ) ).createDocumentLink() );
      // the employee is absent (sick) on one day of the second job
      store( application, "WorkingTime", "Employee", employee, "Date", date( 2026, 3, 11 ), "Presence", new Value( "Sickness" ),
         "Mode", new Value( 2L ) );
      Document process = store( application, "Process", "Process", new Value( "PR1" ) );
      Value inProcess = new Value( process.createDocumentLink() );
      Document design = store( application, "Job", "Job", new Value( "J1" ), "Process", inProcess, "Employee", employee,
         "BeginDatePlanning", date( 2026, 3, 2 ), "EndDatePlanning", date( 2026, 3, 6 ) );
      Document build = store( application, "Job", "Job", new Value( "J2" ), "Process", inProcess, "Employee", employee,
         "BeginDatePlanning", date( 2026, 3, 9 ), "EndDatePlanning", date( 2026, 3, 20 ) );
      // a job not planned yet: it has no dates, so it gets a row but no bar
      Document open = store( application, "Job", "Job", new Value( "J3" ), "Process", inProcess, "Employee", employee );
      // The milestone is not linked to the process; it reaches the chart only through the
      // project's Milestones list.
      Document release = store( application, "Milestone", "Milestone", new Value( "M1" ), "Date", date( 2026, 3, 23 ) );
      ValueList jobs = new ValueList();
      jobs.add( design.createDocumentLink() );
      jobs.add( build.createDocumentLink() );
      jobs.add( open.createDocumentLink() );
      process.setValue( "Jobs", new Value( jobs ) );
      process.save();
      ValueList milestones = new ValueList();
      milestones.add( release.createDocumentLink() );
      Document projectDocument = store( application, "Project", "Project", new Value( "P1" ),
         "ProjectBeginDatePlanning", date( 2026, 3, 2 ), "ProjectEndDatePlanning", date( 2026, 3, 23 ),
         "Jobs", new Value( jobs ), "Milestones", new Value( milestones ) );
      ProjectDocument project = new ProjectDocument( projectDocument );

      Document viewDocument = new Document( application );
      // The model is built over an empty view document with the default configuration; its width
      // and line height are read back below rather than written into the assertions.
      ProjectGanttDialogModel model = new ProjectGanttDialogModel( viewDocument, new SimpleGanttConfiguration(), project,
         new HashSet<>(), null, false );
      // The shown span covers the whole month, so every dated job and the milestone lie inside it.
      model.setStart( new DateTime( 2026, 3, 1 ).getTime() );
      model.setEnd( new DateTime( 2026, 3, 31 ).getTime() );
      ProjectGanttImage image = new ProjectGanttImage( projectile, application, model, project, application.getLocalTime() );
      image.drawGantt();

      // processes, projects and milestones are shown, jobs are not (the defaults)
      GanttChart chart = image.getGanttChart();
      StringBuilder types = new StringBuilder();
      // Rows are read from index 0 up to the first null, and each one is cast to
      // EntityBasedGanttRow to get its entity type.
      for( int line = 0; chart.getRow( line ) != null; ++line ) {
         types.append( ( (EntityBasedGanttRow)chart.getRow( line ) ).getEntity().getEntityType() ).append( ' ' );
      }
      // In this chart the milestone row comes before the process row.
      assertEquals( EntityType.PROJECT + " " + EntityType.MILESTONE + " " + EntityType.PROCESS + " ", types.toString() );
      BufferedImage drawn = ImageIO.read( image.getFile() );
      assertEquals( model.getWidth(), drawn.getWidth() );
      // one line per row below a header of four lines
      assertEquals( 3 * model.getLineHeight() + 4 * model.getLineHeight() + 1, drawn.getHeight() );
      // the day of absence shows in the process bar in the absence colour
      assertTrue( hasAbsenceColour( drawn ) );

      // with jobs shown, the process is followed by its jobs and the unplanned job has a row too
      model.setShowJobs( true );
      // After the show flags change, reload comes before drawGantt so the rows are built again;
      // the later change to absences is drawn without a reload.
      image.reload();
      image.drawGantt();
      assertTrue( image.getFile().length() > 0 );
      chart = image.getGanttChart();
      int rows = 0;
      while( chart.getRow( rows ) != null ) {
         rows++;
      }
      // Six rows: the project, the milestone, the process and its three jobs, the unplanned one
      // included.
      assertEquals( 6, rows );
      assertNull( chart.getRow( rows ) );

      // absences hidden: the bars keep their own colour
      model.setShowAbsences( false );
      // Only the colouring changes here, so the chart is drawn again and no pixel may come near
      // the absence colour.
      image.drawGantt();
      assertFalse( hasAbsenceColour( ImageIO.read( image.getFile() ) ) );
   }

   @Test
   void jobsChangedInTheGanttDialogAreSavedByThePlanningView() throws Exception {
      // This test uses only the Default datastore, with no clients store, calendar or employee.
      ApplicationPath.setApplicationPath( runDirectory.getAbsolutePath() );
      Application application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Arrays.<Class<? extends Component>>asList( ProjectileImpl.class, ProjectileDefault.class, ProjectileClients.class );
         }
         protected Application getParent() {
            return null;
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:ganttsave" + System.nanoTime() ) );
      Document process = store( application, "Process", "Process", new Value( "PR1" ) );
      Value inProcess = new Value( process.createDocumentLink() );
      Document design = store( application, "Job", "Job", new Value( "J1" ), "Process", inProcess,
         "BeginDatePlanning", date( 2026, 3, 2 ), "EndDatePlanning", date( 2026, 3, 6 ) );
      Document build = store( application, "Job", "Job", new Value( "J2" ), "Process", inProcess,
         "BeginDatePlanning", date( 2026, 3, 9 ), "EndDatePlanning", date( 2026, 3, 20 ) );
      ValueList jobs = new ValueList();
      jobs.add( design.createDocumentLink() );
      jobs.add( build.createDocumentLink() );
      process.setValue( "Jobs", new Value( jobs ) );
      process.save();
      Document projectDocument = store( application, "Project", "Project", new Value( "P1" ), "Jobs", new Value( jobs ) );

      // The planning view opens the project from its stored link; the model later hands its
      // changes to this view.
      MainView mainView = new MainView( application, projectDocument.createDocumentLink(), null );
      ProjectDocument project = new ProjectDocument( projectDocument );
      // Entity 0 is the first link in the Jobs list, the design job, and its planned end is moved
      // later.
      Job first = project.getJobs().getEntity( 0 );
      first.setEndDatePlanning( new DateTime( 2026, 3, 13 ).getTime() );
      // The changed job is already in the set given to the model, so the markChanged call below
      // meets it a second time.
      ProjectGanttDialogModel model = new ProjectGanttDialogModel( new Document( application ), new SimpleGanttConfiguration(),
         project, new HashSet<Entity>( Arrays.asList( first ) ), mainView, true );
      // marked again from the chart: still one change
      model.markChanged( GanttHelper.createGanttRow( application, first ) );
      assertEquals( 1, model.getChangedRows().size() );

      // After model.save the view holds this very ProjectDocument as its top project, with one
      // changed entity. mainView.save then empties that list, and the stored design job has the
      // new end.
      model.save();
      assertSame( project, mainView.getTopProject() );
      assertEquals( 1, mainView.getChangedEntities().size() );
      mainView.save();
      assertTrue( mainView.getChangedEntities().isEmpty() );
      assertEquals( new DateTime( 2026, 3, 13 ).getTime(),
         application.load( design.createDocumentLink() ).dateTimeValue( "EndDatePlanning" ).getTime() );
      // the other job is unchanged
      assertEquals( new DateTime( 2026, 3, 20 ).getTime(),
         application.load( build.createDocumentLink() ).dateTimeValue( "EndDatePlanning" ).getTime() );
   }

}
