/*
 * Builds a downloadable tabular report of billed invoice headers whose invoice date lies within
 * the Start and End parameters. evaluate queries the invoices, picks the output format, adjusts
 * the report definition, and then lets fillReportDocuments turn each invoice into one row
 * document, with a final total row. A Report then writes the files into a download directory. The
 * constructor registers the session template that defines the row fields, so that the row type
 * exists before evaluate creates rows of it.
 */
package de.norvovex.charts.invoice;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.InvoiceStatus;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * Rechnungsliste (ILV).
 * <p>
 * Die Methode {@link #evaluate(Document, ChartResult)} holt sich alle abgerechneten (Status=BILLED)
 * Rechnungskopf-Sätze (InvoiceHeader), deren Rechnungsdatum (InvoiceHeader.InvoiceDate) zwischen den
 * Parametern {@code Start} und {@code End} liegt.
 * Die Kondition Client_Consulting (true oder false) steuert die Kostenstellen: bei Beratung wird die
 * Kostenstelle um eine 0 verlängert.
 * </p>
 */

public class InvoiceListILV extends AbstractReportBasedChart {

    /**
     * Used as the report definition key, the session template's document type and the type of
     * every row document, so these three must stay in step.
     */
    private final static String chartDocumentType = "InvoiceListILV";

    // --- CONSTRUCTORS ---

    public InvoiceListILV() {
    }

    public InvoiceListILV(Application application) {
        super(application, chartDocumentType);
        // Registers the row field layout at construction, before any evaluate call creates
        // documents of this type.
        createSessionTemplates(application);
    }

    // --- METHODS ---

    public boolean evaluate(Document parameters, ChartResult result) {
        DateTime start = parameters.dateTimeValue("Start");
        DateTime end = parameters.dateTimeValue("End");

        Query query = Query.create(false, "InvoiceHeader");
        query.add(Query.exp("InvoiceStatus", "=", new Value(InvoiceStatus.BILLED.getName())));
        // Both bounds are inclusive, so invoices dated exactly on Start or on End are included.
        query.add(Query.exp("InvoiceDate", ">=", new Value(start)));
        query.add(Query.exp("InvoiceDate", "<=", new Value(end)));

        CollectionDocument invoices = application.perform(query);

        // With no matching invoices, the result is marked invalid and evaluate returns false
        // before any report work is done.
        if (invoices.getDocumentCount() == 0) {
            result.setValid(false);
            result.setErrorMessage(new LocalizedString("System", "No data found"));
            return false;
        }

        // XLS is used when Display is empty or names no known format; a CHART request is replaced
        // by DEFAULT, so Report never receives the chart format.
        OutputFormat format = OutputFormat.XLS;
        try {
            if (!parameters.getValue("Display").isNull()) {
                format = OutputFormat.forName(parameters.stringValue("Display"));
                if (format == OutputFormat.CHART)
                    format = OutputFormat.DEFAULT;
            }
        } catch (ClassNotFoundException e) {
            application.log(e);
            // Transfer to Excel if we have a problem
            format = OutputFormat.XLS;
        }

        ReportDefinition reportDefinition = getReportDefinition(chartDocumentType, parameters);
        reportDefinition.setTitle("");
        reportDefinition.setHideSpaces(true);

        // The field-name checks blank the E1 and E2 captions only when those columns sit at
        // positions 6 and 8; a definition with another column order keeps its captions.
        if(reportDefinition.get(6).getFieldName().equals("E1"))
            reportDefinition.get(6).setCaption("");
        if(reportDefinition.get(8).getFieldName().equals("E2"))
            reportDefinition.get(8).setCaption("");

        CollectionDocument reportData = fillReportDocuments(invoices);

        // The first directory returned is where the generated files are written.
        String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
        String outputDirectory = fileNames[0];
        // The servlet URL is used when running as a servlet; otherwise the ApplicationURL system
        // property is converted to a string.
        String url_base = null;
        if (application instanceof ServletApplication)
            url_base = ((ServletApplication)application).getServletURL();
        else
            url_base = "" + application.getSystemProperty("ApplicationURL");

        try {
            Report report = Report.createReport(reportDefinition, reportData, format, url_base, parameters);
            result.addFiles(report.generate(outputDirectory));
        } catch (ParseException e) {
            application.log(e);
            result.setValid(false);
            result.setErrorMessage(new LocalizedString(null, e.getMessage()));
        } catch (ApplicationException e) {
            application.log(e);
            result.setValid(false);
            result.setErrorMessage(new LocalizedString(null, e.getMessage()));
        } catch (IOException e) {
            application.log(e);
            result.setValid(false);
            result.setErrorMessage(new LocalizedString(null, e.getMessage()));
        }
        // Returns true once the report step has run, even when one of the catch blocks above
        // marked the result invalid; only the empty-query case returns false.
        return true;
    }

    /**
     * Erstellt die Dokumente (pro Report-Zeile ein Dokument) aus den abgerechneten Daten
     */
    private CollectionDocument fillReportDocuments(CollectionDocument invoices) {

        // Read once per run; it sets both the cost-center truncation length and whether a trailing
        // "0" is appended, for sender and receiver alike.
        boolean consulting = application.getConditionManager().isTrue("Client_Consulting", null, application);

        CollectionDocument result = new CollectionDocument(application);

        double amountSum=0.0;

        for (Document invoice : invoices) {
            DateTime begin = invoice.dateTimeValue("DateBegin");
            DateTime end = invoice.dateTimeValue("DateEnd");

            // Calendar.MONTH is zero-based, hence the +1 (a March date gives 3); a missing date
            // yields 0 for both year and month.
            int beginYear = begin!=null ? begin.getCalendar().get(Calendar.YEAR) : 0;
            int endYear = end!=null ? end.getCalendar().get(Calendar.YEAR) : 0;
            int beginMonth = begin!=null ? begin.getCalendar().get(Calendar.MONTH) + 1 : 0;
            int endMonth = end!=null ? end.getCalendar().get(Calendar.MONTH) + 1 : 0;

            Value place = invoice.getLinked("Project.Unit.PlaceShort");
            Value costCenter = invoice.getLinked("Project.Unit.CostCenter");
            String unitPlace = place != null ? place.stringValue() : null ;
            String unitCostCenter = costCenter != null ? costCenter.stringValue() : null;
            // Places of four or more characters are cut to their first three, e.g. "ABCD" becomes
            // "ABC"; shorter places are kept as they are.
            if (unitPlace != null && unitPlace.length() >= 4)
                unitPlace = unitPlace.substring(0, 3);
            // Consulting: "123456" is cut to "1234" and becomes "12340". Otherwise: "1234567" is
            // cut to "12345" and nothing is appended. Shorter values are kept, so consulting
            // "1234" becomes "12340".
            if (unitCostCenter != null && (consulting && unitCostCenter.length() >= 5 || !consulting && unitCostCenter.length() >= 6))
                unitCostCenter = unitCostCenter.substring(0, consulting ? 4 : 5);
            unitCostCenter = unitCostCenter + (consulting ? "0" : "");

            place = invoice.getLinked("Customer.LocationCustomer.LocationKey");
            costCenter = invoice.getLinked("Customer.CostCenterStr");
            // If either value is missing on the invoice's own customer, both are re-read from the
            // project's customer, so place and cost center come from the same path.
            if (place == null || costCenter == null) {
                place = invoice.getLinked("Project.Customer.LocationCustomer.LocationKey");
                costCenter = invoice.getLinked("Project.Customer.CostCenterStr");
            }
            String customerPlace = place != null ? place.stringValue() : null;
            String customerCostCenter = costCenter != null ? costCenter.stringValue() : null;
            if (customerPlace != null && customerPlace.length() >= 4)
                customerPlace = customerPlace.substring(0, 3);
            if (customerCostCenter != null && (consulting && customerCostCenter.length() >= 5 || !consulting && customerCostCenter.length() >= 6))
                customerCostCenter = customerCostCenter.substring(0, consulting ? 4 : 5);

            customerCostCenter = customerCostCenter + (consulting ? "0" : "");

            double amount = invoice.doubleValue("InvoiceAmount");
            // The sum uses the raw amounts, before they are formatted.
            amountSum = amountSum + amount;

            // The pattern zero-pads to twelve integer digits and two decimals, e.g. 1234.5 gives
            // "000000001234.50".
            String amountString = StringUtils.printPrecision(amount, 2, new DecimalFormat("000000000000.00"));

            Document line = application.create(chartDocumentType);
            line.setValue("InvoiceHeader", new Value(invoice));
            // Leading "0", then place, then cost center: place "ABC" with cost center "12340"
            // gives "0ABC12340".
            line.setValue("CostCenterSend", "0" + unitPlace + unitCostCenter);
            line.setValue("Lstar", "YUNBR");
            line.setValue("CostCenterReceive", "0" + customerPlace + customerCostCenter);
            line.setValue("ConfirmationReceive", "00000000000");
            line.setValue("InvoiceAmount", amountString);
            line.setValue("Start", "" + beginMonth);
            line.setValue("End", "" + endMonth);
            // Holds one year when begin and end fall in the same year; otherwise it holds both
            // years, comma-separated.
            line.setValue("Year", beginYear == endYear ? "" + beginYear : "" + beginYear + "," + endYear);
            // Embeds the DLVNumber and the raw DateBegin and DateEnd values.
            line.setValue("Text", "DLV " + invoice.getValue("DLVNumber") + ": " + invoice.getValue("DateBegin") + "-" + invoice.getValue("DateEnd"));
            result.addDocument(line);
        }
        String amountSumString = StringUtils.printPrecision(amountSum, 2, new DecimalFormat("000000000000.00"));
          // The total row sets only InvoiceAmount and is added after all invoice rows, so it is
          // always the last row.
          Document sum = application.create(chartDocumentType);
            sum.setValue("InvoiceAmount", amountSumString);
            result.addDocument(sum);
        return result;
    }

    @Override
    public void createGlobalTemplates() {
        // do nothing
    }

    @Override
    public void registerChart() {
        // Registers this class under the chart category and action name used to invoke it.
        ChartRegistry.registerChart("AssessmentChart", "PerformInvoiceListILV", getClass());
    }

    public byte getType() {
        return 2;
    }

    @Override
    public DocumentTemplate[] createReportSamples() {
        // Offers exactly one sample: the row template built in createSessionTemplates.
        DocumentTemplate[] samples = new DocumentTemplate[1];
        samples[0] = application.getTemplate(chartDocumentType);
        return samples;
    }

    @Override
    public boolean isDesigneableReport() {
        return true;
    }

    @Override
    public void createSessionTemplates(Application application) {

        DocumentHelper dh = new DocumentHelper();

        // The field order here sets the column order, which the E1 and E2 position checks in
        // evaluate depend on. The InvoiceHeader link is kept on each row but hidden. E1 and E2 are
        // never filled by fillReportDocuments.
        dh.put("DocumentType=" + chartDocumentType);
        dh.put("FieldName=InvoiceHeader Type=DOCUMENT_LINK Visible=0");
        dh.put("FieldName=CostCenterSend Type=STRING");
        dh.put("FieldName=Lstar Type=STRING");
        dh.put("FieldName=CostCenterReceive Type=STRING");
        dh.put("FieldName=ConfirmationReceive Type=STRING");
        dh.put("FieldName=InvoiceAmount Type=STRING");
        dh.put("FieldName=Start Type=STRING");
        dh.put("FieldName=E1 Type=STRING");
        dh.put("FieldName=End Type=STRING");
        dh.put("FieldName=E2 Type=STRING");
        dh.put("FieldName=Year Type=STRING");
        dh.put("FieldName=Text Type=STRING");

        Document template = dh.getDocument(application);
        // Stored as the "Default" session template, after being wrapped by createChartTemplate.
        Templates.addSessionTemplate(application, "Default", createChartTemplate(template));
    }

}
