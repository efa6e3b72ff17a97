/*
 * Builds an HTML project report from a template for one project and each of its subprojects, then
 * offers the first page for download. drawDocumentation creates a per-user output directory and
 * calls collateProjectData once for the main project (index 0) and once for each subproject. All
 * these calls share one TemplateReplacer. After the last page it finalizes that replacer and shows
 * a FilesetView. collateProjectData loads linked documents, fills named template fields and hands
 * the filled template to print under a file name that depends on the page index. Lookup failures
 * are logged and leave the affected field empty or zero.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.FileServlet;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DownloadableFileset;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Project;
import de.norvovex.project.Status;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

public class ProjectDocumentation {
	
	/**
	 * Organizes the IO and calls up the rest of the data.
	 */
	public static void drawDocumentation(View view, Document project) throws ApplicationException {
		Application application = view.getApplication();
		// The template path is the working directory's full name plus the file named by the
		// DocumentationTemplate system property. The single TemplateReplacer built from it
		// receives every page in turn.
		String template = Fullname.fullname(".") + File.separatorChar + application.getSystemProperty("DocumentationTemplate").stringValue();
		TemplateReplacer docuTemplate = new TemplateReplacer(template);
		// The purified project number becomes the base of every page file name and of the download
		// entry, so all pages of one report share it.
		String printName = StringUtils.purifyFileName(project.stringValue("Project"));
		Project projectUtil = new Project(project);
		
		// The size of this collection is handed to every collateProjectData call as the page
		// count, and its entries are visited in order below.
		CollectionDocument subprojectQuery = projectUtil.getSubprojects(true, true);
		
		String userName="";
	
		Projectile projectile = application.getComponentOfType(Projectile.class);
		userName = projectile.getUser().stringValue("Employee");
		// Spaces become underscores before purifyFileName runs, so a user named "A B" gets the
		// directory "A_B". collateProjectData repeats this exact normalization; the two must stay
		// identical or pages land outside the directory offered for download.
		if (userName.indexOf(" ") > -1) {
			userName = userName.replace(' ', '_');
		}
		userName = StringUtils.purifyFileName(userName);
		String pathName = Fullname.fullname(".") + File.separatorChar + "charts" + File.separatorChar + userName;
		// The per-user charts directory is created before any page is printed. The result of
		// mkdirs is ignored, so an existing directory is fine.
		new File(pathName).mkdirs();
		// The main project is index 0, which gives its file the plain name without a _page suffix.
		collateProjectData(view, project, docuTemplate, printName, 0, subprojectQuery.getCollection().size());
		// The subproject at position i becomes index i+1 and its file gets suffix _page(i+2). For
		// example, i=0 gives index 1 and "..._page2.html". A subproject that fails to load is
		// skipped, but later ones keep their numbers, so a gap appears.
		for (int projectIndex = 0; projectIndex < subprojectQuery.getCollection().size(); projectIndex++) {
			Value subprojectKey = subprojectQuery.getCollection().get(projectIndex);
			DocumentLink link = subprojectKey.documentLinkValue();
			Document subprojectDoc = null;
			try {
				subprojectDoc = application.getDocument(link);
			} catch (DatastoreException ex) {
				application.log(ex);
			} catch (AccessException ex) {
				application.log(ex);
			}
			if (subprojectDoc != null) {
				collateProjectData(view, subprojectDoc, docuTemplate, printName, projectIndex + 1, subprojectQuery.getCollection().size());
			}
		}
		// finalize is called once, after every page has been collated and printed, and before the
		// fileset is assembled.
		docuTemplate.finalize();
		// The fileset root "$charts/<user>" corresponds to the directory made above. Only the
		// first page's file name is added to it.
		DownloadableFileset fileset = new DownloadableFileset("$charts/"+userName, application, false);
		fileset.add("ProjectReport_" + printName + ".html");
		FilesetView filesetView = new FilesetView(application,application.getCaption("Application","ProjectReport"),fileset,"_new");
		application.show(filesetView);
	}
	
	/**
	 * Collects the data for the project report and inserts it into the project data sheet.
	 */
	private static void collateProjectData(View view, Document project, TemplateReplacer docuTemplate, String printName, int projectIndex, int subprojectsSize) {
		Application application = view.getApplication();
		Projectile projectile = application.getComponentOfType(Projectile.class);
		
		//---------------
		//Header data
		//---------------
		
		Project projectUtil = new Project(project);
		AccessManager accessManager = application.getAccessManager();

		// Receives the number of remaining pages counted from this one. With 3 subprojects the
		// main project passes 3 and the subprojects pass 2, 1 and 0.
		docuTemplate.forceNewPage(subprojectsSize - projectIndex);

		String projectNr = "";
		String projectName = "";
		String projektLeiter = "";
		String vertreter = "";
		//Mitarbeiter is declared further down
		String anlage = "";
		User owner;
		// Anlage stays empty unless the project has an owner who maps to an Employee.
		owner = accessManager.getOwner(project);
		if(owner!=null){
			Employee ownerEmployee = projectile.getEmployeeForUser(owner);
			if(ownerEmployee!=null){
				anlage = ownerEmployee.getCaption(false);
			}
		}
		// anlageDatum is never set from the project. The Anlagedatum field shows whatever a
		// freshly constructed DateTime holds.
		DateTime anlageDatum = new DateTime();
		DateTime sollStart = new DateTime();
		DateTime sollEnde = new DateTime();
		DateTime istStart;
		DateTime istEnde;
		
		//Planning Start and End date values
		sollStart = new DateTime(project.dateValue("ProjectBeginDatePlanning"));
		sollEnde = new DateTime(project.dateValue("ProjectEndDatePlanning"));

		//Actual Start and End date values
		istStart = null;
		istEnde = null;
		
		Value projectActivity;
		// If Active is missing or null, the project counts as PASSIVE. That value is what gets
		// checked against the workflow's closed states below.
		projectActivity = new Value(ProjectActivity.PASSIVE.toString());
		
		if(project.getValue("Active")!=null){
			if(!project.getValue("Active").isNull()){
				projectActivity = project.getValue("Active");
			}
		}
		//Actual start and end date values are applied only if project has started
		DateTime[] temp=projectUtil.getActualStartAndEnd();
		// temp[0] is the actual start and temp[1] the actual end. The end is shown only when the
		// start exists and the activity value is a closed state. Otherwise the Ist-Beginn and
		// Ist-Ende placeholders are left unreplaced.
		if(temp[0]!=null){  //Project has started
			istStart = new DateTime(temp[0]);
			ProjectWorkflowConfig projectWorkflowConfig = application.getComponentOfType(ProjectWorkflowConfig.class);
			Collection closedStates = projectWorkflowConfig.getClosedStates();
			if (closedStates.contains(projectActivity)) {
				istEnde = new DateTime(temp[1]);
			}
		}

		String mitarbeiter = "";
		String unterProjekteMenge = "";
		String unterProjekteBezeichnung = "";
		String arbeitsPaket = "";
		String arbeitsPaketBezeichnung = "";
		
		//collect project data
		projectNr = project.stringValue("Project");
		projectName = project.stringValue("Description");
		// Managers, team and hourly price come from the top project. When there is none, the
		// project itself stands in, so subprojects inherit these fields from their root.
		Document topProject = projectUtil.getTopProject();
		if (topProject == null) {
			topProject = project;
		}

		//Project manager values
		ValueList managers = topProject.collectionValue("ProjectManagers");
		
		// Only the first two entries are used: entry 0 is the manager and entry 1 the deputy. Any
		// further entries are ignored.
		if (managers.size() > 0) {
			String firstName;
			String name;
			
			//Who is the project manager
			if (managers.size() >= 1) {
				Value employeeKey = new Value(managers.get(0).documentLinkValue());
				DocumentLink link = employeeKey.documentLinkValue();
				Document employeeDoc = null;
				try {
					employeeDoc = application.getDocument(link);
				} catch (DatastoreException ex) {
					application.log(ex);
				} catch (AccessException ex) {
					application.log(ex);
				}
				if(employeeDoc != null){
					firstName = "";
					name = "";
					// A first name is followed by a space only when present, so a missing first
					// name yields just the surname.
					if(!employeeDoc.getValue("FirstName").isNull()){
						firstName = employeeDoc.stringValue("FirstName")+" ";
					}
					if(!employeeDoc.getValue("Name").isNull()){	
						name = employeeDoc.stringValue("Name");
					}
					projektLeiter = firstName + name;
				}
			}
			
			//Who can represent them
			if (managers.size() >= 2) {
				Value employeeKey = new Value(managers.get(1).documentLinkValue());
				DocumentLink link = employeeKey.documentLinkValue();
				Document employeeDoc = null;
				try {
					employeeDoc = application.getDocument(link);
				} catch (DatastoreException ex) {
					application.log(ex);
				} catch (AccessException ex) {
					application.log(ex);
				}
				if(employeeDoc != null){
					firstName = "";
					name = "";
					if(!employeeDoc.getValue("FirstName").isNull()){
						firstName = employeeDoc.stringValue("FirstName")+" ";
					}
					if(!employeeDoc.getValue("Name").isNull()){
						name = employeeDoc.stringValue("Name");
					}
					vertreter = firstName + name;
				}
			}
		
		}
		
		//Team members
		ValueList employees = topProject.collectionValue("ProjectTeam");
		for (int i = 0; i < employees.size(); i++) {
			Value employeeKey = new Value(employees.get(i).documentLinkValue());
			DocumentLink link = employeeKey.documentLinkValue();
			Document employeeDoc = null;
			try {
				employeeDoc = application.getDocument(link);
			} catch (DatastoreException ex) {
				application.log(ex);
			} catch (AccessException ex) {
				application.log(ex);
			}
			// The separator depends on the loop index, not on how many names were already
			// appended. If the first team member fails to load, the list starts with ", ".
			String separator = "";
			if (i > 0) {
				separator = ", ";
			}
			if(employeeDoc != null){
				String firstName = "";
				String name = "";
				if(!employeeDoc.getValue("FirstName").isNull()){
					firstName = employeeDoc.stringValue("FirstName")+" ";
				}
				if(!employeeDoc.getValue("Name").isNull()){
					name = employeeDoc.stringValue("Name");
				}
				
				mitarbeiter += separator + firstName + name;
			}
		}
		
		//Subordinate Projects
		ValueList subProjects = project.collectionValue("Subprojects");
		for(int i = 0; i<subProjects.size(); i++){
			Value projectKey = new Value(subProjects.get(i).documentLinkValue());
			DocumentLink link = projectKey.documentLinkValue();
			Document projectDoc = null;
			try {
				projectDoc = application.getDocument(link);
			} catch (DatastoreException ex) {
				application.log(ex);
			} catch (AccessException ex) {
				application.log(ex);
			}
			if(projectDoc != null){
				// Each subproject number and description is followed by <br>. The replacement
				// below prepends one more <br>, so the lists start on a new line in the template.
				unterProjekteMenge += projectDoc.stringValue("Project") + "<br>";
				unterProjekteBezeichnung += projectDoc.stringValue("Description") + "<br>";
			}
		}
		
		//Job packages
		ValueList jobs = project.collectionValue("Jobs");
		for(int i = 0; i<jobs.size(); i++){
			Value jobKey = new Value(jobs.get(i).documentLinkValue());
			DocumentLink link = jobKey.documentLinkValue();
			Document jobDoc = null;
			try {
				jobDoc = application.getDocument(link);
			} catch (DatastoreException ex) {
				application.log(ex);
			} catch (AccessException ex) {
				application.log(ex);
			}
			if(jobDoc != null){
				arbeitsPaket += jobDoc.stringValue("Job") + "<br>";
				arbeitsPaketBezeichnung += jobDoc.stringValue("Description") + "<br>";
			}
		}
		
	
		//Put the collected data into the fields using a template.
		docuTemplate.replace("Projekt", projectNr);
		docuTemplate.replace("Beschreibung", projectName);
		docuTemplate.replace("Projektleiter", projektLeiter);
		docuTemplate.replace("Stellvertreter", vertreter);
		docuTemplate.replace("Mitarbeiter",mitarbeiter);
		docuTemplate.replace("Anlage", anlage);
		docuTemplate.replace("Anlagedatum",anlageDatum.getDateString());
		docuTemplate.replace("Soll-Beginn",sollStart.getDateString());
		docuTemplate.replace("Soll-Ende",sollEnde.getDateString());
		if(istStart!=null){
			docuTemplate.replace("Ist-Beginn",istStart.getDateString());

		}
		if(istEnde!=null){
			docuTemplate.replace("Ist-Ende",istEnde.getDateString());
		}
		docuTemplate.replace("Unterprojekt", "<br>"+unterProjekteMenge );
		docuTemplate.replace("Unterprojektbezeichnung", "<br>"+unterProjekteBezeichnung);
		docuTemplate.replace("Arbeitspaket", "<br>"+arbeitsPaket );
		docuTemplate.replace("Arbeitspaketbezeichnung", "<br>"+arbeitsPaketBezeichnung);
		
		//---------------
		//Contact data
		//---------------
		
		String auftragGeber = "";
		String ansprechPartner = "";
		String anschrift = "";
		String postLeitZahl = "";
		String ort = "";
		String land = "";
		String kontakt = "";
		Document customer = null;
		
		// The customer line is ContactNumber and Customer1 joined by a space. Address fields stay
		// empty when the link is absent or loading fails.
		if(project.hasValue("Customer") && project.getValue("Customer").documentLinkValue() != null){
			try {
				customer = application.getDocument(project.getValue("Customer").documentLinkValue());
				auftragGeber = customer.stringValue("ContactNumber") + " " + customer.stringValue("Customer1");
				anschrift = customer.stringValue("Address");
				postLeitZahl = customer.stringValue("PostalCode");
				ort = customer.stringValue("City");
				land = customer.stringValue("Country");
			} catch (DataNotFoundException ex) {
				application.log(ex);
			} catch (AccessException ex) {
				application.log(ex);
			}
		}
		
		Document contact = null;
		
		if(project.hasValue("Contact") && project.getValue("Contact").documentLinkValue() != null){
			try {
				contact = application.getDocument(project.getValue("Contact").documentLinkValue());
				String firstName = contact.stringValue("ContactFirstName");  
				// The first name is skipped when it is null, empty or the literal string "null",
				// so no stray "null " prefix appears.
				if(!(firstName == null || firstName.equals("") || firstName.equals("null"))){
					ansprechPartner += firstName + " ";
				}
				ansprechPartner += contact.stringValue("ContactName");
			} catch (DataNotFoundException ex) {
			} catch (AccessException ex) {
				application.log(ex);
			}
		}
		
		docuTemplate.replace("Kunde", auftragGeber);
		docuTemplate.replace("Kontaktperson", ansprechPartner);
		docuTemplate.replace("Adresse", anschrift);
		docuTemplate.replace("PLZ", postLeitZahl);
		docuTemplate.replace("Ort",ort);
		docuTemplate.replace("Land",land);
		
		//---------------
		//Budget data
		//---------------
		
		//Project budget value
		double budgets = 0;
		double offers = 0;
		Vector queryExpressions;
		QueryExpression queryExpression1;
		queryExpressions = new Vector<QueryExpression>();  //Expressions for queries
		// The single expression on OfferStatus with value "Offer Included" is passed as the
		// document filter; the project-level expression list stays empty.
		queryExpression1 = new QueryExpression("OfferStatus", (byte) 0, new Value("Offer Included"));
		queryExpressions.addElement(queryExpression1);
		Vector queryProjectExpressions;
		queryProjectExpressions = new Vector<>();
		CollectionDocument offerCollection = projectUtil.getActualOfType(true, true, "OfferHeader", queryProjectExpressions, queryExpressions);
		offers = getCollectionSum(view, offerCollection.getCollection(), "Amount");
	

		//Budget data within the project
		if(project.hasValue("Budget")){
			// ProjectBudget is consulted only when Budget is present but zero or negative.
			budgets = project.doubleValue("Budget");
			if (budgets <= 0 && project.hasValue("ProjectBudget")) {
				budgets = project.doubleValue("ProjectBudget");
			}
		}

		// The offer share of budget is offers/budgets*100, for example 5000/20000*100 = 25 at
		// precision 2. With a budget of 0, double arithmetic yields Infinity or NaN rather than
		// throwing.
		String budPercent = "; ( " + toString((offers/budgets)*100,2) + "% )";
		
		docuTemplate.replace("Projektbudget", toString(budgets,2));
		docuTemplate.replace("Angebotspreis", toString(offers,2));
		docuTemplate.replace("BudgetProzent", budPercent);
		
		//Labor costs for all employees in the project.
		double arbKostenGesamt = 0;
		double arbIstKostenGesamt = 0;
		double arbIstKostenAZR = 0;
		final ComputationCache recalculateCache = projectile.getComputationCache();
		
		// The same jobTimes table is passed to getActualJobCost and then to getTrackedCost, so the
		// two calls share whatever it holds; keep that order.
		Hashtable jobTimes = new Hashtable();
		
		try {
			// If either call throws, both totals keep their current values (0 for any not yet
			// set). A planned cost of 0 then makes the percentage NaN or Infinity.
			arbKostenGesamt = projectUtil.getJobCost(true, null, null, recalculateCache);
			// Only element 0 of the returned array is used as the actual labor cost.
			arbIstKostenGesamt = projectUtil.getActualJobCost(true, "Salary", null, null, recalculateCache, jobTimes, null, false)[0];
		} catch (DatastoreException ex) {
			application.log(ex);
		}
				
		String arbPercent = "; ( " + toString((arbIstKostenGesamt/arbKostenGesamt)*100,2) + "% )";
		docuTemplate.replace("ArbKostenGesamt", toString(arbKostenGesamt,2));
		docuTemplate.replace("ArbIstKostenGesamt", toString(arbIstKostenGesamt,2));
		docuTemplate.replace("ArbProzent", arbPercent);
		
		//Project costs.
		double sollKostenGesamt = 0;
		double istKostenGesamt = 0;
		try {
			sollKostenGesamt = projectUtil.getEstimatedCost(true, recalculateCache).getInternalEstimated().doubleValue();
			istKostenGesamt = projectUtil.getTrackedCost(true, recalculateCache, jobTimes).getInternalActual().doubleValue();
		} catch (DatastoreException ex) {
			application.log(ex);
		}
				
		// The same pattern as above: actual over estimated internal cost times 100, for example
		// 4500/6000*100 = 75.
		String projPercent = "; ( " + toString((istKostenGesamt/sollKostenGesamt)*100,2) + "% )";
		docuTemplate.replace("SollKostenGesamt", toString(sollKostenGesamt,2));
		docuTemplate.replace("IstKostenGesamt", toString(istKostenGesamt,2));
		docuTemplate.replace("ProjProzent", projPercent);
		
		//---------------
		//Progress data
		//---------------
		
		//Target hours and actual hours.
		double sollStundenGesamt = 0;
		double istStundenGesamt = 0;
		
		// Estimated and actual hours both come from this one Status, which is computed with a
		// fresh, unshared Hashtable.
		Status status = projectUtil.getTime(true, true, new Hashtable(), false);
		
		sollStundenGesamt = status.getEstimatedTime().doubleValue();
		istStundenGesamt = status.getTime().doubleValue();
		
		String hourPercent = "; ( " + toString((istStundenGesamt/sollStundenGesamt)*100,2) + "% )";
		
		docuTemplate.replace("SollStundenGesamt", toString(sollStundenGesamt,2));
		docuTemplate.replace("IstStundenGesamt", toString(istStundenGesamt,2));
		docuTemplate.replace("StundenProzent", hourPercent);
		
		//---------------
		//Invoicing data
		//---------------
		
		double invoices = 0;
		
		queryExpressions = new Vector<>();  //Expressions for queries
		// Only invoice headers matching InvoiceStatus BILLED are summed, using their InvoiceTotal
		// field.
		queryExpression1 = new QueryExpression("InvoiceStatus", (byte) 0, new Value(InvoiceStatus.BILLED.toString()));
		queryExpressions.addElement(queryExpression1);
		queryProjectExpressions = new Vector<>();
		CollectionDocument invoiceCollection = projectUtil.getActualOfType(true, true, "InvoiceHeader", queryProjectExpressions, queryExpressions);
		invoices = getCollectionSum(view, invoiceCollection.getCollection(), "InvoiceTotal");
		
		docuTemplate.replace("RechnungenGesamt", toString(invoices,2));
				
		//Payments
		queryExpressions = new Vector<>();
		queryProjectExpressions = new Vector<>();
		// Payments are gathered with empty filters and summed over their Receipt field.
		CollectionDocument paymentCollection = projectUtil.getActualOfType(true, true, "Payment", queryProjectExpressions, queryExpressions);
		double payments = 0;
		
		payments = getCollectionSum(view, paymentCollection.getCollection(), "Receipt");
		
		docuTemplate.replace("ZahlungenGesamt", toString(payments,2));
		
		//Outstanding invoices	
		docuTemplate.replace("OffeneRechnungenGesamt", toString((invoices-payments),2));
			
		//---------------
		//Completed products and their quality
		//---------------
		
		//Quantitative 
		double quantit = (istStundenGesamt/sollStundenGesamt)*100;
		
		//Qualitative
		double qualit = 0;
		
		//Use the newest State objects.
		queryExpressions = new Vector<>();
		queryProjectExpressions = new Vector<>();
		CollectionDocument stateCollection = projectUtil.getActualOfType(true, true, "State", queryProjectExpressions, queryExpressions);
		
		Document state = null;
		ValueList states = stateCollection.getCollection();
		Sorting sorting = new Sorting(application);
		// Sorting descending by ReportDate puts the newest State at index 0. Its State value
		// becomes the qualitative completion, which is 0 when no State exists or it fails to load.
		sorting.sort("ReportDate", false);  //Descending
		states.sort(sorting.getComparator(application));
		
		//Take the first state after sorting.
		if (states.size() > 0) {
			Value stateKey = new Value(states.get(0).documentLinkValue());
			DocumentLink stateLink = stateKey.documentLinkValue();
			try {
				state = application.getDocument(stateLink);
			} catch (DatastoreException ex) {
				application.log(ex);
			} catch (AccessException ex) {
				application.log(ex);
			}
			if(state != null){
				qualit = state.doubleValue("State");
			}
		}
		
		docuTemplate.replace("FertigGradQuant", toString(quantit, 2));
		docuTemplate.replace("FertigGradQual", toString(qualit, 2));
		
		//---------------
		//Planning data
		//---------------
		
		double stundenpreis = 0;
		double verrechSoll = 0;
		double verrechIst = 0;
		
		//Billable amounts based on the top project's hourly price.
		if (topProject != null && topProject.hasValue("HourlyPrice")) {
			stundenpreis = topProject.doubleValue("HourlyPrice");
		}
		
		// Billable amounts are the hourly price times hours, for example 80 * 120 = 9600 planned.
		// Without HourlyPrice both are 0.
		verrechSoll = (stundenpreis * sollStundenGesamt);
		verrechIst = (stundenpreis * istStundenGesamt);
		
		docuTemplate.replace("VerrechSoll", toString(verrechSoll, 2));
		docuTemplate.replace("VerrechIst", toString(verrechIst, 2));
	
		//---------------
		//Saving
		//---------------
		
		String printFileName="";
		
		//Build filename based on 1st page or subsequent pages for subprojects.
		//Pathname of the report is "<<home>>/charts/<<user name>>"
		//First, get <<user name>>
		String userName = application.getComponentOfType(Projectile.class).getUser().stringValue("Employee");
		if (userName.indexOf(" ") > -1) {
			userName = userName.replace(' ', '_');
		}
		userName = StringUtils.purifyFileName(userName);
		// Index 0 writes "ProjectReport_<name>.html" and index n writes
		// "ProjectReport_<name>_page<n+1>.html", matching the name added to the fileset.
		if (projectIndex < 1) {
			printFileName = Fullname.fullname(".") + "/charts/" + userName + "/ProjectReport_" + printName + ".html";
		} else {
			printFileName = Fullname.fullname(".") + "/charts/" + userName + "/ProjectReport_" + printName + "_page" + (projectIndex + 1) + ".html"; 
		}
		// The cast requires the application to be a WebBasedApplication, otherwise a
		// ClassCastException ends the report.
		String path = FileServlet.getChartDownloadPath((WebBasedApplication)application, printName); 
		docuTemplate.print(printFileName, path);
	}
	
	/**
	 * Loads each linked document and adds its valueName field. Documents that fail to load are
	 * skipped, and an empty collection sums to 0.
	 */
	protected static double getCollectionSum(View view, ValueList collection, String valueName) {
		double sum = 0;
		Application application = view.getApplication();
		for (int i = 0; i < collection.size(); i++){
			Value documentKey = new Value(collection.get(i).documentLinkValue());
			DocumentLink link = documentKey.documentLinkValue();
			Document document = null;
			try {
				document = application.getDocument(link);
			} catch (DatastoreException ex) {
				application.log(ex);
			} catch (AccessException ex) {
				application.log(ex);
			}
			if(document != null){
				sum += document.doubleValue(valueName);
			}
		}
		return sum;
	}
			
	/**
	 * Every amount and percentage in the report is formatted through this helper, so changing the
	 * precision here does not affect callers, which pass 2 explicitly.
	 */
	protected static String toString(double dbl, int precision) {
		return StringUtils.printPrecision(dbl, precision);
	}
}
