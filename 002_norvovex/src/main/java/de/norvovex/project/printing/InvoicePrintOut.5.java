package de.norvovex.project.printing;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.file.EasyFile;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.SystemDocument;
import java.io.File;

/**
 * Logic for printing invoices.
 */
public class InvoicePrintOut {
	
	
	/**
	 * Builds the output file path for one invoice document and renders it according to customName.
	 * Every customName accepted here selects exactly one print call below. An unmatched name
	 * leaves result null, so nothing is displayed and no error is raised.
	 */
	private static void printInvoiceImpl(
			View view,
			Application application,
			Projectile projectile,
			PrintingSettings printingSettings,
			Document document,
			String customName,
			File openOfficeTemplate,
			boolean useDialog )
	{
		// This is cleared only by the Print2033Auto branch.
		boolean displayResult = true;
		String invoiceNo = document.stringValue( "Invoice" );
		// The invoice number is used in both the file name and the URL, so it is purified first.
		// Characters that are not allowed in file names must not reach the path.
		invoiceNo = StringUtils.purifyFileName( invoiceNo );
		
		SystemDocument systemDoc = projectile.getSystemDocument();
		String fileDirectory = projectile.getInvoicePath();
		// The second argument is passed as true to getUrlBase. The base it returns is joined with
		// "?f=$invoices/..." in each print call below.
		String urlBase = FileUtils.getUrlBase( application, true );
		
		File fileDir = new File( fileDirectory );
		// The invoice directory is created up front so the file below can be written on first use.
		// A failure of mkdirs is not checked here.
		fileDir.mkdirs();
		
		String fileName = fileDirectory;
		String fName = "";
		PrintingContext.Type printingType = PrintingContext.Type.Invoice;
		// The file name prefix and printingType are picked here, separately from the print
		// branches below. Any customName ending in "DeliveryNote" gets the DeliveryNote prefix,
		// including Print843DeliveryNote and Print1134DeliveryNote. The order of these tests
		// decides which rule wins when several match.
		if ( customName.endsWith( "DeliveryNote" ) ) {
			fName += "DeliveryNote_" + invoiceNo + ".rtf";
			printingType = PrintingContext.Type.DeliveryNote;
		} else if ( customName.equals( "PrintCredit" ) || customName.equals( "PrintCreditCancel" ) || customName.equals( "PrintCredit1359" )) {
			fName += "Credit_" + invoiceNo + ".rtf";
			printingType = PrintingContext.Type.Credit;
		} else if ( customName.equals( "Print27Auftrag" ) ) {
			fName += "Confirm_" + invoiceNo + ".rtf";
		} else if ( systemDoc.getDisplayOption().equals( "RTF" ) ) {
			// With RTF output and customName Print174, an invoice number of 2023-01 gives
			// "2023-01_Rechnung.rtf" instead of "Invoice_2023-01.rtf".
			if ( customName.equals( "Print174" ) )
				fName += invoiceNo + "_Rechnung.rtf";
			else
				fName += "Invoice_" + invoiceNo + ".rtf";
		} else
			fName += "Invoice_" + invoiceNo + ".html";
		
		// The file pattern is used only when OpenOffice is enabled. Otherwise the built-in names
		// above are kept.
		String filePattern = null;
		if ( printingSettings.getEnableOpenOffice() )
			filePattern = printingSettings.getFilePatternInvoice();
		// A non-empty OpenOffice file pattern replaces every name chosen above. printingType is
		// still passed to it, so credit and delivery note patterns can differ from invoices.
		if ( StringUtils.isNotEmpty( filePattern ) ) {
			// pattern comes from settings
			PrintingContext context = new PrintingContext( application, printingType, document );
			// The pattern result carries no extension, so a placeholder extension is appended.
			// This keeps fName the same shape as the names built above. The real extension is
			// expected to be set by the print step.
			fName = PrintOutUtils.getFileName( filePattern, context ) + ".dummyext";
		}
		// The result is invoicePath + separator + fName, for example
		// <invoicePath>/Credit_2023-01.rtf.
		fileName += File.separator + fName;
		
		EasyFile file = new EasyFile( new File( fileName ) );
		
		EasyFile result = null;
		// This is an out-parameter. print sets it to true when the job was queued instead of
		// produced at once. Later steps skip status updates and display when it is true.
		Value queueMode = new Value( false );
		if ( customName.equals( "PrintDeliveryNote" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/DeliveryNote_" + invoiceNo,
					(byte) 2,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "PrintCredit" ) || customName.equals( "PrintCreditCancel" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Credit_" + invoiceNo,
					(byte) 3,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "PrintCredit1702" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Credit_" + invoiceNo,
					(byte) 49,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 0,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print_NoLogo" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 40,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "PrintInvoiceInternational" ) )
			result = InvoicePrintOut.print( // print "international" invoices
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 0,
					"Undefined",
					false,
					true,
					false,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "PrintInvoiceCancel" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 41,
					"Undefined",
					false,
					false,
					true,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "PrintInvoiceCancelNoLogo" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 40,
					"Undefined",
					false,
					false,
					true,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print449" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 1,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print429" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 11,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1104" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 12,
					openOfficeTemplate,
					useDialog,
					queueMode  );
		else if ( customName.equals( "Print826Eng" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 24,
					openOfficeTemplate,
					useDialog,
					queueMode  );
		else if ( customName.equals( "Print1104NoLogo" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 13,
					openOfficeTemplate,
					useDialog,
					queueMode  );
		else if ( customName.equals( "Print1104Employee" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 14,
					openOfficeTemplate,
					useDialog,
					queueMode  );
		else if ( customName.equals( "Print1104EmployeeNoLogo" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 15,
					openOfficeTemplate,
					useDialog,
					queueMode  );
		else if ( customName.startsWith( "Print1104Delivery" ) ) {
			// only print a delivery note if the document has a delivery note date field
			if ( document.hasValue( "DeliveryNoteDate" ) ) {
				// The "Yes" variant prints without the already-printed check and never updates the
				// status or DeliveryNoteDate. This lets a confirmed reprint keep the original
				// delivery date.
				if ( customName.equals( "Print1104DeliveryYes" ) )
					result = InvoicePrintOut.print(
							file,
							document,
							urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
							(byte) 16,
							openOfficeTemplate,
							useDialog,
							queueMode  );
				else {
					// no "Yes" coming as customname
					
					// Check if DeliveryNoteDate value is not null
					if ( !document.getValue( "DeliveryNoteDate" ).isNull() ) {
						// if the delivery note was already printed we ask before printing again
						view.showDialog( new ViewDialog(
								(byte) 4,
								application.getCaption( "Warning", "Delivery note has already been printed, do you want to print it out again?" ),
								"actionEvent:Print1104Delivery",
								ViewDialog.yesNoOptions(),
								ViewDialog.yesNoCaptions( application ) ) );
						// Returning here skips printing entirely. Printing happens only when the
						// dialog answer comes back through the "actionEvent:Print1104Delivery"
						// action. That name matches none of the branches that print at once, so it
						// reaches this check again.
						return;
					}
					
					// The second argument is reached only when DeliveryNoteDate exists but is
					// null, which means no delivery note has been printed yet.
					result = InvoicePrintOut.print( // print delivery note
							file,
							document,
							urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
							(byte) 16,
							openOfficeTemplate,
							useDialog,
							queueMode  );
					
					// The status change runs only when print did not put the job in a queue. It is
					// applied only when the invoice is still NO_INVOICE, so a later status is
					// never moved back to DELIVERY_NOTE.
					if ( !queueMode.booleanValue() ) {
						// update invoice status
						String invoiceStatus = getInvoiceStatus( document );
						if ( invoiceStatus.equals( InvoiceStatus.NO_INVOICE.toString() ) )
							try {
								// InvoiceStatus is set before DeliveryNoteDate, and both are
								// persisted by one save. Once DeliveryNoteDate is non-null, the
								// next plain Print1104Delivery request shows the reprint dialog
								// instead of printing.
								document.setValue( "InvoiceStatus", new Value( InvoiceStatus.DELIVERY_NOTE.toString() ) );
								document.setValue( "DeliveryNoteDate", new Value( new DateTime() ) );
								document.save( true );
							} catch (ApplicationException e) {
								
							} catch (DatastoreException e) {
								// Only datastore failures are logged. An ApplicationException is
								// dropped, so the printed note can exist while the document keeps
								// its old status.
								application.log(e);
							}
					}
				}
			}
		}
        else if ( customName.equals( "Print843" ) )
            result = InvoicePrintOut.print(
                    file,
                    document,
                    urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
                    (byte) 18,
                    openOfficeTemplate,
                    useDialog,
                    queueMode  );
        else if ( customName.equals( "Print843DeliveryNote" ) )
            result = InvoicePrintOut.print(
                    file,
                    document,
                    urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
                    (byte) 19,
                    openOfficeTemplate,
                    useDialog,
                    queueMode  );
		else if ( customName.equals( "Print595" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 4,
					openOfficeTemplate,
					useDialog,
					queueMode  );
		else if ( customName.equals( "Print957" ) )
			result =  InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 5,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print27" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 9,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print27Auftrag" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 10,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print766" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 7,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print174" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 17,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1134" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 20,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1134Sum" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 21,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1134DeliveryNote" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 22,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1134SumDeliveryNote" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 23,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1192" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 25,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1202" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 26,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1202_Expense_Days" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 27,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1166_Combined" ) || customName.equals( "Print1166_CombinedYes" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 28,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print938" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 29,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print938_TimeSheet" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 30,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1225" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 31,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1359" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 32,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1359Grouped" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 33,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1359Pd" ) )
			result = InvoicePrintOut.print( // with man days displayed
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 32,
					"Undefined",
					true,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1359GroupedPd" ) )
			result = InvoicePrintOut.print( // grouped, with man days displayed
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 33,
					"Undefined",
					true,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "PrintCredit1359" ) )
			result = InvoicePrintOut.print( // print credit note
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 34,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1449" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 35,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1449v2" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 36,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1449v3" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 37,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1449Credit" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 44,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1449Creditv2" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 45,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1449Creditv3" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 46,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1625" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 38,
					"Undefined",
					true,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1451" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 39,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1601" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 42,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "PrintCredit1601" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 43,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1453" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 47,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1702" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 48,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1517" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 51,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1516" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 52,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print2033Auto" ) ) {
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					(byte) 53,
					openOfficeTemplate,
					useDialog,
					queueMode );
			// The automatic variant produces the file without opening it for the user.
			displayResult = false;
		}
		
		// This caption is chosen independently of printingType. For example, PrintCredit1359 gets
		// the "Credit" caption because it starts with PrintCredit.
		String caption = "Invoice";
		if ( customName.endsWith( "DeliveryNote" ) )
			caption = "Delivery Note";
		else if ( customName.startsWith( "PrintCredit" ) )
			caption = "Credit";
		
		// result is null when no branch matched, when the delivery note branch returned early, or
		// when print itself returned null. In each case nothing is shown.
		if ( result != null ) {
			if ( displayResult ) {
				// display file to user
				if ( !queueMode.booleanValue() ) {
					PrintOutUtils.displayResult( application, result, application.getCaption( "Application", caption ) );
				}
			}
		}
	}	
}
