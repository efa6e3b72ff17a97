/*
 * Builds a receipt-cost statement as an RTF file from a template and offers it to the user for
 * download. Fields are read from the receipt document, and its Employee and Project links are
 * followed to load the linked documents; absent values fall back to empty strings, zero, "nein" or
 * today's date. All placeholders are replaced before the template is printed into a folder named
 * after the current user's Employee field. The same folder and file name then feed a downloadable
 * fileset shown in a view, so the print step must come before the fileset is added and shown.
 */
package de.norvovex.views.travel;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.gui.cgi.FileServlet;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DownloadableFileset;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.project.Receipt;
import de.norvovex.projectile.Projectile;

import java.io.File;

public class Print_ReceiptCost_Enoplan {

	/**Erstellt Daten fuer ein Belegkosten-Tabelle im RTF-Dokument*/

	public static void writeData( Document receipt, Application app ){

		//Absoluter Pfad
		String receiptCostTemplate = Fullname.fullname("." ) + File.separatorChar + app.getSystemProperty("ReceiptCostTemplate").stringValue();
		// The template path is the working directory joined with the file name from the
		// ReceiptCostTemplate system property.
		TemplateReplacer template = new TemplateReplacer(receiptCostTemplate);

		// Mitarbeiter , Projekt,Weiterberechnung, Kostenstelle, Bezeichnung
		String employeeName = "";
		String projectName = "";
		// Stays "nein" unless the receipt has a ChargeTravel value that is true, which switches it
		// to "ja".
		String weiterBerechnung = "nein";
		String costUnit = "";
		String receiptDescription = "";

		// Belegkosten und Kosten Summe,Vorschuss, Minderzahl
		double receiptAmountDouble = 0;
		double receiptVatAmountDouble = 0;
		double receiptTotalAmountDouble = 0;

		String receiptAdvance = "";
		String reimbursement = "";

		// Bankautzug
		String accountHolder = "";
		String bankName = "";
		String bankCode = "";
		String accountNumber = "";


		// Bezeichnung
		if(!receipt.getValue("Description").isNull()){
			receiptDescription = receipt.stringValue("Description") ;
		}

		// Mitarbeiter

		if(!receipt.getValue("Employee").isNull()){

			// Der Mitarbeiter zu diesem Beleg
			DocumentLink empLink  = receipt.documentLinkValue( "Employee");
			// If getDocument throws, the exception goes to app.handleException, employeeDoc stays
			// null and every employee and bank field keeps its empty default.
			Document employeeDoc = null;

			if(empLink!=null){
				try {
					employeeDoc = app.getDocument( empLink );
				} catch (DatastoreException ex) {
					app.handleException(ex);
				} catch (AccessException ex) {
					app.handleException(ex);
				}

				if(employeeDoc!=null){
					// Ausgabe für WORD FORMAT Mitarbeiter: Vorname Nachname
					if(!employeeDoc.getValue("FirstName").isNull()){
						// The trailing space separates first and last name, so a first name alone
						// leaves a trailing space in the result.
						employeeName = employeeDoc.stringValue("FirstName")+ " ";
					}

					if(!employeeDoc.getValue("Name").isNull()){
						employeeName = employeeName + employeeDoc.stringValue("Name") ;
					}

					// The account holder is the employee's full name built above, not a separate
					// bank field.
					accountHolder = employeeName;

					// KOSTENSTELLE
					if(!employeeDoc.getValue("CostCenter").isNull()){
						costUnit = employeeDoc.stringValue("CostCenter") ;
					}



					// Each bank field is read only when the employee document has it and it is not
					// null; otherwise it stays empty.
					if(employeeDoc.hasValue("EmployeeBank") &&!employeeDoc.getValue("EmployeeBank").isNull()){
						bankName = employeeDoc.stringValue("EmployeeBank");
					} 

					if(employeeDoc.hasValue("EmployeeBankCode") &&!employeeDoc.getValue("EmployeeBankCode").isNull()){
						bankCode = employeeDoc.stringValue("EmployeeBankCode");
					}

					if(employeeDoc.hasValue("EmployeeBankAccount") &&!employeeDoc.getValue("EmployeeBankAccount").isNull()){
						accountNumber = employeeDoc.stringValue("EmployeeBankAccount");
					}

				} // kein Mitarbeiter

			} // keine Document-Link

		}

		// Projektname
		if(!receipt.getValue("Project").isNull()){

			DocumentLink projectLink  = receipt.documentLinkValue( "Project");
			Document projectDoc = null;

			if(projectLink!=null){
				try {
					projectDoc = app.getDocument( projectLink );
				} catch (DatastoreException ex) {
					app.handleException(ex);
				} catch (AccessException ex) {
					app.handleException(ex);
				}

				if(projectDoc!=null){
					// Ausgabe für WORD FORMAT Projectname
					projectName = projectDoc.stringValue("Project")  ;
				} // kein Projekt
			} // keine Document-Link
		}

		// Weiterbelastung
		if(   receipt.hasValue("ChargeTravel") && receipt.booleanValue("ChargeTravel")   ){
			weiterBerechnung = "ja";
		}

		// Datum
		DateTime receiptDate = new DateTime();

		// Without a Date value the receipt date is the current date from new DateTime().
		if(!receipt.getValue("Date").isNull()){
			receiptDate = receipt.dateValue("Date");
		}

		// Belegbetrag Netto
		if(!receipt.getValue("Amount").isNull()){
			receiptAmountDouble = receipt.doubleValue("Amount");
		}

		// Belegbetrag Brutto
		if(!receipt.getValue("AmountTotal").isNull()){
			receiptTotalAmountDouble = receipt.doubleValue("AmountTotal");
		}

		receiptVatAmountDouble = Receipt.getVatAmount(receipt); //DOUBLE (Angaben in %)

		// Vorschuss
		double advanceAmountDouble = 0; 
		if( receipt.hasValue( "Advance" ) && !receipt.getValue("Advance").isNull() ){
			advanceAmountDouble = receipt.doubleValue( "Advance" );
		}

		// Double Werte Formatieren
		receiptAdvance = StringUtils.printPrecision( advanceAmountDouble, 2 );
		// Amount to pay out is gross minus advance, e.g. 119.00 gross and 50.00 advance give
		// 69.00; an advance above the gross amount gives a negative value.
		reimbursement = StringUtils.printPrecision( receiptTotalAmountDouble - advanceAmountDouble , 2 );

		// Daten fuer Template Felder
		template.replace("MitarbeiterName", employeeName);
		template.replace("ProjektNummer", projectName);
		template.replace("WeiterBerechnung", weiterBerechnung);
		template.replace("KostenStelle", costUnit);
		template.replace("Bezeichnung", receiptDescription);
		template.replace("Vorschuss", receiptAdvance);
		template.replace("SummeOhneVorschuss", reimbursement);

		// Daten fuer Tabellen

		// Beleg Tabelle
		String numberTable = app.getCaption("Document", "Receipt") + " " + receipt.stringValue("Receipt"); // String , Belegnummer
		String dateTable = receiptDate.getDateString(); // String , Belegdatum per getDateString
		String costTable =  ""; // String , Kostenart

		if( receipt.getValue("Cost").isNull() ){
			costTable =  ""; // String , Kostenart
		}else{

			try {
				// The cost type is the first key of the linked Cost document; on
				// DataNotFoundException it is only logged and stays empty.
				costTable =  Links.getFirstKey(app, receipt.documentLinkValue("Cost") );

			} catch (DataNotFoundException ex) {
				app.log(ex);
			} 

		}

		String netAmountTable = StringUtils.printPrecision(receiptAmountDouble,2) ;
		String vatAmountTable = StringUtils.printPrecision(receiptVatAmountDouble,2) + "%";
		String grosAmountTable = StringUtils.printPrecision(receiptTotalAmountDouble,2) ;

		template.replace("BelegNummer", numberTable);
		template.replace("BelegDatum", dateTable);
		template.replace("BelegKostenart", costTable);
		template.replace("BelegNetto", netAmountTable);		
		template.replace("BelegUmSt", vatAmountTable);
		template.replace("BelegBrutto", grosAmountTable);



		// Bankautzug
		template.replace("KontoInhaber", accountHolder);
		template.replace("BankName", bankName);
		template.replace("BLZ", bankCode);
		template.replace("KontoNummer", accountNumber);


		//Nutzer
		String userName = "";
		Projectile projectile = app.getComponentOfType( Projectile.class );
		// The current user's document supplies both the User placeholder and the folder name
		// below.
		Document userDoc = projectile.getUser();

		if(!userDoc.getValue("FirstName").isNull()){
			userName = userDoc.stringValue("FirstName") + " ";
		}

		if(!userDoc.getValue("Name").isNull()){
			userName = userName + userDoc.stringValue("Name") ;
		}

		template.replace("User", userName);

		//Datum
		template.replace("DatumHeute", new DateTime().getDateString() );

		//------------------------------RTF-------------------------------

		//Überprüfung auf Leerzeichen Erstellung von Pfad
		userName = userDoc.stringValue("Employee");
		if(userName.indexOf(" ")>-1){
			userName = userName.replace(' ', '_');
		}
		userName = StringUtils.purifyFileName(userName);
		String pathName = Fullname.fullname( "." ) + File.separatorChar + "charts" + File.separatorChar + userName;

		// The folder must exist before print writes into it; the result of mkdirs is not checked.
		new File(pathName).mkdirs();

		String printName = receipt.stringValue("Receipt"); // Display Beleg
		printName = StringUtils.purifyFileName(printName);

		String printFileName = "";
		// Same folder as pathName, but joined with "/" instead of File.separatorChar.
		printFileName = Fullname.fullname( "." ) + "/charts/" + userName + "/Belegabrechnung_" + printName + ".rtf";

		// The download path uses the same file name as the written file, so print can link both.
		String path = FileServlet.getChartDownloadPath((WebBasedApplication)app, "Belegabrechnung_" + printName + ".rtf");

		template.print(printFileName, path);

		template.finalize();

		// Vorbereiten Download

		DownloadableFileset fileset = new DownloadableFileset( "$charts/"+userName, app, false);

		fileset.add( "Belegabrechnung_" + printName + ".rtf" );

		FilesetView filesetView = new FilesetView( app, app.getCaption("Application", "ReceiptExpenses"), fileset, "_new" );

		// The view is opened with the "_new" target and lists only the one RTF file.
		app.show(filesetView);


	}




}
