/*
 * Builds a project master sheet as an RTF file from the template named by the StammblattTemplate
 * system property, writes it into the invoice path and shows it for download. print first collects
 * plain strings from the project and the documents it links to: key, number, description, dates,
 * manager and team names, customer and contact details. It then applies these strings to a
 * TemplateReplacer and prints to a file named after the cleaned project number. Finally it offers
 * that file in a FilesetView. A null project does nothing. The application must be a
 * ServletApplication, because it is cast for the servlet URL and the fileset.
 */
package de.norvovex.views.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DownloadableFileset;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.File;

/**
 * Generates a Stammblatt with pre configured values
 */
public class Stammblatt_IHF {

	public static void print(Document project) {
		// Some pre defined values if ProjektManager or Attendants whether not set
		String projectKey = "";
		// Every value starts empty, so a missing field gives an empty placeholder rather than
		// null.
		String projectNumber = "";
		String projectDescription = "";
		String projectManagers = "";
		String projectTeam = "";
		String projectPlannedBegin = "";
		String projectActualEnd = "";
		String firmLine = "";
		String fileServlet = "";

		if (project != null) {
			// ==== Application and System instances ====
			Application application = project.getApplication();
			// Projectile is used only to get the invoice path below.
			Projectile projectile = application.getComponentOfType(Projectile.class);
			projectKey = project.stringValue("Project");

			// If ProjectNumber is not set the Key will be used
			if (!project.getValue("Number").isNull()){
				projectNumber = project.stringValue("Number");
			} else {
				projectNumber = projectKey;
			}

			if (!project.getValue("Description").isNull()) {
				projectDescription = project.stringValue("Description");
			}
			if (!project.getValue("ProjectBeginDatePlanning").isNull()) {
				projectPlannedBegin = project.stringValue("ProjectBeginDatePlanning");
			}
			// IF the project is closed the closedata will be filled
			if (!project.getValue("Active").isNull() && project.stringValue("Active").startsWith("Closed")) {
				// The end date is filled only when Active starts with "Closed", and it is read
				// from the planned end date field. An open project leaves ProjektEnde empty.
				if (!project.getValue("ProjectEndDatePlanning").isNull()) {
					projectActualEnd = project.stringValue("ProjectEndDatePlanning");
				}
			}


			// FILL projectmanager
			ValueList managers = project.collectionValue("ProjectManagers");
			// The captions of all manager links are joined with ", ". For example, links A and B
			// give "A, B", and no managers leave the string empty.
			for (int managerIndex = 0; managerIndex <managers.size(); managerIndex++){
				// Lookup for document and fullnames
				DocumentLink managerLink = managers.get(managerIndex).documentLinkValue();
				if (managerIndex < 1){
					projectManagers = application.getCaption(managerLink, false);
				}else{
					projectManagers += ", "+ application.getCaption(managerLink, false);
				}
			}

			// FILL projectTeam
			ValueList team = project.collectionValue("ProjectTeam");
			for (int teamIndex = 0; teamIndex <team.size(); teamIndex++){
				DocumentLink teamLink = team.get(teamIndex).documentLinkValue();
				// The member is loaded without an access check. An AccessException is dropped
				// silently and a DatastoreException is logged. Either one still appends an empty
				// name, so A plus an unloaded member gives "A, ".
				teamLink.setAccessControl(false);  // Disable ACL Check
				String teamMemberName="";
				Document teamMember = null;
				try {
					teamMember = application.getDocument(teamLink);
				} catch ( AccessException ex ) {
				} catch ( DatastoreException ex ) {
					application.log(ex);
				}
				if (teamMember != null){
					// ShortName is used when present and not null; otherwise the link caption is
					// used.
					if (teamMember.hasValue("ShortName") && !teamMember.getValue("ShortName").isNull()) {
						teamMemberName = teamMember.stringValue("ShortName");
					}else {
						teamMemberName = application.getCaption(teamLink, false);
					}
				}
				if (teamIndex < 1){
					projectTeam = teamMemberName;
				}else{
					projectTeam += ", "+teamMemberName;
				}
			}

			// ==== TEMPLATE ====
			final String template = "StammblattTemplate";
			Project projectUtil = new Project(project);
			// The template path is Fullname.fullname(".") joined with the file named by the system
			// property.
			String pageTemplate = Fullname.fullname(".")+File.separatorChar+application.getSystemProperty(template).stringValue();
			TemplateReplacer replacer = new TemplateReplacer(pageTemplate);

			// prepare output file
			String printTo = projectile.getInvoicePath(); // PLACE IN INVOICE FOLDER
			// base url for servlet
			fileServlet = ((ServletApplication)application).getServletURL()+"File";

			// Ensure that Path exists
			File path = new File(printTo);
			// Missing parent folders are created too. The result is ignored, so an existing folder
			// does not matter.
			path.mkdirs();

			Document customer = projectUtil.getCustomer();
			// firmLine stays empty when there is no customer or Customer1 is null.
			if (customer != null && !customer.getValue("Customer1").isNull()){
				firmLine = customer.stringValue("Customer1");
			}

			Document contactDoc = null;
			// Contact person
			if(!project.getValue("Contact").isNull()){
				DocumentLink link = project.documentLinkValue("Contact");  // Get the DocumentLink
				// The contact is loaded without an access check, and load errors are handled the
				// same way as for team members.
				link.setAccessControl(false);
				try {
					// Load LinkedDocument
					contactDoc = application.getDocument( link );
				} catch ( AccessException ex ) {
				} catch ( DatastoreException ex ) {
					application.log(ex);
				}
				if (contactDoc != null) {
					String contactName = "";
					String telefon = "";
					String fax = "";
					String email = "";
					if (!contactDoc.getValue("ContactFirstName").isNull()){
						contactName = contactDoc.stringValue("ContactFirstName");
					}
					if (!contactDoc.getValue("ContactName").isNull()) {
						// The name is the first name, a space and the last name. With only a last
						// name set, the result starts with a space.
						contactName += " " + contactDoc.stringValue("ContactName");
					}
					if (!contactDoc.getValue("PhoneNumber").isNull()) {
						telefon = contactDoc.stringValue("PhoneNumber");
					}
					if (!contactDoc.getValue("FaxNumber").isNull()) {
						fax = contactDoc.stringValue("FaxNumber");
					}
					if (!contactDoc.getValue("Email").isNull()) {
						email = contactDoc.stringValue("Email");
					}

					// The contact values go into the APs position block. Without a loadable
					// contact, this block is left unfilled.
					replacer.replacePosition("APs", "NameAP", contactName);
					replacer.replacePosition("APs", "Telefon", telefon);
					replacer.replacePosition("APs", "Fax", fax);
					replacer.replacePosition("APs", "Email", email);
				}
			}

			// Replacing template values
			replacer.replace("ProjektSchluessel", projectKey);
			replacer.replace("ProjektNummer", projectNumber);
			replacer.replace("ProjektBezeichnung", projectDescription);
			replacer.replace("ProjektBeginn", projectPlannedBegin);
			replacer.replace("ProjektEnde", projectActualEnd);
			replacer.replace("Manager", projectManagers);
			replacer.replace("Team", projectTeam);
			replacer.replace("Kunde", firmLine);
			replacer.replace("Datum", new DateTime().getDateString());

			// The cleaned number names both the output file and the download entry. For example,
			// number N gives CL06-01_Projektstammblatt_N.rtf in the invoice path.
			projectNumber = FileUtils.cleanFileName(projectNumber);
			printTo += File.separator+"CL06-01_Projektstammblatt_"+projectNumber+".rtf";
			String link = fileServlet+"?f="+"$invoices/CL06-01_Projektstammblatt_";
				
			// print
			replacer.print(printTo, link);
			replacer.finalize();
			
			// The fileset points at $invoices/, the same prefix as the print link, and the view
			// opens with target "_new".
			DownloadableFileset fileset = new DownloadableFileset("$invoices/", (ServletApplication) application, false);
			// offer the printed file for download
			fileset.add("CL06-01_Projektstammblatt_"+projectNumber+".rtf");
			FilesetView filesetView = new FilesetView(
					(ServletApplication) application,
					application.getCaption("Application", "Stammblatt"),
					fileset,
					"_new");
			application.show(filesetView);
		}
	}
}
