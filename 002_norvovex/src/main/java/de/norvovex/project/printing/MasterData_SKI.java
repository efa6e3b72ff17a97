/*
 * Builds two RTF printouts from a project document and offers each for download. Each public
 * method reads fields from the project, formats numbers to two decimals, and fills named
 * placeholders in a template whose path comes from a system property. It then writes the result
 * into the directory returned by the Projectile component and shows a FilesetView listing that one
 * file in a new window. print writes the Projektstammblatt file and also pulls in the customer and
 * contact; printCostSheet writes the Deckblatt-Kostenstelle file from year-specific fields.
 * formatDate is a helper for print that joins a month caption and the year.
 */
package de.norvovex.project.printing;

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
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.util.Calendar;

public class MasterData_SKI {
	
/**
 * Does nothing when project is null. Null fields leave their placeholder text empty, except
 * Number, which falls back to the Project key so the file name still carries an identifier.
 */
public static void print(Document project)
{
	if (project != null)
		{
			Application application = project.getApplication();
			Projectile projectile = application.getComponentOfType(Projectile.class);
			String projectKey = "";
			String projectNumber = "";
			String projectDescription = "";
			String projectManager1 = "";
			String projectManager2 = "";
			String projectPlannedBegin = "";
			String projectActualEnd = "";
			String projectCategory = "";
			String orderAmount = "";
			String plannedHours = "";
			String dateTodayFormatted = "";
			
			//Get values for output from passed project-doc-variable
			projectKey = project.stringValue("Project");
			if (!project.getValue("Number").isNull())
				projectNumber = project.stringValue("Number");
			else
				projectNumber = projectKey;
			if (!project.getValue("Description").isNull())
				projectDescription = project.stringValue("Description");
			if (!project.getValue("ProjectBeginDatePlanning").isNull())
				{
					projectPlannedBegin = project.stringValue("ProjectBeginDatePlanning");
				}
			// The end date is filled only for closed projects: Active must be non-null and start
			// with Closed, and even then the planned ProjectEndDatePlanning is used, so open
			// projects print an empty ProjektEnde.
			if (!project.getValue("Active").isNull() && project.stringValue("Active").startsWith("Closed")) {
				if (!project.getValue("ProjectEndDatePlanning").isNull())
					projectActualEnd = project.stringValue("ProjectEndDatePlanning");
			}
			ValueList managers = project.collectionValue("ProjectManagers");
			// Only the first two linked managers are used: index 0 goes to Manager1 and index 1 to
			// Manager2, and further entries are skipped; with fewer than two managers the missing
			// ones stay empty.
			for (int managerIndex = 0; managerIndex < managers.size(); ++managerIndex)
				{
					DocumentLink managerLink = managers.get(managerIndex).documentLinkValue();
					if (managerIndex == 0)
						{
							projectManager1 = application.getCaption(managerLink, false);
						}
					else if (managerIndex == 1)
							{
								projectManager2 = application.getCaption(managerLink, false);
							}
				}
			if (!project.getValue("Category").isNull())
				projectCategory = project.stringValue("Category");
			orderAmount = StringUtils.printPrecision(project.doubleValue("Budget"), 2);
			plannedHours = StringUtils.printPrecision(project.doubleValue("ProjectTimePlanning"), 2);
			//If we have the Value 'CommissionedHours', take these for planned Amount of hours.
			if (project.hasValue("CommissionedHours") && !project.getValue("CommissionedHours").isNull())
				{
					// hasValue is tested before getValue, so projects whose document type lacks
					// CommissionedHours keep the ProjectTimePlanning figure.
					plannedHours = StringUtils.printPrecision(project.doubleValue("CommissionedHours"), 2);
				}
			
			//Get formatted date
			DateTime now = application.getLocalTime().now();
			// DatumFormat uses this local-time month and year, while Datum below uses a fresh
			// DateTime and its getDateString.
			dateTodayFormatted = formatDate(now, application); 
			
			Project projectUtil = new Project(project);
			
			String pageTemplate;
			pageTemplate = Fullname.fullname(".") + File.separatorChar + application.getSystemProperty("MasterDataTemplate").stringValue();
			TemplateReplacer template = new TemplateReplacer(pageTemplate);

			String printFileName = projectile.getInvoicePath();
			String fileServlet = FileUtils.getUrlBase(application, true);
			// create invoice path if not exist
			new File(printFileName).mkdirs();
			
			String firmLine = "";
			// The customer comes from the Project helper, and only its Customer1 field is printed,
			// as Kunde; with no customer, Kunde is replaced with an empty string.
			Document customer = projectUtil.getCustomer();
			if (customer != null)
				{
					if (!customer.getValue("Customer1").isNull())
						firmLine = customer.stringValue("Customer1");
				}
			
			if (!project.getValue("Contact").isNull())
				{
					DocumentLink link = project.documentLinkValue("Contact");
					// The link is read with access control turned off. An AccessException is still
					// caught and ignored and a DatastoreException is logged; in both cases
					// contactDoc stays null.
					link.setAccessControl(false);
					Document contactDoc = null;
					try
						{
							contactDoc = application.getDocument(link);
						}
					catch (AccessException ex) {}
					catch (DatastoreException ex)
						{
							application.log(ex);
						}
					// Only Department reaches the template, as Abteilung; when there is no contact
					// or it cannot be loaded, the Abteilung placeholder is never replaced.
					if (contactDoc != null)
						{
							String contactName = "";
							String department = "";
							if (!contactDoc.getValue("ContactFirstName").isNull())
								{
									contactName = contactDoc.stringValue("ContactFirstName");
								}
							if (!contactDoc.getValue("ContactName").isNull())
								{
								contactName = contactName + " " + contactDoc.stringValue("ContactName");
								}
							if (!contactDoc.getValue("Department").isNull())
								{
									department = contactDoc.stringValue("Department");
								}
							template.replace("Abteilung", department);
						}
				}
			
			template.replace("ProjektSchluessel", projectKey);
			template.replace("ProjektNummer", projectNumber);
			template.replace("ProjektBezeichnung", projectDescription);
			template.replace("ProjektBeginn", projectPlannedBegin);
			template.replace("ProjektEnde", projectActualEnd);
			template.replace("ProjektArt", projectCategory);
			template.replace("Bestellwert", orderAmount);
			template.replace("Planaufwand", plannedHours);
			template.replace("Manager1", projectManager1);
			template.replace("Manager2", projectManager2);
			template.replace("Kunde", firmLine);
			template.replace("Datum", new DateTime().getDateString());
			template.replace("DatumFormat", dateTodayFormatted);
			
			// specify the output
			
			projectNumber = FileUtils.cleanFileName(projectNumber);
			printFileName = printFileName + File.separator + "Projektstammblatt_" + projectNumber + ".rtf"; 
			// The link prefix passed to print ends at the file-name stem. The name added to the
			// fileset below repeats the printed file name, so the two must change together.
			String link = fileServlet + "?f=" + "$invoices/Projektstammblatt_";
			template.print(printFileName, link);
			template.finalize();
			DownloadableFileset fileset;
			// The cast requires the application to be a ServletApplication; any other Application
			// throws ClassCastException here, after the file has already been written.
			fileset = new DownloadableFileset("$invoices/", (ServletApplication) application, false);
			fileset.add("Projektstammblatt_" + projectNumber + ".rtf");
			FilesetView filesetView = new FilesetView((ServletApplication) application, application.getCaption(
					"Application", "Stammblatt"), fileset, "_new");
			application.show(filesetView);
		}
}

/**
 * Does nothing for a null project. The five check flags default to false and are read only when
 * the document type has the field. Each true flag replaces its placeholder with X, and a false
 * flag leaves that placeholder untouched in the template.
 */
public static void printCostSheet(Document project)
{
	if (project != null)
		{
			Application application = project.getApplication();
			Projectile projectile = application.getComponentOfType(Projectile.class);
			String projectDescription = "";
			String projectNumber = "";
			String orderNumber = "";
			String projectBegin = "";
			String projectEnd = "";
			boolean contractReview = false;
			boolean riskAnalysis = false;
			boolean calculationSheet = false;
			boolean offer = false;
			boolean handOverProtocolExists = false;
			if (project.hasValue("ContractReview"))
				{
					contractReview = project.booleanValue("ContractReview");
				}
			if (project.hasValue("RiskAnalysis"))
				{
					riskAnalysis = project.booleanValue("RiskAnalysis");
				}
			if (project.hasValue("CalculationSheet"))
				{
					calculationSheet = project.booleanValue("CalculationSheet");
				}
			if (project.hasValue("OfferFlag"))
				{
					offer = project.booleanValue("OfferFlag");
				}
			if (project.hasValue("HandOverProtocolExists"))
				{
					handOverProtocolExists = project.booleanValue("HandOverProtocolExists");
				}
			String orderAmount = "";
			String travelFlatAmount = "";
			
			//Get values for output from passed project-doc-variable
			if (!project.getValue("Description").isNull())
				projectDescription = project.stringValue("Description");
			if (!project.getValue("Number").isNull())
				projectNumber = project.stringValue("Number");
			// Order number and budget come from field names with the current local year appended,
			// so the same project prints different values once the year changes. A missing or null
			// field leaves the value empty.
			String currentYear = "" + application.getLocalTime().now().get(Calendar.YEAR);
			if (project.hasValue("OrderNumber" + currentYear))
				{
					if (!project.getValue("OrderNumber" + currentYear).isNull())
						orderNumber = project.stringValue("OrderNumber" + currentYear);
				}
			
			if (project.hasValue("Budget" + currentYear))
				{
					if (!project.getValue("Budget" + currentYear).isNull())
						orderAmount = StringUtils.printPrecision(project.doubleValue("Budget" + currentYear), 2);
				}
			if (!project.getValue("ProjectBeginDatePlanning").isNull())
				{
					// Unlike print, which outputs the stored string, the dates here go through
					// dateValue and getDateString.
					projectBegin = project.dateValue("ProjectBeginDatePlanning").getDateString();
				}
			if (!project.getValue("ProjectEndDatePlanning").isNull())
				{
					projectEnd = project.dateValue("ProjectEndDatePlanning").getDateString();
				}
			
				
			// BillingFlatAmount is printed as RKPausch with two decimals and is empty when null.
			if (!project.getValue("BillingFlatAmount").isNull())
				travelFlatAmount = StringUtils.printPrecision(project.doubleValue("BillingFlatAmount"), 2);
			
			//get system template for cost sheet
			String pageTemplate = Fullname.fullname(".") + File.separatorChar + application.getSystemProperty("CostSheetTemplate").stringValue();
			TemplateReplacer template = new TemplateReplacer(pageTemplate);

			template.replace("ProjektBezeichnung", projectDescription);
			template.replace("ProjektNummer", projectNumber);
			template.replace("Beginn", projectBegin);
			template.replace("Ende", projectEnd);
			if (contractReview)
				{
					template.replace("Check", "X");
				}
			if (riskAnalysis)
				{
					template.replace("Risiko", "X");
				}
			if (calculationSheet)
				{
					template.replace("Kalk", "X");
				}
			if (offer)
				{
					template.replace("Angebot", "X");
				}
			if (handOverProtocolExists)
				{
					template.replace("Uebergabe", "X");
				}
			template.replace("BestellNummer", orderNumber);
			template.replace("Bestellwert", orderAmount);
			template.replace("RKPausch", travelFlatAmount);
			
			
			// File creation and download follow the same steps as print, with the
			// Deckblatt-Kostenstelle prefix and the same Stammblatt caption for the view.
			String printFileName = projectile.getInvoicePath();
			String fileServlet = FileUtils.getUrlBase(application, true);
			// create invoice path if not exist
			new File(printFileName).mkdirs();
			projectNumber = FileUtils.cleanFileName(projectNumber);
			printFileName = printFileName + File.separator + "Deckblatt-Kostenstelle_" + projectNumber + ".rtf"; 
			String link = fileServlet + "?f=" + "$invoices/Deckblatt-Kostenstelle_";
			template.print(printFileName, link);		
			template.finalize();
			DownloadableFileset fileset;
			fileset = new DownloadableFileset("$invoices/", (ServletApplication) application, false);
			fileset.add("Deckblatt-Kostenstelle_" + projectNumber + ".rtf");
			FilesetView filesetView = new FilesetView((ServletApplication) application, application.getCaption(
					"Application", "Stammblatt"), fileset, "_new");
			application.show(filesetView);
		}
}

/**
 * Looks up the month caption in the System caption group and joins it to the year with a hyphen.
 * For a date in March it uses the MAR caption and returns that caption, a hyphen and the year. If
 * no case matches, the caption stays empty and the result is just a hyphen and the year.
 */
private static String formatDate(DateTime date, Application application)
{
	String dateString = "";
	int month = date.get(Calendar.MONTH);
	int year = date.get(Calendar.YEAR);
	String monthCaption = "";
	switch (month)
		{
			case Calendar.JANUARY:
				monthCaption = application.getCaption("System", "JAN");
				break;
			case Calendar.FEBRUARY:
				monthCaption = application.getCaption("System", "FEB");
				break;
			case Calendar.MARCH:
				monthCaption = application.getCaption("System", "MAR");
				break;
			case Calendar.APRIL:
				monthCaption = application.getCaption("System", "APR");
				break;
			case Calendar.MAY:
				monthCaption = application.getCaption("System", "MAY");
				break;
			case Calendar.JUNE:
				monthCaption = application.getCaption("System", "JUN");
				break;
			case Calendar.JULY:
				monthCaption = application.getCaption("System", "JUL");
				break;
			case Calendar.AUGUST:
				monthCaption = application.getCaption("System", "AUG");
				break;
			case Calendar.SEPTEMBER:
				monthCaption = application.getCaption("System", "SEP");
				break;
			case Calendar.OCTOBER:
				monthCaption = application.getCaption("System", "OCT");
				break;
			case Calendar.NOVEMBER:
				monthCaption = application.getCaption("System", "NOV");
				break;
			case Calendar.DECEMBER:
				monthCaption = application.getCaption("System", "DEC");
				break;
		}
	dateString = monthCaption + "-" + year;
	return dateString;
}
}
