/*
 * Tests the invoice print layouts. Each test starts TestServer.runAs and saves a project, an
 * invoice and related documents with stored. It then writes a temporary template file that
 * contains only the placeholder names to be checked and wraps it in a TemplateReplacer. Next it
 * calls the writeData method of one layout, either InvoicePrintOut or one of the PrintInvoice
 * classes. Finally it reads the placeholder values back from the template's context and compares
 * them with the expected text or number strings.
 */
package de.norvovex.project.printing;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.text.DecimalFormat;

import org.junit.jupiter.api.Test;

/** The printed invoice names the payment terms of the invoice before those of its project. */
class InvoicePrintOutTest {

   @Test
   void theInvoicesPaymentTermsArePrinted() throws Exception {
      TestServer.runAs( 4306, "admin", application -> {
         // The customer is stored with a null second argument and carries its identity in
         // ContactNumber instead.
         Document customer = stored( application, "Customer", null, "ContactNumber", "C1", "Name", "Acme" );
         // The project's PaymentTerms is "30 days" and the invoice's is "10 days", so an expected
         // "10 days" shows that the invoice's value wins when both are set.
         Document project = stored( application, "Project", "P1", "Customer", customer, "PaymentTerms", "30 days",
            "ProjectBeginDatePlanning", new com.cyteto.v20.util.DateTime( "1.1.2026", true ),
            "ProjectEndDatePlanning", new com.cyteto.v20.util.DateTime( "31.12.2026", true ),
            "ProjectCurrency", new com.cyteto.v20.document.DocumentLink( "Default", "Currency", new com.cyteto.v20.document.Value( "EUR" ) ) );
         Document invoice = stored( application, "InvoiceHeader", "I1", "Project", project, "PaymentTerms", "10 days",
            "InvoiceDate", new com.cyteto.v20.util.DateTime( "1.12.2026", true ) );
         // The template file contains only the placeholder read back below; being ASCII, its bytes
         // are the same in any default charset.
         File text = Files.createTempFile( "invoice", ".txt" ).toFile();
         Files.write( text.toPath(), "ZahlungsModalitaeten".getBytes() );
         TemplateReplacer template = new TemplateReplacer( text.getPath() );
         // The "0.00" pattern prints two fixed decimals; this assertion compares text, not a
         // number.
         InvoicePrintOut.writeData( template, invoice, InvoicePrintOut.PRINT_INVOICE, false, "", false, false, false, new DecimalFormat( "0.00" ) );
         assertEquals( "10 days", template.getContext().getValue( "ZahlungsModalitaeten" ) );
      } );
   }


   /** A closing invoice without value added tax prints its totals without tax. */
   @Test
   void aClosingInvoiceWithoutTaxPrintsItsTotals() throws Exception {
      TestServer.runAs( 4606, "g6admin", application -> {
         // The project carries only a budget and the invoice has no tax; the expected Gesamtbetrag
         // of 1000.00 equals that budget of 1000 printed with two decimals.
         Document project = stored( application, "Project", "g6P1", "ProjectBudget", 1000.0 );
         Document invoice = stored( application, "InvoiceHeader", "g6I1", "Project", project );
         File text = Files.createTempFile( "invoice", ".txt" ).toFile();
         Files.write( text.toPath(), "Gesamtbetrag".getBytes() );
         TemplateReplacer template = new TemplateReplacer( text.getPath() );
         InvoicePrintOut.writeClosingInvoiceData( template, invoice, 1.0, new DecimalFormat( "0.00" ) );
         assertEquals( "1000.00", template.getContext().getValue( "Gesamtbetrag" ) );
      } );
   }

   /** An invoice without a project is printed in the Lauer layout with no planned project hours. */
   @Test
   void anInvoiceWithoutAProjectIsPrintedInTheLauerLayout() throws Exception {
      TestServer.runAs( 4619, "admin", application -> {
         // The invoice has no Project field, and its ValueAddedTax is a document stored inline
         // with TaxAmount 19.
         Document invoice = stored( application, "InvoiceHeader", "LAI7", "InvoiceAmount", 300.0,
            "InvoiceDate", new com.cyteto.v20.util.DateTime( "1.12.2026", true ),
            "ValueAddedTax", stored( application, "ValueAddedTax", "LAV7", "TaxAmount", 19.0 ) );
         File text = Files.createTempFile( "invoice", ".txt" ).toFile();
         Files.write( text.toPath(), "JobStunden".getBytes() );
         TemplateReplacer template = new TemplateReplacer( text.getPath() );
         // The Lauer layout also takes a flag and the computation cache of the application's
         // Projectile component.
         de.norvovex.views.invoice.PrintInvoice_Lauer.writeData( template, invoice, true,
            application.getComponentOfType( de.norvovex.projectile.Projectile.class ).getComputationCache() );
         // With no project there are no planned job hours, so JobStunden is expected to print as
         // zero with two decimals.
         assertEquals( "0.00", template.getContext().getValue( "JobStunden" ) );
      } );
   }

   /** The job lines of the invoiced project itself are printed in the container list with their sum. */
   @Test
   void theJobLinesOfTheInvoicedProjectItselfArePrinted() throws Exception {
      TestServer.runAs( 4617, "admin", application -> {
         Document project = stored( application, "Project", "MLP7", "Description", "Harbour logistics",
            "ProjectBeginDatePlanning", new com.cyteto.v20.util.DateTime( "1.1.2026", true ),
            "ProjectEndDatePlanning", new com.cyteto.v20.util.DateTime( "31.12.2026", true ) );
         Document job = stored( application, "Job", "MLJ7", "Project", project );
         Document invoice = stored( application, "InvoiceHeader", "MLI7", "Project", project, "InvoiceAmount", 250.0 );
         // The invoice line's Source is the job of the invoiced project, and its AmountExternal of
         // 250 is expected in the container text as 250.00.
         stored( application, "InvoiceLine", "MLL7", "Invoice", invoice, "Source", job, "Description", "Routing", "AmountExternal", 250.0 );
         File text = Files.createTempFile( "invoice", ".txt" ).toFile();
         Files.write( text.toPath(), "Container".getBytes() );
         TemplateReplacer template = new TemplateReplacer( text.getPath() );
         // The invoice is reloaded through its link, so writeData works on the stored state rather
         // than on the object built in this test.
         de.norvovex.views.invoice.PrintInvoice_Morelogs.writeData( template, application.load( invoice.createDocumentLink() ) );
         // String.valueOf turns a missing context value into the text "null", so the check below
         // fails with that text as its message instead of throwing NullPointerException.
         String containers = String.valueOf( template.getContext().getValue( "Container" ) );
         assertTrue( containers.contains( "Harbour logistics" ) && containers.contains( "250.00" ), containers );
      } );
   }

   /** The line amounts of an invoice of a project in another currency are converted by the rate like its totals. */
   @Test
   void theLineAmountsOfAProjectInAnotherCurrencyAreConverted() throws Exception {
      TestServer.runAs( 4631, "admin", application -> {
         // Rate 2 with Factor 1 from EUR to USD, dated well before the invoice, doubles each
         // amount: the invoice total of 250 becomes 500.00, and the lines of 150 and 100 become
         // 300.00 and 200.00.
         stored( application, "ExchangeRate", "MLX8", "FromCurrency", new com.cyteto.v20.document.DocumentLink( "Default", "Currency", new com.cyteto.v20.document.Value( "EUR" ) ),
            "ToCurrency", new com.cyteto.v20.document.DocumentLink( "Default", "Currency", new com.cyteto.v20.document.Value( "USD" ) ),
            "Date", new com.cyteto.v20.util.DateTime( "1.1.2020", true ), "Factor", 1.0, "Rate", 2.0 );
         // The project's currency is set in Currency, not in ProjectCurrency as in the
         // payment-terms test.
         Document project = stored( application, "Project", "MLP8", "Description", "Harbour logistics",
            "Currency", new com.cyteto.v20.document.DocumentLink( "Default", "Currency", new com.cyteto.v20.document.Value( "USD" ) ),
            "ProjectBeginDatePlanning", new com.cyteto.v20.util.DateTime( "1.1.2026", true ),
            "ProjectEndDatePlanning", new com.cyteto.v20.util.DateTime( "31.12.2026", true ) );
         Document job = stored( application, "Job", "MLJ8", "Project", project );
         Document invoice = stored( application, "InvoiceHeader", "MLI8", "Project", project, "InvoiceAmount", 250.0 );
         stored( application, "InvoiceLine", "MLL8a", "Invoice", invoice, "Source", job, "Description", "Routing", "AmountExternal", 150.0 );
         // This line has no Source, unlike the job line above; joining Container and Positions
         // below lets the check pass whichever list each line is printed in.
         stored( application, "InvoiceLine", "MLL8b", "Invoice", invoice, "Description", "Customs", "AmountExternal", 100.0 );
         File text = Files.createTempFile( "invoice", ".txt" ).toFile();
         Files.write( text.toPath(), "Container Positions Nettobetrag".getBytes() );
         TemplateReplacer template = new TemplateReplacer( text.getPath() );
         de.norvovex.views.invoice.PrintInvoice_Morelogs.writeData( template, application.load( invoice.createDocumentLink() ) );
         assertEquals( "500.00", template.getContext().getValue( "Nettobetrag" ) );
         // String concatenation also turns a missing value into "null" rather than throwing.
         String lines = template.getContext().getValue( "Container" ) + " " + template.getContext().getValue( "Positions" );
         assertTrue( lines.contains( "300.00" ) && lines.contains( "200.00" ), lines );
      } );
   }

   /** An invoice of a project without planned dates is printed with empty project dates. */
   @Test
   void anInvoiceOfAProjectWithoutPlannedDatesIsPrinted() throws Exception {
      TestServer.runAs( 4632, "admin", application -> {
         // The project has no planned begin or end dates but does have a CostUnit, so
         // ProjektBeginn is expected empty while Kostenstelle still prints K9.
         Document project = stored( application, "Project", "MLP9", "Description", "Harbour logistics", "CostUnit", "K9" );
         Document invoice = stored( application, "InvoiceHeader", "MLI9", "Project", project, "InvoiceAmount", 250.0 );
         File text = Files.createTempFile( "invoice", ".txt" ).toFile();
         Files.write( text.toPath(), "ProjektBeginn Kostenstelle".getBytes() );
         TemplateReplacer template = new TemplateReplacer( text.getPath() );
         de.norvovex.views.invoice.PrintInvoice_Morelogs.writeData( template, application.load( invoice.createDocumentLink() ) );
         assertEquals( "", template.getContext().getValue( "ProjektBeginn" ) );
         assertEquals( "K9", template.getContext().getValue( "Kostenstelle" ) );
      } );
   }

   /** An invoice without value added tax is printed in the JCatalog layout with its net amount. */
   @Test
   void anInvoiceWithoutTaxIsPrintedInTheJCatalogLayout() throws Exception {
      TestServer.runAs( 4633, "admin", application -> {
         Document project = stored( application, "Project", "JCP9", "Description", "Catalogue" );
         Document invoice = stored( application, "InvoiceHeader", "JCI9", "Project", project, "InvoiceAmount", 250.0 );
         File text = Files.createTempFile( "invoice", ".txt" ).toFile();
         Files.write( text.toPath(), "Nettobetrag".getBytes() );
         TemplateReplacer template = new TemplateReplacer( text.getPath() );
         // The invoice has no ValueAddedTax, so the net amount of 250 is the figure expected under
         // Nettobetrag.
         de.norvovex.views.invoice.PrintInvoice_JCatalog.writeData( template, application.load( invoice.createDocumentLink() ), false );
         assertEquals( "250.00", template.getContext().getValue( "Nettobetrag" ) );
      } );
   }

   /** An invoice without value added tax is printed in the HOB, Lauer and OEW layouts with a tax rate of 0. */
   @Test
   void anInvoiceWithoutTaxIsPrintedInTheOtherLayouts() throws Exception {
      TestServer.runAs( 4634, "admin", application -> {
         Document project = stored( application, "Project", "JCP10", "Description", "Catalogue" );
         Document invoice = stored( application, "InvoiceHeader", "JCI10", "Project", project, "InvoiceAmount", 250.0 );
         // Index 0 runs the HOB layout, 1 runs Lauer and 2 runs OEW; each pass gets a fresh file
         // and template, so no layout's value can satisfy another's assertion.
         for ( int layout = 0; layout < 3; layout++ ) {
            File text = Files.createTempFile( "invoice", ".txt" ).toFile();
            Files.write( text.toPath(), "MwSt".getBytes() );
            TemplateReplacer template = new TemplateReplacer( text.getPath() );
            if ( layout == 0 ) de.norvovex.views.invoice.PrintInvoice_HOB.writeData( template, application.load( invoice.createDocumentLink() ) );
            if ( layout == 1 ) de.norvovex.views.invoice.PrintInvoice_Lauer.writeData( template, application.load( invoice.createDocumentLink() ), true,
               application.getComponentOfType( de.norvovex.projectile.Projectile.class ).getComputationCache() );
            if ( layout == 2 ) de.norvovex.views.invoice.PrintInvoice_OEW.writeData( template, application.load( invoice.createDocumentLink() ) );
            // The expected text comes from Value(0.0).stringValue(), so it follows Value's own
            // number formatting instead of a fixed string; the message names the failing layout.
            assertEquals( new com.cyteto.v20.document.Value( 0.0 ).stringValue(), template.getContext().getValue( "MwSt" ), "layout " + layout );
         }
      } );
   }

   /** A recipient of the project without a percentage gets no share, so the recipients' totals count each share once. */
   @Test
   void aRecipientWithoutAPercentageAddsNothingToTheRecipientTotals() throws Exception {
      TestServer.runAs( 4616, "admin", application -> {
         Document customer = stored( application, "Customer", null, "ContactNumber", "NC7", "Name", "Rheinnetz" );
         // Both recipients share one customer: one has 40 percent and the other has no Percentage
         // field at all.
         Document share = stored( application, "InvoiceRecipient", "NCR7a", "Customer", customer, "Percentage", 40.0 );
         Document none = stored( application, "InvoiceRecipient", "NCR7b", "Customer", customer );
         Document project = stored( application, "Project", "NCP7" );
         // The recipient list is set with setValue after the project has been stored, so the save
         // below is what persists it.
         project.setValue( "InvoiceRecipients", new com.cyteto.v20.document.Value( java.util.Arrays.asList(
            share.createDocumentLink(), none.createDocumentLink() ) ) );
         project.save();
         // With an InvoiceAmount of 1000, the single 40 percent share gives the expected recipient
         // totals of 40.00 percent and 1000 × 40/100 = 400.00, with the tax of 19 not included.
         Document invoice = stored( application, "InvoiceHeader", "NCI7", "Project", project, "InvoiceAmount", 1000.0,
            "DateBegin", new com.cyteto.v20.util.DateTime( "1.11.2026", true ),
            "DateEnd", new com.cyteto.v20.util.DateTime( "30.11.2026", true ),
            "ValueAddedTax", stored( application, "ValueAddedTax", "NCV7", "TaxAmount", 19.0 ) );
         File text = Files.createTempFile( "invoice", ".txt" ).toFile();
         Files.write( text.toPath(), "EmpfaengerProzentSumme EmpfaengerPreisSumme".getBytes() );
         TemplateReplacer template = new TemplateReplacer( text.getPath() );
         de.norvovex.views.invoice.PrintInvoice_NetCologne.writeData( template, invoice );
         assertEquals( "40.00", template.getContext().getValue( "EmpfaengerProzentSumme" ) );
         assertEquals( "400.00", template.getContext().getValue( "EmpfaengerPreisSumme" ) );
      } );
   }

}
