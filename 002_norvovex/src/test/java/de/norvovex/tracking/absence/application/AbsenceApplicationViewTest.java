package de.norvovex.tracking.absence.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import com.cyteto.v20.util.DateTime;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.multiclient.ProjectileClients;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.ProjectileImpl;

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

   @Test
   void theViewChartsTheOfferedAbsenceTypesAndCountsTheVacationOfTheYear() throws Exception {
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
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:absenceview" + System.nanoTime() ) );
      ClientsDatastore clients = new ClientsDatastore( application, DriverManager.getConnection( "jdbc:h2:mem:absenceviewclients" + System.nanoTime() ) );
      application.addDatastore( clients );
      application.addComponent( clients );
      // the workflow settings offer holidays and sickness; the third name is no absence type and is left out
      final ValueList offered = new ValueList();
      offered.add( "Holiday" );
      offered.add( "Sickness" );
      offered.add( "NoSuchAbsence" );
      application.addComponent( Proxy.newProxyInstance( getClass().getClassLoader(), new Class[] { ProjectWorkflowConfig.class },
         ( Object proxy, Method method, Object[] args ) -> method.getName().equals( "getRelevantAbsences" ) ? offered : null ) );

      int year = application.getLocalTime().now().get( Calendar.YEAR );
      Document contract = store( application, "EmployeeContract", "EmployeeContract", new Value( "C1" ),
         "ContractBegin", new Value( new DateTime( year, Calendar.JANUARY, 1 ) ), "YearlyVacation", new Value( 30.0 ) );
      ValueList contracts = new ValueList();
      contracts.add( contract.createDocumentLink() );
      Document employeeDocument = store( application, "Employee", "Employee", new Value( "E1" ), "Contracts", new Value( contracts ) );
      Value employee = new Value( employeeDocument.createDocumentLink() );
      // two days applied for, one of them a half day
      store( application, "WorkingTime", "Employee", employee, "Date", new Value( new DateTime( year, Calendar.DECEMBER, 21 ) ),
         "Presence", new Value( "AppliedForHoliday" ), "Mode", new Value( 2L ) );
      store( application, "WorkingTime", "Employee", employee, "Date", new Value( new DateTime( year, Calendar.DECEMBER, 22 ) ),
         "Presence", new Value( "AppliedForHoliday" ), "Mode", new Value( 1L ) );

      AbsenceApplicationView view = new AbsenceApplicationView( application, null, new EmployeeDocument( employeeDocument ),
         new DateTime( year, Calendar.DECEMBER, 1 ).getTime() );

      Document document = view.getDocument();
      assertEquals( employeeDocument.createDocumentLink(), document.documentLinkValue( "Employee" ) );
      assertEquals( 30.0, document.doubleValue( "YearlyEntitlement" ), 0.001 );
      assertEquals( 1.5, document.doubleValue( "AppliedForHolidays" ), 0.001 );
      assertEquals( document.doubleValue( "RemainingHolidays" ) - 1.5, document.doubleValue( "FinalHolidays" ), 0.001 );
      BufferedImage image = ImageIO.read( view.getGanttImage().getFile() );
      // two rows (holiday, sickness) below the four header lines
      AbsenceGanttRow holidays = (AbsenceGanttRow)view.getGanttImage().getGanttChart().getRow( 0 );
      assertTrue( holidays.getCaption( false ).contains( "Holiday" ), holidays.getCaption( false ) );
      assertEquals( 2 * 12 + 4 * 12 + 1, image.getHeight() );
   }

}
