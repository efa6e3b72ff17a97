/*
 * Provides static actions on ticket documents: creating process and job documents for each role,
 * mailing team members, checking a ticket's severity and type against the product management
 * configuration, and creating an invoice. createJob checks that the ticket is saved and has a
 * project. It then calls jobForRole for designers, developers and testers in that order, and all
 * three calls write into one shared MemoryLog that is shown in the view. sendMail chooses internal
 * or external delivery for each recipient from the ProductManagement module's notification type,
 * and that module's configuration also drives the severity check and the job descriptions.
 */
package de.norvovex.pmkernel.util;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedExternalRecipient;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedInternalRecipient;
import com.cyteto.v20.util.DateTime;

import de.norvovex.modules.productManagement.DocumentBasedProductManagementConfig;
import de.norvovex.modules.productManagement.ProductManagementModule;
import de.norvovex.project.InvoiceLine;
import de.norvovex.projectile.Projectile;

public class TicketUtils {
	
	/**
	 * Role codes passed to jobForRole; they select which ticket collection supplies the employees
	 * and which planned effort is split among them.
	 */
	private static final byte DEVELOPER = 0;
	private static final byte TESTER = 1;
	private static final byte DESIGNER = 2;
	
	
	/**
	 * Any ticket state other than 1 shows the "please save" dialog and returns before anything is
	 * created.
	 */
	public static void createJob(Document ticket, View view) throws ApplicationException, DatastoreException {
		Application application = ticket.getApplication();
		Projectile projectile = application.getComponentOfType(Projectile.class);
		MemoryLog log = new MemoryLog(application);
		
		// The view's log replaces the fresh MemoryLog only when both the log view and its log
		// exist, so messages add to what the user already sees.
		if (view.getLogView() != null && view.getLogView().getLog() != null) {
			log = view.getLogView().getLog();
		}
		
		if (ticket.getState() != 1) {
			view.showDialog(new ViewDialog((byte) 1, application.getCaption("System", "Please save the Document before performing Actions with it"), null));
			return;
		}
		
		// Stops when neither the Projects collection nor the single Project field is set, because
		// jobForRole reads its project from one of them.
		if (ticket.collectionValue("Projects").size() <= 0 && J.isNull(ticket.getValue("Project"))) {
				LocalizedString message = new LocalizedString("Error", "At least one project must be associated with ticket $0", ticket.getDisplayName()); 
				log.log(Log.ERROR, message);
				view.showLog(log, false, false);
			return;
		}
		
		
		// jobs for designers (if any)
		TicketUtils.jobForRole(ticket, application, projectile, log, view, DESIGNER);
		
		// jobs for developers
		TicketUtils.jobForRole(ticket, application, projectile, log, view, DEVELOPER);

		// jobs for testers (if any)
		TicketUtils.jobForRole(ticket, application, projectile, log, view, TESTER);
		
		
		// Runs after jobForRole has been called for every role; with no developers the developer
		// pass creates nothing, and this adds the error and shows the log.
		if (ticket.collectionValue("Developers").size() == 0) {
			LocalizedString message = new LocalizedString("Error", "At least one developer must be associated with ticket $0", ticket.getDisplayName()); 
			log.log(Log.ERROR, message);
			view.showLog(log, false, false);
			return;
		}
	}
	
	
	
	/**
	 * Überträgt Nachricht als Mail an alle Teammitglieder
	 * @param document		das relevante Document
	 * @param users			die Adressaten (Value.documentListValue())
	 * @param message		der Nachricht-Text (LocalizedString)
	 */
	public static void sendMail(Document document, ValueList users, LocalizedString message) {
		// Builds one persistent mail in the DRAFTS folder, adds each user as an internal and/or
		// external recipient, and sends it once; with an empty user list nothing is built further
		// or sent.
		Application application = document.getApplication();
		
		DirectoryService directoryService = application.getComponentOfType(DirectoryService.class);
		PersistentMail mail = PersistentMail.createNew(application,
				(byte) 1, "DRAFTS");
		
		// Empfänger suchen
		if (users.size() > 0) {
			ProductManagementModule module = (ProductManagementModule) application.getModule("ProductManagement");
			// Without the ProductManagement module, every user is mailed internally. The values
			// handled below are InternalIfNoExternalMailOrFixed, ExternalMail, InternalMail and
			// All; any other value adds no recipients.
			String notificationType = module == null ? "InternalMail" : module.getNotificationType();
			// url holds the HTML link appended to the mail text. It is reassigned, not extended,
			// for each external recipient, so the text carries at most one link however many
			// external recipients there are.
			String url = "";
			for (int i = 0; i < users.size(); i++) {
				// immer intern, es sei denn Status ist Fixed oder keine email Anschrift.
				boolean internMask = notificationType.equals("InternalIfNoExternalMailOrFixed");
				if (internMask) {
					// Get the status and email infos of this employee...
					Document employeeDoc = null;
					// In this mode each user's employee document decides the channel: Status Fixed
					// gives an internal mail, a non-fixed employee with an Email value gives an
					// external mail plus the link, and a non-fixed employee without an email gives
					// an internal mail.
					DocumentLink employeeLink = users.get(i).documentLinkValue();
					employeeLink.setAccessControl(false);
					// An AccessException leaves employeeDoc null silently, while a
					// DatastoreException is logged; in both cases the user falls through to the
					// internal-mail fallback below.
					try {
						employeeDoc = application.getDocument(employeeLink);
					}
					catch (AccessException ex) {
						// ignore
					}
					catch (DatastoreException ex) {
						application.log(ex);
					}
					if (employeeDoc != null) {
						if (employeeDoc.stringValue("Status").equals("Fixed")) {
							// fixed employee, so we send an internal mail
							mail.addRecipient(new EntityBasedInternalRecipient(application.getClientId(), directoryService, application.getAccessManager(), users.get(i).documentLinkValue()));
						}
						else {
							// not fixed employee, so send an external mail only if an email address exists, else an internal mail.
							if (employeeDoc.getValue("Email").isNull()) {
								mail.addRecipient(new EntityBasedInternalRecipient(application.getClientId(), directoryService, application.getAccessManager(), users.get(i).documentLinkValue()));
							}
							else {
								mail.addRecipient(new EntityBasedExternalRecipient(directoryService, application.getClientId(), users.get(i).documentLinkValue()));
								String documentUrl = Server.getServer().createExternalDocumentURL(document.getClientId(), document.createDocumentLink());
								url = "<br>" + documentUrl;
								url = url + "<a href=\"" + documentUrl + "\">" + application.getCaption("System", "Link") + "</a>";
							}
						}
					}
					else {
						// fallback: send an internal mail
						mail.addRecipient(new EntityBasedInternalRecipient(application.getClientId(), directoryService, application.getAccessManager(), users.get(i).documentLinkValue()));
					}
				}
				else {
					// Nachricht als externe Mail
					if (notificationType.equals("ExternalMail") || notificationType.equals("All")) {
						mail.addRecipient(new EntityBasedExternalRecipient(directoryService, application.getClientId(), users.get(i).documentLinkValue()));
						String documentUrl = Server.getServer().createExternalDocumentURL(document.getClientId(), document.createDocumentLink());
						url = "<br>" + documentUrl;
						url = url + "<a href=\"" + documentUrl + "\">" + application.getCaption("System", "Link") + "</a>";
					}
					// Nachricht als interne Mail
					if (notificationType.equals("InternalMail") || notificationType.equals("All")) {
						mail.addRecipient(new EntityBasedInternalRecipient(application.getClientId(), directoryService, application.getAccessManager(), users.get(i).documentLinkValue()));
					}
				}
			}
			
			// The mail references the document and takes its display name as subject. Its text is
			// the localized message followed by the link, or by nothing when no external recipient
			// was added.
			mail.addReference(new DocumentLink(document));
			mail.setSubject(document.getDisplayName());
			mail.setText(message.toString(application) + url);
			MemoryLog log = new MemoryLog(application);
			// Send errors are collected in a local MemoryLog and written to the application log
			// rather than thrown.
			BsmMailer.getInstance().send(mail, log);
			if (log.hasErrors()) {
				application.log(log.toString(application));
			}
		}
	}
	
	/**
	 * Returns whether the severity and type of the ticket are allowed.
	 */
	public static boolean checkSeverityAndType(Document ticket) {
		// Defaults to allowed: a null ticket, a missing module or config document, or an empty
		// Severity or Type all return true. Otherwise config slots Type_0 to Type_6 are scanned.
		// For a slot whose Type_i_Type equals the ticket type, the boolean Type_i_<severity>
		// decides; for example, type Bug in slot 2 with severity High reads Type_2_High. A later
		// matching slot overrides an earlier one, and a missing severity field keeps the previous
		// result.
		boolean ok = true;
		if (ticket == null) return ok;
		
		Application application = ticket.getApplication();
		ProductManagementModule module = (ProductManagementModule) application.getModule("ProductManagement");
		Document config = module == null ? null : ((DocumentBasedProductManagementConfig)module.getConfig()).getDocument();
		
		// get the values								
		if (config != null && !ticket.getValue("Severity").isNull() && !ticket.getValue("Type").isNull()) {
			String ticketSeverity = ticket.stringValue("Severity");
			String ticketType = ticket.stringValue("Type");

			for (int i=0; i<7; i++) {
				String typeField = "Type_" + i + "_Type";
				if (config.hasValue(typeField) && !config.getValue(typeField).isNull()) {
					String type = config.stringValue(typeField);
					if (type.equals(ticketType)) {
						String severityField = "Type_" + i + "_" + ticketSeverity;
						if (config.hasValue(severityField)) {
							ok = config.booleanValue(severityField);
						}
					}
				}
			}
		}
		return ok;
	} 
	
	
	/**
	 * Creates process and job documents for the employees of one role on the ticket. The project
	 * comes from the first Projects entry, otherwise from Project. Jobs are made only if that
	 * project loads, the default occupation is set and the role has employees. Each job gets the
	 * role's planned effort divided by that role's headcount, is linked into the ticket's Jobs
	 * collection, and is logged as INFO.
	 */
	private static void jobForRole(Document ticket, Application application, Projectile projectile, MemoryLog log, View view, byte role) throws DatastoreException, ApplicationException{
		
		// check if project is set (otherwise jobs cannot be generated) 
		Document project = null;
		DocumentLink proLink = null;
		if (ticket.collectionValue("Projects").size() > 0 ){
			proLink = ticket.collectionValue("Projects").get(0).documentLinkValue();
		}
		else if (!J.isNull(ticket.getValue("Project"))){
			proLink = ticket.getValue("Project").documentLinkValue();
		}
		// Access control is turned off on the project link before loading. A denied load leaves
		// project null and a datastore failure is logged; either way no jobs are created.
		proLink.setAccessControl(false);
		try {
			project = application.getDocument(proLink);
		} catch (AccessException ex) {
			//ignore
		} catch (DatastoreException ex) {
			application.log(ex);
		}
				
		// check if default occupation is set (otherwise jobs cannot be generated) 
		DocumentLink defaultOccupation = projectile.getDefaultOccupation();
		
		
		// The presence of a Designers field on the ticket enables both tester and designer jobs;
		// without it, only the developer pass does anything.
		boolean jobsForTestersDesigners = ticket.hasValue("Designers");
		
		if(!jobsForTestersDesigners && role == TESTER) return;		
		if(!jobsForTestersDesigners && role == DESIGNER) return;
		
		
		// get all List Values
		ValueList employees = new ValueListImpl();
		// Developers is the default list; TESTER and DESIGNER replace it with their own
		// collection.
		employees = ticket.collectionValue("Developers");
		if (role == TESTER) employees = ticket.collectionValue("Testers");
		if (role == DESIGNER) employees = ticket.collectionValue("Designers");

		if (project != null && defaultOccupation != null && employees.size() > 0) {
			// create the jobs
						
			// Check if the ticket name should be used for the job description 
			boolean useTicketNameForJobDescription = false;
		    ProductManagementModule module = (ProductManagementModule) application.getModule("ProductManagement");
			// The UseTicketNameForJobDescription setting puts the ticket Id in front of the job
			// description built further down.
			Document moduleConfig = ((DocumentBasedProductManagementConfig) module.getConfig()).getDocument();
			if (moduleConfig != null && moduleConfig.hasValue("UseTicketNameForJobDescription") 
				&&  moduleConfig.getValue("UseTicketNameForJobDescription") != null){
				useTicketNameForJobDescription = moduleConfig.booleanValue("UseTicketNameForJobDescription");
			}
			
			Document config = projectile.getCustomization("Projectile");
			// This Projectile customization chooses between one shared process for all of this
			// role's jobs, created next, and a new process per employee, created inside the loop.
			boolean createSeparateProcessForEachDeveloper = config.getValue("SeparateProcessForEachTicketDeveloper") != null && config.getValue("SeparateProcessForEachTicketDeveloper").booleanValue();
			
			DateTime today = new DateTime(); 
			Document process = null;
			// In shared mode each jobForRole call creates its own process with the ticket's
			// NameLong as description, so createJob yields up to three processes, one per role
			// that gets jobs.
			if (!createSeparateProcessForEachDeveloper) {
				try {
					process = application.createDocument("Process");
				} catch (Exception ex) {
				}
				process.setValue("Description", ticket.getValue("NameLong"));
				process.setValue("Project", proLink);
				process.setValue("Occupation", defaultOccupation);
				
				// heute bis
				process.setValue("BeginDatePlanning", new Value(today));
				// BeginDatePlanning is set to today, but when compare returns -1, meaning
				// EndDatePlanning lies before the begin, the begin is moved back to the end date.
				if(process.dateValue("EndDatePlanning").compare(process.dateValue("BeginDatePlanning")) == -1){
					process.setValue("BeginDatePlanning", new Value(process.dateValue("EndDatePlanning")));
				}
				process.save(true);
			}
			
			// evenly split effort
			int numberDevelopers = ticket.collectionValue("Developers").size();
			int numberTesters = ticket.collectionValue("Testers").size();
			int numberDesigners = 0;
			if(ticket.hasValue("Designers")){
				numberDesigners = ticket.collectionValue("Designers").size();
			}
			
			int numberEmployees = employees.size();
			double effortDevelop = 0;
			if (!ticket.getValue("EstimatedEffort").isNull() && numberDevelopers > 0){
				effortDevelop = ticket.doubleValue("EstimatedEffort") / numberDevelopers;
			}
			double effortTest = 0;
			if (ticket.hasValue("PlanTest") && !ticket.getValue("PlanTest").isNull() && numberTesters > 0){
				effortTest = ticket.doubleValue("PlanTest") / numberTesters;
			}
			
			double effortDesign = 0;
			if (ticket.hasValue("PlanKonzeption") && !ticket.getValue("PlanKonzeption").isNull() && numberDesigners > 0){
				effortDesign = ticket.doubleValue("PlanKonzeption") / numberDesigners;
			}

			// Create job description
			String name = "";
			// The description is Id, a space, then NameLong; for example, Id T-17 with NameLong
			// "Login fails" gives "T-17 Login fails". Without the option only NameLong is used,
			// and an empty NameLong leaves just the Id or an empty string.
			if(useTicketNameForJobDescription){
				name = name + ticket.stringValue("Id");
			}
			if (!(ticket.getValue("NameLong") == null) && !(ticket.getValue("NameLong").isNull())){
				if (useTicketNameForJobDescription){
					name = name + " ";
				}
				name = name + ticket.stringValue("NameLong");
			}
			
			
			// create a job for each employee of the role
			for (int i=0; i<numberEmployees; i++) {
				if (createSeparateProcessForEachDeveloper) {
					process = application.createDocument("Process");
					process.setValue("Description", new Value(name));
					process.setValue("Project", proLink);
					process.setValue("Occupation", defaultOccupation);
					
					// heute bis
					process.setValue("BeginDatePlanning", new Value(today));
					if(process.dateValue("EndDatePlanning").compare(process.dateValue("BeginDatePlanning")) == -1){
						process.setValue("BeginDatePlanning", new Value(process.dateValue("EndDatePlanning")));
					}
					process.save(true);
				}
				Document jobDoc = application.createDocument("Job");
				jobDoc.setValue("ProcessId", process.getValue("ProcessId"));
				jobDoc.setValue("Project", proLink);
				jobDoc.setValue("Description", new Value(name));
				Value employee = employees.get(i);
				jobDoc.setValue("Employee", employee);
				// heute bis
				jobDoc.setValue("BeginDatePlanning", new Value(today));
				jobDoc.setValue("Occupation", defaultOccupation);
				// split effort evenly among employees
				if(role == DEVELOPER){
					jobDoc.setValue("EstimatedTime", effortDevelop);
				}
				else if(role == TESTER){
					jobDoc.setValue("EstimatedTime", effortTest);
				}
				else if (ticket.hasValue("Designers") && role == DESIGNER){
					jobDoc.setValue("EstimatedTime", effortDesign);
				}
				
				// Same date rule as for the process: the begin is pulled back to the job's
				// EndDatePlanning when that date is earlier.
				if(jobDoc.dateValue("EndDatePlanning").compare(jobDoc.dateValue("BeginDatePlanning")) == -1){
					jobDoc.setValue("BeginDatePlanning", new Value(jobDoc.dateValue("EndDatePlanning")));
				}
				
				// When this feature is on, the ticket's ExternalPrice is copied to each job.
				if (application.hasFeature("11649")) {
					jobDoc.setValue("ExternalPrice", ticket.getValue("ExternalPrice"));
				}
				
				jobDoc.save(true);
				
				// insert Job to ticket
				ticket.collectionValue("Jobs").add(new Value(new DocumentLink(jobDoc)));
				ticket.save(true);
				
				// log
				LocalizedString message = new LocalizedString("Application", "Job $0 has been created for ticket $1", jobDoc.getDisplayName(), ticket.getDisplayName());
				log.log(Log.INFO, message);
			}
			
			// Shown after each role pass that created jobs, so during createJob the log can appear
			// up to three times, each time with all messages so far.
			view.showLog(log, false, false);			
			
		}
	}
	
	
	/**
	 * Creates an invoice header for the ticket's Project, adds an InvoiceLine built from the
	 * invoice and the ticket, and opens the invoice.
	 */
	public static void createInvoice(Document ticket, View view) throws ApplicationException, DatastoreException {
		Application application = view.getApplication();
		
		if (ticket.getState() != 1) {
			view.showDialog(new ViewDialog((byte) 1, application.getCaption("System", "Please save the Document before performing Actions with it"), null));
			return;
		}
		
		Document invoice = application.createDocument("InvoiceHeader");
		InvoiceLine line = null;
		try {
			invoice.setValue("Project", ticket.getValue("Project"));
			invoice.save(true);
			
			// Create Line for the Ticket
			line = new InvoiceLine(invoice, ticket, (byte) 18);
			if (J.notNull(line)) {
				Document position = line.getDocument();
				// Only a position in state 0 gets a position number, the invoice link and a save;
				// a position in any other state is left as InvoiceLine returned it.
				if (position.getState() == 0) {
					position.autoNumber("Position");
					position.setValue("Invoice", new DocumentLink(invoice));
					position.save(true);
				}
			}
		} catch (DatastoreException e) { application.log(e); } catch (ApplicationException e) { application.log(e); } catch (Exception e) { application.log(e); }

		// Runs even when the try block failed and logged, so a header saved before the failure is
		// still reloaded and shown.
		invoice.reload();
		application.show(invoice);
	}
	
	
	
}
