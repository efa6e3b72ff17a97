package de.norvovex.projectPlanning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.util.DateTime;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.gantt.impl.SimpleGanttConfiguration;
import de.norvovex.multiclient.ProjectileClients;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;

import java.awt.event.ActionEvent;
import java.io.File;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Gantt dialog of a project: it shows the drawn chart as a registered image and draws it
 * again when the user zooms.
 */
class GanttDialogTest {

   @TempDir
   static File runDirectory;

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

   @Test
   void theDialogShowsTheChartImageAndDrawsItAgainWhenZoomed() throws Exception {
      ApplicationPath.setApplicationPath( runDirectory.getAbsolutePath() );
      new File( runDirectory, "tmp" ).mkdirs();
      WebBasedApplication application = new WebBasedApplication( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Arrays.<Class<? extends Component>>asList( ProjectileImpl.class, ProjectileDefault.class, ProjectileClients.class );
         }
         protected Application getParent() {
            return null;
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:ganttdialog" + System.nanoTime() ) );
      ClientsDatastore clients = new ClientsDatastore( application, DriverManager.getConnection( "jdbc:h2:mem:ganttdialogclients" + System.nanoTime() ) );
      application.addDatastore( clients );
      application.addComponent( clients );
      Projectile projectile = (Projectile)application.getComponentOfType( ProjectileImpl.class );

      store( application, "Calendar", "Calendar", new Value( "Standard" ) );
      Value employee = new Value( store( application, "Employee", "Employee", new Value( "E1" ) ).createDocumentLink() );
      Document process = store( application, "Process", "Process", new Value( "PR1" ) );
      Document job = store( application, "Job", "Job", new Value( "J1" ), "Process", new Value( process.createDocumentLink() ),
         "Employee", employee,
         "BeginDatePlanning", date( 2026, 3, 2 ), "EndDatePlanning", date( 2026, 3, 6 ) );
      ValueList jobs = new ValueList();
      jobs.add( job.createDocumentLink() );
      process.setValue( "Jobs", new Value( jobs ) );
      process.save();
      Document projectDocument = store( application, "Project", "Project", new Value( "P1" ),
         "ProjectBeginDatePlanning", date( 2026, 3, 2 ), "ProjectEndDatePlanning", date( 2026, 3, 6 ), "Jobs", new Value( jobs ) );
      ProjectDocument project = new ProjectDocument( projectDocument );

      GanttDialog dialog = new GanttDialog( projectile, null, project, new SimpleGanttConfiguration(), new HashSet<Entity>(), null,
         false );
      String firstImage = ( (LabelComponent)dialog.getFromTab( null, "l2" ) ).getImage();
      assertTrue( firstImage.contains( "$APPREG_" ) && firstImage.endsWith( dialog.getGanttImage().getFile().getName() ), firstImage );
      assertEquals( 800, ImageIO.read( dialog.getGanttImage().getFile() ).getWidth() );

      dialog.getActionListener().actionPerformed( new ActionEvent( dialog, 0, "ZoomIn" ) );
      String secondImage = ( (LabelComponent)dialog.getFromTab( null, "l2" ) ).getImage();
      assertNotEquals( firstImage, secondImage );
      assertEquals( 960, ImageIO.read( dialog.getGanttImage().getFile() ).getWidth() );
   }

}
