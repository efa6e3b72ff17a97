/*
 * Builds a multi-section billing detail report for a set of projects. evaluate loads filtered
 * source data, picks top projects with or without their subprojects, sorts them, and calls
 * fillReportDocuments, which gathers seven row collections: offers, invoices, advances, payments,
 * foreign invoices, foreign payments and confirmations. Header-based sections go through
 * addLinesofHeaders and getHeadersFromLine, while payment and foreign sections query the datastore
 * by date range and project. A print method fills each row, copying first-currency amounts and
 * multiplying them by one exchange factor for the second currency. evaluate then binds each
 * collection to its report definition and merges them into one compound report.
 */
package de.norvovex.charts.assessmentCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.CompoundReport;
import com.cyteto.v20.report.FormatingReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.FakturaChartFilter;
import de.norvovex.pmkernel.CreditNoteStatus;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.OfferStatus;
import de.norvovex.pmkernel.util.ConfirmationUtils;
import de.norvovex.project.ForeignInvoice;
import de.norvovex.project.ForeignPayment;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Cost;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Map;

/**
 * This assessment shows the detailed invoice list
 * 
 */
public class FakturaDetail extends AbstractReportBasedChart {

    /**
     * Orders the project collection in evaluate before any rows are built, so every section lists
     * its rows in this order. The constructor configures it to sort on the Project field; the
     * no-argument constructor leaves it unconfigured.
     */
    protected Sorting sorting = new Sorting(application);

    /**
     * Gates every column ending in 2 in the print methods. It starts true and is replaced by the
     * ShowSecondCurrency system property only when that property exists and is not null;
     * createSessionTemplates reads the same property on its own, so templates and rows agree only
     * as long as the property is unchanged between the two reads.
     */
    private boolean secondCurrency = true;
    /**
     * Set in evaluate only when the parameters carry ShowAdvances, so on a reused instance a value
     * from an earlier call stays in effect. It decides whether the advances section is filled and
     * shown, and whether invoice lines and credit notes are split between the Invoice and Advances
     * sections by BillingPeriod.
     */
    private boolean showAdvances = false;
    /**
     * Source currency code for the exchange factor; the placeholder stays in place only when the
     * no-argument constructor is used.
     */
    private String fromCurrency = "_";
    /**
     * Target currency code for the exchange factor, replaced by the secondary currency's print
     * constant in the constructor.
     */
    private String toCurrency = "_";

    /**
     * Prefix for the row document types; appending a section label such as Invoice gives
     * Report_FakturaDetailInvoice, which is the document type registered for that section in
     * createSessionTemplates, so labels and template names must stay in step.
     */
    private static final String chartDocumentType = "Report_FakturaDetail";

    /**
     * Leaves every field at its default: no currency codes, no sorting key and no session
     * templates are set up here.
     */
    public FakturaDetail() {
    }

    /**
     * Reads the currency settings, fixes the sort key and then registers the session templates, in
     * that order, so the fields are complete before any template work starts.
     */
    public FakturaDetail(Application application) {

        super(application, "FakturaDetail");

        // Both checks are needed: a property that exists but holds a null value keeps the default
        // of true rather than being read as a boolean.
        if (application.hasSystemProperty("ShowSecondCurrency")
                        && !application.getSystemProperty("ShowSecondCurrency").isNull()) {

            secondCurrency = application.getSystemProperty("ShowSecondCurrency").booleanValue();
        }

        // The print constants serve both as conversion codes in evaluate and, in
        // createSessionTemplates, as the names of the currency caption fields.
        fromCurrency = projectile.getDefaultCurrency().getPrintConstant();
        toCurrency = projectile.getSecondaryCurrency().getPrintConstant();

        sorting.sort("Project", true);

        // Runs on every construction; each call registers the seven row document types again as
        // Default session templates.
        createSessionTemplates(application);
    }

    /**
     * Returns true on every path; parse, application and IO failures during report assembly are
     * logged and reported only through result.setValid(false) and the exception message. Steps run
     * in a fixed order: read ShowAdvances, load source data, compute the exchange factor, prepare
     * and sort projects, fill rows, attach templates, pick the output format, then assemble and
     * generate the compound report.
     */
    public boolean evaluate(Document parameters, ChartResult result) {

        // load the XML source file to view the existing input data filter
        ChartInputDataFilter filter = new ChartInputDataFilter(application, new FakturaChartFilter(application),
                        Fullname.fullname("./config/charts/AssessmentChart.xml"));

        // decide whether the advances report is shown
        if (parameters.hasValue("ShowAdvances")) {
            // Stored in the field rather than a local because fillReportDocuments and
            // addLinesofHeaders read it later during the same call.
            showAdvances = parameters.booleanValue("ShowAdvances");
        }

        // The map is keyed by document type names; later lookups use Project, OfferLine,
        // OfferHeader, InvoiceLine, InvoiceHeader, ConfirmationLine and ConfirmationHeader, and a
        // missing key means that type was not restricted by the filter.
        Map<String, CollectionDocument> data = filter.getSourceData(parameters);

        int precision1 = projectile.getDefaultCurrency().getPrecision();
        int precision2 = projectile.getSecondaryCurrency().getPrecision();

        MoneyExchange moneyExchange = projectile.getMoneyExchange();
        double factor = 0.0;

        try {

            // Converts one unit of the default currency into the secondary currency at the current
            // time, giving a plain rate used for every second-currency column; for example a rate
            // of 1.1 turns an external amount of 250.0 into 275.0. If no rate exists the exception
            // is swallowed and factor stays 0.0, so all second-currency amounts come out as 0.
            factor = moneyExchange.convert(1.0, fromCurrency, toCurrency, new DateTime());

        } catch (NoExchangeRateException ex) {
        }

        // When the filter supplied no project collection, every project is loaded, so an
        // unrestricted run covers all projects.
        CollectionDocument projects = data.get("Project");
        if (projects == null) {
            Query q = new Query();
            q.setSpecialProperty("SQL_LoadAll", new Value(true));
            q.setDocumentType("Project");

            projects = application.performQuery(q);
        }

        // take all top level nodes from the list of projects
        projects = projectile.getTopProjects(projects);

        // if the user does not want a top level project listing then ...
        if (!parameters.booleanValue("TopProjectsOnly")) {
            // Without this step the list holds only top-level projects. The same TopProjectsOnly
            // flag is later passed to fillReportDocuments as subProjectsAlso, so in the top-only
            // case each top project's rows also cover its subprojects, while in the expanded case
            // every project gets only its own rows.
            projects = projectile.addSubProjects(projects);
        }

        // sort the collection document according to the selected sorting policy
        projects.sort(sorting.getComparator(application));

        // fill all report documents with data for all projects
        CollectionDocument[] reportData = fillReportDocuments(projects, parameters.booleanValue("TopProjectsOnly"),
                        data, factor, precision1, precision2);

        // reportDefinition[0] is Offer
        // reportDefinition[1] is Invoice
        // reportDefinition[2] is Advances
        // reportDefinition[3] is Payment
        // reportDefinition[4] is ForeignInvoice
        // reportDefinition[5] is ForeignPayment
        // reportDefinition[6] is Confirmation
        ReportDefinition[] reportDefinition = new ReportDefinition[7];

        // The array order must match the row collections from fillReportDocuments, because each
        // definition is later paired with the collection at the same index.
        reportDefinition[0] = getReportDefinition("Report_FakturaDetailOffer", chartParameters);

        reportDefinition[1] = getReportDefinition("Report_FakturaDetailInvoice", chartParameters);

        reportDefinition[2] = getReportDefinition("Report_FakturaDetailAdvances", chartParameters);

        reportDefinition[3] = getReportDefinition("Report_FakturaDetailPayment", chartParameters);

        reportDefinition[4] = getReportDefinition("Report_FakturaDetailForeignInvoice", chartParameters);

        reportDefinition[5] = getReportDefinition("Report_FakturaDetailForeignPayment", chartParameters);

        reportDefinition[6] = getReportDefinition("Report_FakturaDetailConfirmation", chartParameters);

        // create the report templates
        Document line = null;
        DocumentTemplate template = null;

        // A section's first row supplies the template; if that row has none, one is built from the
        // row with createChartTemplate. A section without rows keeps the template that
        // getReportDefinition returned, which matters when emptyReport forces empty sections into
        // the output.
        if (reportData[0].getDocumentCount() > 0) {
            line = reportData[0].getDocument(0);

            template = line.getTemplate();

            if (template == null) {
                template = createChartTemplate(line);
            }

            reportDefinition[0].setTemplate(template);
        }

        if (reportData[1].getDocumentCount() > 0) {
            line = reportData[1].getDocument(0);

            template = line.getTemplate();

            if (template == null) {
                template = createChartTemplate(line);
            }

            reportDefinition[1].setTemplate(template);
        }

        if (reportData[2].getDocumentCount() > 0) {
            line = reportData[2].getDocument(0);

            template = line.getTemplate();

            if (template == null) {
                template = createChartTemplate(line);
            }

            reportDefinition[2].setTemplate(template);
        }

        if (reportData[3].getDocumentCount() > 0) {
            line = reportData[3].getDocument(0);

            template = line.getTemplate();

            if (template == null) {
                template = createChartTemplate(line);
            }

            reportDefinition[3].setTemplate(template);
        }

        if (reportData[4].getDocumentCount() > 0) {
            line = reportData[4].getDocument(0);

            template = line.getTemplate();

            if (template == null) {
                template = createChartTemplate(line);
            }

            reportDefinition[4].setTemplate(template);
        }

        if (reportData[5].getDocumentCount() > 0) {
            line = reportData[5].getDocument(0);

            template = line.getTemplate();

            if (template == null) {
                template = createChartTemplate(line);
            }

            reportDefinition[5].setTemplate(template);
        }

        // Same template step for confirmations, which sit at index 6 in both arrays even though
        // they are printed second.
        if (reportData[6].getDocumentCount() > 0) {
            line = reportData[6].getDocument(0);

            template = line.getTemplate();

            if (template == null) {
                template = createChartTemplate(line);
            }

            reportDefinition[6].setTemplate(template);
        }

        // get the output format and display device
        OutputFormat format = OutputFormat.DEFAULT;

        try {

            // A null Display value keeps the default format. An unknown name raises
            // ClassNotFoundException, which is logged and also falls back to the default, and a
            // CHART request is downgraded because this chart produces list reports only.
            if (!parameters.getValue("Display").isNull()) {

                format = OutputFormat.forName(parameters.stringValue("Display"));

                // check, if the user want's a chart output
                // that does not match to the current report type
                if (format == OutputFormat.CHART) {
                    format = OutputFormat.DEFAULT;
                }
            }

        } catch (ClassNotFoundException ex) {

            application.log(ex);
            format = OutputFormat.DEFAULT;
        }

        // Only the first directory returned is used as the output location for the generated
        // files.
        String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);

        String outputDirectory = fileNames[0];
        String urlBase = null;

        // Servlet deployments take the base URL from the servlet; other applications read the
        // ApplicationURL system property and turn it into a string by concatenation.
        if (application instanceof ServletApplication) {
            urlBase = ((ServletApplication) application).getServletURL();
        } else {
            urlBase = application.getSystemProperty("ApplicationURL") + "";
        }

        try {

            String title = null;

            // The title is set only when ShowTitle is present and true; otherwise the compound
            // report is created with a null title.
            if (parameters.hasValue("ShowTitle") && parameters.booleanValue("ShowTitle")) {
                title = application.getCaption("Document", getName());
            }

            // The compound report is a list that consists of several single
            // reports.
            CompoundReport compoundReport = new CompoundReport(title);

            // Add a flag to the compound report that will cause a page break
            // after a subreport.
            compoundReport
                            .setSinglePagePerReport(parameters.hasValue("SinglePagePerReport")
                                            && parameters.booleanValue("SinglePagePerReport"));

            // check if all report are empty
            boolean emptyReport = true;
            // emptyReport stays true only when all seven collections are empty. In that case every
            // section is added anyway, so the output shows the empty section layouts instead of no
            // content; the advances section still also needs showAdvances.
            for (int i = 0; i < reportData.length; i++) {
                if (reportData[i].getDocumentCount() > 0) {
                    emptyReport = false;
                }
            }

            // Sections are added in the order offers, confirmations, invoices, advances, payments,
            // foreign invoices, foreign payments, which differs from the array index order; change
            // the order of these blocks to change the printed order.
            if (emptyReport || reportData[0].getDocumentCount() > 0) {
                // add offers

                FormatingReport report = (FormatingReport) Report.createReport(reportDefinition[0], reportData[0],
                                format, urlBase, parameters);
                compoundReport.add(report, false);
            }

            // add confirmations
            if (emptyReport || reportData[6].getDocumentCount() > 0) {

                FormatingReport report = (FormatingReport) Report.createReport(reportDefinition[6], reportData[6],
                                format, urlBase, parameters);
                compoundReport.add(report, false);
            }

            // add invoices
            if (emptyReport || reportData[1].getDocumentCount() > 0) {

                FormatingReport report = (FormatingReport) Report.createReport(reportDefinition[1], reportData[1],
                                format, urlBase, parameters);
                compoundReport.add(report, false);
            }

            // add advances
            if (showAdvances && (emptyReport || reportData[2].getDocumentCount() > 0)) {

                // Advances are added only when showAdvances is on, even for an otherwise empty
                // report, matching fillReportDocuments, which leaves index 2 empty without that
                // flag.
                FormatingReport report = (FormatingReport) Report.createReport(reportDefinition[2], reportData[2],
                                format, urlBase, parameters);
                compoundReport.add(report, false);
            }

            // add payments
            if (emptyReport || reportData[3].getDocumentCount() > 0) {

                FormatingReport report = (FormatingReport) Report.createReport(reportDefinition[3], reportData[3],
                                format, urlBase, parameters);
                compoundReport.add(report, false);
            }

            // add foreign invoices
            if (emptyReport || reportData[4].getDocumentCount() > 0) {

                FormatingReport report = (FormatingReport) Report.createReport(reportDefinition[4], reportData[4],
                                format, urlBase, parameters);
                compoundReport.add(report, false);
            }

            // add foreign payments
            if (emptyReport || reportData[5].getDocumentCount() > 0) {

                FormatingReport report = (FormatingReport) Report.createReport(reportDefinition[5], reportData[5],
                                format, urlBase, parameters);
                compoundReport.add(report, false);

            }

            // add a page footer with the default filter parameters
            try {

                // The default filter parameters are formatted first, then any existing footer is
                // flushed into the same token stream, so the new footer shows the parameters
                // followed by the previous footer content.
                TokenStream parameterInfo = new TokenStream();

                ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);

                Block reportFooter = compoundReport.getReportFooter();

                if (reportFooter != null) {
                    reportFooter.evaluate(null).flush(parameterInfo);
                }

                compoundReport.setReportFooter(parameterInfo);

            } catch (BaseException ex) {

                // A footer failure is only logged; the report is still generated without the extra
                // parameter footer.
                application.log(ex);
            }

            // add the compound report to the result
            result.addFiles(compoundReport.generate(outputDirectory));

        } catch (ParseException ex) {

            // For each of the three caught exception types the result is marked invalid with the
            // exception message, and evaluate still returns true.
            application.log(ex);
            result.setValid(false);
            result.setErrorMessage(new LocalizedString(null, ex.getMessage()));

        } catch (ApplicationException ex) {

            application.log(ex);
            result.setValid(false);
            result.setErrorMessage(new LocalizedString(null, ex.getMessage()));

        } catch (IOException ex) {

            application.log(ex);
            result.setValid(false);
            result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
        }

        // The return value does not signal success; callers must check the result's validity.
        return true;
    }

    /**
     * Builds the seven row collections in fixed index order (offer, invoice, advances, payment,
     * foreign invoice, foreign payment, confirmation). For each project every section appends its
     * rows in turn, so a project's rows stay grouped within each section in the sorted project
     * order. subProjectsAlso is passed to every collector so each project's rows can include those
     * of its subprojects.
     */
    protected CollectionDocument[] fillReportDocuments(CollectionDocument projects, boolean subProjectsAlso,
                    Map<String, CollectionDocument> data,
                    double factor, int precision1, int precision2) {

        // result[0] corresponds to Offer data
        // result[1] corresponds to Invoice data
        // result[2] corresponds to Advances data
        // result[3] corresponds to Payment data
        // result[4] corresponds to ForeignInvoices data
        // result[5] corresponds to ForeignPayments data
        // result[6] corresponds to Confirmations data
        // init with empty collection documents the new data container
        CollectionDocument[] result = new CollectionDocument[7];
        // Every slot gets an empty collection before the loop, so evaluate can call
        // getDocumentCount on each index even when there are no projects.
        result[0] = new CollectionDocumentImpl(application, false);
        result[1] = new CollectionDocumentImpl(application, false);
        result[2] = new CollectionDocumentImpl(application, false);
        result[3] = new CollectionDocumentImpl(application, false);
        result[4] = new CollectionDocumentImpl(application, false);
        result[5] = new CollectionDocumentImpl(application, false);
        result[6] = new CollectionDocumentImpl(application, false);

        // iterate the projects
        for (int i = 0; i < projects.getDocumentCount(); i++) {
            try {
                // If resolving the project or any later section throws an access or not-found
                // error, the remaining sections for that project are skipped; sections already
                // appended keep their rows.
                Document project = application.getDocument(projects.getDocumentLink(i));
                // offers

                result[0].add(addLinesofHeaders(project, subProjectsAlso, data, "OfferLine", "OfferHeader", "Offer",
                                "OfferLines", "Offer", true, false, factor, precision1, precision2), true);

                // invoices
                result[1].add(addLinesofHeaders(project, subProjectsAlso, data, "InvoiceLine", "InvoiceHeader",
                                "Invoice", "InvoiceLines", "Invoice", true, false, factor, precision1, precision2),
                                true);

                // advances
                if (showAdvances) {
                    // Advances reuse the invoice line and header types but pass the label
                    // Advances, which selects the Report_FakturaDetailAdvances row type and makes
                    // addLinesofHeaders keep only down-payment lines here and drop them from the
                    // Invoice section.
                    result[2].add(addLinesofHeaders(project, subProjectsAlso, data, "InvoiceLine", "InvoiceHeader",
                                    "Invoice", "InvoiceLines", "Advances", true, false, factor, precision1, precision2),
                                    true);
                }

                // payments
                result[3].add(getPayments(project, subProjectsAlso, factor, precision1, precision2, "Payment"), true);

                // foreign invoices
                if (projectile.getSettings().getEffortThirdParty().equals("ForeignInvoice")){
                    
                    // Foreign invoice lines are collected only when the effort third-party setting
                    // equals ForeignInvoice; otherwise an empty collection is added, so that
                    // section gets no rows, while foreign payments are still collected.
                    result[4].add(getForeignInvoiceLines(project, subProjectsAlso, factor, precision1, precision2,
                                    "ForeignInvoice"), true);
                    
                }else{
                    
                    result[4].add(new CollectionDocumentImpl(application, false), true);
                    
                }

                // foreign payments
                result[5].add(getForeignPayments(project, subProjectsAlso, factor, precision1, precision2,
                                "ForeignPayment"), true);

                // confirmations
                result[6].add(addLinesofHeaders(project, subProjectsAlso, data, "ConfirmationLine",
                                "ConfirmationHeader", "Confirmation", "ConfirmationLines", "Confirmation", true, false,
                                factor, precision1, precision2), true);

            } catch (AccessException ex) {

                // Both exception types go to the application's handler and the loop moves on to
                // the next project.
                application.handleException(ex);

            } catch (DataNotFoundException ex) {

                application.handleException(ex);
            }

        }

        return result;
    }

    /**
     * Builds rows for one header-based section. lineType and headerType are keys into the source
     * data map, headerField is the field on a line that links to its header, lineField is the
     * header's collection of lines, and label chooses the row document type and the print method.
     * For invoice headers the credit notes are also emitted. Every caller passes
     * filterInHeaderLinesAlso true and filterInLinesAlso false.
     */
    protected CollectionDocument addLinesofHeaders(Document project, boolean subProjectsAlso,
                    Map<String, CollectionDocument> data, String lineType, String headerType,
                    String headerField, String lineField,
                    String label, boolean filterInHeaderLinesAlso, boolean filterInLinesAlso, double factor,
                    int precision1, int precision2) {

        // init the new report line document
        CollectionDocument result = new CollectionDocumentImpl(application, false);

        // One row document is prepared ahead and replaced only after a row is emitted, so skipped
        // lines reuse it. Only this first document receives the Project name, and each header's
        // link is written onto whatever row is current, so the project appears on the first row
        // and each header on the first row of its block.
        Document line = application.create(chartDocumentType + label);
        // Gets the candidate headers for the project, and for its subprojects when subProjectsAlso
        // is true, before the status filter narrows them.
        CollectionDocument offerHeaders = getHeadersFromLine(project, subProjectsAlso, data, lineType, headerType,
                        headerField,
                        filterInHeaderLinesAlso, filterInLinesAlso);

        // The status filter applies only to the listed header types; for any other type the
        // headers from getHeadersFromLine pass through unchanged.
        if (headerType.equals("ForeignInvoice") || headerType.equals("InvoiceHeader")
                        || headerType.equals("ConfirmationHeader")
                        || headerType.equals("OfferHeader")) {

            // filter out documents which are not in the right status
            Query q = new Query(offerHeaders);
            q.setSpecialProperty("SQL_LoadAll", new Value(true));

            if (headerType.equals("InvoiceHeader") || headerType.equals("ForeignInvoice")) {

                // Invoices count only in status BILLED, so drafts and other states never produce
                // rows.
                q.addQueryExpression(new QueryExpression("InvoiceStatus", (byte) 0,
                                new Value(InvoiceStatus.BILLED.toString())));

            } else if (headerType.equals("OfferHeader")) {

                // Offers are restricted by the include clause that OfferStatus provides.
                q.add(OfferStatus.getInludedClause());

            } else if (headerType.equals("ConfirmationHeader")) {

                // Confirmations are restricted by the billed expression from ConfirmationUtils.
                q.addQueryExpression(ConfirmationUtils.billedExpression());
            }

            if (offerHeaders == null) {

                return null;
            }

            // filterDocuments returns the subset of headers that match the query built on the same
            // collection.
            offerHeaders = offerHeaders.filterDocuments(q);
        }

        // The filtered line collection from the source data decides which lines of each header may
        // be printed; when it is null every line of a surviving header is considered.
        CollectionDocument offerLines = data.get(lineType);

        // check if the result collections contains data
        if (offerHeaders.getDocumentCount() != 0) {
            // init the new report line document with the project name
            line.setValue("Project", new Value(project.getDisplayName(false)));
        }

        // iterate the collection document of offerHeaders
        for (int i = 0; i < offerHeaders.getDocumentCount(); ++i) {

            // read the number at position i
            DocumentLink headerLink = offerHeaders.getDocumentLink(i);
            // A header the user may not read is skipped silently; datastore errors are passed to
            // the handler before skipping.
            Document header = null;

            // resolve the offerHeader position
            try {
                header = application.getDocument(headerLink);
            } catch (AccessException ex) {
                continue;
            } catch (DatastoreException ex) {
                application.handleException(ex);
                continue;
            }

            // add the header document to the explosion tree
            line.setValue(label, header.createDocumentLink());

            // read the collection of lines (<elementName> items)
            ValueList collection = header.collectionValue(lineField);

            // check if the filter should be disabled for all offerLines
            // if so, then continue the explosion upto the OfferLine level
            for (int j = 0; j < collection.size(); ++j) {

                // read the collection element at position j
                Value lineValue = collection.get(j);

                // A line is processed unless filtering is on and the source data supplied a line
                // collection that lacks it. For example, if the filter kept only lines L1 and L3
                // and a header lists L1, L2 and L3, rows are produced for L1 and L3 only.
                if (!((filterInLinesAlso || filterInHeaderLinesAlso) &&
                                offerLines != null && !offerLines.getCollection().contains(lineValue))) {

                    // read the number of the lineValue document
                    DocumentLink lineLink = lineValue.documentLinkValue();
                    Document lineDoc = null;

                    // resolve the offer line
                    try {
                        // Resolution failures leave lineDoc null, so the line is skipped without a
                        // row.
                        lineDoc = application.getDocument(lineLink);
                    } catch (AccessException ex) {
                    } catch (DatastoreException ex) {
                        application.handleException(ex);
                    }

                    // instruct the element typ handler to print this line and
                    // add the explosion
                    if (lineDoc != null) {

                        // The per-line project check applies only when filterInLinesAlso is true;
                        // otherwise any line of an accepted header is printed under this project.
                        if (!filterInLinesAlso ||
                                        lineDoc.documentLinkValue("Project").equals(new DocumentLink(project))) {

                            // printout advances and invoices
                            if ((label.equals("Invoice") || label.equals("Advances"))
                                            && headerType.equals("InvoiceHeader")) {

                                // The split needs a linked invoice and showAdvances. The header's
                                // BillingPeriod then decides the section: a DownPayment header
                                // belongs to Advances and is skipped for Invoice, any other period
                                // belongs to Invoice and is skipped for Advances. Without
                                // showAdvances every invoice line goes to the Invoice section.
                                if (!lineDoc.getValue("Invoice").isNull()) {

                                    if (showAdvances) {

                                        // read the number of the invoice
                                        Document invoiceHeader = null;

                                        try {
                                            invoiceHeader = application
                                                            .getDocument(lineDoc.documentLinkValue("Invoice"));
                                        } catch (AccessException ex) {
                                        } catch (DatastoreException ex) {
                                            application.handleException(ex);
                                        }

                                        if (invoiceHeader != null && ((label.equals("Invoice")
                                                        && invoiceHeader.stringValue("BillingPeriod").equals(
                                                                        "DownPayment"))
                                                        || (label.equals("Advances") && !invoiceHeader.stringValue("BillingPeriod").equals(
                                                                        "DownPayment")))) {
                                            continue;
                                        }
                                    }
                                }
                            }

                            // The current row document is filled in place and added; the line
                            // after creates a fresh one so the next row does not overwrite it.
                            result.addDocument(printLine(label, lineDoc, project, subProjectsAlso, factor, precision1,
                                            precision2, line));

                            // create a new line document
                            line = application.create(chartDocumentType + label);
                        }
                    }
                }
            }

            // printout also all credits
            if ((label.equals("Invoice") || label.equals("Advances")) && headerType.equals("InvoiceHeader")) {
                // Credit notes are emitted only for the Invoice and Advances sections on invoice
                // headers, and only when the header has a CreditNotes value. The collection is
                // copied into a new list before iteration.
                if (header.hasValue("CreditNotes")) {

                    // read the collection of credit notes
                    collection = new ValueListImpl(header.collectionValue("CreditNotes"));

                    // check if the filter should be disabled for all offerLines
                    // if so, then continue the explosion upto the OfferLine
                    // level
                    for (int j = 0; j < collection.size(); ++j) {

                        // read the collection element at position j
                        Value lineValue = collection.get(j);

                        // Same membership rule as for ordinary lines: with filtering on and a
                        // source line collection present, a credit note not in that collection is
                        // skipped.
                        if (filterInLinesAlso || filterInHeaderLinesAlso) {
                            if (offerLines != null && !offerLines.getCollection().contains(lineValue)) {
                                continue;
                            }
                        }

                        // read the number of the lineValue document
                        DocumentLink lineLink = lineValue.documentLinkValue();
                        Document lineDoc = null;

                        // resolve the credit note
                        try {
                            lineDoc = application.getDocument(lineLink);
                        } catch (AccessException ex) {
                        } catch (DatastoreException ex) {
                            application.handleException(ex);
                        }

                        // instruct the element type handler to print this line
                        // and add the explosion of the current line
                        if (lineDoc != null) {

                            // check, if the credit note is included
                            String status = CreditNoteStatus.NOT_INCLUDED.toString();
                            // A credit note without a status counts as not included, and only
                            // notes marked INCLUDED produce rows.
                            if (!lineDoc.getValue("CreditNoteStatus").isNull()) {
                                status = lineDoc.stringValue("CreditNoteStatus");

                            }

                            if (status.equals(CreditNoteStatus.INCLUDED.toString())) {

                                // Included credit notes follow the same down-payment split as
                                // lines when showAdvances is on, so a credit on a down-payment
                                // invoice appears only in Advances.
                                if (!lineDoc.getValue(("Invoice")).isNull() && showAdvances) {

                                    // read the number of the invoice
                                    Document invoiceHeader = null;

                                    try {
                                        invoiceHeader = application.getDocument(lineDoc.documentLinkValue("Invoice"));
                                    } catch (AccessException ex) {
                                    } catch (DatastoreException ex) {
                                        application.handleException(ex);
                                    }

                                    if (invoiceHeader != null &&
                                                    ((label.equals("Invoice") && invoiceHeader
                                                                    .stringValue("BillingPeriod")
                                                                    .equals("DownPayment")) ||
                                                    (label.equals("Advances") && !invoiceHeader
                                                                    .stringValue("BillingPeriod")
                                                                    .equals("DownPayment")))) {
                                        continue;
                                    }
                                }

                                // add the printed line to the result
                                result.addDocument(printLine(label, lineDoc, project, subProjectsAlso, factor,
                                                precision1, precision2, line));

                                // create a new line document
                                line = application.create(chartDocumentType + label);
                            }
                        }
                    }
                }
            }
        }

        // The rows of all headers for this project come back in one collection; the caller appends
        // it to the section.
        return result;
    }

    /**
     * Collects foreign invoice rows for one project. The date range comes from the chart's stored
     * parameter document rather than evaluate's parameters, and every billed foreign invoice line
     * in that range is loaded on each call, then kept only when its Project matches the project
     * or, with subProjectsAlso, any of its subprojects. Each kept line becomes one row.
     */
    private CollectionDocument getForeignInvoiceLines(Document project, boolean subProjectsAlso, double factor,
                    int precision1, int precision2, String label) {

        // check the parameters and get the user settings for Start and End
        DateTime begin = null;
        DateTime end = null;

        Document parameters = chartParameters.getDocument();

        // A null Start or End leaves that end of the range open, so with both null every billed
        // line qualifies.
        if (!parameters.getValue("Start").isNull()) {
            begin = parameters.dateValue("Start");
        }

        if (!parameters.getValue("End").isNull()) {
            end = parameters.dateValue("End");
        }

        // load all ForeignInvoice lines and check their status and date
        Query query = Query.create(false, "ForeignInvoiceLine");
        SQLDatastore.loadAll(query);

        // Relates each line's Invoice field to the ForeignInvoice type so the following conditions
        // can use ForeignInvoice.InvoiceStatus and ForeignInvoice.InvoiceDate.
        query.add(Query.exp("Invoice", "->", "ForeignInvoice"));

        query.add(Query.exp("ForeignInvoice.InvoiceStatus", "=",
                        new Value(InvoiceStatus.BILLED.toString())));

        if (begin != null) {
            // The range applies to the foreign invoice's date, inclusive at both ends.
            query.add(Query.exp("ForeignInvoice.InvoiceDate", ">=", new Value(begin)));
        }

        if (end != null) {
            query.add(Query.exp("ForeignInvoice.InvoiceDate", "<=", new Value(end)));
        }

        CollectionDocument foreingInvoiceLines = application.perform(query);

        ValueList subProjects = new ValueListImpl(application);

        // The subproject list is built only when there are lines to check. It holds the
        // subprojects plus the project itself, so with subProjectsAlso the project's own lines
        // still match.
        if (foreingInvoiceLines.getDocumentCount() > 0) {
            Project projectUtil = new Project(project);

            subProjects = projectUtil.getSubprojects(true, false).getCollection();
            subProjects.add(new Value(project.createDocumentLink()));
        }

        // build the result collection document for the foreign invoice lines
        CollectionDocument results = new CollectionDocumentImpl(application, false);

        // add each foreign invoice line with status BILLED and date into the
        // specified interval to the results
        for (int paymentIndex = 0; paymentIndex < foreingInvoiceLines.getDocumentCount(); paymentIndex++) {

            boolean projectRelevant = false;

            Document foreignInvLine = foreingInvoiceLines.getDocument(paymentIndex);

            if (!subProjectsAlso) {

                // Without subprojects a line matches only when its Project value equals the link
                // of this project.
                if (foreignInvLine.getValue("Project").compareTo((byte) 0,
                                new Value(project.createDocumentLink()))) {

                    projectRelevant = true;
                }

            } else {

                if (subProjects.contains(foreignInvLine.getValue("Project"))) {
                    projectRelevant = true;
                }
            }

            // Every relevant line gets its own row carrying the project name and a link to the
            // line's foreign invoice before the print method fills the amounts.
            if (projectRelevant) {

                // get a new lineDoc
                Document lineDoc = application.create(chartDocumentType + label);

                // init the new report line document with the project name
                lineDoc.setValue("Project", new Value(project.getDisplayName(false)));

                // set current foreign invoice
                lineDoc.setValue(label, foreignInvLine.documentLinkValue("Invoice"));

                // add field into the foreign invoice collection document
                Document result = printForeignInvoiceLine(foreignInvLine, project, subProjectsAlso, factor, precision1,
                                precision2, lineDoc);
                results.addDocument(result);
            }
        }

        return results;
    }

    /**
     * Collects foreign payment rows for one project. Payments of billed foreign invoices are
     * filtered by the payment's own Date, not the invoice date. A payment counts for the project
     * when at least one line of its foreign invoice belongs to the project, or to one of its
     * subprojects when subProjectsAlso is set.
     */
    private CollectionDocument getForeignPayments(Document project, boolean subProjectsAlso, double factor,
                    int precision1, int precision2, String label) {

        // check the parameters and get the user settings for Start and End
        DateTime begin = null;
        DateTime end = null;

        Document parameters = chartParameters.getDocument();

        if (!parameters.getValue("Start").isNull()) {
            begin = parameters.dateValue("Start");
        }

        if (!parameters.getValue("End").isNull()) {
            end = parameters.dateValue("End");
        }

        // load all ForeignPayment lines and check their status and date
        Query query = Query.create(false, "ForeignPayment");
        SQLDatastore.loadAll(query);

        query.add(Query.exp("Invoice", "->", "ForeignInvoice"));

        query.add(Query.exp("ForeignInvoice.InvoiceStatus", "=",
                        new Value(InvoiceStatus.BILLED.toString())));

        if (begin != null) {
            // The range is inclusive and applies to the payment date; a null bound leaves that
            // side open.
            query.add(Query.exp("Date", ">=", new Value(begin)));
        }

        if (end != null) {
            query.add(Query.exp("Date", "<=", new Value(end)));
        }

        CollectionDocument forPayments = application.perform(query);

        // get the project list to be selected or not to be selected
        ValueList subProjects = new ValueListImpl(application);

        // Like the other collectors, the subproject list including the project itself is built
        // only when there is something to test.
        if (forPayments.getDocumentCount() > 0) {
            Project projectUtil = new Project(project);

            subProjects = projectUtil.getSubprojects(true, false).getCollection();
            subProjects.add(new Value(project.createDocumentLink()));
        }

        // iterate the collection of foreign payments
        CollectionDocument results = new CollectionDocumentImpl(application, false);

        // get each payment with status BILLED and date into the specified
        // interval and add it to the results
        for (int paymentIndex = 0; paymentIndex < forPayments.getDocumentCount(); paymentIndex++) {

            Document paymentDoc = forPayments.getDocument(paymentIndex);
            Document invoice = null;

            try {
                // If the invoice cannot be followed, invoice stays null and the payment produces
                // no row.
                invoice = paymentDoc.followLink("Invoice", false);
            } catch (AccessException ex) {
            } catch (DatastoreException ex) {
                application.log(ex);
            }

            if (invoice != null) {

                boolean projectRelevant = false;

                // see if at least one line from the Foreign invoice belongs to
                // the project or subprojects
                ForeignInvoice forUtil = new ForeignInvoice(invoice);
                CollectionDocument lines = forUtil.getLines();

                // The loop does not stop at the first match; projectRelevant stays true once any
                // line matches. For example, an invoice with lines for projects A and B makes its
                // payment appear under both A and B.
                for (int lineIndex = 0; lineIndex < lines.getDocumentCount(); lineIndex++) {

                    Document foreignInvLine = lines.getDocument(lineIndex);

                    if (!subProjectsAlso) {

                        if (foreignInvLine.getValue("Project").compareTo((byte) 0,
                                        new Value(project.createDocumentLink()))) {

                            projectRelevant = true;
                        }

                    } else {

                        if (subProjects.contains(foreignInvLine.getValue("Project"))) {
                            projectRelevant = true;
                        }
                    }
                }

                // The row links to the payment document itself, not to the invoice, unlike the
                // foreign invoice section.
                if (projectRelevant) {

                    // get a new lineDoc
                    Document lineDoc = application.create(chartDocumentType + label);

                    // init the new report line document with the project name
                    lineDoc.setValue("Project", new Value(project.getDisplayName(false)));

                    // set current payment
                    lineDoc.setValue(label, paymentDoc.createDocumentLink());

                    // add field into the payment collection document
                    Document result = printForeignPaymentLine(paymentDoc, project, subProjectsAlso, factor, precision1,
                                    precision2, lineDoc);
                    results.addDocument(result);
                }
            }
        }

        return results;
    }

    /**
     * Collects payment rows for one project. Payments of billed invoices are filtered by payment
     * date, and a payment belongs to the project through its invoice header's Project field, or
     * through any subproject when subProjectsAlso is set.
     */
    private CollectionDocument getPayments(Document project, boolean subProjectsAlso, double factor, int precision1,
                    int precision2, String label) {

        // check the parameters and get the user settings for Start and End
        DateTime begin = null;
        DateTime end = null;

        Document parameters = chartParameters.getDocument();

        if (!parameters.getValue("Start").isNull()) {
            begin = parameters.dateValue("Start");
        }

        if (!parameters.getValue("End").isNull()) {
            end = parameters.dateValue("End");
        }

        // load all payment lines and check their status and date
        Query query = Query.create(false, "Payment");
        SQLDatastore.loadAll(query);

        // Relates the payment's Invoice field to InvoiceHeader so the status condition can refer
        // to InvoiceHeader.InvoiceStatus.
        query.add(Query.exp("Invoice", "->", "InvoiceHeader"));

        query.add(Query.exp("InvoiceHeader.InvoiceStatus", "=",
                        new Value(InvoiceStatus.BILLED.toString())));

        if (begin != null) {
            query.add(Query.exp("Date", ">=", new Value(begin)));
        }

        if (end != null) {
            query.add(Query.exp("Date", "<=", new Value(end)));
        }

        CollectionDocument payments = application.perform(query);

        // get the project list to be selected or not to be selected
        ValueList subProjects = new ValueListImpl(application);

        // The subproject list plus the project itself is needed only when payments were found.
        if (payments.getDocumentCount() > 0) {
            Project projectUtil = new Project(project);

            subProjects = projectUtil.getSubprojects(true, false).getCollection();
            subProjects.add(new Value(project.createDocumentLink()));
        }

        // collect the matching payments
        CollectionDocument results = new CollectionDocumentImpl(application, false);

        // get each payment of a BILLED invoice with date into the specified
        // interval and add it to
        // the results
        for (int paymentIndex = 0; paymentIndex < payments.getDocumentCount(); paymentIndex++) {

            Document paymentDoc = payments.getDocument(paymentIndex);
            Document invoice = null;

            try {
                invoice = paymentDoc.followLink("Invoice", false);
            } catch (AccessException ex) {
            } catch (DatastoreException ex) {
                application.log(ex);
            }

            if (invoice != null) {
                boolean projectRelevant = false;

                if (!subProjectsAlso) {

                    // Relevance comes from the invoice header's Project value, so the payment's
                    // own fields play no part in the project match.
                    if (invoice.getValue("Project").compareTo((byte) 0,
                                    new Value(project.createDocumentLink()))) {

                        projectRelevant = true;
                    }

                } else {

                    if (subProjects.contains(invoice.getValue("Project"))) {
                        projectRelevant = true;
                    }
                }

                // Each matching payment becomes one row linked to the payment document.
                if (projectRelevant) {

                    // get a new lineDoc
                    Document lineDoc = application.create(chartDocumentType + label);

                    // init the new report line document with the project name
                    lineDoc.setValue("Project", new Value(project.getDisplayName(false)));

                    // set current payment
                    lineDoc.setValue(label, paymentDoc.createDocumentLink());

                    // add field into the payment collection document
                    Document result = printPaymentLine(paymentDoc, project, subProjectsAlso, factor, precision1,
                                    precision2, lineDoc);
                    results.addDocument(result);
                }
            }
        }

        return results;
    }

    // dispatch print line function
    protected Document printLine(String type, Document lineDoc, Document project, boolean subProjectsAlso,
                    double factor,
                    int precision1, int precision2, Document line) {

        // Dispatches on the section label passed by the callers; Invoice and Advances share one
        // print method. A label matching none of the branches returns null and produces no filled
        // row.
        if (type == "Offer") {
            return printOfferLine(lineDoc, project, subProjectsAlso, factor, precision1, precision2, line);

        } else if (type == "Confirmation") {
            return printConfirmationLine(lineDoc, project, subProjectsAlso, factor, precision1, precision2, line);

        } else if (type == "Invoice" || type == "Advances") {
            return printInvoiceLine(lineDoc, project, subProjectsAlso, factor, precision1, precision2, line);

        } else if (type == "ForeignInvoice") {
            return printForeignInvoiceLine(lineDoc, project, subProjectsAlso, factor, precision1, precision2, line);

        } else if (type == "Payment") {
            return printPaymentLine(lineDoc, project, subProjectsAlso, factor, precision1, precision2, line);

        } else if (type == "ForeignPayment") {
            return printForeignPaymentLine(lineDoc, project, subProjectsAlso, factor, precision1, precision2, line);

        } else {
            return null;
        }
    }

    // print out offer lines
    protected Document printOfferLine(Document lineDoc, Document project, boolean subProjectsAlso, double factor,
                    int precision1, int precision2, Document line) {

        // read the number of the offer document
        DocumentLink offerLink = lineDoc.documentLinkValue("Offer");
        // If the offer cannot be read, offer stays null and only the line's own values are
        // written; MwSt, Employee and Date stay empty.
        Document offer = null;

        // resolve the offer in the current line
        try {
            offer = application.getDocument(offerLink);
        } catch (AccessException ex) {
        } catch (DatastoreException ex) {
            application.handleException(ex);
        }

        // init the new report line document with the cost type
        try {
            // Uses the first key of the linked cost type as its caption; a line without a cost
            // type leaves the CostType field unset.
            line.setValue("CostType", new Value(Links.getFirstKey(application, lineDoc.documentLinkValue("Cost"))));
        } catch (DataNotFoundException ex) {
            // There is no cost type. Do nothing.
        }

        // init the new report line document with the description
        line.setValue("Description", new Value(lineDoc.getDisplayName(false)));

        // init the new report line document with the external and intrerbal
        // amounts in first currency
        line.setValue("ExternalNetto1", lineDoc.getValue("AmountExternal"));
        // First-currency amounts are copied as stored values; the second-currency ones are
        // recomputed as doubles with the shared factor, e.g. 1200.0 times a factor of 0.85 gives
        // 1020.0.
        line.setValue("InternalNetto1", lineDoc.getValue("AmountInternal"));

        // init the new report line document with the external and intrerbal
        // amounts in second currency
        if (secondCurrency) {

            line.setValue("ExternalNetto2", new Value(lineDoc.doubleValue("AmountExternal") * factor));
            line.setValue("InternalNetto2", new Value(lineDoc.doubleValue("AmountInternal") * factor));
        }

        // Tax and employee are shown as captions of the offer's links, and the row date is the
        // offer date rather than any date on the line.
        if (offer != null) { // read the data from the offer document to show
                             // them in the report document
            line.setValue("MwSt",
                            new Value(application.getCaption(offer.documentLinkValue("ValueAddedTax"), false)));
            line.setValue("Employee", new Value(application.getCaption(offer.documentLinkValue("Employee"), false)));
            line.setValue("Date", offer.getValue("OfferDate"));
        }
        return line;
    }

    // print out confirmation lines
    protected Document printConfirmationLine(Document lineDoc, Document project, boolean subProjectsAlso,
                    double factor, int precision1, int precision2, Document line) {
        
        // read the number of the confirmation document
        DocumentLink confirmationLink = lineDoc.documentLinkValue("Confirmation");
        // Same layout as an offer row; the header is the confirmation and the row date is its
        // ConfirmationDate.
        Document confirmation = null;

        // resolve the confirmation in the current line
        try {
            confirmation = application.getDocument(confirmationLink);
        } catch (AccessException ex) {
        } catch (DatastoreException ex) {
            application.handleException(ex);
        }

        // init the new report line document with the cost type
        try {
            // A confirmation line without a cost type keeps CostType empty instead of failing the
            // row.
            line.setValue("CostType", new Value(Links.getFirstKey(application, lineDoc.documentLinkValue("Cost"))));
        } catch (DataNotFoundException ex) {
            // There is no cost type. Do nothing.
        }

        // init the new report line document with the description
        line.setValue("Description", new Value(lineDoc.getDisplayName(false)));

        // init the new report line document with the external and intrerbal
        // amounts in first currency
        line.setValue("ExternalNetto1", lineDoc.getValue("AmountExternal"));
        line.setValue("InternalNetto1", lineDoc.getValue("AmountInternal"));

        // init the new report line document with the external and intrerbal
        // amounts in second currency
        if (secondCurrency) {

            line.setValue("ExternalNetto2", new Value(lineDoc.doubleValue("AmountExternal") * factor));
            // Second-currency amounts use the same factor as every other section, so a missing
            // exchange rate gives 0 here too.
            line.setValue("InternalNetto2", new Value(lineDoc.doubleValue("AmountInternal") * factor));
        }

        if (confirmation != null) { // read the data from the confirmation document to show
                             // them in the report document
            line.setValue("MwSt",
                            new Value(application.getCaption(confirmation.documentLinkValue("ValueAddedTax"), false)));
            line.setValue("Employee", new Value(application.getCaption(confirmation.documentLinkValue("Employee"), false)));
            line.setValue("Date", confirmation.getValue("ConfirmationDate"));
        }
        return line;
    }

    // print out invoice lines
    protected Document printInvoiceLine(Document lineDoc, Document project, boolean subProjectsAlso, double factor,
                    int precision1, int precision2, Document line) {

        // read the number of the invoiceHeader document
        DocumentLink invoiceLink = lineDoc.documentLinkValue("Invoice");
        // The header link is read from the line or credit note in the same way, because both kinds
        // are printed here.
        Document invoice = null;

        // resolve the header
        try {
            invoice = application.getDocument(invoiceLink);
        } catch (AccessException ex) {
        } catch (DatastoreException ex) {
            application.handleException(ex);
        }

        // Two row kinds are handled: ordinary invoice lines get cost type, description, both
        // amounts and the header's tax, employee and date, while credit notes become a negative
        // external amount. Any other document type returns the row unchanged.
        if (lineDoc.getType().equals("InvoiceLine")) {

            // init the new report line document with the cost type
            try {
                line.setValue("CostType", new Value(Links.getFirstKey(application, lineDoc.documentLinkValue("Cost"))));
            } catch (DataNotFoundException ex) {
                // There is no cost type. Do nothing.
            }

            // init the new report line document with the description
            line.setValue("Description", new Value(lineDoc.getDisplayName(false)));

            // init the new report line document with the external and intrerbal
            // amounts in first currency
            line.setValue("External1", lineDoc.getValue("AmountExternal"));
            line.setValue("Internal1", lineDoc.getValue("AmountInternal"));

            // init the new report line document with the external and intrerbal
            // amounts in second currency
            if (secondCurrency) {

                line.setValue("External2", new Value(lineDoc.doubleValue("AmountExternal") * factor));

                line.setValue("Internal2", new Value(lineDoc.doubleValue("AmountInternal") * factor));
            }

            if (invoice != null) {
                // read the data from the invoice document to show them in the
                // report document
                line.setValue("MwSt",
                                new Value(application.getCaption(invoice.documentLinkValue("ValueAddedTax"), false)));
                line.setValue("Employee",
                                new Value(application.getCaption(invoice.documentLinkValue("Employee"), false)));
                line.setValue("Date", invoice.getValue("InvoiceDate"));
            }

        } else if (lineDoc.getType().equals("CreditNote") && invoice != null) {
            // A credit note whose invoice cannot be resolved, or whose invoice has no CreditNotes
            // value, gets no amounts at all.
            if (invoice.hasValue("CreditNotes")) {
                // The credit note's gross Amount is converted to net with the invoice's VAT
                // percentage. Example: an Amount of 119.0 with VAT 19 gives 119.0 / 1.19 = 100.0,
                // stored as External1 = -100.0 with Internal1 = 0.0.
                double vatAmount = InvoiceHeader.getVatAmount(invoice);

                double creditNetto = 0.0;
                // A missing Amount leaves the net credit at 0.0, so the row shows zero instead of
                // failing.
                if (!lineDoc.getValue("Amount").isNull()) {
                    creditNetto = lineDoc.doubleValue("Amount");
                    creditNetto = creditNetto / ((100.0 + vatAmount) / 100.0);
                }

                // init the new report line document with the description
                line.setValue("Description", new Value(lineDoc.getDisplayName()));

                // init the new report line document with the external and
                // internal amounts in first currency
                // credit netto is negated
                line.setValue("External1", new Value(0.0 - creditNetto));
                line.setValue("Internal1", new Value(0.0));

                // init the new report line document with the external and
                // internal amounts in second currency
                if (secondCurrency) {

                    // The negated net credit is converted with the same factor, e.g. -100.0 at 1.1
                    // gives -110.0; the internal amount stays 0.0.
                    line.setValue("External2", new Value((0.0 - creditNetto) * factor));
                    line.setValue("Internal2", new Value(0.0));
                }

            }
        }

        return line;
    }

    // print out payment lines
    protected Document printPaymentLine(Document lineDoc, Document project, boolean subProjectsAlso, double factor,
                    int precision1, int precision2, Document line) {

        // read the number of the invoiceHeader document
        DocumentLink invoiceLink = lineDoc.documentLinkValue("Invoice");
        Document invoice = null;
        // resolve the header
        try {
            invoice = application.getDocument(invoiceLink);
        } catch (AccessException ex) {
        } catch (DatastoreException ex) {
            application.handleException(ex);
        }

        // set invoice amount
        line.setValue("InvoiceAmount", lineDoc.getValue("Sum"));

        // init the new report line document with the external amounts in first
        // currency
        line.setValue("Brutto1", lineDoc.getValue("Receipt"));
        // Difference1 is 0 when the payment is marked closed and the stored Difference otherwise,
        // including when PaymentClosed has no value.
        if (lineDoc.hasValue("PaymentClosed")) {
            if (lineDoc.booleanValue("PaymentClosed")) {
                line.setValue("Difference1", 0.0);
            } else
                line.setValue("Difference1", lineDoc.getValue("Difference"));
        } else {
            line.setValue("Difference1", lineDoc.getValue("Difference"));
        }

        // init the new report line document with the external amounts in second
        // currency
        if (secondCurrency) {

            // Receipt and Difference are multiplied by the shared factor as doubles.
            line.setValue("Brutto2", new Value(lineDoc.doubleValue("Receipt") * factor));

            line.setValue("Difference2", new Value(lineDoc.doubleValue("Difference") * factor));
        }

        // The payment date is written only when the payment's invoice can be resolved.
        if (invoice != null) {
            // show the payment date in the report document
            line.setValue("Date", lineDoc.getValue("Date"));
        }
        return line;
    }

    // print out foreign invoice lines
    protected Document printForeignInvoiceLine(Document lineDoc, Document project, boolean subProjectsAlso,
                    double factor, int precision1, int precision2, Document line) {

        // read the number of the invoiceHeader document
        DocumentLink invoiceLink = lineDoc.documentLinkValue("Invoice");
        Document invoice = null;

        // resolve the header
        try {
            // The header supplies employee and date; the tax caption below is taken from the
            // line's own ValueAddedTax link, not from the header.
            invoice = application.getDocument(invoiceLink);
        } catch (AccessException ex) {
        } catch (DatastoreException ex) {
            application.handleException(ex);
        }

        // init the new report line document with the cost type
        try {
            line.setValue("CostType", new Value(Links.getFirstKey(application, lineDoc.documentLinkValue("Cost"))));
        } catch (DataNotFoundException ex) {
            // There is no cost type. Do nothing.
        }

        // init the new report line document with the description
        line.setValue("Description", new Value(lineDoc.getDisplayName(false)));

        // init the new report line document with the external amounts in first
        // currency
        line.setValue("Brutto1", lineDoc.getValue("AmountExternal"));
        // Brutto1 takes AmountExternal and Netto1 takes AmountInternal, matching the Netto1 and
        // Brutto1 fields declared for this row type.
        line.setValue("Netto1", lineDoc.getValue("AmountInternal"));

        // init the new report line document with the external amounts in second
        // currency
        if (secondCurrency) {
            // Both second-currency columns are the first-currency amounts times the shared factor.
            line.setValue("Brutto2", new Value(lineDoc.doubleValue("AmountExternal") * factor));
            line.setValue("Netto2", new Value(lineDoc.doubleValue("AmountInternal") * factor));
        }

        if (invoice != null) {
            // read the data from the invoice document to show them in the
            // report document
            line.setValue("MwSt",
                            new Value(application.getCaption(lineDoc.documentLinkValue("ValueAddedTax"), false)));
            line.setValue("Employee",
                            new Value(application.getCaption(invoice.documentLinkValue("Employee"), false)));
            line.setValue("Date", invoice.getValue("InvoiceDate"));
        }
        return line;
    }

    // print out foreign payment lines
    protected Document printForeignPaymentLine(Document lineDoc, Document project, boolean subProjectsAlso,
                    double factor, int precision1, int precision2, Document line) {

        // read the number of the invoiceHeader document
        DocumentLink invoiceLink = lineDoc.documentLinkValue("Invoice");
        // Amounts here are not read from stored fields but computed by the ForeignPayment and
        // ForeignInvoice helpers for this row's project.
        Document invoice = null;

        // resolve the header
        try {
            invoice = application.getDocument(invoiceLink);
        } catch (AccessException ex) {
        } catch (DatastoreException ex) {
            application.handleException(ex);
        }

        // instantiate a foreign payment helper
        ForeignPayment foreignPaymentUtil = new ForeignPayment(lineDoc);

        // set payment date
        line.setValue("Date", new Value(lineDoc.stringValue("Date")));

        // calculate the received value
        Cost received = foreignPaymentUtil.getCosts(new DocumentLink(project));
        // The received amount is the external actual gross of the payment's costs for the project.
        double receivedAmount = received.getExternalActualBrutto().doubleValue();

        // init the new report line document with the external amounts in first
        // currency
        line.setValue("Brutto1", new Value(receivedAmount));

        // init the new report line document with the external amounts in second
        // currency
        if (secondCurrency) {
            // Only the received amount is converted here; the difference is converted below once
            // the invoice total is known.
            line.setValue("Brutto2", new Value(receivedAmount * factor));
        }

        if (invoice != null) {

            // instantiate a foreign invoice helper
            ForeignInvoice foreignInvoiceUtil = new ForeignInvoice(invoice);

            // calculate the total value
            Cost total = foreignInvoiceUtil.getCosts(new DocumentLink(project));
            double totalAmount = total.getExternalActualBrutto().doubleValue();

            // Difference is the invoice total minus the amount received, e.g. a total of 5000.0
            // and 3000.0 received give 2000.0, or 2200.0 in the second currency at a factor of
            // 1.1. Without a resolvable invoice the row has no InvoiceAmount or Difference.
            line.setValue("InvoiceAmount", new Value(totalAmount));

            // calculate the difference
            line.setValue("Difference1", new Value(totalAmount - receivedAmount));

            if (secondCurrency) {
                line.setValue("Difference2", new Value((totalAmount - receivedAmount) * factor));
            }
        }

        return line;
    }

    /**
     * Finds the headers of one section for a project. With subProjectsAlso it calls itself without
     * subprojects for the project and for each readable subproject and merges the results.
     * Otherwise it narrows the source lines and headers to the project, keeps only headers that
     * some remaining line points to, and when the source data has no headers it derives them from
     * the lines. Example: headers H1, H2 of P and H3 of Q with lines L1 to H1 in P and L2 to H3 in
     * Q give H1 for P.
     */
    protected CollectionDocument getHeadersFromLine(Document project, boolean subProjectsAlso,
                    Map<String, CollectionDocument> data,
                    String lineType, String headerType, String field, boolean filterInHeaderLinesAlso,
                    boolean filterInLinesAlso) {

        if (subProjectsAlso) {

            Project projectUtil = new Project(project);
            CollectionDocument subProjects = projectUtil.getSubprojects(true);

            // The project's own headers form the base collection, and each subproject's headers
            // are merged into it.
            CollectionDocument allHeaders = getHeadersFromLine(project, false, data, lineType, headerType, field,
                            filterInHeaderLinesAlso, filterInLinesAlso);

            for (int i = 0; i < subProjects.getDocumentCount(); i++) {

                DocumentLink link = subProjects.getDocumentLink(i);
                Document document = null;

                try {
                    document = application.getDocument(link);
                } catch (AccessException ex) {
                    // Subprojects that cannot be read are skipped, so their headers are silently
                    // missing from the merged result.
                    continue;
                } catch (DatastoreException ex) {
                    application.handleException(ex);
                    continue;
                }

                CollectionDocument headers = getHeadersFromLine(document, false, data, lineType, headerType, field,
                                filterInHeaderLinesAlso, filterInLinesAlso);
                allHeaders.add(headers, false, (byte) 1);
            }

            return allHeaders;
        }

        // check each lines documents and add them to the headers collection if
        // lines are part of the headers
        // if the filter parameter "filterInHeaderLinesAlso" is turned of then do
        // nothing since all headers should be used
        // in all other case, restrict the existing headers collection by the
        // header of the lines collection objects
        CollectionDocument offerLines = data.get(lineType);

        if (offerLines != null) {
            Query query = new Query();
            query.addQueryExpression(new QueryExpression("Project", (byte) 0,
                            new Value(new DocumentLink(project))));

            // Source lines are narrowed to those whose Project is exactly this project before they
            // are matched against headers.
            offerLines = offerLines.filterDocuments(query);
        }

        CollectionDocument offerHeaders = data.get(headerType);

        if (offerHeaders != null) {

            // With header filtering on, headers keep only those whose own Project is this project;
            // with only line filtering on, the headers are instead rebuilt from the headers that
            // the project's lines point to.
            if (filterInHeaderLinesAlso) {

                Query query = new Query();
                query.addQueryExpression(new QueryExpression("Project", (byte) 0,
                                new Value(new DocumentLink(project))));

                offerHeaders = offerHeaders.filterDocuments(query);

            } else if (filterInLinesAlso) {

                // When the source data gave no lines, the project's lines are loaded, but only if
                // there are headers to rebuild; otherwise an empty collection avoids the query.
                if (offerLines == null) {

                    // read all offer lines
                    if (offerHeaders.getDocumentCount() > 0) {

                        Query q = new Query();
                        q.setDocumentType(lineType);
                        q.addQueryExpression(new QueryExpression("Project", (byte) 0,
                                        new Value(new DocumentLink(project))));
                        q.setSpecialProperty("SQL_LoadAll", new Value(true));

                        // get all lines of the project
                        offerLines = application.performQuery(q);

                    } else {
                        offerLines = new CollectionDocumentImpl(application, false);
                    }
                }

                CollectionDocument temp = new CollectionDocumentImpl(application, "", false);

                for (int i = 0; i < offerLines.getDocumentCount(); ++i) {

                    DocumentLink lineLink = offerLines.getDocumentLink(i);
                    lineLink.setAccessControl(false);

                    Document line = null;

                    try {
                        line = application.getDocument(lineLink);
                    } catch (AccessException ex) {
                        continue;
                    } catch (DatastoreException ex) {
                        application.handleException(ex);
                        continue;
                    }

                    if (line != null) {

                        DocumentLink headerLink = line.documentLinkValue(field);

                        if (line.documentLinkValue("Project").equals(new DocumentLink(project))) {
                            temp.addDocumentLink(headerLink);
                            continue;
                        }
                    }
                }

                // The rebuilt collection replaces the source headers, so a header without any line
                // of this project drops out.
                offerHeaders = temp;

            }
        }

        // Keeps a header only when some remaining line links to it, so a header whose lines all
        // belong to other projects or were filtered out is removed.
        if (offerHeaders != null && offerLines != null) {

            CollectionDocument headers = new CollectionDocumentImpl(application, "", false);
            ValueList headerCollection = offerHeaders.getCollection();

            for (int i = 0; i < offerLines.getDocumentCount(); ++i) {

                DocumentLink lineLink = offerLines.getDocumentLink(i);
                lineLink.setAccessControl(false);
                Document line = null;

                try {
                    line = application.getDocument(lineLink);
                } catch (AccessException ex) {
                    continue;
                } catch (DatastoreException ex) {
                    application.handleException(ex);
                    continue;
                }

                if (line != null) {

                    DocumentLink headerLink = line.documentLinkValue(field);

                    if (headerCollection.contains(new Value(headerLink))) {
                        headers.addDocumentLink(headerLink, (byte) 1);
                        continue;
                    }
                }
            }

            offerHeaders = headers;
        }

        // if the filter option of lines and headers is of then create the
        // headers collection from lines, using each different header at
        // once....
        if (offerHeaders == null) {

            // With no headers in the source data, the lines drive the result; if none were
            // supplied either, every line of the type is loaded, restricted to the project only
            // when filterInLinesAlso is set.
            if (offerLines == null) {

                // read all offerlines
                Query q = new Query();
                q.setDocumentType(lineType);

                if (filterInLinesAlso) {
                    q.addQueryExpression(new QueryExpression("Project", (byte) 0,
                                    new Value(new DocumentLink(project))));
                }

                q.setSpecialProperty("SQL_LoadAll", new Value(true));

                // get all lines
                offerLines = application.performQuery(q);
            }

            CollectionDocument headers = new CollectionDocumentImpl(application, "", false);

            for (int i = 0; i < offerLines.getDocumentCount(); ++i) {

                DocumentLink lineLink = offerLines.getDocumentLink(i);

                // Uses the document already held by the link when present and loads it only
                // otherwise.
                Document line = lineLink.getDocument();
                if (line == null) {

                    try {
                        line = application.getDocument(lineLink);
                    } catch (AccessException ex) {
                        continue;
                    } catch (DatastoreException ex) {
                        application.handleException(ex);
                        continue;
                    }
                }

                DocumentLink headerLink = line.documentLinkValue(field);
                Document header = null;

                // With header filtering on, a header counts only when its own Project is this
                // project; with only line filtering, the line's Project decides; with neither,
                // every line's header is taken.
                if (filterInHeaderLinesAlso) {

                    try {
                        header = application.getDocument(headerLink);
                    } catch (AccessException ex) {
                        continue;
                    } catch (DatastoreException ex) {
                        application.handleException(ex);
                        continue;
                    }

                    if (!header.documentLinkValue("Project").equals(new DocumentLink(project))) {
                        continue;
                    }

                } else if (filterInLinesAlso) {
                    if (!line.documentLinkValue("Project").equals(new DocumentLink(project))) {
                        continue;
                    }
                }

                headers.addDocumentLink(headerLink, (byte) 1);
            }

            offerHeaders = headers;
        }

        return offerHeaders;
    }

    /**
     * Registers the chart.
     */
    @Override
    public void registerChart() {

        // Registers this class as the PerformFakturaDetail entry of the AssessmentChart group, so
        // the registry can create it from that key.
        ChartRegistry.registerChart("AssessmentChart", "PerformFakturaDetail",
                        this.getClass());
    }

    public byte getType() {
        return 2;
    }

    @Override
    public DocumentTemplate[] createReportSamples() {

        // The array order matches the report definitions and row collections: offer, invoice,
        // advances, payment, foreign invoice, foreign payment, confirmation.
        DocumentTemplate[] samples = new DocumentTemplate[7];

        // Offer
        samples[0] = application.getTemplate("Report_FakturaDetailOffer");

        // invoice
        samples[1] = application.getTemplate("Report_FakturaDetailInvoice");

        // advances
        samples[2] = application.getTemplate("Report_FakturaDetailAdvances");

        // payment
        samples[3] = application.getTemplate("Report_FakturaDetailPayment");

        // foreign invoice
        samples[4] = application.getTemplate("Report_FakturaDetailForeignInvoice");

        // foreign payment
        samples[5] = application.getTemplate("Report_FakturaDetailForeignPayment");
        
        // confirmation
        samples[6] = application.getTemplate("Report_FakturaDetailConfirmation");

        return samples;
    }

    @Override
    public boolean isDesigneableReport() {
        // Marks the report as designable; createReportSamples supplies the sample templates for
        // it.
        return true;
    }

    @Override
    public void createSessionTemplates(Application application) {

        // Local copies shadow the fields, so this method works only from the application passed in
        // and not from the instance state.
        String toCurrency = "_";
        String fromCurrency = "_";

        Projectile projectile = application.getComponentOfType(Projectile.class);
        fromCurrency = projectile.getDefaultCurrency().getPrintConstant();
        toCurrency = projectile.getSecondaryCurrency().getPrintConstant();

        // Name of the second-currency caption field, taken from the secondary currency's code.
        String fieldName = toCurrency;

        boolean secondCurrency = true;

        if (application.hasSystemProperty("ShowSecondCurrency")
                        && !application.getSystemProperty("ShowSecondCurrency").isNull()) {

            secondCurrency = application.getSystemProperty("ShowSecondCurrency").booleanValue();
        }

        try {

            DocumentHelper dh = new DocumentHelper();

            dh.put("DocumentType=Report_FakturaDetailOffer");
            // Each put adds one field definition to the row type; the fields listed here must
            // cover every value that printOfferLine and addLinesofHeaders set on an offer row.
            dh.put("FieldName=Project IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=Offer IsKey=0 Type=DOCUMENT_LINK AllowedDcoumentType=OfferHeader Descriptive=0");
            dh.put("FieldName=Employee IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=Date IsKey=0 Type=DATE Descriptive=0");
            dh.put("FieldName=MwSt IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=Description IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=CostType IsKey=0 Type=STRING Descriptive=0");

            // A text field named after the default currency code heads the first-currency amount
            // columns; its amounts are floats with two decimals.
            dh.put("FieldName=" + fromCurrency + " IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=ExternalNetto1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            dh.put("FieldName=InternalNetto1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");

            if (secondCurrency) {

                // When both currencies share a code, an underscore is appended so the two caption
                // fields get different names, e.g. EUR and EUR_. The variable is changed in place,
                // so every later row type reuses the suffixed name.
                if (fromCurrency.equals(toCurrency)) {

                    fieldName += "_";
                }

                dh.put("FieldName=" + fieldName + " IsKey=0 Type=STRING Descriptive=0");
                dh.put("FieldName=ExternalNetto2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
                dh.put("FieldName=InternalNetto2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            }

            Document template = dh.getDocument(application);
            // Each row type is registered as a Default session template. Every type has its own
            // try block, so a DuplicateValueException is logged and the remaining types are still
            // registered.
            Templates.addSessionTemplate(application, "Default", createChartTemplate(template));

        } catch (DuplicateValueException ex) {
            application.log(ex);
        }
        
        // Confirmations
        try {

            DocumentHelper dh = new DocumentHelper();
            
            dh.put("DocumentType=Report_FakturaDetailConfirmation");
            dh.put("FieldName=Project IsKey=0 Type=STRING Descriptive=0");
            // The Confirmation field links to the confirmation header written by addLinesofHeaders
            // for this row type.
            dh.put("FieldName=Confirmation IsKey=0 Type=DOCUMENT_LINK AllowedDcoumentType=ConfirmationHeader Descriptive=0");
            dh.put("FieldName=Employee IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=Date IsKey=0 Type=DATE Descriptive=0");
            dh.put("FieldName=MwSt IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=Description IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=CostType IsKey=0 Type=STRING Descriptive=0");

            dh.put("FieldName=" + fromCurrency + " IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=ExternalNetto1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            dh.put("FieldName=InternalNetto1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");

            if (secondCurrency) {

                dh.put("FieldName=" + fieldName + " IsKey=0 Type=STRING Descriptive=0");
                dh.put("FieldName=ExternalNetto2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
                dh.put("FieldName=InternalNetto2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            }

            Document template = dh.getDocument(application);
            Templates.addSessionTemplate(application, "Default", createChartTemplate(template));

        } catch (DuplicateValueException ex) {
            application.log(ex);
        }        

        try {

            DocumentHelper dh = new DocumentHelper();

            dh.put("DocumentType=Report_FakturaDetailInvoice");
            dh.put("FieldName=Project IsKey=0 Type=STRING Descriptive=0");
            // Invoice rows use External and Internal amount names instead of the Netto names of
            // offers, matching printInvoiceLine.
            dh.put("FieldName=Invoice IsKey=0 Type=DOCUMENT_LINK AllowedDcoumentType=InvoiceHeader Descriptive=0");
            dh.put("FieldName=Employee IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=Date IsKey=0 Type=DATE Descriptive=0");
            dh.put("FieldName=MwSt IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=Description IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=CostType IsKey=0 Type=STRING Descriptive=0");

            dh.put("FieldName=" + fromCurrency + " IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=Internal1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            dh.put("FieldName=External1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");

            if (secondCurrency) {
                dh.put("FieldName=" + fieldName + " IsKey=0 Type=STRING Descriptive=0");
                dh.put("FieldName=Internal2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
                dh.put("FieldName=External2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            }

            Document template = dh.getDocument(application);
            Templates.addSessionTemplate(application, "Default", createChartTemplate(template));

        } catch (DuplicateValueException ex) {
            application.log(ex);
        }

        try {

            DocumentHelper dh = new DocumentHelper();

            dh.put("DocumentType=Report_FakturaDetailAdvances");
            dh.put("FieldName=Project IsKey=0 Type=STRING Descriptive=0");
            // Advances rows reuse the invoice amount fields, since printInvoiceLine fills both the
            // Invoice and Advances sections.
            dh.put("FieldName=Advances IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=Employee IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=Date IsKey=0 Type=DATE Descriptive=0");
            dh.put("FieldName=MwSt IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=Description IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=CostType IsKey=0 Type=STRING Descriptive=0");

            dh.put("FieldName=" + fromCurrency + " IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=Internal1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            dh.put("FieldName=External1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");

            if (secondCurrency) {
                dh.put("FieldName=" + fieldName + " IsKey=0 Type=STRING Descriptive=0");
                dh.put("FieldName=Internal2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
                dh.put("FieldName=External2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            }

            Document template = dh.getDocument(application);
            Templates.addSessionTemplate(application, "Default", createChartTemplate(template));

        } catch (DuplicateValueException ex) {
            application.log(ex);
        }

        try {

            DocumentHelper dh = new DocumentHelper();

            dh.put("DocumentType=Report_FakturaDetailPayment");
            dh.put("FieldName=Project IsKey=0 Type=STRING Descriptive=0");
            // Payment rows have no tax, employee or description fields; they carry the invoice
            // amount, the received gross and the open difference.
            dh.put("FieldName=Payment IsKey=0 Type=DOCUMENT_LINK AllowedDcoumentType=Payment Descriptive=0");
            dh.put("FieldName=Date IsKey=0 Type=DATE Descriptive=0");
            dh.put("FieldName=InvoiceAmount IsKey=0 Type=FLOAT Precision=2 Descriptive=0");

            dh.put("FieldName=" + fromCurrency + " IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=Brutto1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            dh.put("FieldName=Difference1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");

            if (secondCurrency) {
                dh.put("FieldName=" + fieldName + " IsKey=0 Type=STRING Descriptive=0");
                dh.put("FieldName=Brutto2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
                dh.put("FieldName=Difference2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            }

            Document template = dh.getDocument(application);
            Templates.addSessionTemplate(application, "Default", createChartTemplate(template));

        } catch (DuplicateValueException ex) {
            application.log(ex);
        }

        try {

            DocumentHelper dh = new DocumentHelper();

            dh.put("DocumentType=Report_FakturaDetailForeignInvoice");
            dh.put("FieldName=Project IsKey=0 Type=STRING Descriptive=0");
            // The foreign invoice row stores a link to the foreign invoice, set from the line's
            // Invoice field in getForeignInvoiceLines.
            dh.put("FieldName=ForeignInvoice IsKey=0 Type=DOCUMENT_LINK AllowedDcoumentType=ForeignInvoice Descriptive=0");
            dh.put("FieldName=Employee IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=Date IsKey=0 Type=DATE Descriptive=0");
            dh.put("FieldName=MwSt IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=Description IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=CostType IsKey=0 Type=STRING Descriptive=0");

            dh.put("FieldName=" + fromCurrency + " IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=Netto1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            dh.put("FieldName=Brutto1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");

            if (secondCurrency) {
                dh.put("FieldName=" + fieldName + " IsKey=0 Type=STRING Descriptive=0");
                dh.put("FieldName=Netto2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
                dh.put("FieldName=Brutto2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            }

            Document template = dh.getDocument(application);
            Templates.addSessionTemplate(application, "Default", createChartTemplate(template));

        } catch (DuplicateValueException ex) {
            application.log(ex);
        }

        try {

            DocumentHelper dh = new DocumentHelper();

            dh.put("DocumentType=Report_FakturaDetailForeignPayment");
            dh.put("FieldName=Project IsKey=0 Type=STRING Descriptive=0");
            // Same fields as the payment row type, filled by printForeignPaymentLine with computed
            // totals instead of stored ones.
            dh.put("FieldName=ForeignPayment IsKey=0 Type=DOCUMENT_LINK AllowedDcoumentType=ForeignPayment Descriptive=0");
            dh.put("FieldName=Date IsKey=0 Type=DATE Descriptive=0");
            dh.put("FieldName=InvoiceAmount IsKey=0 Type=FLOAT Precision=2 Descriptive=0");

            dh.put("FieldName=" + fromCurrency + " IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=Brutto1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            dh.put("FieldName=Difference1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");

            if (secondCurrency) {
                dh.put("FieldName=" + fieldName + " IsKey=0 Type=STRING Descriptive=0");
                dh.put("FieldName=Brutto2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
                dh.put("FieldName=Difference2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            }

            Document template = dh.getDocument(application);
            Templates.addSessionTemplate(application, "Default", createChartTemplate(template));

        } catch (DuplicateValueException ex) {
            application.log(ex);
        }
    }

    @Override
    public void createGlobalTemplates() {

    }
}
