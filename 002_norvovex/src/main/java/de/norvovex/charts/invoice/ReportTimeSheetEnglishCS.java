/*
 * Builds English time-sheet proof reports for the invoices passed in a chart's Inputdata list.
 * evaluate loads those invoices and switches the application to English. It then calls
 * fillReportDocuments, which turns every invoice line into one of three line kinds: per-job sums
 * of assessable hours, per-tracking detail lines, and cost positions for all other sources.
 * evaluate gives each kind its own report definition and template. It then either stacks the sum,
 * detail and cost reports or splits them per grouping project through groupLinesAccordingProject
 * and getGroupingProject, and puts the header from createHeader on top. Amounts are scaled by the
 * rate from getExchangeRate, and the constructor registers the templates for the three line types
 * through createSessionTemplates.
 */
package de.norvovex.charts.invoice;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.impl.MoneyField;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.CompoundReport;
import com.cyteto.v20.report.FormatingReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.config.ProjectileSettings;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Drive;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.project.printing.PrintingSettings;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.SystemDocument;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Invoice chart that keeps the printing settings and the second-currency flag read at
 * construction, and uses them in every evaluate call and in the line-building helpers below.
 */
public class ReportTimeSheetEnglishCS extends AbstractReportBasedChart {
    
    /**
     * Type of the per-job sum lines. It is also the chart name given to the registry, and its
     * report definition supplies the report currency used for every exchange rate.
     */
    private static final String chartDocumentType
            = "ReportTimeSheetEnglish";
    
    /**
     * Type of the per-tracking detail lines, which fill the second of the three reports.
     */
    private static final String chartDocumentDetailType
            = "ReportTimeSheetDetailEnglish";
    
    /**
     * Type of the cost position lines, which fill the third report. Its EUR column holds amounts
     * after conversion with the invoice's exchange rate.
     */
    private static final String chartDocumentCostType
            = "ReportTimeSheetCostEnglish";
    
    /** Customizing */
    private PrintingSettings settings;
    
    /** Second currency */
    private boolean secondCurrency;
    
    /**
     *  Default constructor to be used by component registry.
     */
    public ReportTimeSheetEnglishCS() {
    }
    
    /**
     *  Constructor for subclasses.
     *
     *@param  application  Current application
     */
    public ReportTimeSheetEnglishCS(Application application) {
        // Delegates with addTrackedTime set to false.
        this(application, false);
    }
    
    /**
     *  Constructor for subclasses.
     *
     *@param  application  Current application
     *@param addTrackedTime Add trackedtime?
     */
    public ReportTimeSheetEnglishCS(Application application, boolean addTrackedTime) {
        // projectile, which is not declared in this class, is read right after the superclass
        // constructor returns, so it has to be set up by that call.
        super(application, chartDocumentType);
        // The settings are captured once here. evaluate, createHeader and fillReportDocuments read
        // the grouping, page-header, empty-line, KHK and travel-detail options from this field.
        settings = projectile.getPrintingSettings();
        
        /* Second currency? */
        if (application.hasSystemProperty("ShowSecondCurrency"))
            if (!application.getSystemProperty("ShowSecondCurrency").isNull())
                secondCurrency
                        = application.getSystemProperty("ShowSecondCurrency").booleanValue();
        // Registers the session templates of the three line types during construction, before any
        // evaluate call can run. secondCurrency stays false when ShowSecondCurrency is absent or
        // its value is null.
        createSessionTemplates(application);
    }
    
    /**
     *@param parameters The parameters sent by chart input in xml
     *@param result Object for results and error messages
     *@return True of evaluation succeeded
     */
    public boolean evaluate(Document parameters, ChartResult result) {
        // Saved because the language is switched to English further down and set back before the
        // final return. The early return for an empty invoice list happens before the switch, so
        // nothing needs restoring there.
        String originalLanguage = application.getLanguage();
        
        /* Convert inputdaten in an array */
        ValueList inputData = parameters.collectionValue("Inputdata");
        // Holds only the invoices that could actually be loaded, in Inputdata order. Its first
        // entry later decides the customer in the header and the caption of the cost report's EUR
        // column.
        CollectionDocument invoices = new CollectionDocument(application);
        
        // Each link is handled on its own. An AccessException drops that link without a log entry,
        // a DatastoreException is logged, and in both cases the loop goes on with the next entry.
        for (int i = 0; i < inputData.size(); i++) {
            try {
                DocumentLink link = inputData.get(i).documentLinkValue();
                // Access control stays on so that only invoices the user may read are loaded.
                // Links the user may not follow are skipped.
                link.setAccessControl(true);
                // A null document is skipped too, so invoices can end up with fewer entries than
                // Inputdata.
                Document invoiceDoc = application.getDocument(link);
                if (invoiceDoc != null)
                    invoices.addDocument(invoiceDoc);
            } catch (AccessException ex) {
                /* Ignore rubbish document link */
            } catch (DatastoreException ex) {
                application.log(ex);
            }
        }
        // With no loaded invoice the method returns true with no files and no error message.
        // Otherwise the customer comes from the first invoice only, even when several invoices are
        // printed together.
        Document customer = null;
        /* No bill -> no report */
        if (invoices.getDocumentCount() <= 0)
            return true;
        
        /* Pick out the customer of the invoice */
        InvoiceHeader invUtil = new InvoiceHeader(
                invoices.getDocument(0));
        // If the header yields no customer, createHeader still prints the customer caption,
        // followed by an empty name.
        customer = invUtil.getCustomer();
        
        /* Use English as language so that always the English template is fetched */
        application.setLanguage("English");
        
        /* Which output format? */
        OutputFormat displayTypeObject = OutputFormat.DEFAULT;
        // Display is optional. A missing value keeps DEFAULT, CHART is mapped to DEFAULT, and an
        // unknown format name is logged and also ends in DEFAULT.
        try {
            if (!parameters.getValue("Display").isNull())
                displayTypeObject
                        = OutputFormat.forName(parameters.stringValue("Display"));
            // After this line displayTypeObject is never CHART, so every Report.createReport call
            // below gets a report format.
            if (displayTypeObject == OutputFormat.CHART)
                displayTypeObject = OutputFormat.DEFAULT;
        } catch (ClassNotFoundException ex3) {
            // The failure is only logged; the result stays valid and processing continues with
            // DEFAULT.
            application.log(ex3);
            displayTypeObject = OutputFormat.DEFAULT;
        }
        
        /* Fill document with required text */
        CollectionDocument[] reportData
                = fillReportDocuments(invoices, displayTypeObject, parameters);
        
        // Three slots match the three collections from fillReportDocuments: index 0 holds sums, 1
        // details and 2 cost positions.
        ReportDefinition[] reportDefinition = new ReportDefinition[3];
        
        /* Generate appropriate columns and report data */
        for (int i = 0; i < reportData.length; i++) {
            // Titles are looked up under the Document caption category while the language is
            // English, so they come out in English.
            if (i == 0) {
                reportDefinition[i]
                        = getReportDefinition(chartDocumentType, parameters);
                // Slot 0 is filled first in the loop. The cost branch below reads its currency, so
                // this order must be kept.
                reportDefinition[i].setTitle(
                        application.getCaption("Document", "Sum proofs"));
            } else if (i == 1) {
                // The detail definition is read with the same chart parameters as the sum
                // definition, only under the detail line type.
                reportDefinition[i]
                        = getReportDefinition(chartDocumentDetailType, parameters);
                reportDefinition[i].setTitle(
                        application.getCaption(
                                "Document",
                                "Detailed proofs"));
            } else if (i == 2) {
                // The cost definition also gets its EUR caption adjusted below, unlike the other
                // two.
                reportDefinition[i]
                        = getReportDefinition(chartDocumentCostType, parameters);
                reportDefinition[i].setTitle(
                        application.getCaption("Document", "Positions"));
                
                /* Set column caption for CurrEUR field */
                for (int c = 0; c < reportDefinition[i].size(); c++) {
                    // Only columns of the cost report named EUR are renamed. Their caption becomes
                    // the print constant chosen by getCurrency: the sum report's currency when it
                    // has one, otherwise the currency of the first invoice's project.
                    ReportColumn rc = reportDefinition[i].get(c);
                    String name = rc.getFieldName();
                    // Columns without a field name are skipped, so equals is never called on null.
                    if (name != null && name.equals("EUR"))
                        rc.setCaption(
                                getCurrency(
                                        invoices.getDocument(0),
                                        reportDefinition[0].getCurrency()));
                }
            }
            
            // A report with no lines keeps the template given by getReportDefinition. With lines,
            // the first line's template is used, so the report columns match the fields filled in
            // fillReportDocuments.
            if (reportData[i].getDocumentCount() > 0) {
                /*
                 * The template of the dummy document used to fill the report
                 * is used for the report as well.
                 */
                Document line = reportData[i].getDocument(0); /* Get template*/
                // All lines in one collection are created from the same chart document type, so
                // the first line's template stands for the whole collection.
                DocumentTemplate template = line.getTemplate();
                // When the line carries no template, createChartTemplate derives one from the line
                // itself.
                if (template == null) {
                    template = createChartTemplate(line);
                }
                // The template has to be set before Report.createReport below, which receives this
                // definition.
                reportDefinition[i].setTemplate(template);
            }
        }
        
        /* Net amount footer is not shown */
        boolean showNetAmountInReport = false;
        
        // When set, every report is split per grouping project. Otherwise one sum, one detail and
        // one cost report cover all selected invoices together.
        boolean groupAccordingToProject
                = settings.getGroupProjectInTimeSheet();
        /* Search output path */
        String[] fns
                = application.getDownloadableDirectories(
                        "./charts",
                        "$charts",
                        true);
        // The first of the directories returned is the one passed to generate for the output
        // files.
        String outputDir = fns[0];
        
        // Servlet applications use their servlet URL as link base. Any other application uses the
        // ApplicationURL system property, converted to a string by the concatenation.
        String urlBase = null;
        if (application instanceof ServletApplication)
            urlBase = ((ServletApplication) application).getServletURL();
        else
            urlBase = "" + application.getSystemProperty("ApplicationURL");
        
        try {
            // The outer report gets one compound report per copy. Both levels read the same
            // SinglePagePerReport flag, which only counts when present and true.
            CompoundReport metaReport = new CompoundReport("");
            /* Single page? */
            metaReport.setSinglePagePerReport(
                    parameters.hasValue("SinglePagePerReport")
                            && parameters.booleanValue("SinglePagePerReport"));
            
            /* Add report lines? */
            boolean dataAdded = false;
            
            // With numberOfDuplicates at 1, the loop below builds exactly one compound report per
            // evaluate call.
            int numberOfDuplicates = 1;
            for (int i = 0; i < numberOfDuplicates; i++) {
                // A new compound report per copy, so headers and reports of one copy are not
                // shared with another.
                CompoundReport compoundReport = new CompoundReport("");
                /* Single page? */
                compoundReport.setSinglePagePerReport(
                        parameters.hasValue("SinglePagePerReport")
                                && parameters.booleanValue("SinglePagePerReport"));
                
                // Ungrouped layout in this order: sum report with the header, detail report, then
                // cost report.
                if (!groupAccordingToProject) {
                    // Sum and detail reports are added only when there are sum lines. Detail lines
                    // only come from job sources, and each of those also adds a sum line, so this
                    // check covers both.
                    if (reportData[0].getDocumentCount() > 0) {
                        /* Add sum times report before detailed report -> without header */
                        FormatingReport reportSum
                                = (FormatingReport) Report.createReport(
                                        reportDefinition[0],
                                        reportData[0],
                                        displayTypeObject,
                                        urlBase,
                                        parameters);
                        // Added first so that the header set below opens the compound report.
                        compoundReport.add(reportSum, false);
                        // Built for all invoices, listing every invoice name and the first
                        // invoice's customer.
                        TokenStream header
                                = createHeader(invoices, customer, displayTypeObject);
                        // showNetAmountInReport is false above, so this block is skipped. When
                        // enabled, it builds a net amount footer and writes the definition's
                        // existing footer into that stream after the net amount, then uses the
                        // combined stream as footer.
                        if (showNetAmountInReport) {
                            TokenStream footer
                                    = createFooter(
                                            invoices,
                                            displayTypeObject,
                                            reportDefinition[0].getCurrency());
                            
                            // A footer that fails to format is dropped silently, and only the
                            // generated net amount stays.
                            Block reportFooter = reportSum.getReportFooter();
                            if (reportFooter != null) { /* Add to current footer */
                                try {
                                    reportFooter.evaluate(null).flush(footer);
                                } catch (FormatterException ex) {
                                }
                            }
                            reportSum.setReportFooter(footer);
                        }
                        // The definition's own report header is written into the generated stream
                        // after the title and customer lines. The combined stream then replaces
                        // the report header.
                        Block reportHeader = reportSum.getReportHeader();
                        if (reportHeader != null) {
                            try {
                                // On a FormatterException the definition's header part is lost,
                                // but the generated title lines are still set.
                                reportHeader.evaluate(null).flush(header);
                            } catch (FormatterException ex) {
                            }
                        }
                        // The header goes onto the sum report only; the detail report that follows
                        // gets none.
                        reportSum.setReportHeader(header);
                        
                        /* Add detailed proofs */
                        FormatingReport reportDetail
                                = (FormatingReport) Report.createReport(
                                        reportDefinition[1],
                                        reportData[1],
                                        displayTypeObject,
                                        urlBase,
                                        parameters);
                        // The detail report follows the sum report directly, without a header of
                        // its own.
                        compoundReport.add(reportDetail, false);
                    }
                    // Cost positions come last. They are added even when there are no time lines.
                    if (reportData[2].getDocumentCount() > 0) {
                        /* Add costs after time report */
                        FormatingReport reportCost
                                = (FormatingReport) Report.createReport(
                                        reportDefinition[2],
                                        reportData[2],
                                        displayTypeObject,
                                        urlBase,
                                        parameters);
                        
                        // Only without a sum report does the cost report carry the header, so the
                        // compound report gets the invoice header once. Unlike the sum report, the
                        // cost report's header is replaced, not merged with the definition's
                        // header.
                        if (reportData[0].getDocumentCount() < 1) {
                            /* Set header here */
                            TokenStream header
                                    = createHeader(invoices, customer, displayTypeObject);
                            // Also skipped while showNetAmountInReport is false; the same merge as
                            // in the sum branch applies when enabled.
                            if (showNetAmountInReport) {
                                TokenStream footer
                                        = createFooter(
                                                invoices,
                                                displayTypeObject,
                                                reportDefinition[0].getCurrency());
                                
                                Block reportFooter
                                        = reportCost.getReportFooter();
                                if (reportFooter != null) { /* Add to current footer */
                                    try {
                                        reportFooter.evaluate(null).flush(footer);
                                    } catch (FormatterException ex) {
                                    }
                                }
                                reportCost.setReportFooter(footer);
                            }
                            // Replaces the definition's report header entirely; its content is not
                            // written into the new stream.
                            reportCost.setReportHeader(header);
                        }
                        
                        // Whether or not it got the header, the cost report is appended after any
                        // time reports.
                        compoundReport.add(reportCost, false);
                    }
                } else {
                    /* Group lines according project */
                    SortedSet<Value> projectsSet = new TreeSet<>();
                    
                    /* Sum */
                    Map<Value, FormatingReport> sumReports
                            = groupLinesAccordingProject(
                                    reportDefinition[0],
                                    reportData[0],
                                    displayTypeObject,
                                    urlBase,
                                    compoundReport);
                    
                    /* Detail */
                    Map<Value, FormatingReport> detailReports
                            = groupLinesAccordingProject(
                                    reportDefinition[1],
                                    reportData[1],
                                    displayTypeObject,
                                    urlBase,
                                    compoundReport);
                    
                    /* Cost */
                    Map<Value, FormatingReport> costReports
                            = groupLinesAccordingProject(
                                    reportDefinition[2],
                                    reportData[2],
                                    displayTypeObject,
                                    urlBase,
                                    compoundReport);
                    
                    
                    // projectsSet becomes the union of the keys of all three maps. A project shows
                    // up as soon as any one of the three reports has lines for it, and the TreeSet
                    // walks the projects in Value order.
                    for (Value value : sumReports.keySet()) {
                        if (!projectsSet.contains(value))
                            projectsSet.add(value);
                    }
                    
                    // Detail keys are added too, though detail projects normally come from the
                    // same jobs as the sum lines.
                    for (Value value : detailReports.keySet()) {
                        if (!projectsSet.contains(value))
                            projectsSet.add(value);
                    }
                    
                    // Cost keys are added, so projects that only have cost positions still get
                    // their own section.
                    for (Value value : costReports.keySet()) {
                        if (!projectsSet.contains(value))
                            projectsSet.add(value);
                    }
                    
                    /* Add all reports in the right order */
                    // A fresh header stream is built for every project, and that project's existing
                    // header is flushed into it.
                    for (Value value : projectsSet) {
                        // Every project section opens with the same invoice title and customer
                        // lines as the ungrouped layout.
                        TokenStream header
                                = createHeader(invoices, customer, displayTypeObject);
                        // Records whether this project's sum report already holds the header, so
                        // the cost report below does not get a second copy.
                        boolean jobsEncountered = false;
                        // Within a project the order is sum, then detail, then cost, the same as
                        // in the ungrouped layout.
                        if (sumReports.containsKey(value)) {
                            FormatingReport reportSum = sumReports.get(
                                    value);
                            
                            // The setting picks the target block: the header goes either into the
                            // page header or into the report header. In both cases the existing
                            // block is first written into the new stream after the generated
                            // lines.
                            if (this.settings.getShowPageHeaderInReportTimeSheet()) {
                                Block reportHeader = reportSum.getPageHeader();
                                if (reportHeader != null)
                                    try {
                                        // A FormatterException drops only the definition's part;
                                        // the generated title lines stay.
                                        reportHeader.evaluate(null).flush(header);
                                    } catch (FormatterException ex2) {
                                    }
                                
                                // The combined stream becomes this sum report's page header.
                                reportSum.setPageHeader(header);
                            } else {
                                Block reportHeader = reportSum.getReportHeader();
                                if (reportHeader != null)
                                    try {
                                        // Same merge as for the page header, but for the report
                                        // header block.
                                        reportHeader.evaluate(null).flush(header);
                                    } catch (FormatterException ex2) {
                                    }
                                
                                // The combined stream becomes this sum report's report header.
                                reportSum.setReportHeader(header);
                            }
                            
                            // Sum reports are added with true here, while every other add in this
                            // method uses false.
                            compoundReport.add(reportSum, true);
                            jobsEncountered = true;
                        }
                        
                        // A project's detail report is added only when it has detail lines, and
                        // without a header of its own.
                        if (detailReports.containsKey(value)) {
                            FormatingReport detailsReport = detailReports.get(
                                    value);
                            
                            // Follows its sum report directly, so both appear under the same
                            // header.
                            compoundReport.add(detailsReport, false);
                        }
                        
                        // When the project has no sum report, the cost report takes the header
                        // instead.
                        if (costReports.containsKey(value)) {
                            FormatingReport costsReport = costReports.get(
                                    value);
                            
                            // The header here replaces the cost report's block entirely, without
                            // merging its existing content.
                            if (!jobsEncountered) { /* Otherwise the header is already there */
                                /* Set header here */
                                if (this.settings.getShowPageHeaderInReportTimeSheet())
                                    costsReport.setPageHeader(header);
                                else
                                    costsReport.setReportHeader(header);
                            }
                            
                            /* Add costs */
                            compoundReport.add(costsReport, false);
                        }
                    }
                }
                // A compound report is kept only when there are sum or cost lines, and in the
                // grouped layout that means at least one project section.
                if (reportData[0].getDocumentCount() > 0
                        || reportData[2].getDocumentCount() > 0) {
                    // dataAdded tells the code after the loop whether any file can be generated.
                    metaReport.add(compoundReport, true);
                    dataAdded = true;
                }
            }
            // When nothing was kept, the result gets a No data found message but is not marked
            // invalid.
            if (dataAdded) {
                // Every file written by generate into outputDir is handed to the result.
                result.addFiles(metaReport.generate(outputDir));
            } else {
                result.setErrorMessage(
                        new LocalizedString("System", "No data found"));
            }
        } catch (ParseException ex) {
            // Parse, application and IO failures are each logged. Each marks the result invalid
            // and reports the exception message as text with no caption category.
            application.log(ex);
            result.setValid(false);
            result.setErrorMessage(
                    new LocalizedString(
                            null,
                            ex.getMessage()));
        } catch (ApplicationException ex) {
            // Same handling as the ParseException branch.
            application.log(ex);
            result.setValid(false);
            result.setErrorMessage(
                    new LocalizedString(
                            null,
                            ex.getMessage()));
        } catch (IOException ex) {
            // Same handling, for failures while writing the output files.
            application.log(ex);
            result.setValid(false);
            result.setErrorMessage(
                    new LocalizedString(
                            null,
                            ex.getMessage()));
        }
        /* Restore reset language back to the previously valid */
        application.setLanguage(originalLanguage);
        
        // Both returns give true, also after a failure. Callers have to check result for validity
        // and messages.
        return true;
    }
    
    /**
     *@param invoices Invoices to pick up the invoiced times
     *@param outputFormat Output format
     *@param parameters The parameters sent by chart input in xml
     *@return Document with required values for the given format
     */
    protected CollectionDocument[] fillReportDocuments(
            CollectionDocument invoices,
            OutputFormat outputFormat,
            Document parameters) {
        // Supplies the over-billing, time rounding, man-day and cost rounding switches used for
        // every invoice below.
        ProjectileSettings projectileSettings
                = application.getComponentOfType(
                        ProjectileSettings.class);
        // All three collections are created before the null and empty checks, so callers can
        // always index slots 0 to 2, and those slots may simply be empty.
        CollectionDocument[] result = new CollectionDocument[3];
        
        // sumJobs, detailedTimes and costs are the same objects as result[0] to result[2]; the
        // loop fills them directly.
        CollectionDocument sumJobs, detailedTimes, costs;
        sumJobs = new CollectionDocument(application);
        detailedTimes = new CollectionDocument(application);
        costs = new CollectionDocument(application);
        result[0] = sumJobs;
        result[1] = detailedTimes;
        result[2] = costs;
        
        // A null or empty invoice collection gives three empty collections.
        if (invoices == null)
            return result;
        
        if (invoices.getDocumentCount() < 1)
            return result;
        
        // The default and secondary currency print constants are the same for every invoice. They
        // are only used for the optional second-currency column.
        String fromCurrency = projectile.getDefaultCurrency().getPrintConstant();
        String toCurrency = projectile.getSecondaryCurrency().getPrintConstant();
        // Every second-currency value below is converted by this exchange service at a new
        // DateTime, not at the invoice date.
        MoneyExchange moneyExchange = projectile.getMoneyExchange();
        
        /* Get hours assessed for this invoice */
        for (int invIndex = 0; invIndex < invoices.getDocumentCount(); invIndex++) {
            // Each invoice adds its own lines to the three shared collections, so lines of
            // different invoices follow one another in invoice order.
            Document invoiceDoc = invoices.getDocument(invIndex);
            InvoiceHeader invUtil = new InvoiceHeader(invoiceDoc);
            // Used below to keep only trackings that are booked on this invoice.
            Value invoiceLink = new Value(invoiceDoc.createDocumentLink());
            // project is null for an invoice without a project, so it is only dereferenced below
            // when present.
            Document project = invUtil.getProjectDocument();
            // The invoice lines are processed in their stored order. Each line's Source decides
            // which collection its report line goes to.
            CollectionDocument invoiceLines = invUtil.getLines();
            // Looked up per job key while the detail lines are summed; a missing key adds nothing.
            Hashtable additionHT = new Hashtable();
            
            // Gathers the time trackings of every job source of this invoice. The detail lines are
            // built from it after the line loop.
            CollectionDocument allTrackings
                    = new CollectionDocument(application);
            
            // Read from the sum report definition again for each invoice. A null currency lets a
            // project or invoice Rate stand in getExchangeRate, while a set currency makes it
            // convert into that currency.
            DocumentLink reportCurrency
                    = getReportDefinition(
                            ReportTimeSheetEnglishCS.chartDocumentType,
                            parameters).getCurrency();
            
            /* Calculate the exchange rate */
            Double exchangeRate = getExchangeRate(invoiceDoc, project, reportCurrency);
            
            /* Sum up hours for the same job */
            double assessableTimeDouble = 0.0;
            double hourDouble = 0.0;
            /* List with already processed sources */
            Set<DocumentLink> usedSources = new HashSet<>();
            // Maps each job source to the invoice line that billed it. The detail pass takes
            // UnitPrice from that line instead of computing the job's external price.
            Map<DocumentLink, Document> jobPositions = new HashMap<>();
            // sourceDoc, desc, number and the prices are reset for each line; assessableTimeDouble
            // and hourDouble are reassigned too.
            for (int l = 0; l < invoiceLines.getDocumentCount(); l++) {
                Document ltDoc = invoiceLines.getDocument(l);
                // Read per line; the sum lines below take their hours from the trackings instead.
                hourDouble = ltDoc.doubleValue("Hours");
                assessableTimeDouble = 0;
                
                /* What was charged? */
                Document sourceDoc = null;
                // A source that is not found leaves sourceDoc null and the line becomes a plain
                // cost position built from its own fields. An AccessException is logged and leads
                // to the same handling.
                try {
                    sourceDoc = application.getDocument(
                            ltDoc.getValue(
                                    "Source").documentLinkValue());
                } catch (DataNotFoundException ex) {
                    /* Handle below */
                } catch (AccessException ex) {
                    application.log(ex);
                }
                
                // Type-specific text fills desc. number receives the line's Hours as a string and
                // ends up in NumberItem.
                String desc = "";
                String number = "";
                double price1 = 0.0d;
                double price2 = 0.0d;
                /* Create the document for the report line if necessary */
                if (sourceDoc != null) {
                    // The link is the key for the duplicate check, and for jobs also the key in
                    // jobPositions.
                    DocumentLink sourceLink
                            = sourceDoc.createDocumentLink();
                    // Other cost sources are likewise reported only for their first invoice line.
                    // Project and customer sources are reported for every line.
                    if (!usedSources.contains(sourceLink)
                            || sourceDoc.getType().equals("Project")
                            || sourceDoc.getType().equals("Customer")) {
                        // Adding an already present link does nothing, so Project and Customer
                        // sources can pass the check again on later lines.
                        usedSources.add(sourceLink);
                        
                        // A job source is reported once per invoice: one sum line, plus detail
                        // lines from its trackings. Any further invoice line for the same job adds
                        // nothing.
                        if (sourceDoc.getType().equals("Job")) {
                            /* Get all relevant time trackings for this job */
                            Query qr = new Query();
                            // Access control is off, so every done tracking of the job counts,
                            // including ones the current user could not open.
                            qr.setAccessControl(false);
                            qr.setDocumentType(DocumentType.TIME_TRACKING_DONE);
                            qr.add(
                                    Query.exp( /* Get times for this job */
                                            "Job", "=", new Value(sourceDoc.createDocumentLink())));
                            
                            /* Only get the times which are in the date frame of the inv. */
                            DateTime[] dateFrame
                                    = InvoiceHeader.getInvoiceDateFrame(invoiceDoc);
                            // Either end of the invoice date frame may be null, which leaves that
                            // side of the date filter open.
                            DateTime start = dateFrame[0];
                            DateTime end = dateFrame[1];
                            // Both bounds are inclusive.
                            if (start != null) {
                                qr.add(
                                        Query.exp(
                                                "Date", ">=", new Value(start)));
                            }
                            if (end != null) {
                                qr.add(
                                        Query.exp(
                                                "Date", "<=", new Value(end)));
                            }
                            // Zero-time trackings are left out. Unless over-billing is allowed,
                            // only trackings whose InvoiceHeader links to this invoice count; with
                            // over-billing, every done tracking of the job in the date frame
                            // counts.
                            qr.add(
                                    Query.exp(
                                            "Time", ">", new Value(0.0)));
                            
                            /* Only trackings billed with this invoice */
                            if (!projectileSettings.getAllowOverBilling())
                                qr.add(
                                        Query.exp("InvoiceHeader", "=", invoiceLink));
                            
                            /* Sort by date */
                            qr.sort("Date", true);
                            // Date is the first sort key and Start breaks ties within a day.
                            qr.sort("Start", true);
                            
                            /* Ask for times */
                            CollectionDocument jobHours
                                    = application.performQuery(qr);
                            // These trackings are kept for the detail pass after the line loop.
                            allTrackings.add(jobHours, false);
                            jobHours.getDocumentCount();
                            
                            // jobSumAss holds the assessable hours and jobSumTracked the raw
                            // period time of this job; both start at zero for each job.
                            double jobSumAss = 0.0d;
                            double jobSumTracked = 0.0d;
                            
                            // Each TimeTracking wraps a tracking with its periods. Assessable time
                            // is summed over all periods before any rounding.
                            Collection<TimeTracking> timeTrackingUtils = TimeTracking
                                    .getTimeTrackings(jobHours);
                            // An empty result leaves both sums at 0.0, and a sum line with zero
                            // hours is still created.
                            for (TimeTracking ttUtil : timeTrackingUtils) {
                                double assTime = 0.0d;
                                int max = ttUtil.getPeriodCount();
                                for (int periodIndex = 0;
                                periodIndex < max;
                                periodIndex++) {
                                    ttUtil.getInvoice(periodIndex);
                                    // Assessable and raw time are added per period; only the
                                    // assessable total is rounded below.
                                    assTime += ttUtil.getAssessableTime(
                                            periodIndex);
                                    jobSumTracked += ttUtil.getPeriodTime(
                                            periodIndex);
                                }
                                // Rounding to 2 places takes precedence, and man-day rounding to 6
                                // places applies only when it is off. Each tracking is rounded
                                // before summing, e.g. two trackings of 0.333 h give 0.33 + 0.33 =
                                // 0.66, not 0.67.
                                if (projectileSettings.getRoundTimesToBeBilled())
                                /* Round the time */
                                {
                                    assTime = Value.round(
                                            assTime,
                                            2);
                                } else if (projectileSettings.getCalculateWithManDays()) {
                                    /* Keep higher precision when calculating with man days */
                                    assTime = Value.round(
                                            assTime,
                                            6);
                                }
                                /* Sum up hours */
                                assessableTimeDouble += assTime;
                                // jobSumAss feeds the line's Hours; assessableTimeDouble is also
                                // summed here.
                                jobSumAss += assTime;
                            } /* Loop over all time trackings */
                            
                            /* Create report line */
                            Document jobSumDoc = application.create(
                                    chartDocumentType);
                            // The sum line takes Project, Occupation and Employee from the job.
                            // UnitPrice is copied from the invoice line without applying the
                            // exchange rate.
                            jobSumDoc.setValue("Project", sourceDoc.getValue("Project"));
                            jobSumDoc.setValue("Job", sourceDoc.createDocumentLink());
                            jobSumDoc.setValue("Hours", jobSumAss);
                            jobSumDoc.setValue("TrackedTimeHours", jobSumTracked);
                            jobSumDoc.setValue("UnitPrice", ltDoc.getValue("UnitPrice"));
                            jobSumDoc.setValue("Occupation", sourceDoc.getValue("Occupation"));
                            jobSumDoc.setValue("Employee", sourceDoc.getValue("Employee"));
                            // The customer comes from the invoice's project, so it stays unset for
                            // invoices without one.
                            if (project != null)
                                jobSumDoc.setValue("Customer", project.getValue("Customer"));
                            
                            // CostTotal is the invoice line's AmountExternal times the invoice
                            // rate, e.g. 1000.0 at rate 1.1 gives 1100.0. It comes from the billed
                            // amount, not from the summed hours.
                            jobSumDoc.setValue(
                                    "CostTotal",
                                    ltDoc.doubleValue("AmountExternal") * exchangeRate.doubleValue());
                            // One sum line per job source and invoice.
                            sumJobs.addDocument(jobSumDoc);
                            
                            // Lets the detail pass price this job's trackings with the billed
                            // UnitPrice.
                            jobPositions.put(sourceLink, ltDoc);
                        } else if (!sourceDoc.getType().equals("Job")) {
                            // Every non-job source becomes one cost position. Project and Customer
                            // sources get one for every invoice line that bills them; other
                            // sources only for their first line.
                            Document reportLineCost
                                    = application.create(chartDocumentCostType);
                            // date and desc2 stay null unless the source type provides them below.
                            DateTime date = null;
                            String desc2 = null;
                            // Project resolution order: Customer gives the invoice's project, a
                            // Project source gives itself, any other source with a Project field
                            // gives that field, and ContractPosition falls back to the contract.
                            // Any other type leaves Project unset.
                            if (sourceDoc.getType().equals("Customer"))
                                reportLineCost.setValue(
                                        "Project", project != null ? project.createDocumentLink() : null);
                            else if (sourceDoc.getType().equals("Project"))
                                reportLineCost.setValue(
                                        "Project", sourceDoc.createDocumentLink());
                            else if (sourceDoc.hasValue("Project"))
                                reportLineCost.setValue(
                                        "Project",
                                        sourceDoc.getValue("Project"));
                            else if (sourceDoc.getType().equals("ContractPosition")) {
                                // A contract that cannot be read is logged, and the invoice's
                                // project is used instead.
                                try {
                                    /* Always use the project of the contract first. */
                                    Document contract
                                            = sourceDoc.followLink(
                                                    "Contract",
                                                    false);
                                    // The contract's project wins when it is set; otherwise the
                                    // invoice's Project is taken.
                                    if (contract != null
                                            && !contract.getValue("Project")
                                            .isNull()) {
                                        /* Take these values */
                                        reportLineCost.setValue(
                                                "Project",
                                                contract.getValue("Project"));
                                    } else {
                                        /* Standard, use project of invoice */
                                        reportLineCost.setValue(
                                                "Project",
                                                invoiceDoc.getValue("Project"));
                                    }
                                } catch (DatastoreException ex) {
                                    // Same fallback as a contract without a project.
                                    application.log(ex);
                                    /* Standard, use project of invoice */
                                    reportLineCost.setValue(
                                            "Project",
                                            invoiceDoc.getValue("Project"));
                                } catch (AccessException ex) {
                                    // Access failures use the same fallback as datastore failures.
                                    application.log(ex);
                                    /* Standard, use project of invoice */
                                    reportLineCost.setValue(
                                            "Project",
                                            invoiceDoc.getValue("Project"));
                                }
                            }
                            
                            // The quantity is the line's Hours as text, also for non-time sources.
                            number = ltDoc.stringValue("Hours");
                            // Receipt and DirectCost use their Description; other types fill desc
                            // in the branches that follow.
                            if (sourceDoc.getType().equals("Receipt"))
                                desc = sourceDoc.stringValue("Description");
                            else if (sourceDoc.getType().equals("DirectCost"))
                                desc = sourceDoc.stringValue("Description");
                            else if (sourceDoc.getType().equals("Travel")) {
                                // Purpose and destination are joined with a space. With only a
                                // purpose, desc ends in a trailing space; with only a destination,
                                // it is just the destination.
                                String purpose = "";
                                if (!sourceDoc.getValue("Purpose").isNull()) {
                                    purpose = sourceDoc.stringValue("Purpose");
                                    desc = purpose + " ";
                                }
                                if (!sourceDoc.getValue("Destination").isNull())
                                    desc = desc + sourceDoc.stringValue("Destination");
                                // Travel lines take their date from TimeBegin; Receipt, Drive and
                                // most other types leave the date null.
                                date = sourceDoc.dateValue("TimeBegin");
                            } else if (sourceDoc.getType().equals("Drive")) {
                                // Drives join purpose and route the same way travel joins purpose
                                // and destination.
                                if (!sourceDoc.getValue("Purpose").isNull())
                                    desc = sourceDoc.stringValue("Purpose") + " ";
                                if (!sourceDoc.getValue("Route").isNull())
                                    desc = desc + sourceDoc.stringValue("Route");
                            } else if (sourceDoc.getType().equals("ForeignInvoiceLine")) {
                                // Foreign invoice lines also fill Description2 with their note,
                                // when the template has that field.
                                desc = sourceDoc.stringValue("Description");
                                desc2 = sourceDoc.stringValue("Note");
                                // Reads InvoiceDate through the source's Invoice link; a null
                                // value leaves date unset.
                                Value dateValue = sourceDoc.getLinked(
                                        "Invoice.InvoiceDate");
                                if (J.notNull(dateValue))
                                    date = dateValue.dateValue();
                            } else if (sourceDoc.getType().equals("ItemSheet")) {
                                /* Item sheet */
                                desc = application.getCaption(
                                        sourceDoc.documentLinkValue("Item"), false);
                            } else if (sourceDoc.getType().equals("Item")) {
                                /* Item */
                                desc = sourceDoc.stringValue("Description");
                            } else if (sourceDoc.getType().equals("Budget")) {
                                /* Budget */
                                desc = sourceDoc.stringValue("Description");
                            } else if (sourceDoc.getType().equals("ResourceUsage")) {
                                /* Resource usage */
                                desc = sourceDoc.stringValue("Description");
                            } else if (sourceDoc.getType().equals("Contract")) {
                                /* Contract */
                                desc = sourceDoc.stringValue("Description");
                            }
                            
                            /* If booked position is contract position -> take text of it. */
                            if (sourceDoc.getType().equals("ContractPosition"))
                                desc = sourceDoc.stringValue("Description");
                            else if (sourceDoc.getType().equals("Project")
                                    || sourceDoc.getType().equals("Customer"))
                                desc = ltDoc.stringValue("Description");
                            
                            /* External amount of the line */
                            price1 = getExternalPrice(ltDoc, exchangeRate);
                            
                            // By this point ContractPosition sources use their own Description,
                            // and Project and Customer sources use the invoice line's Description,
                            // overriding the type-specific text. price1 comes from
                            // getExternalPrice, so a set AmountExternal2 is used unconverted.
                            String cost
                                    = application.getCaption(
                                            sourceDoc.createDocumentLink(),
                                            true);
                            
                            /* Sort key for cost lines */
                            if (reportLineCost.hasValue("CostSort"))
                                reportLineCost.setValue("CostSort", "a");
                            
                            // CostSort, Date and Description2 are only written when hasValue
                            // reports those fields on the line. Cost, Description, NumberItem and
                            // EUR are always set.
                            reportLineCost.setValue("Cost", cost);
                            if (reportLineCost.hasValue("Date"))
                                reportLineCost.setValue("Date", date);
                            reportLineCost.setValue("Description", desc);
                            
                            if (reportLineCost.hasValue("Description2"))
                                reportLineCost.setValue("Description2", desc2);
                            
                            // NumberItem gets the Hours text here, while drive and receipt
                            // sub-lines below set the number 1.0.
                            reportLineCost.setValue("NumberItem", number);
                            // EUR holds the amount in the report currency, whatever that currency
                            // is. The column caption is changed in evaluate to match.
                            reportLineCost.setValue("EUR", price1);
                            
                            // The second-currency value is converted from the default currency at
                            // the current date. If no rate exists, it is logged and left empty.
                            if (secondCurrency) {
                                try {
                                    price2
                                            = moneyExchange.convert(
                                                    price1,
                                                    fromCurrency,
                                                    toCurrency,
                                                    new DateTime());
                                    // The extra column is named after the secondary currency's
                                    // print constant, matching the field createSessionTemplates
                                    // adds when that constant is not EUR.
                                    reportLineCost.setValue(toCurrency, price2);
                                } catch (NoExchangeRateException ex10) {
                                    application.log(ex10);
                                }
                            }
                            
                            // The travel line is added before its drive and receipt sub-lines, so
                            // they follow it in the cost collection.
                            costs.addDocument(reportLineCost);
                            
                            /* Details for travel */
                            SystemDocument sd
                                    = projectile.getSystemDocument();
                            // Taken from the system document, not from the printing settings.
                            boolean travelAsBlock = sd.getTravelOption();
                            boolean travelDetails
                                    = settings.getDetailedTravelInReportTimeSheet();
                            // OpenOffice output never gets the travel breakdown. For other formats
                            // a Travel source is split only when both the system travel option and
                            // the detailed-travel setting are on.
                            if (outputFormat != OutputFormat.OPENOFFICE) {
                                /* Drives and receipts */
                                if (travelAsBlock
                                        && travelDetails
                                        && sourceDoc.getType().equals("Travel")) {
                                    /* Amount shown in separate lines */
                                    double reduceSum = 0;
                                    
                                    /* Drives */
                                    ValueList drives
                                            = sourceDoc.collectionValue(
                                                    "Drives");
                                    // Each linked drive becomes a sub-line whose Cost caption
                                    // starts with " - ". Its amount is added to reduceSum, so the
                                    // travel line later shows only what is left.
                                    for (int d = 0; d < drives.size(); d++) {
                                        DocumentLink dl
                                                = drives.get(d).documentLinkValue();
                                        // Access control is switched off so drives are loaded for
                                        // the breakdown whatever the user's rights.
                                        dl.setAccessControl(false);
                                        try {
                                            Document dd
                                                    = application.getDocument(
                                                            dl);
                                            // Drives that load as null, or whose loading fails
                                            // (logged), get no sub-line and no reduction, so their
                                            // cost stays in the travel line's amount.
                                            if (dd != null) {
                                                String descDrive = "";
                                                if (!dd.getValue("Purpose")
                                                        .isNull()) {
                                                    /* Purpose */
                                                    descDrive
                                                            = descDrive + dd.stringValue("Purpose") + " ";
                                                }
                                                
                                                if (!dd.getValue("Route")
                                                        .isNull()) {
                                                    /* Route */
                                                    descDrive
                                                            = descDrive + dd.stringValue("Route");
                                                }
                                                
                                                // The drive amount is element 1 of the array from
                                                // driveCost, multiplied by the invoice rate.
                                                Drive driveUtil = new Drive(dd);
                                                double price1Drive
                                                        = driveUtil.driveCost()[1] * exchangeRate.doubleValue();
                                                
                                                // reduceSum is in the report currency, the same unit
                                                // as the travel line's EUR value.
                                                reduceSum += price1Drive;
                                                
                                                // Sub-lines use the cost type but set no date and no
                                                // Description2.
                                                Document reportLineCostDrive
                                                        = application.create(
                                                                chartDocumentCostType);
                                                reportLineCostDrive.setValue(
                                                        "Cost",
                                                        " - "
                                                                + application.getCaption(
                                                                        dd.createDocumentLink(),
                                                                        true));
                                                // A sub-line takes its project from the drive
                                                // itself, not from the travel source's resolution
                                                // above.
                                                reportLineCostDrive.setValue(
                                                        "Project",
                                                        dd.getValue("Project"));
                                                reportLineCostDrive.setValue(
                                                        "Description",
                                                        descDrive);
                                                reportLineCostDrive.setValue(
                                                        "NumberItem", 1.0);
                                                reportLineCostDrive.setValue(
                                                        "EUR",
                                                        price1Drive);
                                                
                                                // Same second-currency conversion as the travel
                                                // line, using the converted drive amount.
                                                if (secondCurrency) {
                                                    try {
                                                        price2
                                                                = moneyExchange.convert(
                                                                        price1Drive,
                                                                        fromCurrency,
                                                                        toCurrency,
                                                                        new DateTime());
                                                        reportLineCostDrive.setValue(
                                                                toCurrency,
                                                                price2);
                                                    } catch (NoExchangeRateException ex11) {
                                                        application.log(ex11);
                                                    }
                                                }
                                                // The sub-line is added right after the travel line
                                                // and any earlier sub-lines.
                                                costs.addDocument(
                                                        reportLineCostDrive);
                                            }
                                        } catch (DatastoreException ex) {
                                            application.log(ex);
                                        } catch (AccessException ex) {
                                            application.log(ex);
                                        }
                                    }
                                    
                                    /* Receipts */
                                    ValueList receipts
                                            = sourceDoc.collectionValue(
                                                    "Receipts");
                                    // Receipts are broken out like drives. Each adds a " - "
                                    // sub-line and reduces the travel line by its converted
                                    // Amount.
                                    for (int r = 0; r < receipts.size(); r++) {
                                        DocumentLink rl
                                                = receipts.get(r).documentLinkValue();
                                        // Like drives, receipts are loaded without access control.
                                        rl.setAccessControl(false);
                                        try {
                                            Document rd
                                                    = application.getDocument(
                                                            rl);
                                            // Unloadable receipts are skipped, and their amount
                                            // stays in the travel line.
                                            if (rd != null) {
                                                String descRec = "";
                                                if (!rd.getValue("Description")
                                                        .isNull())
                                                /* Description */
                                                {
                                                    descRec
                                                            = descRec + rd.stringValue("Description") + " ";
                                                }
                                                
                                                // Receipt amounts are converted with the invoice
                                                // rate, like the travel line itself.
                                                double price1Rec
                                                        = rd.doubleValue("Amount") * exchangeRate.doubleValue();
                                                
                                                // After both loops the travel line's EUR becomes its
                                                // own amount minus all sub-lines, e.g. 500.0 with a
                                                // 120.0 drive and an 80.0 receipt leaves 300.0.
                                                reduceSum
                                                        += price1Rec;
                                                
                                                Document reportLineCostRec
                                                        = application.create(
                                                                chartDocumentCostType);
                                                reportLineCostRec.setValue(
                                                        "Cost",
                                                        " - "
                                                                + application.getCaption(
                                                                        rd.createDocumentLink(),
                                                                        true));
                                                reportLineCostRec.setValue(
                                                        "Project",
                                                        rd.getValue("Project"));
                                                reportLineCostRec.setValue(
                                                        "Description", descRec);
                                                reportLineCostRec.setValue(
                                                        "NumberItem", 1.0);
                                                reportLineCostRec.setValue(
                                                        "EUR",
                                                        price1Rec);
                                                
                                                if (secondCurrency) {
                                                    try {
                                                        price2 = moneyExchange.convert(
                                                                price1Rec,
                                                                fromCurrency,
                                                                toCurrency,
                                                                new DateTime());
                                                        reportLineCostRec.setValue(
                                                                toCurrency,
                                                                price2);
                                                    } catch (
                                                            NoExchangeRateException ex12) {
                                                        application.log(ex12);
                                                    }
                                                    
                                                }
                                                costs.addDocument(
                                                        reportLineCostRec);
                                            }
                                        } catch (DatastoreException ex) {
                                            application.log(ex);
                                        } catch (AccessException ex) {
                                            application.log(ex);
                                        }
                                    } /* Loop over receipts */
                                    
                                    /* Reduce amount */
                                    reportLineCost.setValue(
                                            "EUR", reportLineCost.doubleValue(
                                                    "EUR")
                                            - reduceSum);
                                } /* Travel as block */
                            } /* Output format OpenOffice */
                        }
                    } /* Source not yet occurred */
                } else {
                    /* Invoice line without source */
                    Document reportLineCost
                            = application.create(chartDocumentCostType);
                    // A line whose source could not be loaded is never checked for duplicates.
                    // Each one becomes a cost position with the invoice's project and no Cost
                    // caption or date.
                    reportLineCost.setValue(
                            "Project", project != null ? project.createDocumentLink() : null);
                    
                    // Quantity and description come from the invoice line itself.
                    number = ltDoc.stringValue("Hours");
                    desc = ltDoc.stringValue("Description");
                    
                    /* External amount of the line */
                    price1 = getExternalPrice(ltDoc, exchangeRate);
                    
                    // Only Description, NumberItem, EUR and Project are set on this kind of line.
                    reportLineCost.setValue("Description", desc);
                    reportLineCost.setValue("NumberItem", number);
                    reportLineCost.setValue("EUR", price1);
                    
                    // Same second-currency conversion as for cost positions with a source.
                    if (secondCurrency) {
                        try {
                            price2
                                    = moneyExchange.convert(
                                            price1,
                                            fromCurrency,
                                            toCurrency,
                                            new DateTime());
                            reportLineCost.setValue(toCurrency, price2);
                        } catch (NoExchangeRateException ex13) {
                            application.log(ex13);
                        }
                    }
                    // The line is added in the order of the invoice lines.
                    costs.addDocument(reportLineCost);
                } /* Source */
            } /* Loop over invoice lines */
            
            /* Sort time trackings by date */
            Sorting sorting = new Sorting();
            // Trackings from all jobs of this invoice are ordered by Date only, so detail lines of
            // different jobs are interleaved by date, not grouped by job.
            sorting.sort("Date", true);
            // The comparator is built for this application and sorts allTrackings itself.
            allTrackings.sort(sorting.getComparator(application));
            
            /* Load general customizing from database */
            Document projectileConfig
                    = projectile.getCustomization("Projectile");
            
            /* Show trackings without assessable time? */
            boolean showZeroTimeTrackings = false;
            // The option applies only when the customizing exists and ChargeJobs holds a value; a
            // missing or null value keeps zero-time trackings hidden.
            if (projectileConfig != null
                    && projectileConfig.hasValue("ChargeJobs")
                    && !projectileConfig.getValue("ChargeJobs").isNull()) {
                String value = projectileConfig.stringValue("ChargeJobs");
                
                // Only the string 2 switches on the listing of trackings with tracked but no
                // assessable time.
                if (value.equals("2"))
                    showZeroTimeTrackings = true;
            }
            
            /* Run over all time trackings */
            /* Cache price computation results */
            ComputationCache recalculateCache
                    = ComputationCache.getInstance(application);
            // The cache is handed to every ExternalJobPricing call below, so repeated price
            // computations for the same job can be reused.
            Collection<TimeTracking> timeTrackingUtils = TimeTracking.getTimeTrackings(
                    allTrackings);
            // One detail line per TrackingTime wrapper. Its first time bit supplies the Job and
            // the Date.
            for (TimeTracking ttUtil : timeTrackingUtils) {
                Document tracking = ttUtil.getTimeBit(0);
                
                /* Which job do the times belong to? */
                DocumentLink jobLink = tracking.documentLinkValue("Job");
                // The job is read without access control, like the trackings that led to it.
                jobLink.setAccessControl(false);
                /* Get the key */
                String jobKey = null;
                try {
                    // On DataNotFoundException the failure is logged and jobKey stays null.
                    jobKey = Links.getFirstKey(application, jobLink);
                } catch (DataNotFoundException ex) {
                    application.log(ex);
                }
                /* Get job document */
                Document jobDoc = null;
                // A DatastoreException is logged; an AccessException is ignored without a log
                // entry.
                try {
                    jobDoc = application.getDocument(jobLink);
                } catch (DatastoreException ex) {
                    application.log(ex);
                } catch (AccessException ex) {
                }
                
                /* Detail line for this tracking */
                Document detailLine
                        = application.create(chartDocumentDetailType);
                // The detail line is created and dated before the filter below decides whether it
                // is kept.
                detailLine.setValue("Date", tracking.dateValue("Date"));
                
                // Collects the notes of billed periods only, one per line.
                String noteString = "";
                double assessableTime = 0.0d;
                double trackedTime = 0.0d;
                // Sums over all periods; e.g. two billed periods with notes A and B give the note
                // text A, newline, B, newline.
                int max = ttUtil.getPeriodCount();
                for (int periodIndex = 0; periodIndex < max; periodIndex++) {
                    double periodAssTime = ttUtil.getAssessableTime(periodIndex);
                    assessableTime += periodAssTime;
                    trackedTime += ttUtil.getPeriodTime(periodIndex);
                    
                    /* Display note only if billed time */
                    if (periodAssTime > 0) {
                        String periodNote = ttUtil.getNote(periodIndex);
                        // A billed period without a note still adds an empty line to the note
                        // text.
                        if (periodNote == null)
                            periodNote = "";
                        noteString += periodNote + "\n";
                    }
                }
                
                // Same rounding choice as in the sum pass, applied here to the whole tracking.
                if (projectileSettings.getRoundTimesToBeBilled())
                /* Round the time */
                {
                    assessableTime = Value.round(
                            assessableTime,
                            2);
                } else if (projectileSettings.getCalculateWithManDays()) {
                    /* Keep higher precision when calculating with man days */
                    assessableTime = Value.round(
                            assessableTime,
                            6);
                }
                
                /* Sum up hours for the same job */
                Double add = (Double) additionHT.get(jobKey);
                // Adds any value stored for this job key to the tracking's assessable time.
                if (add != null)
                    assessableTime += add.doubleValue();
                
                /* Display only times which are greater than zero */
                if (assessableTime > 0
                        || (showZeroTimeTrackings && trackedTime > 0)) {
                    // A line is kept when it has assessable time, or when ChargeJobs enables
                    // zero-time lines and it has tracked time. Dropped trackings still count in
                    // the sum line's TrackedTimeHours.
                    detailLine.setValue("Hours", assessableTime);
                    detailLine.setValue("TrackedTimeHours", trackedTime);
                    // Project, Occupation and Employee are read from the job, not from the
                    // tracking.
                    detailLine.setValue("Project", jobDoc.getValue("Project"));
                    // The job link stored here is the one with access control switched off above.
                    detailLine.setValue("Job", jobLink);
                    detailLine.setValue("Occupation", jobDoc.getValue("Occupation"));
                    detailLine.setValue("Employee", jobDoc.getValue("Employee"));
                    detailLine.setValue("Note", noteString);
                    
                    /* Calculate unit price of the job */
                    if (detailLine.hasValue("Price")
                            && detailLine.hasValue("TotalPrice")) {
                        // Only reached when the line has both Price and TotalPrice, which
                        // createSessionTemplates adds when the InvoiceHeader template has a
                        // ShowPriceInReport property.
                        double externalPrice = 0.0d;
                        double totalPrice = 0.0d;
                        // The price stays 0.0 if the lookup throws, which makes both price columns
                        // 0.0.
                        try {
                            /* Has job booked extra? */
                            if (jobPositions.containsKey(jobLink)) {
                                // A job billed on this invoice uses the UnitPrice of its invoice
                                // line. Other jobs get the external price computed for the
                                // tracking date.
                                Document position = jobPositions.get(jobLink);
                                externalPrice
                                        = position.doubleValue("UnitPrice");
                            } else
                                externalPrice
                                        = ExternalJobPricing.getExternalPrice(
                                                jobDoc,
                                                projectile.getSettings(),
                                                tracking.dateValue("Date"),
                                                recalculateCache,
                                                false);
                        } catch (DatastoreException ex) {
                            // On failure externalPrice keeps 0.0 and the totals below become 0.0
                            // as well.
                            application.log(ex);
                        }
                        
                        /* Round per period or calculate exactly */
                        if (projectileSettings.getRoundCostsToBeBilled()) {
                            // With cost rounding, each period's unrounded assessable time is
                            // priced and rounded to cents before adding. For example, periods of
                            // 0.333 h at 10.0 give 3.33 + 3.33 = 6.66, while exact calculation
                            // with a rounded total of 0.67 h gives 6.7.
                            double periodAssTime;
                            for (int periodIndex = 0;
                            periodIndex < max;
                            periodIndex++) {
                                periodAssTime = ttUtil.getAssessableTime(
                                        periodIndex);
                                
                                totalPrice
                                        += Value.round(
                                                periodAssTime * externalPrice,
                                                2);
                                
                            }
                        } else {
                            // Exact mode uses the rounded tracking total, including any added
                            // value, times the unit price.
                            totalPrice = assessableTime * externalPrice;
                        }
                        
                        // Both prices are computed in the source currency and converted with the
                        // invoice rate only at the end.
                        detailLine.setValue(
                                "Price",
                                externalPrice * exchangeRate.doubleValue());
                        detailLine.setValue(
                                "TotalPrice",
                                totalPrice * exchangeRate.doubleValue());
                    }
                    
                    // Only kept lines reach the detail report.
                    detailedTimes.addDocument(detailLine);
                }
            } /* Loop over all trackings */
        } /* Loop over all invoices */
        
        // The same three collections that were filled for every invoice.
        return result;
    }
    
    /**
     *@param invoiceDoc Invoice to get exchange rate
     *@param project Project for reset exchange rate
     *@param reportCurrency Currency of report
     *@return Exchange rate
     */
    private Double getExchangeRate(
            Document invoiceDoc,
            Document project,
            DocumentLink reportCurrency) {
        
        /* Original rate */
        Double exchangeRate = null;
        
        /* To exchange money */
        MoneyExchange moneyExchange = projectile.getMoneyExchange();
        
        /* Calculate the exchange rate */
        /* Use global project exchange rate */
        if (project != null && !project.getValue("Rate").isNull()) {
            // A project Rate takes precedence over an invoice Rate, e.g. project Rate 1.2 gives
            // 1.2 unless a report currency triggers the conversion below.
            exchangeRate = new Double(project.doubleValue("Rate"));
        }
        
        /* Use exchange rate written in invoice */
        if (exchangeRate == null && !invoiceDoc.getValue("Rate").isNull()) {
            // An invoice Rate is used only when the project has none or there is no project.
            exchangeRate = new Double(invoiceDoc.doubleValue("Rate"));
        }
        
        /* Use currency written in invoice */
        if (exchangeRate == null || reportCurrency != null) {
            // Runs when no stored rate was found, or whenever a report currency is set; on success
            // it overwrites a stored rate. Converting 1.0 from the invoice currency into the
            // target currency at a new DateTime gives the rate itself.
            String sourcePrintConstant
                    = MoneyField.getCurrency(application, invoiceDoc);
            // The target is the report currency's constant, or the invoice project's currency when
            // no report currency is set.
            String targetPrintConstant
                    = getCurrency(invoiceDoc, reportCurrency);
            try {
                exchangeRate
                        = new Double(
                                moneyExchange.convert(
                                        1.0,
                                        sourcePrintConstant,
                                        targetPrintConstant,
                                        new DateTime()));
            } catch (NoExchangeRateException ex) {
                // On a missing rate the stored project or invoice rate is kept; without one the
                // fallback below gives 1.0.
                application.log(ex);
            }
        }
        
        /* Fallback */
        if (exchangeRate == null)
            exchangeRate = new Double(1.0d);
        
        // Never null here: at worst 1.0, which leaves amounts unchanged.
        return exchangeRate;
    }

    /**
     *@param invoices Invoices to print header for
     *@param customer Customer of invoice
     *@param displayType Format of report
     *@return Header for chart
     */
    public TokenStream createHeader(
            CollectionDocument invoices,
            Document customer,
            OutputFormat displayType) {
        // Returns a new stream each call, so every report or project section gets its own header
        // object.
        TokenStream stream = new TokenStream();
        // One centered column: empty lines, the title and the customer line are stacked
        // vertically.
        Table headerInfo = new Table(1);
        headerInfo.setAlign((byte) 1); /* Center */
        
        try {
            // The table is opened first and closed last, with the configured number of empty lines
            // written first. A FormatterException anywhere is logged and the partly written stream
            // is returned.
            stream.write(headerInfo);
            
            /* Leave lines at from of report */
            for (int i = 0; i < settings.getReportTimeSheetEmptyLinesFromTop(); i++)
                stream.write(new SimpleCell(""));
            
            /* Names of invoice */
            String invoiceNames = "";
            // Names are joined with a comma and space, e.g. three invoices give A, B, C. With the
            // KHK option, an invoice without KHKInvoiceId adds no name but still gets a separator.
            for (int i = 0; i < invoices.getDocumentCount(); i++) {
                Document invoiceDoc = invoices.getDocument(i);
                /* Use KHK invoice id here */
                if (settings.getTakeKHKField()) {
                    if (!invoiceDoc.getValue("KHKInvoiceId").isNull())
                        invoiceNames
                                += invoiceDoc.stringValue("KHKInvoiceId");
                } else
                    invoiceNames
                            += invoiceDoc.getDisplayName(false);
                
                if (i < invoices.getDocumentCount() - 1)
                    invoiceNames += ", ";
            }
            // Caption keys are looked up in the Chart category, under the English language set by
            // evaluate.
            String titleText
                    = application.getCaption("Chart", "Proofs for sercives provided for");
            titleText
                    += " " + application.getCaption("Chart", "Invoice") + " " + invoiceNames;
            // The title cell is named TitleText and printed bold at 12 points.
            SimpleCell cell = new SimpleCell("TitleText", titleText);
            cell.setFontSize((float) 12.0);
            cell.setBold(true);
            stream.write(cell);
            
            // A null customer leaves the name empty after the caption.
            String customerCaption = "";
            if (customer != null)
                customerCaption = customer.getDisplayName(false);
            
            cell
                    = new SimpleCell(
                            "CustomerCategoryCaption",
                            application.getCaption("Value.Category", "Customer")
                            + ": " + customerCaption);
            cell.setFontSize((float) 12.0);
            stream.write(cell);
            
            // Closes the table opened at the start of the stream.
            stream.close(headerInfo);
        } catch (FormatterException ex) {
            application.log(ex);
        }
        // Callers either append the report definition's own header into this stream or use it
        // alone.
        return stream;
    }

    /**
     *@param invoices Invoice to print net amount in the footer
     *@param outputFormat Format for output
     *@param reportCurrency Report currency
     *@return Footer
     */
    public TokenStream createFooter(
            CollectionDocument invoices,
            OutputFormat outputFormat,
            DocumentLink reportCurrency) {
        // The stream holds the net amount caption and the value in a two-column, centered table.
        TokenStream stream = new TokenStream();
        Table footerInfo = new Table(2);
        footerInfo.setAlign((byte) 1); /* Center */
        
        // Sum of all invoices' net amounts, in the report currency where the invoice rate applies.
        double sumNet = 0.0d;
        
        /* Default currency */
        String currency = MoneyField.getCurrency(application, reportCurrency);
        
        // A FormatterException is logged and the partly written stream is still returned.
        try {
            stream.write(footerInfo);
            
            // Each invoice adds InvoiceAmount2 as stored when that field exists, otherwise
            // InvoiceAmount times its rate, e.g. 1000.0 at 1.1 plus 500.0 at 1.0 gives 1600.0. The
            // currency label is the one getCurrency picks for the last invoice.
            for (int i = 0; i < invoices.getDocumentCount(); i++) {
                Document invoiceDoc = invoices.getDocument(i);
                
                /* To get the project of the invoice (do not fail here, if not found) */
                Document project = null;
                try {
                    // Any failure to follow the Project link is swallowed, and getExchangeRate
                    // then works without a project rate.
                    project = invoiceDoc.followLink("Project", false);
                } catch (Exception ex) {
                }
                
                /* Calculate the exchange rate */
                Double exchangeRate
                        = getExchangeRate(invoiceDoc, project, reportCurrency);
                
                /* In secondary currency present? */
                if (invoiceDoc.hasValue("InvoiceAmount2"))
                    sumNet += invoiceDoc.doubleValue("InvoiceAmount2");
                else
                    sumNet += invoiceDoc.doubleValue("InvoiceAmount") * exchangeRate;
                
                /* Take last currency for summary ;-) */
                currency = getCurrency(invoiceDoc, reportCurrency);
            }
            
            // The caption cell is printed bold at 12 points, next to the value cell.
            SimpleCell cell
                    = new SimpleCell(
                            "NETAMOUNT", application.getCaption("Chart", "NetAmount") + ":");
            cell.setFontSize((float) 12.0);
            cell.setBold(true);
            stream.write(cell);
            
            // Printed with two decimals.
            String netAmountStr = StringUtils.printPrecision(sumNet, 2);
            // OpenOffice output gets the bare number; other formats add the currency print
            // constant after a space.
            if (outputFormat != OutputFormat.OPENOFFICE)
                netAmountStr += " " + currency;
            
            cell = new SimpleCell("NetAmount", netAmountStr);
            cell.setFontSize((float) 12.0);
            stream.write(cell);
            
            // Closes the two-column table opened at the start.
            stream.close(footerInfo);
        } catch (FormatterException ex) {
            application.log(ex);
        }
        
        // The caller writes the report's existing footer into this stream before it is set as the
        // report footer.
        return stream;
    }

    /**
     *@param definition Report definition
     *@param reportData Report data, already sorted
     *@param format Format of report
     *@param urlBase Base URL
     *@param compoundReport Report for costs
     *@return Reports grouped according parent project
     */
    private Map groupLinesAccordingProject(
            ReportDefinition definition,
            CollectionDocument reportData,
            OutputFormat format,
            String urlBase,
            CompoundReport compoundReport) {
        // Maps project values to their grouping project for this call only, so each of the three
        // calls from evaluate starts with an empty cache.
        Map cacheMap = new HashMap();
        
        // Overwritten with each line's type, so the titles follow the last line's type. With empty
        // data no title is built and an empty map is returned.
        String lineType = ReportTimeSheetEnglishCS.chartDocumentType;
        
        /* Run over lines and collect them according project */
        SortedMap<Value, CollectionDocument> projectTimesMap = new TreeMap<>();
        // Lines keep their input order within each project group.
        for (int i = 0; i < reportData.getDocumentCount(); i++) {
            Document lineDoc = reportData.getDocument(i);
            lineType = lineDoc.getType();
            
            Value projectValue = lineDoc.getValue("Project");
            // Lines of child projects are grouped under the project found by getGroupingProject,
            // not under their own project.
            Value groupingValue = getGroupingProject(projectValue, cacheMap);
            
            /* Container according which project we are looking at */
            CollectionDocument projectTimes = new CollectionDocument(application);
            // An existing group for the key is reused and the line is appended to it.
            if (projectTimesMap.containsKey(groupingValue))
                projectTimes = projectTimesMap.get(
                        groupingValue);
            projectTimes.addDocument(lineDoc);
            
            /* Store again */
            projectTimesMap.put(groupingValue, projectTimes);
        }
        
        /* Now create new report definitions for the new items */
        ReportDefinition[] subReports
                = new ReportDefinition[projectTimesMap.size()];
        int defIndex = 0;
        // The definitions are indexed in the TreeMap's key order. The second loop walks the same
        // keys in the same order, so defIndex pairs each definition with its group.
        for (Value value : projectTimesMap.keySet()) {
            // Each project gets its own definition, rebuilt from the passed definition's document
            // form, so each can carry its own title.
            subReports[defIndex]
                    = new ReportDefinition(definition.toDocument(application));
            
            /* Make title */
            String title = "";
            // The base title depends on the line type, using the same captions evaluate sets for
            // the three reports.
            if (lineType.equals(ReportTimeSheetEnglishCS.chartDocumentType))
                title
                        = application.getCaption("Document", "Sum proofs");
            else if (lineType.equals(
                    ReportTimeSheetEnglishCS.chartDocumentDetailType))
                title
                        = application.getCaption("Document", "Detailed proofs");
            else if (lineType.equals(
                    ReportTimeSheetEnglishCS.chartDocumentCostType))
                title
                        = application.getCaption("Document", "Positions");
            
            /* Get caption of project */
            title += " " + application.getCaption(value.documentLinkValue());
            // The title is the base caption, a space and the project's caption, e.g. Positions
            // followed by the project name.
            subReports[defIndex].setTitle(title);
            defIndex++;
        }
        
        /* Make formating report per project */
        defIndex = 0;
        // Sorted by project value like the input map; evaluate later merges the keys of all three
        // results into one ordered set.
        SortedMap<Value, FormatingReport> projectReportsMap = new TreeMap<>();
        for (Value value : projectTimesMap.keySet()) {
            /* Get data according project */
            CollectionDocument data = projectTimesMap.get(
                    value);
            
            /* Make report */
            FormatingReport reportDetail;
            try {
                // Chart parameters are not passed here, unlike the ungrouped reports in evaluate,
                // which get parameters.
                reportDetail
                        = (FormatingReport) Report.createReport(
                                subReports[defIndex],
                                data,
                                format,
                                urlBase,
                                null);
                /* Store per project */
                projectReportsMap.put(value, reportDetail);
            } catch (ParseException ex) {
                // A group whose report cannot be parsed is logged and left out of the result, and
                // defIndex still advances so the pairing stays aligned.
                application.log(ex);
            }
            defIndex++;
        }
        
        // Keys are grouping project values, values the formatted report for that group.
        return projectReportsMap;
    }

    /**
     *@param projectValue Value document link of current child or parent
     *@param cacheMap Cache map to find model
     *@return Value of parent project
     */
    private Value getGroupingProject(Value projectValue, Map cacheMap) {
        /* Document found up? */
        if (cacheMap.containsKey(projectValue))
            return (Value) cacheMap.get(projectValue);
        
        /* Get the real document with parent project */
        DocumentLink link = projectValue.documentLinkValue();
        // A value that yields no link is its own group and is returned uncached.
        if (link != null) {
            // Parent lookups run without access control, so the hierarchy can be climbed past
            // projects the user cannot open.
            link.setAccessControl(false);
            try {
                // Loads the project to read its ParentProject and TopProject fields.
                Document projectDoc = application.getDocument(link);
                // A project without a parent is its own group and is cached under itself.
                if (projectDoc.getValue("ParentProject").isNull()) {
                    cacheMap.put(projectValue, projectValue);
                    return projectValue;
                }
                
                /* Do not run recursively */
                if (projectDoc.getValue("ParentProject").compareTo(
                        (byte) 0,
                        projectDoc.getValue("TopProject"))) {
                    /* Take it here */
                    cacheMap.put(projectValue, projectValue);
                    // When compareTo with mode 0 holds between ParentProject and TopProject, the
                    // project itself is the group. For example, with C under B under top project
                    // A, starting at C leads to B, whose parent is A, so C groups under B.
                    return projectValue;
                } else { /* Search recursively */
                    // Climbs one level and repeats the checks on the parent; only the value where
                    // the climb stops is put into the cache.
                    Value parentValue = projectDoc.getValue("ParentProject");
                    return getGroupingProject(parentValue, cacheMap);
                }
            } catch (AccessException ex) {
                /* Not able to get this project -> take it as it is given */
                return projectValue;
            } catch (DatastoreException ex) {
                // A datastore failure is logged and the value is used as its own group, like an
                // access failure.
                application.log(ex);
                return projectValue;
            }
        }
        
        // Reached only when no link could be taken from the value.
        return projectValue;
    }

    /**
     *@param document Documents to get currency
     *@param reportCurrency Currency of report
     *@return Print constant of the currency
     */
    private String getCurrency(Document document, DocumentLink reportCurrency) {
        /* Default: take currency of report definition */
        String currency = MoneyField.getCurrency(application, reportCurrency);
        
        // The project's currency is consulted only without a report currency, and only when the
        // document has a non-null Project. Otherwise the value from MoneyField.getCurrency for the
        // report currency link stays.
        if (reportCurrency == null && document != null) {
            try {
                /* Take from project */
                if (document.hasValue("Project")
                        && !document.getValue("Project").isNull()) {
                    // The project is followed with false as the second argument, the same as every
                    // other followLink call here.
                    Document project
                            = document.followLink("Project", false);
                    // A project without Currency leaves the default untouched.
                    if (project.hasValue("Currency")
                            && !project.getValue("Currency").isNull()) {
                        Document pc = project.followLink("Currency", false);
                        // Only a non-empty PrintConstant on the currency document replaces the
                        // default.
                        if (pc.hasValue("PrintConstant")
                                && !pc.getValue("PrintConstant").isNull())
                            currency
                                    = pc.getValue("PrintConstant").stringValue();
                    }
                }
            } catch (DataNotFoundException ex) {
                // A missing project or currency is logged and the default is returned.
                application.log(ex);
            } catch (AccessException ex) {
                application.log(ex);
            }
        }
        // Used both as a column caption and as a currency code in getExchangeRate.
        return currency;
    }

    /**
     *@param line Line with external costs
     *@param exchangeRate Exchange rate to get real price
     *@return Line amount
     */
    private double getExternalPrice(Document line, double exchangeRate) {
        // A set AmountExternal2 is returned as it is, without the rate. Otherwise AmountExternal
        // times the rate is returned, e.g. 200.0 at rate 1.5 gives 300.0.
        if (line.hasValue("AmountExternal2")
                && !line.getValue("AmountExternal2").isNull())
            return line.doubleValue("AmountExternal2");
        else
            return line.doubleValue("AmountExternal") * exchangeRate;
    }

    /**
     * Registers this class in the AssessmentChart group under the sum-line type name.
     */
    @Override
    public void registerChart() {
        /* Register chart in package kernel  */
        ChartRegistry.registerChart(
                "AssessmentChart", chartDocumentType, this
                        .getClass());
    }

    /**
     *@return Type of chart. It can be a normal chart, a customer invoice or a supplier
     *        invoice
     */
    public byte getType() {
        /* Type: invoice chart  */
        return 2;
    }

    /**
     *@return Sample templates to be proposed to the user
     */
    @Override
    public DocumentTemplate[] createReportSamples() {
        // Same order as the report slots in evaluate: sums, details, costs.
        DocumentTemplate[] samples = new DocumentTemplate[3];
        samples[0] = application.getTemplate(chartDocumentType);
        samples[1] = application.getTemplate(chartDocumentDetailType);
        samples[2] = application.getTemplate(chartDocumentCostType);
        return samples;
    }

    /**
     *@return True, so that the user can personalize
     */
    @Override
    public boolean isDesigneableReport() {
        // Lets users personalize the three report definitions.
        return true;
    }

    /**
     *@param application Application to get information for template
     */
    @Override
    public void createSessionTemplates(Application application) {
        // The local secondCurrency and projectile shadow the fields, so this method relies only on
        // the passed application.
        boolean secondCurrency = false;
        // Enables the Price and TotalPrice detail columns, which fillReportDocuments fills only
        // when they exist.
        boolean addPrices = false;
        
        // Only the presence of the ShowPriceInReport property counts, not its value.
        DocumentTemplate invDocumentTemplate = application.getTemplate(
                "InvoiceHeader");
        // Supplies the secondary currency whose print constant may name an extra cost column.
        Projectile projectile = application.getComponentOfType(
                Projectile.class);
        
        /* Second currency? */
        if (application.hasSystemProperty("ShowSecondCurrency")) {
            if (!application.getSystemProperty("ShowSecondCurrency").isNull())
                secondCurrency = application.getSystemProperty("ShowSecondCurrency").booleanValue();
        }
        
        /* Show also prices in report taking current ones */
        if (invDocumentTemplate.getProperty("ShowPriceInReport") != null)
            addPrices = true;
        
        /* Calculate template from document */
        DocumentHelper dh = new DocumentHelper();
        // Each put adds one field spec in key=value form; the first line names the document type
        // the template is built for.
        dh.put("DocumentType=" + ReportTimeSheetEnglishCS.chartDocumentType);
        dh.put(
                "FieldName=Project IsKey=0 Type=DOCUMENT_LINK "
                        + "AllowedDocumentType=Project Descriptive=0");
        dh.put(
                "FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job "
                        + "Descriptive=0");
        // Tracked time is stored on sum lines but hidden by default.
        dh.put(
                "FieldName=TrackedTimeHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 Visible=0");
        // Hours is shown under the Hours1 caption.
        dh.put(
                "FieldName=Hours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 Caption=Hours1");
        dh.put("FieldName=UnitPrice Type=FLOAT SubType=MONEY");
        dh.put(
                "FieldName=Occupation IsKey=0 Type=DOCUMENT_LINK "
                        + "AllowedDocumentType=Occupation Descriptive=0");
        dh.put(
                "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK "
                        + "AllowedDocumentType=Employee Descriptive=0");
        dh.put(
                "FieldName=Customer IsKey=0 Type=DOCUMENT_LINK "
                        + "AllowedDocumentType=Customer Descriptive=0");
        dh.put(
                "FieldName=CostTotal Type=FLOAT SubType=DURATION");
        // Turned into a chart template and registered below under Default.
        Document template = dh.getDocument(application);
        
        // All three templates are registered under the same Default name, one per document type.
        Templates.addSessionTemplate(
                application,
                "Default",
                createChartTemplate(template));
        
        // Detail template: date, hours, optional prices, project, job, occupation, employee and
        // note.
        DocumentHelper dh2 = new DocumentHelper();
        dh2.put("DocumentType=" + ReportTimeSheetEnglishCS.chartDocumentDetailType);
        dh2.put(
                "FieldName=Date IsKey=0 Type=DATE Descriptive=0");
        dh2.put(
                "FieldName=Hours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 Caption=Hours1");
        dh2.put(
                "FieldName=TrackedTimeHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 Visible=0");
        // These two fields are what the Price and TotalPrice check in fillReportDocuments looks
        // for.
        if (addPrices) {
            dh2.put(
                    "FieldName=Price IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 ");
            dh2.put(
                    "FieldName=TotalPrice IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 ");
        }
        dh2.put(
                "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0");
        dh2.put(
                "FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job Descriptive=0");
        dh2.put(
                "FieldName=Occupation IsKey=0 Type=DOCUMENT_LINK "
                        + "AllowedDocumentType=Occupation Descriptive=0");
        dh2.put(
                "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK "
                        + "AllowedDocumentType=Employee Descriptive=0");
        // Holds the collected period notes, one per line.
        dh2.put("FieldName=Note IsKey=0 Type=STRING Descriptive=0");
        // Built and registered the same way as the sum template.
        Document template2 = dh2.getDocument(application);
        Templates.addSessionTemplate(
                application,
                "Default",
                createChartTemplate(template2));
        
        // Read from the local projectile, the component found in the passed application.
        String toCurrency
                = projectile.getSecondaryCurrency().getPrintConstant();
        
        DocumentHelper dh3 = new DocumentHelper();
        // Cost template: caption, project, description, quantity, the amount in the report
        // currency and an optional second-currency column.
        dh3.put("DocumentType=" + ReportTimeSheetEnglishCS.chartDocumentCostType);
        dh3.put("FieldName=Cost IsKey=0 Type=STRING Descriptive=0");
        dh3.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0");
        dh3.put("FieldName=Description IsKey=0 Type=STRING Descriptive=0");
        dh3.put("FieldName=NumberItem IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
        // The EUR field name is fixed; evaluate changes only its caption to the actual report
        // currency.
        dh3.put("FieldName=EUR IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
        // The extra column is named after the secondary currency's print constant. It is skipped
        // when that constant is EUR, so it does not clash with the EUR field.
        if (secondCurrency && !J.equal(toCurrency, "EUR")) {
            dh3.put("FieldName=" + toCurrency + " IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
        }
        // The last of the three session templates, built like the other two.
        Document template3 = dh3.getDocument(application);
        Templates.addSessionTemplate(
                application,
                "Default",
                createChartTemplate(template3));
    }

    /**
     * Nothing is registered globally; the three templates exist only as session templates from
     * createSessionTemplates.
     */
    @Override
    public void createGlobalTemplates() {
    }
}
