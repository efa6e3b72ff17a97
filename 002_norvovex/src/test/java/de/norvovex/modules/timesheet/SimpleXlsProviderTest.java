/*
 * Builds an in-memory .xls workbook with a header row and three data rows, and sets up an
 * application with one stored employee. A SimpleXlsProvider is configured with the column layout
 * and the module's date format, and the entries it reads are checked. Columns 2, 3, 7 and 12 hold
 * date, hours, name and employee, the same in the row helper and in the define calls.
 */
package de.norvovex.modules.timesheet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.modules.timesheet.model.TimesheetModelImpl;
import de.norvovex.modules.timesheet.provider.SimpleXlsProvider;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.projectile.ProjectileImpl;
import de.norvovex.projectile.TimeTracker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.Test;

/**
 * A timesheet uploaded as an .xls sheet is read row by row (after the header line) into
 * timesheet entries of the employee named in each row, with the module's date format.
 */
class SimpleXlsProviderTest {

   /**
    * Writes one data row: the date as text in column 2 and the hours as a number in column 3. The
    * name goes in column 7 only when it is not null, so a null leaves that cell absent. The
    * employee key goes in column 12.
    */
   private static void row( Sheet sheet, int number, String date, double hours, String name, String employee ) {
      Row row = sheet.createRow( number );
      row.createCell( 2 ).setCellValue( date );
      row.createCell( 3 ).setCellValue( hours );
      if( name != null ) {
         row.createCell( 7 ).setCellValue( name );
      }
      row.createCell( 12 ).setCellValue( employee );
   }

   @Test
   void eachRowBecomesAnEntryAndARowWithoutNameIsFlagged() throws Exception {
      // The same unique client id names both the user's client and the H2 database, so each run
      // gets a fresh in-memory store.
      String clientId = "timesheet" + System.nanoTime();
      // The anonymous subclass limits the registered component classes to the three listed.
      Application application = new UserApplication( new User( 1, clientId, "alice" ) ) {
         @SuppressWarnings( "unchecked" )
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Arrays.<Class<? extends Component>>asList( ProjectileImpl.class, ProjectileDefault.class,
               PMEntityRealm.class );
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:" + clientId ) );
      // This employee's key, alice, is what column 12 of every row names.
      Document alice = application.create( "Employee" );
      alice.setValue( "Employee", new Value( "alice" ) );
      alice.save();

      Workbook workbook = new HSSFWorkbook();
      Sheet sheet = workbook.createSheet( "Times" );
      // Row 0 holds only a header cell, and setFirstRow(1) below skips it.
      sheet.createRow( 0 ).createCell( 2 ).setCellValue( "Date" );
      row( sheet, 1, "05.03.2024", 2.5, "Vacation", "alice" );
      // The second row uses a two-digit year and a whole number of hours, and the third row leaves
      // the name out.
      row( sheet, 2, "06.03.24", 4, "Vacation", "alice" );
      row( sheet, 3, "07.03.2024", 1, null, "alice" );
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // The workbook is written to a byte array and handed to the provider as a stream, so no file
      // is involved.
      workbook.write( bytes );

      Document config = new Document( application );
      // With dd.MM.yy, 06.03.24 reads as day 6 of 2024, and the first row's four-digit year
      // 05.03.2024 also reads without a flag.
      config.setValue( "DateFormat", new Value( "dd.MM.yy" ) );
      config.setValue( "DefaultIsJob", new Value( false ) );
      // no mapping script: rows are mapped by their columns alone
      config.setValue( "Script", new Value( "timesheet-without-script.bsh" ) );
      // The module is built on the config document, so the provider takes the date format and the
      // other settings from it.
      TimesheetModule module = new TimesheetModule( application, new DocumentBasedTimesheetConfig( config ) );
      SimpleXlsProvider provider = new SimpleXlsProvider( application, new TimesheetModelImpl( application, (TimeTracker) null ) );
      provider.setFirstRow( 1 );
      provider.defineDate( 2 );
      provider.defineDuration( 3 );
      provider.defineName( 7 );
      provider.defineEmployee( 12 );
      // Gives the provider the module set up above, which carries the date format used to read
      // column 2.
      provider.setConfig( module );
      provider.addInputStream( new ByteArrayInputStream( bytes.toByteArray() ) );

      // All three data rows come back as entries, including the one that gets flagged.
      TimesheetEntry[] entries = provider.read();
      assertEquals( 3, entries.length );
      assertEquals( 0, entries[ 0 ].getStatus() );
      assertEquals( "Vacation", entries[ 0 ].getJobOrPresence() );
      assertEquals( 2.5, entries[ 0 ].getDuration() );
      // The employees are compared by document link, so the row's key in column 12 led to the
      // stored document.
      assertEquals( alice.createDocumentLink(), entries[ 0 ].getEmployee().createDocumentLink() );
      // a two-digit year is taken as one of this century
      assertEquals( 0, entries[ 1 ].getStatus() );
      assertEquals( 2024, entries[ 1 ].getDate().get( Calendar.YEAR ) );
      assertEquals( 6, entries[ 1 ].getDate().get( Calendar.DAY_OF_MONTH ) );
      assertEquals( 4d, entries[ 1 ].getDuration() );
      // no presence or job named: flagged as such
      assertEquals( 28, entries[ 2 ].getStatus() );
   }

}
