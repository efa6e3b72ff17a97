package de.norvovex.modules.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The export module of a configuration exports documents through its gateway: each document of an
 * exported type becomes a target of its target type, filled from the Source expressions of the
 * target's fields, and written as a CSV row.
 */
class ExportModuleTest {

   /**
    * The key is stored under the field named like the type, Receipt or Drive, which is the field
    * the target's Source reads for each type.
    */
   private static Document document( Application application, String type, String key, double amount ) {
      Document document = new Document( application );
      document.setType( type );
      document.setValue( type, new Value( key ) );
      document.setValue( "Amount", new Value( amount ) );
      return document;
   }

   @Test
   void exportsEachDocumentAsACsvRowAndReportsAnUnsupportedType() throws Exception {
      // A bare application with no registered components and no parent, so that only the
      // datastores and template set up here take part.
      Application application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Collections.emptyList();
         }
         protected Application getParent() {
            return null;
         }
      };
      // System.nanoTime() in the URL gives each run its own in-memory H2 database.
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:export" + System.nanoTime() ) );
      application.addDatastore( new SQLDatastore( application, "ExportStore", "jdbc:h2:mem:exportstore" + System.nanoTime() ) );
      DocumentHelper target = new DocumentHelper();
      target.put( "DocumentType=ReceiptExport Filename=receipts.csv" );
      target.put( "FieldName=Number Type=STRING Source=Receipt:Receipt,Drive:Drive" );
      // Gross = Amount × 1.19: 100 → 119, 20 → 23.8, 50 → 59.5. Its Header "Brutto" names the
      // column, while Number, which has no Header, keeps its field name.
      target.put( "FieldName=Gross Type=DOUBLE Source=Amount*1.19 Header=Brutto" );
      // The template is registered globally and is not removed after the test.
      Templates.addGlobalTemplate( "Default", new DocumentBasedTemplate( target.getDocument( null ), "Default", false ) );

      File dir = Files.createTempDirectory( "export" ).toFile();
      Document config = new Document( application );
      config.setType( "Export" );
      config.setValue( "ExportGatewayClass", new Value( "BaseDatastoreGateway" ) );
      config.setValue( "ExportCsv", new Value( true ) );
      config.setValue( "ExportedTypes", new Value( Arrays.asList( new Object[] { "Receipt" } ) ) );
      // Drive has a target but is missing from ExportedTypes. Its row is still written, and the
      // document is still reported as failed.
      config.setValue( "Target", new Value( Arrays.asList( new Object[] { "Receipt=ReceiptExport", "Drive=ReceiptExport" } ) ) );
      config.setValue( "ExportDir", new Value( dir.getAbsolutePath() ) );
      config.setValue( "WriteHeader", new Value( true ) );
      config.setValue( "ItemSeparator", new Value( ";" ) );
      config.setValue( "Encoding", new Value( "UTF-8" ) );
      config.setValue( "TargetDatastore", new Value( "ExportStore" ) );

      ExportModule module = new ExportModule( config );
      Document drive = document( application, "Drive", "D1", 50 );
      module.export( Arrays.asList( document( application, "Receipt", "R1", 100 ), document( application, "Receipt", "R2", 20 ),
         drive ), null, true );

      List<String> lines = Files.readAllLines( new File( dir, "receipts.csv" ).toPath(), StandardCharsets.UTF_8 );
      // Every value is quoted and separated by ";". The whole-number result appears as 119, not
      // 119.0.
      assertEquals( Arrays.asList( "\"Number\";\"Brutto\"", "\"R1\";\"119\"", "\"R2\";\"23.8\"", "\"D1\";\"59.5\"" ), lines );
      assertTrue( module.getFailedDocuments().containsKey( drive ) );
      assertEquals( 1, module.getFailedDocuments().size() );
   }

   /** A configuration that does not append (Append 1) overwrites the file of an earlier run, header row first. */
   @Test
   void anExportThatOverwritesTheFileOfAnEarlierRunWritesItsHeaderAgain() throws Exception {
      Application application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Collections.emptyList();
         }
         protected Application getParent() {
            return null;
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:export" + System.nanoTime() ) );
      application.addDatastore( new SQLDatastore( application, "ExportStore", "jdbc:h2:mem:exportstore" + System.nanoTime() ) );
      DocumentHelper target = new DocumentHelper();
      target.put( "DocumentType=ReceiptExport Filename=receipts.csv" );
      target.put( "FieldName=Number Type=STRING Source=Receipt:Receipt,Drive:Drive" );
      target.put( "FieldName=Gross Type=DOUBLE Source=Amount*1.19 Header=Brutto" );
      Templates.addGlobalTemplate( "Default", new DocumentBasedTemplate( target.getDocument( null ), "Default", false ) );

      File dir = Files.createTempDirectory( "export" ).toFile();
      Document config = new Document( application );
      config.setType( "Export" );
      config.setValue( "ExportGatewayClass", new Value( "BaseDatastoreGateway" ) );
      config.setValue( "ExportCsv", new Value( true ) );
      config.setValue( "ExportedTypes", new Value( Arrays.asList( new Object[] { "Receipt" } ) ) );
      config.setValue( "Target", new Value( Arrays.asList( new Object[] { "Receipt=ReceiptExport" } ) ) );
      config.setValue( "ExportDir", new Value( dir.getAbsolutePath() ) );
      config.setValue( "WriteHeader", new Value( true ) );
      // Append 1 makes each run overwrite the file, which is why the header is written again.
      config.setValue( "Append", new Value( 1 ) );
      config.setValue( "ItemSeparator", new Value( ";" ) );
      config.setValue( "Encoding", new Value( "UTF-8" ) );
      config.setValue( "TargetDatastore", new Value( "ExportStore" ) );

      // Each run uses a new module on the same configuration and the same file.
      new ExportModule( config ).export( Arrays.asList( document( application, "Receipt", "R1", 100 ) ), null, true );
      new ExportModule( config ).export( Arrays.asList( document( application, "Receipt", "R2", 20 ) ), null, true );

      List<String> lines = Files.readAllLines( new File( dir, "receipts.csv" ).toPath(), StandardCharsets.UTF_8 );
      // Only the second run's row survives beneath the header.
      assertEquals( Arrays.asList( "\"Number\";\"Brutto\"", "\"R2\";\"23.8\"" ), lines );
   }

}
