/*
 * Generates one RTF effort sheet for each project team member by filling a text template with
 * project, customer, offer and manager data and a table of that member's jobs. The sheet is then
 * either emailed to the member or offered for download. print loads the team with access control
 * off and sorts it. For each member it fills a fresh TemplateReplacer with scalar placeholders and
 * the repeating Jobs columns, writes the file under the invoice path and records its name in a
 * DownloadableFileset. That fileset is shown as a download view only when sendMail is false.
 */
package de.norvovex.project.printing;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.base.SimpleMail;
import com.cyteto.v20.mail.mail2.base.SimpleMailEnvelope;
import com.cyteto.v20.mail.mail2.base.SimpleMailPart;
import com.cyteto.v20.mail.mail2.recipient.EMailRecipient;
import com.cyteto.v20.mail.mail2.recipient.InternalMailRecpient;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DownloadableFileset;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.calendar.Calendar;
import de.norvovex.pmkernel.OfferStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Project;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ProjectEffortSheet {

    /**
     * Returns without output for a null document or when the application is not a
     * ServletApplication. With sendMail true each qualifying member is mailed and no view is
     * shown; with sendMail false every generated sheet is listed in one download view.
     */
    public static void print(Document projectDoc, boolean sendMail) {
        if (projectDoc == null) return;

        com.cyteto.v20.application.Application application = projectDoc.getApplication();
        Projectile projectile = application.getComponentOfType(Projectile.class);
        // This check guards the ServletApplication casts at the fileset creation and at the final
        // view.
        if (!(application instanceof ServletApplication)) {
            return;
        }

        String projectNumber = projectDoc.stringValue("Number");

        // The purified number is used only in file names and the download link; the template later
        // receives the raw project number.
        projectNumber = StringUtils.purifyFileName(projectNumber);

        // The "$invoices/" prefix matches the link passed to template.print and the bare file
        // names added to the fileset after each sheet.
        DownloadableFileset fileset = new DownloadableFileset("$invoices/", (ServletApplication) application, false);

        ValueList projectTeam = projectDoc.collectionValue("ProjectTeam");

        CollectionDocument employees = new CollectionDocumentImpl(application, false);

        // Filled inside the job loop with the current employee whenever one of their jobs matches,
        // and checked before mailing, so only members with at least one job receive mail.
        Set<Document> employeeJobs = new HashSet();

        // Each team link is loaded with access control off. Null documents are skipped and
        // datastore errors are logged, so a failing member simply gets no sheet.
        for (int i = 0; i < projectTeam.size(); i++) {
            DocumentLink empLink = projectTeam.get(i).documentLinkValue();
            empLink.setAccessControl(false);
            try {
                Document employeeDoc = application.getDocument(empLink);
                if (employeeDoc != null) {
                    employees.addDocument(employeeDoc);
                }
            } catch (DatastoreException ex) {
                application.log(ex);
            } catch (AccessException ex) {

                // Can never happen, since accesscontrol is set to false

            }
        }

        // The sort fixes the order in which sheets are generated and mails are sent.
        employees.sort(application.getDescriptiveSorting());

        for (int employeesIndex = 0; employeesIndex < employees.getDocumentCount(); employeesIndex++) {
            Document employeeDoc = employees.getDocument(employeesIndex);

            // The path is fetched again for each member because the file name is appended to this
            // variable below.
            String printFileName = projectile.getInvoicePath();

            String fileServlet = FileUtils.getUrlBase(application, true);

            // Creates the invoice directory before the template is written; the boolean result is
            // ignored.
            new File(printFileName).mkdirs(); // Ensure that the directories exist

            String employeeName = "";
            if (!employeeDoc.getValue("FirstName").isNull()) {
                employeeName += employeeDoc.stringValue("FirstName") + " ";
            }
            employeeName += employeeDoc.stringValue("Name");
            String employeeNameStr = StringUtils.purifyFileName(employeeName);
            // For project number P17 and employee Anna Berg the name is
            // Leistungsschein_Projekt_P17_MA_ followed by the purified name and .rtf. Two members
            // whose purified names match produce the same path, so the later sheet replaces the
            // earlier one.
            printFileName += File.separator + "Leistungsschein_Projekt_" + projectNumber + "_MA_" + employeeNameStr + ".rtf";

            // The template is resolved relative to Fullname.fullname(".") from the
            // ProjectEffortSheetTemplate system property. A new TemplateReplacer is built for each
            // member so replacements never carry over between sheets.
            String sheetTemplate = Fullname.fullname(".") + File.separatorChar
                    + application.getSystemProperty("ProjectEffortSheetTemplate").stringValue();

            TemplateReplacer template = new TemplateReplacer(sheetTemplate);

            // Falls back to 8 hours when no standard calendar exists or it reports zero or less,
            // which keeps the day conversion of estimated job time from dividing by zero.
            double workingHoursDay = 8.0;
            Calendar calendar = projectile.getStandardCalendar();
            if (calendar != null) {
                workingHoursDay = calendar.getWorkingHoursDay();
            }
            if (workingHoursDay <= 0) {
                workingHoursDay = 8.0;
            }

            Project projectUtil = new Project(projectDoc);

            PrintingSettings settings = projectile.getPrintingSettings();
            boolean useOpenOffice = settings.getEnableOpenOffice();

            // Every key of the returned address map is used as a placeholder name and replaced by
            // its value.
            Map addressFieldMap = OfferPrintOut.writeAddress(null, projectUtil, application, (byte) 0, useOpenOffice);
            for (Iterator addressFieldIterator = addressFieldMap.keySet().iterator(); addressFieldIterator.hasNext(); ) {
                String addressFieldKey = (String) addressFieldIterator.next();
                String addressField = (String) addressFieldMap.get(addressFieldKey);
                template.replace(addressFieldKey, addressField);
            }

            String berater = employeeName;

            // Only the first entry of ProjectManagers is used; a first name is followed by a space
            // only when it is set.
            String projectManager = "";
            ValueList managers = projectDoc.collectionValue("ProjectManagers");
            if (managers.size() > 0) {
                DocumentLink managerLink = managers.get(0).documentLinkValue();
                managerLink.setAccessControl(false);
                try {
                    Document managerDoc = application.getDocument(managerLink);
                    if (managerDoc != null) {
                        if (!managerDoc.getValue("FirstName").isNull()) {
                            projectManager = managerDoc.stringValue("FirstName") + " ";
                        }
                        if (!managerDoc.getValue("Name").isNull()) {
                            projectManager += managerDoc.stringValue("Name");
                        }
                    }
                } catch (DatastoreException ex) {
                    application.log(ex);
                } catch (AccessException ex) {

                    // Can never happen, since accesscontrol is set to false

                }
            }

            // The unpurified number, so the sheet shows the project number exactly as stored.
            String projektNummer = projectDoc.stringValue("Number");
            String projektBeschreibung = "";
            if (!projectDoc.getValue("Description").isNull()) {
                projektBeschreibung = projectDoc.stringValue("Description");
            }
            String projektBeschreibungKurz = "";
            // ShortDescription and NoteEffort are checked with hasValue first, unlike the other
            // fields, so documents lacking these fields still print with empty text.
            if (projectDoc.hasValue("ShortDescription") && !projectDoc.getValue("ShortDescription").isNull()) {
                projektBeschreibungKurz = projectDoc.stringValue("ShortDescription");
            }
            String auftragsArt = "";
            if (!projectDoc.getValue("TypeCommision").isNull()) {
                auftragsArt = application.getCaption("Value.TypeCommision", projectDoc.stringValue("TypeCommision"));
            }
            String abrechnungReisen = "";
            if (!projectDoc.getValue("BillingType").isNull()) {
                abrechnungReisen = application.getCaption("Value.BillingType", projectDoc.stringValue("BillingType"));
            }
            // Built as begin, then " - " and end; when only the end date is set the text starts
            // with " - ".
            String geplanterTermin = "";
            if (!projectDoc.getValue("ProjectBeginDatePlanning").isNull()) {
                geplanterTermin = projectDoc.stringValue("ProjectBeginDatePlanning");
            }
            if (!projectDoc.getValue("ProjectEndDatePlanning").isNull()) {
                geplanterTermin += " - " + projectDoc.stringValue("ProjectEndDatePlanning");
            }
            String bemerkungLeistung = "";
            if (projectDoc.hasValue("NoteEffort") && !projectDoc.getValue("NoteEffort").isNull()) {
                bemerkungLeistung = projectDoc.stringValue("NoteEffort");
            }

            String angebotsNummer = "";

            // hole Angebot

            Query query = new Query();
            // Looks up offers of this project that pass OfferStatus.getInludedClause, newest
            // OfferDate first, and takes the Description of the first hit. The placeholder stays
            // empty when there is no offer.
            query.setDocumentType("OfferHeader");
            query.setAccessControl(false);
            query.add(Query.exp("Project", "=", new Value(projectDoc.createDocumentLink())));
            query.add(OfferStatus.getInludedClause());

            Sorting sorting = new Sorting(application);
            sorting.sort("OfferDate", false); // absteigend
            query.setSorting(sorting);

            CollectionDocument offers = application.performQuery(query);

            if (offers.getDocumentCount() > 0) {
                Document offerDoc = offers.getDocument(0);
                angebotsNummer = offerDoc.stringValue("Description");
            }

            String kontraktNummer = "";
            String kontraktDatum = "";
            // Nothing assigns bestNummer, so BestNummer is always replaced with an empty string.
            String bestNummer = "";
            String bdm = "";
            // The business development manager and content manager are followed only when the
            // field exists and is set; each becomes first name, a space and last name, or just the
            // last name.
            if (projectDoc.hasValue("BusinessDevelopmentManager") && !projectDoc.getValue("BusinessDevelopmentManager").isNull()) {
                try {
                    Document bdmDoc = projectDoc.followLink("BusinessDevelopmentManager", false);
                    if (bdmDoc != null) {
                        if (!bdmDoc.getValue("FirstName").isNull()) {
                            bdm = bdmDoc.stringValue("FirstName") + " ";
                        }
                        bdm += bdmDoc.stringValue("Name");
                    }
                } catch (DatastoreException ex) {
                    application.log(ex);
                } catch (AccessException ex) {

                    // Can never happen, since accesscontrol is set to false

                }
            }
            String acm = "";
            if (projectDoc.hasValue("ContentManager") && !projectDoc.getValue("ContentManager").isNull()) {
                try {
                    Document acmDoc = projectDoc.followLink("ContentManager", false);
                    if (acmDoc != null) {
                        if (!acmDoc.getValue("FirstName").isNull()) {
                            acm = acmDoc.stringValue("FirstName") + " ";
                        }
                        acm += acmDoc.stringValue("Name");
                    }
                } catch (DatastoreException ex) {
                    application.log(ex);
                } catch (AccessException ex) {

                    // Can never happen, since accesscontrol is set to false

                }
            }
            if (!projectDoc.getValue("OrderNumber").isNull()) {
                kontraktNummer = projectDoc.stringValue("OrderNumber");
            }
            if (!projectDoc.getValue("OrderDate").isNull()) {
                kontraktDatum = projectDoc.stringValue("OrderDate");
            }

            String kundenNummer = "";

            // hole Kunde

            Document customerDoc = projectUtil.getCustomer();
            if (customerDoc != null && !customerDoc.getValue("ContactNumber").isNull()) {
                kundenNummer = customerDoc.stringValue("ContactNumber");
            }

            // One computation cache is handed to every external price calculation of this sheet.
            ComputationCache recalculateCache = projectile.getComputationCache();

            CollectionDocument jobs = projectUtil.getJobs(true, false);
            jobs.sort(application.getDescriptiveSorting());

            boolean tableFilled = false;

            // All project jobs are scanned for every member, and only jobs whose Employee value
            // matches the current member's link fill that member's table.
            for (int jobsIndex = 0; jobsIndex < jobs.getDocumentCount(); jobsIndex++) {
                Document jobDoc = jobs.getDocument(jobsIndex);

                if (jobDoc.getValue("Employee").compareTo((byte) 0, new Value(employeeDoc.createDocumentLink()))) {
                    employeeJobs.add(employeeDoc);

                    String nummer = jobDoc.stringValue("Number");
                    String bezeichnung = "";
                    if (!jobDoc.getValue("Description").isNull())
                        bezeichnung = jobDoc.stringValue("Description");
                    // Estimated hours are turned into days. For example, 20 hours with an 8-hour
                    // day gives 2.5, printed with two decimals.
                    double estTime = jobDoc.doubleValue("EstimatedTime") / workingHoursDay;
                    String dauer = StringUtils.printPrecision(estTime, 2);
                    String spanne = "";

                    if (!jobDoc.getValue("BeginDatePlanning").isNull())
                        spanne = jobDoc.dateValue("BeginDatePlanning").getDateString();
                    if (!jobDoc.getValue("EndDatePlanning").isNull())
                        spanne += " - " + jobDoc.dateValue("EndDatePlanning").getDateString();

                    String externalPriceStr = "";

                    // When pricing fails the error is logged and the price cell stays empty, but
                    // the row is still written.
                    try {
                        DateTime jobBegin = jobDoc.dateTimeValue("BeginDatePlanning");

                        double externalPrice = ExternalJobPricing.getExternalPrice(jobDoc, projectile.getSettings(),
                                jobBegin, recalculateCache, true);
                        externalPriceStr = StringUtils.printPrecision(externalPrice, 2);
                    } catch (DatastoreException ex) {
                        application.log(ex);
                    }

                    // Each matching job writes one value into each of the five Jobs columns, in
                    // the same column order every time.
                    template.replacePosition("Jobs", "Nummer", nummer);
                    template.replacePosition("Jobs", "Bezeichnung", bezeichnung);
                    template.replacePosition("Jobs", "Dauer", dauer);
                    template.replacePosition("Jobs", "Spanne", spanne);
                    template.replacePosition("Jobs", "Preis", externalPriceStr);
                    tableFilled = true;
                }
            }
            // When the member has no jobs, one row of single spaces is written so the Jobs columns
            // still receive a value.
            if (!tableFilled) {
                template.replacePosition("Jobs", "Nummer", " ");
                template.replacePosition("Jobs", "Bezeichnung", " ");
                template.replacePosition("Jobs", "Dauer", " ");
                template.replacePosition("Jobs", "Spanne", " ");
                template.replacePosition("Jobs", "Preis", " ");
            }

            template.replace("Berater", berater);
            template.replace("ProjektManager", projectManager);

            template.replace("ProjektNummer", projektNummer);
            template.replace("ProjektBeschreibung", projektBeschreibung);
            template.replace("ProjektBeschreibungKurz", projektBeschreibungKurz);
            template.replace("AuftragsArt", auftragsArt);
            template.replace("AbrechnungReisen", abrechnungReisen);
            template.replace("GeplanterTermin", geplanterTermin);
            template.replace("BemerkungLeistung", bemerkungLeistung);

            template.replace("AngebotsNummer", angebotsNummer);

            template.replace("KontraktNummer", kontraktNummer);
            template.replace("KontraktDatum", kontraktDatum);
            template.replace("BestNummer", bestNummer);
            template.replace("BDM", bdm);
            template.replace("ACM", acm);

            template.replace("KundenNummer", kundenNummer);


            // Writes the filled template to the file and gives a download link under "$invoices/"
            // built from the purified project number; finalize is called right after printing.
            template.print(printFileName, fileServlet + "?f=" + "$invoices/Leistungsschein_" + projectNumber);
            template.finalize();

            // The fileset entry is the bare file name, resolved against the "$invoices/" base of
            // the fileset.
            fileset.add("Leistungsschein_Projekt_" + projectNumber + "_MA_" + employeeNameStr + ".rtf");

            if (sendMail) {
                String email = null;

                // Mail goes only to members with an Email value and Status exactly "Fixed";
                // continue skips to the next member, whose sheet is still generated.
                if (employeeDoc.getValue("Email").isNull() || !employeeDoc.stringValue("Status").equals("Fixed"))
                    continue;

                email = employeeDoc.stringValue("Email");

                // A member with no matching job was never added to employeeJobs and receives no
                // mail.
                if (!employeeJobs.contains(employeeDoc))
                    continue;

                // The subject joins the captions for effort sheet and project with the purified
                // project number.
                String subject = application.getCaption("Document", "Effort sheet") + " " + application.getCaption("Document", "Project") + " " + projectNumber;
                String text = new LocalizedString("Application", "Project $0 has been activated, enclosed you find your effort sheets"
                        , projectNumber).toString(application);

                AccessManager accessManager = application.getAccessManager();

                BsmMailer mailer = BsmMailer.getInstance();

                // The current user is the sender; the envelope has the member's address as its
                // single recipient, and the mail carries the body text and the RTF sheet as an
                // attachment.
                MailRecipient sender = new InternalMailRecpient(accessManager, application.getUser());

                SimpleMailEnvelope envelope = new SimpleMailEnvelope(sender);
                envelope.addRecipient(new EMailRecipient(email));

                SimpleMail mail = new SimpleMail(application, envelope, subject, (byte) 1);
                mail.addPart(new SimpleMailPart(text));
                mail.addPart(new SimpleMailPart(new File(printFileName)));

                // The mailer writes into an in-memory log, which is copied to the application log
                // after each send.
                Log log = new MemoryLog(application);

                mailer.send(mail, log);

                application.log(log.toString());
            }
        }
        // The view opens in a new window ("_new") and lists every sheet recorded in the fileset
        // during this call.
        if (!sendMail) {
            FilesetView filesetView = new FilesetView((ServletApplication) application, application.getCaption("Application", "Leistungsschein"), fileset, "_new");
            application.show(filesetView);
        }
    }



}
