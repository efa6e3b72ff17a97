/*
 * Saves one employee's working-time records into fresh in-memory H2 databases and builds a holiday
 * row and a sickness row of AbsenceGanttRow over one month. The bars helper prints every bar of a
 * row as its first and last day and its colour, and the test checks those strings. The rows then
 * go to an AbsenceGanttDialogModel and an AbsenceImage, whose drawn file width and latest bar end
 * are checked. Widening the model's end, committing it and reloading the image brings a later
 * record into the holiday row.
 */
package de.norvovex.tracking.absence.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.gantt.GanttRow;
import de.norvovex.gantt.impl.SimpleGanttConfiguration;
import de.norvovex.multiclient.ProjectileClients;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;

import java.io.File;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The absence chart of an employee: one row per absence type, its bars the stored absences of the
 * displayed period, merged into periods and coloured by their state.
 */
class AbsenceImageTest {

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

   /**
    * The month is passed to DateTime as given and counts from zero, as the Calendar constants do.
    * Month 4 is May, so absence(..., 4, 4, ...) is the 4th of May and shows as 4.5. in the bars.
    */
   private static void absence( Application application, Value employee, int month, int day, String presence, long mode ) throws Exception {
      store( application, "WorkingTime", "Employee", employee, "Date", new Value( new DateTime( 2026, month, day ) ),
         "Presence", new Value( presence ), "Mode", new Value( mode ) );
   }

   /** The bars of the row as "first day-last day colour" in their order. */
   private static String bars( AbsenceGanttRow row ) {
      // Day and month without leading zeros, so the 4th of May prints as 4.5.
      SimpleDateFormat format = new SimpleDateFormat( "d.M." );
      StringBuilder result = new StringBuilder();
      for( Iterator i = row.iterator(); i.hasNext(); ) {
         GanttRow bar = (GanttRow)i.next();
         // The mask drops the alpha byte and toHexString drops leading zeros, so a colour of
         // 0x00ff00 would print as ff00.
         result.append( format.format( bar.getStart().getDay() ) ).append( '-' ).append( format.format( bar.getEnd().getDay() ) )
            .append( ' ' ).append( Integer.toHexString( bar.getColor().getRGB() & 0xffffff ) ).append( "; " );
      }
      return result.toString();
   }

   @Test
   void theAbsencesOfTheDisplayedPeriodAreDrawnAsBarsPerType() throws Exception {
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
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:absences" + System.nanoTime() ) );
      ClientsDatastore clients = new ClientsDatastore( application, DriverManager.getConnection( "jdbc:h2:mem:absenceclients" + System.nanoTime() ) );
      application.addDatastore( clients );
      application.addComponent( clients );
      // The Projectile component the image is drawn with.
      Projectile projectile = (Projectile)application.getComponentOfType( ProjectileImpl.class );

      Document employeeDocument = store( application, "Employee", "Employee", new Value( "E1" ) );
      Value employee = new Value( employeeDocument.createDocumentLink() );
      absence( application, employee, 4, 4, "Holiday", 2 );
      absence( application, employee, 4, 5, "Holiday", 2 );
      absence( application, employee, 4, 6, "Holiday", 2 );
      absence( application, employee, 4, 8, "HalfVacation", 1 );
      absence( application, employee, 4, 12, "AppliedForHoliday", 2 );
      absence( application, employee, 4, 14, "DeniedHoliday", 2 );
      absence( application, employee, 4, 19, "Sickness", 2 );
      // after the displayed period: not shown until the period reaches it
      absence( application, employee, 6, 1, "Holiday", 2 );

      EmployeeDocument e1 = new EmployeeDocument( employeeDocument );
      DateTime start = new DateTime( 2026, 4, 1 );
      DateTime end = new DateTime( 2026, 4, 30 );
      // Both rows cover 1 to 30 May, since months count from zero.
      AbsenceGanttRow holidays = new AbsenceGanttRow( e1, start.getTime(), end.getTime(), application, WorkingTimeType.HOLIDAY );
      AbsenceGanttRow sickness = new AbsenceGanttRow( e1, start.getTime(), end.getTime(), application, WorkingTimeType.SICKNESS );
      // A mutable list holding both rows, handed to the model and to the image.
      List<GanttRow> rows = new ArrayList<>( Arrays.asList( holidays, sickness ) );

      // three approved days merge into one bar; half, applied for and denied days have their colours
      assertEquals( "4.5.-6.5. 4b953e; 8.5.-8.5. aaffb7; 12.5.-12.5. ffeb00; 14.5.-14.5. ff0000; ", bars( holidays ) );
      // The single sickness day stands alone, in the same colour as the merged holiday bar.
      assertEquals( "19.5.-19.5. 4b953e; ", bars( sickness ) );

      AbsenceGanttDialogModel model = new AbsenceGanttDialogModel( new Document( application ), new SimpleGanttConfiguration(), rows,
         start.getTime(), e1 );
      // The model's period is set to the rows' month before drawing.
      model.setStart( start.getTime() );
      model.setEnd( end.getTime() );
      AbsenceImage image = new AbsenceImage( projectile, application, model, rows );
      image.drawGantt();
      assertEquals( model.getWidth(), ImageIO.read( image.getFile() ).getWidth() );
      // The latest bar end of the drawn rows is the sickness day of 19 May; the July holiday lies
      // outside the period.
      assertEquals( new DateTime( 2026, 4, 19 ).getTime(), model.getMaxEnd() );

      // the model's period is handed to the rows: the June holiday comes in on reload
      model.setEnd( new DateTime( 2026, 6, 30 ).getTime() );
      // The new end is committed to the model before the image reloads its rows.
      model.commitViewData();
      image.reload();
      // Only the leading bars are checked: the merged 4 to 6 May bar is now followed by the 1 July
      // bar in the same colour, and further bars may follow.
      assertTrue( bars( holidays ).startsWith( "4.5.-6.5. 4b953e; 1.7.-1.7. 4b953e; " ), bars( holidays ) );
   }

}
