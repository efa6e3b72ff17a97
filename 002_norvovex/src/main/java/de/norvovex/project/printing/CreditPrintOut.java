/*
 * Prints a credit note: reloads the credit document, fills a template's named placeholders with
 * dates, amounts, VAT, project, manager, order confirmation and address data, then writes the
 * result and shows a download view. Output goes either through an OpenOffice template, converted
 * directly or as a queued task, or through a plain RTF template printed to a file under the
 * invoice path. printFinished then builds the fileset the user downloads, choosing the file name
 * that matches the output path taken.
 */
package de.norvovex.project.printing;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.background.task.PresentResultAction;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.openoffice.OOFilters;
import com.cyteto.v20.openoffice.pool.OOConnectionPool;
import com.cyteto.v20.openoffice.templating.TemplateProcessor;
import com.cyteto.v20.queue.Execution;
import com.cyteto.v20.queue.QueueUtils;
import com.cyteto.v20.queue.SimplePresentResultAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DownloadableFileset;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;
import com.cyteto.v20.util.file.EasyFile;

import de.norvovex.money.Currency;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.views.invoice.PrintInvoice_Address;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

public class CreditPrintOut {

    /**
     * A non-null openOfficeTemplate is used as given; groupingOption is passed on to
     * PrintOutUtils.groupPositions.
     */
    public static void printCreditImpl(PrintingSettings settings, Document document, File openOfficeTemplate,
            String groupingOption) {

        Application application = document.getApplication();
        Projectile projectile = application.getComponentOfType(Projectile.class);

        try {
            // The document is reloaded through a fresh link so the fields read below come from the
            // datastore; a missing document ends the print with a RuntimeException.
            document = application.load(new DocumentLink(document));
        } catch (DataNotFoundException ex) {
            throw new RuntimeException(ex);
        }

        String fileServlet = FileUtils.getUrlBase(application, true);

        // Fileset for download
        String filesetName = "";

        String printFileName = projectile.getInvoicePath(); //  temporary filename to be overwritten

        String name = document.stringValue("Credit");

        // The invoice directory is created if needed before the RTF file name is appended to the
        // path.
        new File(printFileName).mkdirs();

        // printFileName and filesetName name the same RTF file, once as a full path for
        // template.print and once relative to the $invoices/ fileset.
        printFileName += File.separator + "CreditNote_" + name + ".rtf";
        // filesetName for the fileset download
        filesetName += "CreditNote_" + name + ".rtf";

        // credit Template
        String creditTemplate =
                Fullname.fullname(".") + File.separatorChar
                        + application.getSystemProperty("CreditHeaderTemplate").stringValue();

        // OpenOffice is used only when enabled in settings and a template is available, either
        // passed in or configured as OOCreditHeaderTemplate; with neither, printing falls back to
        // the RTF template.
        boolean useOpenOffice = settings.getEnableOpenOffice();
        if (useOpenOffice) {
            if (openOfficeTemplate != null) {
                useOpenOffice = true;
            } else {
                String openOfficeTemplateFileName = settings.getOOCreditHeaderTemplate();
                if (!StringUtils.isEmpty(openOfficeTemplateFileName)) {
                    openOfficeTemplate =
                            new File(Fullname.fullname(settings.getOOTemplateDir() + "/"
                                    + openOfficeTemplateFileName));
                    useOpenOffice = true;
                } else {
                    useOpenOffice = false; // OO not configurated properly
                }
            }
        }

        //
        // Print out via template
        //
        TemplateReplacer template = null;
        if (useOpenOffice) {
            // For OpenOffice the replacer is built from the credit document; for RTF it is built
            // from the header template file named by the CreditHeaderTemplate system property.
            template = new TemplateReplacer(document);
        } else {
            template = new TemplateReplacer(creditTemplate);
        }

        // check if currency is alternative one (project currency)
        Document creditProject = null;
        Currency projectCurrency = null;
        boolean setProjectCurrency = false;
        double projectCurrencyRate = 1.0; // TODO: document is always default currency

        if (!document.getValue("Project").isNull()) {
            try {
                DocumentLink projectLink = document.documentLinkValue("Project");
                projectLink.setAccessControl(false);
                // Access control is switched off so the project loads regardless of the user's
                // rights; errors are only logged and leave the default currency in place.
                creditProject = application.getDocument(projectLink);
                if (creditProject != null && creditProject.hasValue("Currency")
                        && !creditProject.getValue("Currency").isNull()) {
                    // get the currency of the project
                    projectCurrency =
                            projectile.getCurrencyByLink(creditProject.documentLinkValue("Currency"));
                }
            } catch (AccessException ex) {
                application.log(ex);
            } catch (DatastoreException ex) {
                application.log(ex);
            }
        }

        // The project currency is used only when it differs from the default currency; a project
        // without a readable currency leaves projectCurrency null and the default applies.
        if (projectCurrency != null && !projectCurrency.equals(projectile.getDefaultCurrency())) {
            setProjectCurrency = true;
        }

        int printPrecision = 2;
        String printConstant = "";
        String symbol1 = ""; // currency symbol or String like "EUR"
        if (!setProjectCurrency) {
            printPrecision = projectile.getDefaultCurrency().getPrecision();
            printConstant = projectile.getDefaultCurrency().getPrintConstant();
            symbol1 = printConstant;
        } else {
            printPrecision = projectCurrency.getPrecision();
            printConstant = projectCurrency.getPrintConstant();
            symbol1 = printConstant;
        }

        Document config = projectile.getCustomization("Projectile");
        // The RTF euro symbol replaces the currency text only when the Projectile customization
        // sets PrintEuroSymbol and the print constant is exactly "EUR".
        if (config != null && config.hasValue("PrintEuroSymbol")
                && config.booleanValue("PrintEuroSymbol") && printConstant.equals("EUR")) {
            symbol1 = PrintOutUtils.EURO_SYMBOL_RTF;
        }

        DateTime date = null;
        if (!document.getValue("CreditDate").isNull()) {
            date = document.dateValue("CreditDate");
        }

        String dateString = "";
        if (date != null) {
            dateString = date.getDateString();
        }
        template.replace("Datum", dateString);

        // Credit-Summen (in der alternativen Währung) ermitteln
        double sum = 0.0; // 'netto'
        double total = 0.0; // 'brutto'

        sum = document.doubleValue("CreditAmount");
        // The second amount fields take precedence whenever present and non-null; otherwise
        // CreditAmount and CreditTotal are printed.
        if (document.hasValue("CreditAmount2") && !document.getValue("CreditAmount2").isNull()) {
            sum = document.doubleValue("CreditAmount2");
        }

        total = document.doubleValue("CreditTotal");
        if (document.hasValue("CreditTotal2") && !document.getValue("CreditTotal2").isNull()) {
            total = document.doubleValue("CreditTotal2");
        }

        // Waehrung
        template.replace("Waehrung", symbol1);

        // Read the VAT document
        Document taxDocument = null;

        // In the VAT field of the Credit document the link to the corresponding VAT
        // Document can be found, according to which the discounted sums must be posted
        if (!document.getValue("ValueAddedTax").isNull()) { // check if the use has choice an VAT
            DocumentLink taxLink = document.documentLinkValue("ValueAddedTax");
            taxLink.setAccessControl(false);
            try {
                taxDocument = application.getDocument(taxLink);
            } catch (AccessException ex) {
                application.handleException(ex);
            } catch (DataNotFoundException ex) {
                application.handleException(ex);
            }
        }

        double tax = 0.0; // (german: MwSt)

        if (taxDocument != null) { // extract the Value of VAT the tax in percent
            // TaxAmount is the VAT rate in percent; without a tax document the printed rate is 0.
            tax = taxDocument.doubleValue("TaxAmount");
        }

        // Mehrwertsteuer (general VAT)
        template.replace("MwSt", new Value(tax).stringValue());

        // Mehrwertsteueraufschlag und Nettobetrag
        tax = Value.round(total, printPrecision) - Value.round(sum, printPrecision);
        // tax now holds the VAT amount, the rounded gross minus the rounded net. Example with
        // precision 2: total 119.004 and sum 100.004 give 119.00 - 100.00 = 19.00.
        // projectCurrencyRate stays 1.0, so all three amounts print as stored.
        template.replace("Mehrwertsteueraufschlag", StringUtils.printPrecision(tax * projectCurrencyRate,
                printPrecision));

        template.replace("Nettobetrag",
                StringUtils.printPrecision(sum * projectCurrencyRate, printPrecision));

        // Gesamtbetrag
        template.replace("Gesamtbetrag",
                StringUtils.printPrecision(total * projectCurrencyRate, printPrecision));

        // Weitere Felder:
        // get the number of Credit note
        String number = "";
        if (!document.getValue("Description").isNull()) {
            number = document.stringValue("Description");
        }
        template.replace("GutschriftNummer", number);

        // dateBegin of Credit
        DateTime creditStart = null;
        DateTime invoiceEnd = null;

        // Start and end placeholders are replaced only when the date is set; otherwise they are
        // left in the template.
        if (!document.getValue("DateBegin").isNull()) {
            creditStart = document.dateValue("DateBegin");
            if (creditStart != null) {
                template.replace("GutschriftStart", creditStart.getDateString());
            }
        }
        // dateEnd of Credit
        if (!document.getValue("DateEnd").isNull()) {
            invoiceEnd = document.dateValue("DateEnd");
            if (invoiceEnd != null) {
                template.replace("GutschriftEnde", invoiceEnd.getDateString());
            }
        }
        // Projektnummer und -bezeichnung einfuegen (for print Credit Note)
        String projektNummer = "";
        String projektBezeichnung = "";
        String projektArt = "";
        String managerName = "";
        String auftragsDatum = "";
        String auftragsNummer = "";
        String bestellNummer = "";

        if (!document.getValue("Project").isNull()) {
            // The project is loaded again here for its printed fields; a missing or inaccessible
            // project leaves all these strings empty without logging.
            try {
                DocumentLink projectLink = document.documentLinkValue("Project");
                projectLink.setAccessControl(false);
                Document project = application.getDocument(projectLink);
                // The project's Number field, when set, overrides the Project value as the printed
                // project number.
                projektNummer = project.stringValue("Project");
                if (!project.getValue("Number").isNull()) { // alternative number is a string
                    projektNummer = project.stringValue("Number");
                }
                // project description
                projektBezeichnung = project.stringValue("Description");
                // project category if set
                if (!project.getValue("Category").isNull()) {
                    projektArt = project.stringValue("Category");
                }
                // get the order number from the project if available
                if (project.hasValue("OrderNumber") && !project.getValue("OrderNumber").isNull()) {
                    bestellNummer = project.stringValue("OrderNumber");
                }

                // get the first project manager
                Project projectUtil = new Project(project);
                ValueList managers = projectUtil.getProjectManagers();
                // Only the first project manager is printed. With only Name set, the result starts
                // with a space, and an inaccessible manager leaves the name empty.
                if (managers.size() > 0) {
                    DocumentLink managerLink = managers.get(0).documentLinkValue();
                    managerLink.setAccessControl(false);
                    Document manager = null;
                    managerLink.setAccessControl(false);

                    try {
                        manager = application.getDocument(managerLink);
                    } catch (AccessException e) {
                        // ignore -> manager = null
                    } catch (DatastoreException e) {
                        application.handleException(e);
                    }
                    if (manager != null) {
                        if (manager.hasValue("FirstName") && !manager.getValue("FirstName").isNull()) {
                            managerName = managerName + manager.stringValue("FirstName");
                        }
                        if (manager.hasValue("Name") && !manager.getValue("Name").isNull()) {
                            managerName = managerName + " " + manager.stringValue("Name");
                        }
                    }
                }
            } catch (AccessException ex) {
                // it is not an error if user not has access to project
            } catch (DataNotFoundException ex) {
                // it is not an error if the project not exists
            }
        }
        // Auftragsnummer und -datum aus der Auftragsbestaetigung einfuegen
        // conditional handling of an empty field
        if (document.hasValue("ConfirmationHeader") && !document.getValue("ConfirmationHeader").isNull()) {
            try {
                // A null result leaves order number and order date empty, as does an access error.
                Document confDoc = document.followLink("ConfirmationHeader", false);
                if (confDoc != null) {
                    if (!confDoc.getValue("Description").isNull()) {
                        auftragsNummer = confDoc.stringValue("Description");
                    }
                    if (!confDoc.getValue("ConfirmationDate").isNull()) {
                        auftragsDatum = confDoc.stringValue("ConfirmationDate");
                    }
                }
            } catch (DatastoreException ex) {
                application.log(ex);
            } catch (AccessException ex) {
                // it is not an error if current user has no access to ConfirmationHeader
            }
        }

        // Insert called manager & additional project information
        template.replace("ManagerName", managerName);
        template.replace("ProjektNummer2", projektNummer);
        template.replace("ProjektBezeichnung", projektBezeichnung);
        template.replace("ProjektArt", projektArt);
        template.replace("AuftragsDatum", auftragsDatum);
        template.replace("AuftragsNummer", auftragsNummer);
        template.replace("BestellNummer", bestellNummer);

        // Einfuegen des Mitarbeiters, der die Gutschrift gestellt hat
        Document user = projectile.getUser();
        // With no current user the Mitarbeiter placeholder is left unreplaced.
        if (user != null) {
            template.replace("Mitarbeiter", user.getDisplayName(false));
        }

        //
        // Prepare for grouping if warranted
        //
        PrintOutUtils.groupPositions(document, groupingOption, template, 1.0);

        // Write address
        Map addressFieldMap =
                PrintInvoice_Address.writeAddress(document, new Project(creditProject), application,
                        (byte) 0, // TODO domainFlags
                        useOpenOffice);

        // writeAddress maps placeholder names to address text, and each entry is replaced below;
        // creditProject is null here when the credit has no project or it could not be loaded.
        Iterator addressFieldIterator = addressFieldMap.keySet().iterator();

        // insert each field to rtf-document
        while (addressFieldIterator.hasNext()) {

            String addressFieldKey = (String) addressFieldIterator.next();
            String addressField = (String) addressFieldMap.get(addressFieldKey);

            template.replace(addressFieldKey, addressField);
        }

        String pattern = null;
        PrintingContext.Type type = PrintingContext.Type.Credit;
        // The file name pattern is read whenever settings enable OpenOffice, even when
        // useOpenOffice fell back to false; without a pattern the "Credit" caption is the name.
        if (settings.getEnableOpenOffice()) {
            pattern = settings.getFilePatternCreditHeader();
        }
        String outputName = application.getCaption("Printing", "Credit"); //$NON-NLS-1$ //$NON-NLS-2$
        if (StringUtils.isNotEmpty(pattern)) {
            PrintingContext context = new PrintingContext(application, type, document);
            outputName = PrintOutUtils.getFileName(pattern, context);
        }
        // printFile starts as an RTF file in the invoice directory; the OpenOffice branch replaces
        // its extension with the one for the chosen output format.
        EasyFile printFile = new EasyFile(new File(projectile.getInvoicePath()), outputName, "rtf");
        OOFilters.Format outputFormat = OOFilters.Format.RTF;
        if (useOpenOffice) {
            // The offer output format, if set, wins over the general output format.
            if (settings.getOutputFormatOffer() != null) {
                outputFormat = settings.getOutputFormatOffer();
            } else {
                outputFormat = settings.getOutputFormat();
            }
            printFile.setExtension(OOFilters.getExtension(outputFormat));
            printFile.setDir(new File(projectile.getInvoicePath()));

            //
            // Run job in queue if bsm.openoffice.queue is set
            //
            if (Value.toBoolean(System.getProperty("bsm.openoffice.queue", "false"))) {
                // change current language to default language before preparing the task
                String language = application.getLanguage();

                // language, read just above, keeps the language in effect before the switch to the
                // default language, and that earlier value is what the task receives.
                String defaultLanguage = (String) application.getData("DefaultLanguage");
                if (defaultLanguage != null) {
                    application.setLanguage(defaultLanguage);
                }

                // shows the printed file once the queued task has finished
                class PresentPrintResult extends SimplePresentResultAction {

                    private static final long serialVersionUID = 1L;

                    private EasyFile printFile;

                    public PresentPrintResult(EasyFile printFile) {
                        super(Loc.untranslated("Print CreditNote"));
                        this.printFile = printFile;
                    }

                    /**
                     * Calls printFinished with OpenOffice set and no fileset name, so the download
                     * lists printFile's name.
                     */
                    public void perform(Application application) {
                        CreditPrintOut.printFinished(application, true, null, this.printFile);
                    }
                }

                PresentResultAction presentResultAction =
                        new PresentPrintResult(printFile);

                PrintTask printTask =
                        new PrintTask(application.getClientId(),
                                application.getUserId(),
                                null, // todo: handle current session
                                presentResultAction, template, openOfficeTemplate, printFile,
                                outputFormat, language, true);
                try {
                    // The task goes to the queue and PresentPrintResult shows the file once it
                    // finishes; an exception while queuing is shown to the user instead.
                    QueueUtils.performTask((WebBasedApplication) application, printTask,
                            new Execution());
                } catch (Exception ex) {
                    application.show(ex);
                }
            } else {
                OOConnectionPool connectionPool =
                        application.getComponentOfType(OOConnectionPool.class);
                TemplateProcessor ooTemplate = new TemplateProcessor();
                ooTemplate.replace(application, connectionPool, template, openOfficeTemplate,
                        printFile, outputFormat);
                // After direct conversion the replacer is finalized and the result shown within
                // this same call.
                template.finalize();
                printFinished(application, useOpenOffice, filesetName, printFile);
            }
        } else {
            // The second argument is the download URL of the same RTF file, built from the file
            // servlet base and the $invoices path.
            template.print(printFileName, new StringBuilder().append(fileServlet).append("?f=")
                    .append("$invoices/CreditNote_").append(name).toString());
            template.finalize();
            printFinished(application, useOpenOffice, filesetName, printFile);
        }
    }

    private static void printFinished(Application application, boolean useOpenOffice,
            String filesetName, EasyFile printFile) {

        String purpose = "Credit Note";

        // Aufbauen des Filesets fuer die Ausgabe
        DownloadableFileset fileset = new DownloadableFileset("$invoices/", application, false);
        // The RTF path lists filesetName and the OpenOffice path lists printFile's file name; both
        // lie under $invoices/.
        if (!useOpenOffice) {
            fileset.add(filesetName);
        } else {
            fileset.add(printFile.getFileName());
        }

        // The view opens with target "_new" and is titled by the application caption for "Credit
        // Note".
        FilesetView filesetView =
                new FilesetView(application,
                        application.getCaption("Application", purpose), // $NON-NLS-1$
                        fileset, "_new");

        application.show(filesetView);

    }

}
