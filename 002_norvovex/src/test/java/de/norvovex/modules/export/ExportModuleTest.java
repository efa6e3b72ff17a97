/*
 * Tests run ExportModule on documents that are built in memory and on templates registered
 * globally under Default. Each test builds an application with the Default and ExportStore
 * datastores, then sets up an Export configuration document with its gateway class, exported
 * types, target mapping and CSV settings. Each test passes a list of documents to
 * ExportModule.export, then checks the CSV file written to the export directory or the module's
 * failed documents.
 */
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
public class ExportModuleTest {

   /** An empty application with its default datastore and the datastore ExportStore of the targets. */
   private static Application application() throws Exception {
      // Application "0" has no registered components and no parent. Both of its H2 databases are
      // named with System.nanoTime(), so calls and tests do not share data.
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
      return application;
   }

   /**
    * Builds an unsaved document whose key field has the same name as its type, plus an Amount. For
    * example, ("Receipt", "R1", 100) gives Receipt=R1 and Amount=100.0.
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
      Application application = application();
      DocumentHelper target = new DocumentHelper();
      target.put( "DocumentType=ReceiptExport Filename=receipts.csv" );
      // The Source lists type:field pairs, so a Receipt fills Number from its Receipt field and a
      // Drive from its Drive field. Gross is Amount*1.19 and takes the header Brutto, while Number
      // has no Header and keeps its field name.
      target.put( "FieldName=Number Type=STRING Source=Receipt:Receipt,Drive:Drive" );
      target.put( "FieldName=Gross Type=DOUBLE Source=Amount*1.19 Header=Brutto" );
      Templates.addGlobalTemplate( "Default", new DocumentBasedTemplate( target.getDocument( null ), "Default", false ) );

      File dir = Files.createTempDirectory( "export" ).toFile();
      Document config = new Document( application );
      config.setType( "Export" );
      config.setValue( "ExportGatewayClass", new Value( "BaseDatastoreGateway" ) );
      config.setValue( "ExportCsv", new Value( true ) );
      // Only Receipt is an exported type, while Target maps both Receipt and Drive to
      // ReceiptExport.
      config.setValue( "ExportedTypes", new Value( Arrays.asList( new Object[] { "Receipt" } ) ) );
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
      // All values are quoted and joined with ';'. The amounts trace as 100*1.19 written as 119,
      // 20*1.19 as 23.8 and 50*1.19 as 59.5. The Drive row is still written through its Target
      // mapping.
      assertEquals( Arrays.asList( "\"Number\";\"Brutto\"", "\"R1\";\"119\"", "\"R2\";\"23.8\"", "\"D1\";\"59.5\"" ), lines );
      // The Drive is reported as the only failed document; the two Receipts are not.
      assertTrue( module.getFailedDocuments().containsKey( drive ) );
      assertEquals( 1, module.getFailedDocuments().size() );
   }

   /** A configuration that does not append (Append 1) overwrites the file of an earlier run, header row first. */
   @Test
   void anExportThatOverwritesTheFileOfAnEarlierRunWritesItsHeaderAgain() throws Exception {
      Application application = application();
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
      // With Append 1 each run replaces receipts.csv instead of extending it.
      config.setValue( "Append", new Value( 1 ) );
      config.setValue( "ItemSeparator", new Value( ";" ) );
      config.setValue( "Encoding", new Value( "UTF-8" ) );
      config.setValue( "TargetDatastore", new Value( "ExportStore" ) );

      // Two separate modules share the same configuration and run one after the other, each
      // exporting a single receipt.
      new ExportModule( config ).export( Arrays.asList( document( application, "Receipt", "R1", 100 ) ), null, true );
      new ExportModule( config ).export( Arrays.asList( document( application, "Receipt", "R2", 20 ) ), null, true );

      List<String> lines = Files.readAllLines( new File( dir, "receipts.csv" ).toPath(), StandardCharsets.UTF_8 );
      // Only the second run's content remains: the header row first, then R2's gross of 23.8.
      assertEquals( Arrays.asList( "\"Number\";\"Brutto\"", "\"R2\";\"23.8\"" ), lines );
   }

   /** The ActionBeforeExport of the case below: refuses the export run (result 2). */
   public static void refuse( com.cyteto.v20.scripting.bsh.ContextParameters parameters ) {
      ( (ExportInteraction) parameters.getSource() ).setResult( (byte) 2 );
   }

   /** An invoice whose export the IM3 gateway cannot run is among the failed documents, not taken as exported. */
   @Test
   void theIm3GatewayReportsAnInvoiceWhoseExportFails() throws Exception {
      Application application = application();
      DocumentHelper invoiceTemplate = new DocumentHelper();
      // InvoiceHeader and Project get just the fields the invoice and its project are filled with
      // below.
      invoiceTemplate.put( "DocumentType=InvoiceHeader" );
      invoiceTemplate.put( "FieldName=Invoice Type=STRING" );
      invoiceTemplate.put( "FieldName=Project Type=DOCUMENT_LINK" );
      invoiceTemplate.put( "FieldName=DateBegin Type=DATE" );
      invoiceTemplate.put( "FieldName=DateEnd Type=DATE" );
      invoiceTemplate.put( "FieldName=InvoiceStatus Type=STRING" );
      Templates.addGlobalTemplate( "Default", new DocumentBasedTemplate( invoiceTemplate.getDocument( null ), "Default", false ) );
      DocumentHelper projectTemplate = new DocumentHelper();
      projectTemplate.put( "DocumentType=Project" );
      projectTemplate.put( "FieldName=Project Type=STRING" );
      projectTemplate.put( "FieldName=TypeCommision Type=STRING" );
      Templates.addGlobalTemplate( "Default", new DocumentBasedTemplate( projectTemplate.getDocument( null ), "Default", false ) );

      Document config = new Document( application );
      config.setType( "Export" );
      config.setValue( "ExportGatewayClass", new Value( "IM3Gateway" ) );
      config.setValue( "ExportedTypes", new Value( Arrays.asList( new Object[] { "InvoiceHeader" } ) ) );
      // ActionBeforeExport names the static refuse method, which sets the ExportInteraction result
      // to 2.
      config.setValue( "ActionBeforeExport", new Value( ExportModuleTest.class.getName() + ".refuse" ) );
      config.setValue( "TargetDatastore", new Value( "ExportStore" ) );

      ExportModule module = new ExportModule( config );
      Document project = application.create( "Project" );
      project.setValue( "Project", new Value( "P1" ) );
      project.setValue( "TypeCommision", new Value( "Aufwand" ) );
      // The project and the invoice are saved, so the invoice carries a stored link to project P1
      // with its TypeCommision.
      project.save();
      Document invoice = application.create( "InvoiceHeader" );
      invoice.setValue( "Invoice", new Value( "I1" ) );
      invoice.setValue( "Project", new Value( project.createDocumentLink() ) );
      invoice.save();
      module.export( Arrays.asList( invoice ), null, true );

      // The invoice whose export did not run is expected among the failed documents.
      assertTrue( module.getFailedDocuments().containsKey( invoice ) );
   }

}
