/*
 * Builds a service invoice for one project over a billing period the user picks. A dialog collects
 * the begin and end dates. On OK, a local listener checks them and calls createMaintenanceInvoice,
 * which saves an InvoiceHeader and hands it to createLinesSetContracs. That method runs four
 * groups of contract queries for the project, writes one InvoiceLine per distinct contract across
 * all groups, and updates each contract's status and invoice list. Each line's amount is the
 * contract's yearly value divided by twelve, times the number of calendar months the contract
 * overlaps the period.
 */
package de.norvovex.modules.maintenanceInvoice;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.projectile.CostManager;

import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class MaintenanceInvoice{
	/**
	 * Entry point: opens a modal-style input dialog bound to a fresh Document, and the chosen
	 * project is carried to the listener through its constructor.
	 */
	public static void maintenanceInvoiceDialog(Application application, Document project) {
		Document dialogData = new Document(application);
		dialogData.setProperty("CurrencySource", "Project.ProjectCurrency");
		try {
			// Both dates are declared as DATE values so the dialog renders date fields, and the
			// listener reads them back by these same names.
			dialogData.addValue("BillingPeriodBegin", new Value(Value.TYPE_DATE), false);
			dialogData.setProperty("BillingPeriodBegin", "Type", new Value("DATE"));
			dialogData.addValue("BillingPeriodEnd", new Value(Value.TYPE_DATE), false);	
			dialogData.setProperty("BillingPeriodEnd", "Type", new Value("DATE"));
		} catch (DuplicateValueException ex) {}
		// Local listener that keeps the project, because the dialog's document holds only the two
		// dates.
		class BillingPeriodListener implements ExtendedActionListener {
			private Document project;

			public BillingPeriodListener(Document project) {
				this.project = project;
			}

			public void actionPerformed(ActionEvent actionEvent) throws Exception {
				View view = (View) actionEvent.getSource();
				Application application = view.getApplication();
				// Only the OK command creates anything; every other command just closes the
				// dialog.
				if (actionEvent.getActionCommand().equals("OK")) {
					Document dialogData = view.getDocument();
					// Rejects a missing date, or a begin whose compare against the end yields 1
					// (the case the message calls Start after End). Equal dates pass.
					if (J.isNull(dialogData.getValue("BillingPeriodBegin")) 
							|| J.isNull(dialogData.getValue("BillingPeriodEnd")) 
							|| dialogData.dateValue("BillingPeriodBegin").compare(dialogData.dateValue("BillingPeriodEnd")) == 1) {
						view.showError("Chart","Start and End must be set and End > Start");
						// Returning here leaves the dialog open so the user can correct the dates.
						return;
					}
					MaintenanceInvoice.createMaintenanceInvoice(application, view, project, dialogData);
				} else {
					application.close(view);
				}
			}
		}
		application.show(new SimpleInputDialog(application.getCaption("Document", "BillingPeriodDialog"),dialogData, new BillingPeriodListener(project)));
	}


	/**
	 * Creates the header, then the lines, then shows the invoice. The view is closed only after
	 * line creation, so an exception while creating the header leaves the dialog open.
	 */
	private static void createMaintenanceInvoice(
			Application application , View view,
			Document project, Document dialogData) {
		
		if((project == null) || (dialogData == null)){
			view.showError("Error", "project or dialogData is null");
			return;
		}
		DateTime billingPeriodBegin = dialogData.dateValue("BillingPeriodBegin");
		DateTime billingPeriodEnd = dialogData.dateValue("BillingPeriodEnd");		
		DocumentLink projectLink = project.createDocumentLink();
		Document invoice;
		
		try {
			invoice = application.create("InvoiceHeader");
			invoice.setValue("Project", projectLink);
			invoice.setValue("DateBegin", billingPeriodBegin);
			invoice.setValue("DateEnd", billingPeriodEnd);
			// Marks the invoice as a service-type billing.
			invoice.setValue("BillingPeriod", new Value("Service"));
			// The header is saved before any line or contract refers to it through its document
			// link.
			invoice.save(true, false);
		
			// Add a line to the invoice for every contract that is currently active (date and status)
			createLinesSetContracs(application,invoice, projectLink, billingPeriodBegin, billingPeriodEnd);

			// Reached even when line creation fails, because createLinesSetContracs logs its own
			// exceptions instead of throwing them.
			application.close(view);
			// Reloads the header so the shown invoice reflects the lines and values saved after
			// the header itself.
			invoice.reload();
			application.show(invoice);
		}
		catch (Exception ex) {
			application.log(ex);
		}
		
	}
	
	/**
	 * Collects contracts in four groups and processes them in a fixed order. The usedContracts
	 * set, keyed by each contract's "Contract" string, stops a contract found in a later group
	 * from getting a second line. Any exception ends the whole pass and is logged, and lines
	 * already saved stay saved.
	 */
	private static void createLinesSetContracs(Application application, Document invoice,
				DocumentLink projectLink, DateTime billingPeriodBegin, DateTime billingPeriodEnd){
		
		TimePeriod billingPeriod;
		try{
			// The billing period is built once and reused for every line's overlap calculation.
			billingPeriod = new TimePeriod(billingPeriodBegin,billingPeriodEnd);			
			DocumentLink invoiceLink = invoice.createDocumentLink();
			Set<String> usedContracts = new HashSet<String>();
			
			// Create a query for searching active contracts that cover the billing period or start inside it
			CollectionDocument activeContractsInside = getActiveContractsInside(application, projectLink, billingPeriodBegin,billingPeriodEnd);
			// Create a query for searching active contracts that start before and end inside the billing period
			CollectionDocument activeContractsOverlab = getActiveContractsOverlabs(application, projectLink, billingPeriodBegin,billingPeriodEnd);
			// Create a query for searching passive contracts 
			CollectionDocument passiveContracts = getPassiveContracts(application, projectLink, billingPeriodBegin,billingPeriodEnd);
			// Create a query for searching active contracts whitout DateEnd 
			CollectionDocument activeContractsWithoutEnd = getActiveContractsWithoutEnd(application, projectLink, billingPeriodBegin,billingPeriodEnd);
			
			//Create Line for inside active contracts
			for (Document contract : activeContractsInside) {
				createLine(application, billingPeriod, contract, invoice, billingPeriodBegin, billingPeriodEnd);
				usedContracts.add(contract.stringValue("Contract"));
				//if the contract ends inside the invoice period, we have to close the contract
				if (J.notNull(contract.getValue("DateEnd")) && billingPeriodEnd.compare(contract.dateValue("DateEnd")) >= 0 ) {
					saveContract(application, contract, invoiceLink, "Closed");
				}
				// Runs for every inside contract. With a null status it leaves Status as already
				// set, including Closed from the line above.
				saveContract(application, contract, invoiceLink, null);
			}
			//Create line for contracts that overlab the invoice period
			for (Document contract : activeContractsOverlab) {
				// Lines are only created for contracts not yet billed by an earlier group, but
				// each contract is still saved below.
				if(!usedContracts.contains(contract.stringValue("Contract"))){
					createLine(application, billingPeriod, contract, invoice, billingPeriodBegin, billingPeriodEnd);
					usedContracts.add(contract.stringValue("Contract"));
				}
				// Every contract in this group ends inside the period by query, so it is always
				// closed.
				saveContract(application, contract, invoiceLink, "Closed");
			}
			//Create line for passive contracts that have overlab the invoice period
			for (Document contract : passiveContracts) {
				if(!usedContracts.contains(contract.stringValue("Contract"))){
					createLine(application, billingPeriod, contract, invoice, billingPeriodBegin, billingPeriodEnd);
					usedContracts.add(contract.stringValue("Contract"));
				}
				// Passive contracts are set to Closed if they end by the billing end, and to
				// Active otherwise.
				if (J.notNull(contract.getValue("DateEnd")) && billingPeriodEnd.compare(contract.dateValue("DateEnd")) >= 0 ) {
					saveContract(application, contract, invoiceLink, "Closed");
				}else{
					saveContract(application, contract, invoiceLink, "Active");
				}
			}
			//Create line for active contracts without DateEnd
			for (Document contract : activeContractsWithoutEnd) {
				if(!usedContracts.contains(contract.stringValue("Contract"))){
					createLine(application, billingPeriod, contract, invoice, billingPeriodBegin, billingPeriodEnd);
					usedContracts.add(contract.stringValue("Contract"));
				}
				// Open-ended contracts keep their status and only get the invoice link.
				saveContract(application, contract, invoiceLink, null);
			}
		}catch(Exception e){
			application.log(e);
		}
	}
	/**
	 * Sets Status only when status is non-null. The invoice link is appended only when the
	 * contract already has a value in Invoices. Save errors are logged, so callers continue with
	 * the next contract.
	 */
	private static void saveContract(Application application, Document contract,DocumentLink invoiceLink, String status){
		
		if(status != null){
			contract.set("Status", new Value(status));
		}
		if(contract.hasValue("Invoices") ){
			ValueList invoices = contract.collectionValue("Invoices");
			invoices.add(new Value(invoiceLink),(byte)1);
			contract.set("Invoices", invoices);
		}
		
		try{
			contract.save(true, false);
		}catch(DatastoreException e){
			application.log(e);
		}catch(ApplicationException e){
			application.log(e);
		}
	}
	/**
	 * Active contracts that start on or before the billing begin and whose DateEnd lies within the
	 * period, both bounds included.
	 */
	private static CollectionDocument getActiveContractsOverlabs(
			Application application, DocumentLink projectLink,
			DateTime billingPeriodBegin, DateTime billingPeriodEnd) {
		
		Query queryActiveContractOverlab = Query.create(false, "Contract");
		queryActiveContractOverlab.add ("Project", "=", new Value(projectLink));
		queryActiveContractOverlab.add ("DateBegin", "<=", new Value(billingPeriodBegin));
		queryActiveContractOverlab.add ("DateEnd", ">=", new Value(billingPeriodBegin));
		queryActiveContractOverlab.add ("DateEnd", "<=", new Value(billingPeriodEnd));
		queryActiveContractOverlab.add ("Status", "=", new Value("Active"));
		return application.performQuery(queryActiveContractOverlab);
	}
	/**
	 * Unions four queries over passive contracts of the project: those that cover the whole
	 * period, those that lie wholly inside it, those that start inside and end on or after the
	 * billing end, and those that start inside with DateEnd matched against an empty value. Each
	 * later result is merged into the first collection through add.
	 */
	private static CollectionDocument getPassiveContracts(
			Application application, DocumentLink projectLink,
			DateTime billingPeriodBegin, DateTime billingPeriodEnd) {
		//Select 1 Filter
		Query queryPassiveContracts = Query.create(false, "Contract");
		queryPassiveContracts.add ("Project", "=", new Value(projectLink));
		queryPassiveContracts.add ("DateBegin", "<=", new Value(billingPeriodBegin));
		queryPassiveContracts.add ("DateEnd", ">=", new Value(billingPeriodEnd));
		queryPassiveContracts.add ("Status", "=", new Value("Passive"));
		CollectionDocument result = application.performQuery(queryPassiveContracts);
		//Select 2 Filter
		Query queryPassiveContracts2 = Query.create(false, "Contract");
		queryPassiveContracts2.add ("Project", "=", new Value(projectLink));
		queryPassiveContracts2.add ("DateBegin", ">=", new Value(billingPeriodBegin));
		queryPassiveContracts2.add ("DateEnd", "<=", new Value(billingPeriodEnd));
		queryPassiveContracts2.add ("Status", "=", new Value("Passive"));
		result.add(application.performQuery(queryPassiveContracts2),false, (byte)1 );
		//Select 3 Filter
		Query queryPassiveContracts3 = Query.create(false, "Contract");
		queryPassiveContracts3.add ("Project", "=", new Value(projectLink));
		queryPassiveContracts3.add ("DateBegin", ">=", new Value(billingPeriodBegin));
		queryPassiveContracts3.add ("DateBegin", "<=", new Value(billingPeriodEnd));
		queryPassiveContracts3.add ("DateEnd", ">=", new Value(billingPeriodEnd));
		queryPassiveContracts3.add ("Status", "=", new Value("Passive"));
		result.add(application.performQuery(queryPassiveContracts3),false, (byte)1 );
		//Select 4 Filter
		Query queryPassiveContracts4 = Query.create(false, "Contract");
		queryPassiveContracts4.add ("Project", "=", new Value(projectLink));
		queryPassiveContracts4.add ("DateBegin", ">=", new Value(billingPeriodBegin));
		queryPassiveContracts4.add ("DateBegin", "<=", new Value(billingPeriodEnd));
		queryPassiveContracts4.add ("DateEnd", "=", new Value(""));
		queryPassiveContracts4.add ("Status", "=", new Value("Passive"));
		result.add(application.performQuery(queryPassiveContracts4),false, (byte)1 );		
		return result;
	}
	/**
	 * Unions three queries over active contracts: those that cover the whole period, those that
	 * lie wholly inside it, and those that start inside and run on or past the billing end.
	 */
	private static CollectionDocument getActiveContractsInside(
			Application application, DocumentLink projectLink,
			DateTime billingPeriodBegin, DateTime billingPeriodEnd) {
		//Select 1 Filter
		Query queryActiveContractInside = Query.create(false, "Contract");
		queryActiveContractInside.add ("Project", "=", new Value(projectLink));
		queryActiveContractInside.add ("DateBegin", "<=", new Value(billingPeriodBegin));
		queryActiveContractInside.add ("DateEnd", ">=", new Value(billingPeriodEnd));
		queryActiveContractInside.add ("Status", "=", new Value("Active"));
		CollectionDocument result = application.performQuery(queryActiveContractInside);
		//Select 2 Filter
		Query queryActiveContract2 = Query.create(false, "Contract");
		queryActiveContract2.add ("Project", "=", new Value(projectLink));
		queryActiveContract2.add ("DateBegin", ">=", new Value(billingPeriodBegin));
		queryActiveContract2.add ("DateEnd", "<=", new Value(billingPeriodEnd));
		queryActiveContract2.add ("Status", "=", new Value("Active"));
		result.add(application.performQuery(queryActiveContract2),false,(byte)1); 
		//Select 3 Filter
		Query queryActiveContract3 = Query.create(false, "Contract");
		queryActiveContract3.add ("Project", "=", new Value(projectLink));
		queryActiveContract3.add ("DateBegin", ">=", new Value(billingPeriodBegin));
		queryActiveContract3.add ("DateBegin", "<=", new Value(billingPeriodEnd));
		queryActiveContract3.add ("DateEnd", ">=", new Value(billingPeriodEnd));
		queryActiveContract3.add ("Status", "=", new Value("Active"));
		result.add(application.performQuery(queryActiveContract3), false, (byte)1);
		return result;
	}
	/**
	 * Active contracts that start on or before the billing begin and whose DateEnd is matched
	 * against an empty value.
	 */
	private static CollectionDocument getActiveContractsWithoutEnd(
			Application application, DocumentLink projectLink,
			DateTime billingPeriodBegin, DateTime billingPeriodEnd) {
		
		Query queryActiveContractWithoutDateEnd = Query.create(false, "Contract");
		queryActiveContractWithoutDateEnd.add ("Project", "=", new Value(projectLink));
		queryActiveContractWithoutDateEnd.add ("DateBegin", "<=", new Value(billingPeriodBegin));
		queryActiveContractWithoutDateEnd.add ("DateEnd", "=", new Value(""));
		queryActiveContractWithoutDateEnd.add ("Status", "=", new Value("Active"));
		return application.performQuery(queryActiveContractWithoutDateEnd);
	}

	/**
	 * Creates and saves one InvoiceLine for a contract. A save failure is logged and the caller
	 * still records the contract as used.
	 */
	private static void createLine(Application application, TimePeriod billingPeriod,
			Document contract, Document invoice, DateTime billingPeriodBegin, DateTime billingPeriodEnd) {

		Document invoiceLine;
		double overlapMonth = 0;
		invoiceLine = application.createDocument("InvoiceLine");
		invoiceLine.setValue("Invoice", invoice.createDocumentLink());
		Value desc = contract.getValue("Description");
		DateTime dateBegin = contract.dateTimeValue("DateBegin");
		DateTime dateEnd = null;
		// A contract with no DateEnd is treated as ending at the billing end, so its overlap runs
		// to the end of the period.
		if(J.notNull(contract.getValue("DateEnd"))){
			dateEnd = contract.dateTimeValue("DateEnd");
		}else{
			dateEnd = billingPeriodEnd;
		}
		TimePeriod contractPeriod = new TimePeriod(dateBegin, dateEnd);
		overlapMonth = getOverlapMonth(billingPeriod, contractPeriod);
		double contractAmountYear = contract.doubleValue("NormalizedByYear");
		// The monthly rate times the overlap months. For example, NormalizedByYear 1200 with 3
		// overlap months gives 1200/12*3 = 300.
		double amount = (contractAmountYear/12)*overlapMonth;
		
		invoiceLine.setValue("Description", desc);
		// The Hours field carries the month count, and TypeIndication below marks it as months.
		invoiceLine.setValue("Hours", overlapMonth);
		invoiceLine.setValue("AmountInternal", amount);
		// The internal and external amounts get the same value.
		invoiceLine.setValue("AmountExternal", amount);
		invoiceLine.setValue("TypeIndication", new Value("Months"));
		// The line's cost is taken from the project cost that CostManager supplies for this
		// application.
		invoiceLine.getValue("Cost").setValue(CostManager.getInstance().getProjectCost(application));
		// Links the line back to the contract it bills.
		invoiceLine.getValue("Source").setValue(new DocumentLink(contract));
		
		try{
			invoiceLine.save(true, false);
		}catch(DatastoreException e){
			application.log(e);
		}catch(ApplicationException e){
			application.log(e);
		}
	}
	// factor for Amount in months
	private static double getOverlapMonth(TimePeriod billingPeriod, TimePeriod contractPeriod) {
		// Intersects the contract period with the billing period before counting months.
		TimePeriod overlapPeriot = contractPeriod.cut(billingPeriod);
		return getPeriodMonth(overlapPeriot);
	}
	//calculate the period from  -> to in months
	private static double getPeriodMonth(TimePeriod overlapPeriot) {
		
		// Counts the calendar months touched from start to end, inclusive, and ignores the day of
		// the month.
		DateTime start = overlapPeriot.getStart();
		DateTime end = overlapPeriot.getEnd();
		// Moves end one month forward so that the end month is counted. This changes the end
		// object of the period passed in.
		end.add(Calendar.MONTH, 1);
		double monthEnd = end.get(Calendar.MONTH);
		double monthStart = start.get(Calendar.MONTH);

		double yearEnd = end.get(Calendar.YEAR);
		double yearStart = start.get(Calendar.YEAR);
		
		// Turns the year difference into months. For example, start in November (month 10) of year
		// Y and end in January (0) of Y+1: after the shift the end is February (1) of Y+1, so 1 +
		// 12 = 13 and 13 - 10 = 3.
		if(yearEnd > yearStart){
			monthEnd = monthEnd + ((yearEnd - yearStart) * 12);
		}
		
		// A period within a single month gives 1.
		return monthEnd - monthStart;
		
	}
	
}
