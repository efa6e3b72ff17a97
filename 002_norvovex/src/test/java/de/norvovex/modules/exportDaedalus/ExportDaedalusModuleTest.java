/*
 * Tests ExportDaedalusModule on records kept in a datastore of their own, whose field widths and
 * formats come from a template registered globally under the module name. setUp builds a new
 * application for each test and writes the module settings, with the export directory pointing at
 * a temporary directory. Each call of generateExportFile writes the next numbered file (1.txt,
 * then 2.txt), and the tests check its lines and the ExportStatus left on the records.
 */
package de.norvovex.modules.exportDaedalus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;

import de.norvovex.modules.export.ExportException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The module writes the export records still waiting into a new fixed-format file (its columns
 * from the record template) and marks them done; the file number advances with each file.
 */
class ExportDaedalusModuleTest {

   /**
    * Static, because the static record helper needs it. setUp replaces it before every test.
    */
   private static Application application;

   /**
    * Stores one record under the given id in the module's datastore. Internal is always "xx", a
    * value that should never reach the file.
    */
   private static Document record( String id, String type, double amount, String date, String status ) throws Exception {
      Document record = application.create( ExportDaedalusModule.MODULE_NAME, "ExportRecord" );
      record.setValue( "ExportRecord", new Value( id ) );
      record.setValue( "Id", new Value( id ) );
      record.setValue( "RecordType", new Value( type ) );
      record.setValue( "Amount", new Value( amount ) );
      record.setValue( "BookingDate", new Value( new SimpleDateFormat( "yyyy-MM-dd" ).parse( date ) ) );
      record.setValue( "Internal", new Value( "xx" ) );
      record.setValue( "ExportStatus", new Value( status ) );
      record.save();
      return record;
   }

   private File dir;

   private ExportDaedalusModule module;

   @BeforeEach
   void setUp() throws Exception {
      application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Collections.emptyList();
         }
         protected Application getParent() {
            return null;
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:daedalus" + System.nanoTime() ) );
      application.addDatastore( new SQLDatastore( application, ExportDaedalusModule.MODULE_NAME,
         "jdbc:h2:mem:daedalusrecords" + System.nanoTime() ) );
      // Columns in template order: RecordType, Amount with format 0.00, BookingDate, then Filler,
      // which is not persistent. Internal is marked SkipExport.
      DocumentHelper template = new DocumentHelper();
      template.put( "DocumentType=ExportRecord" );
      template.put( "FieldName=RecordType Type=STRING" );
      template.put( "FieldName=Amount Type=DOUBLE Size=7 ExportFormat=0.00" );
      template.put( "FieldName=BookingDate Type=DATE Size=8" );
      template.put( "FieldName=Filler Type=STRING Size=3 IsPersistent=0" );
      template.put( "FieldName=Internal Type=STRING Size=2 SkipExport=1" );
      Templates.addGlobalTemplate( ExportDaedalusModule.MODULE_NAME,
         new DocumentBasedTemplate( template.getDocument( null ), ExportDaedalusModule.MODULE_NAME, false ) );

      // The settings document in Default points ExportDirectory at a fresh temporary directory,
      // where the numbered files are written.
      dir = Files.createTempDirectory( "daedalus" ).toFile();
      Document settings = application.create( "Default", "Module" );
      settings.setValue( "Module", new Value( ExportDaedalusModule.MODULE_NAME ) );
      settings.setValue( "ExportDirectory", new Value( dir.getAbsolutePath() ) );
      settings.save();
      module = new ExportDaedalusModule( application, new DocumentBasedExportDaedalusConfig( settings ) );
   }

   @Test
   void writesTheWaitingRecordsIntoTheNextFileAndMarksThemDone() throws Exception {
      record( "1", "DR", 1234.5, "2026-03-10", ExportDaedalusModule.STATUS_EXPORT );
      record( "2", "DG", 20, "2026-04-01", ExportDaedalusModule.STATUS_EXPORT );
      Document done = record( "3", "DR", 99, "2026-04-02", ExportDaedalusModule.STATUS_DONE );
      // With a null query the two STATUS_EXPORT records are written to 1.txt. Record 3 is already
      // STATUS_DONE and is left out.
      module.generateExportFile( null );

      // In the expected lines, 1234.5 appears as 123450 and 20 as 002000 (six characters, no
      // decimal point). The date follows as ddMMyyyy, so 2026-03-10 becomes 10032026, then three
      // blanks for Filler. The xx from Internal never appears.
      assertEquals( Arrays.asList( "DR12345010032026   ", "DG00200001042026   " ),
         Files.readAllLines( new File( dir, "1.txt" ).toPath(), StandardCharsets.ISO_8859_1 ) );
      Query waiting = Query.create( "ExportRecord" );
      waiting.setDatastore( ExportDaedalusModule.MODULE_NAME );
      waiting.add( Query.exp( "ExportStatus", "=", new Value( ExportDaedalusModule.STATUS_EXPORT ) ) );
      // No record may still have STATUS_EXPORT after the file is written.
      assertEquals( 0, application.perform( waiting ).getDocumentCount() );

      // nothing is waiting any more: the next file is empty, the record done before is not written again
      module.generateExportFile( null );
      // The second file exists but is empty, because no record is waiting any more.
      assertEquals( 0, new File( dir, "2.txt" ).length() );
      assertEquals( ExportDaedalusModule.STATUS_DONE, application.load( done.createDocumentLink() ).stringValue( "ExportStatus" ) );

      // A query on a type other than ExportRecord is expected to fail with ExportException.
      assertThrows( ExportException.class, () -> module.generateExportFile( Query.create( "Project" ) ) );
   }

   /** A negative amount is written with its minus sign, as wide as a positive one. */
   @Test
   void writesANegativeAmountWithItsSign() throws Exception {
      record( "1", "DG", -20, "2026-04-01", ExportDaedalusModule.STATUS_EXPORT );
      record( "2", "DR", 20, "2026-04-01", ExportDaedalusModule.STATUS_EXPORT );
      module.generateExportFile( null );

      // -20 appears as -02000, with the sign in front of the zero-padded digits, the same width as
      // 002000 for 20.
      assertEquals( Arrays.asList( "DG-0200001042026   ", "DR00200001042026   " ),
         Files.readAllLines( new File( dir, "1.txt" ).toPath(), StandardCharsets.ISO_8859_1 ) );
   }

}
