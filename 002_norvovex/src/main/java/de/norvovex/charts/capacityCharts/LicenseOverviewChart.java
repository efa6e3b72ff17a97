/*
 * Produces a tabular report of licenses that are not inactive and overlap the requested period.
 * evaluate reads the Start, End, Inputdata and Display parameters and queries the licenses. For
 * each license it loads the products and modules and sums module hours per module name into a
 * LicenseInfo. Licenses that have modules are sorted by customer and license description, and each
 * becomes one row of a collection document whose columns come from createTemplate: four text
 * fields plus one integer column per module name. StandardReport renders the rows with summed
 * module columns, and the generated files are added to the ChartResult.
 */
package de.norvovex.charts.capacityCharts;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.Aggregator;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.charts.AbstractReportBasedChart;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class LicenseOverviewChart extends AbstractReportBasedChart {
    /**
     * Used as the document type of the generated rows, the report name and the key for the
     * template sample.
     */
    private static final String chartDocumentType = "LicenseOverviewChart";

    public LicenseOverviewChart() {
        super();
    }

    /**
     * Creates a new LicenseOverviewChart.
     *
     * @param application - the application
     */
    public LicenseOverviewChart(Application application) {
        super(application, chartDocumentType);
    }


    /**
     * Field names are module names with spaces already replaced; nameCaptionsMap restores the
     * readable captions, applied only to fields the template actually has. The template is also
     * registered as the session template "Default".
     */
    public DocumentTemplate createTemplate(Collection<String> names, Map<String, String> nameCaptionsMap, Application application) {
        DocumentHelper dh = new DocumentHelper();
        dh.put("DocumentType=" + chartDocumentType);
        dh.put("FieldName=Customer IsKey=0 Type=STRING");
        dh.put("FieldName=Country IsKey=0 Type=STRING");
        dh.put("FieldName=License IsKey=0 Type=STRING");
        dh.put("FieldName=Type IsKey=0 Type=STRING");

        for (String name : names) {
            // Module columns follow the order of names, which is the order in which modules were
            // first seen.
            dh.put("FieldName=" + name + " IsKey=0 Type=INTEGER");
        }

        Document template = dh.getDocument(application);
        DocumentTemplate docTemplate = createChartTemplate(template);
        Templates.addSessionTemplate(application, "Default", docTemplate);

        for (String name : nameCaptionsMap.keySet()) {
            if (docTemplate.hasValue(name)) {
                docTemplate.getField(name).setProperty("Caption", nameCaptionsMap.get(name));
            }
        }

        return docTemplate;
    }


    public boolean evaluate(Document parameters, ChartResult result) {

        /*
         * parameter evaluation
         */
        DateTime start = null;
        DateTime end = null;
        if (!parameters.getValue("Start").isNull()) {
            start = parameters.dateValue("Start");
        }
        if (!parameters.getValue("End").isNull()) {
            end = parameters.dateValue("End");
        }
        ValueList moduleHeads = new ValueList();
        for (Value value : parameters.collectionValue("Inputdata")) {
            // Only ModuleHead links are kept; when none are given, no product filter applies.
            if (value.documentLinkValue().getType().equals("ModuleHead")) {
                moduleHeads.add(value);
            }
        }

        /*
         * find all Licenses
         */

        Query query = Query.create(false, "Lizenz");
        query.add(Query.exp("Inactiv", "=", new Value(false)));
        CollectionDocument licenses = (CollectionDocument) application
            .perform(query);

        SortedMap<SimpleCompoundComparable, LicenseInfo> infos = new TreeMap<SimpleCompoundComparable, LicenseInfo>();
        List<String> names = new ArrayList<String>();
        Map<String, String> nameCaptionsMap = new HashMap<String, String>();
        for (Document license : licenses) {
            DateTime licenseStart = license.dateValue("StartDate");
            DateTime licenseEnd = license.dateValue("EndDate");

			/*
             * check valid start & end
			 */
            try {
                // Skips a license that starts after End or ends before Start; a missing license
                // date leaves that side unbounded, and touching boundaries still count as overlap.
                if (!(licenseStart != null && licenseStart.compare(end) > 0 || (licenseEnd != null && licenseEnd
                    .compare(start) < 0))) {
                    LicenseInfo info = new LicenseInfo(license);

                    for (Value productValue : ((ValueList) license
                        .collectionValue("LicenseProducts"))) {
                        Document licenseProduct = application
                            .load(productValue.documentLinkValue());
                        // With an empty moduleHeads list every product passes; otherwise the
                        // product's Product value must be one of the selected links.
                        if (moduleHeads.isEmpty()
                            || moduleHeads.contains(licenseProduct.getValue("Product"))) {
                            for (Value moduleValue : ((ValueList) licenseProduct.collectionValue("LicenseModules"))) {
                                Document licenseModule = application.load(moduleValue.documentLinkValue());
                                String name = licenseModule.getLinked("Module.Name").stringValue();
                                // Example: module "Time Tracking" becomes field "Time_Tracking"
                                // and keeps "Time Tracking" as its caption.
                                String nameClean = StringUtils.replace(name, " ", "_");
                                int amount = licenseModule.intValue("Hours");
                                // The same module appearing under several products of one license
                                // has its hours summed.
                                info.addModule(nameClean, amount);
                                nameCaptionsMap.put(nameClean, name);
                                if (!names.contains(nameClean)) {
                                    names.add(nameClean);
                                }
                            }
                        }
                    }
                    // Licenses that end up without modules, for example because the product filter
                    // removed every product, get no row.
                    if (!info.modules.isEmpty()) {
                        // Sorting by customer first groups rows per customer; two licenses with
                        // equal customer and description share a key, and the later one replaces
                        // the earlier.
                        SimpleCompoundComparable scc = new SimpleCompoundComparable(info.customer, info.license);
                        infos.put(scc, info);
                    }
                }
            } catch (Exception ex) {
                // A failure while handling one license is logged and only that license is dropped;
                // the loop continues with the next.
                application.log(ex);
            }
        }

        // The template is rebuilt from the collected names so the report has exactly one column
        // per module found.
        ReportDefinition reportDefinition = new StandardReport(application, chartDocumentType,
            createTemplate(names, nameCaptionsMap, application));

        reportDefinition.setSumsBold(true);
        for (ReportColumn column : reportDefinition) {
            // Only module columns are summed; the four text columns get no aggregate.
            if (names.contains(column.getFieldName())) {
                column.setAggreagate(Aggregator.Type.AGG_SUM);
            }

        }

        String customer = null;
        CollectionDocument reportData = new CollectionDocument(application);
        for (LicenseInfo info : infos.values()) {
            Document line = application.create(chartDocumentType);
            // Because rows arrive sorted by customer, Customer and Country are written only on the
            // first row of each customer group, and the following rows leave them empty.
            if (customer == null || !customer.equals(info.customer)) {
                line.setValue("Customer", info.customer);
                line.setValue("Country", info.country);
                customer = info.customer;
            }
            line.setValue("License", info.license);
            line.setValue("Type", info.type);
            // A module the license does not hold leaves that column unset for the row.
            for (Map.Entry<String, Integer> entry : info.modules.entrySet()) {
                line.setValue(entry.getKey(), entry
                    .getValue().intValue());
            }
            reportData.addDocument(line);
        }

        // generate report
        OutputFormat format = OutputFormat.DEFAULT;
        try {
            if (!parameters.getValue("Display").isNull()) {
                format = OutputFormat.forName(parameters
                    .stringValue("Display"));
                // A requested CHART display falls back to DEFAULT, and an unknown format name is
                // logged and also yields DEFAULT.
                if (format == OutputFormat.CHART) {
                    format = OutputFormat.DEFAULT;
                }

            }
        } catch (ClassNotFoundException ex) {
            application.log(ex);
            format = OutputFormat.DEFAULT;
        }

        String[] fileNames = application.getDownloadableDirectories(
            "./charts", "$charts", true);
        // The report files go into the first directory returned.
        String outputDirectory = fileNames[0];

        String urlBase = null;

        // Servlet applications supply their own URL; otherwise the ApplicationURL system property
        // is used, turned into a string by concatenation.
        if (application instanceof ServletApplication) {
            urlBase = ((ServletApplication) application).getServletURL();
        } else {
            urlBase = "" + application.getSystemProperty("ApplicationURL");
        }

        try {
            // invoke report generator
            Report report = Report.createReport(reportDefinition, reportData,
                format, urlBase, parameters);

            // The new footer is the default parameter info followed by the report's existing
            // footer, and it replaces that footer.
            TokenStream parameterInfo = new TokenStream();
            ChartUtils.createDefaultParameterInfo(this).format(application,
                parameterInfo);
            // append the existing report footer to the parameter info
            Block reportFooter = report.getReportFooter();
            if (null != reportFooter) {
                reportFooter.evaluate(null).flush(parameterInfo);
            }

            report.setReportFooter(parameterInfo);

            result.addFiles(report.generate(outputDirectory));

        } catch (ParseException ex) {
            // Every handled failure type is logged and marks the result invalid with the exception
            // message.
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
        } catch (BaseException ex) {
            application.log(ex);
            result.setValid(false);
            result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
        }


        // Returns true even when the result was marked invalid, so callers must inspect the
        // ChartResult.
        return true;
    }

    @Override
    public void registerChart() {

        // Registers the chart under the ProductChart group with the PerformLicenseOverviewChart
        // action.
        ChartRegistry.registerChart("ProductChart",
            "PerformLicenseOverviewChart", getClass());

    }

    /**
     * Non-static, so the constructor can log through the enclosing chart's application.
     */
    private class LicenseInfo {
        String customer;
        String license;
        String type;
        String country;
        Map<String, Integer> modules = new HashMap<String, Integer>();

        public LicenseInfo(Document document) {
            customer = document.getLocalizedValue("Enterprise");
            license = document.stringValue("LicenseDescription");
            type = document.getLocalizedValue("Type");
            try {

                // Country is looked up only when an enterprise link is set; a failed lookup is
                // logged and leaves country null.
                if (J.notNull(document.getValue("Enterprise"))) {
                    country = document.followLink("Enterprise", false)
                        .getLocalizedValue("Country");
                }
            } catch (DataNotFoundException e) {
                application.log(e);
            } catch (AccessException e) {
                application.log(e);
            }

        }

        public void addModule(String name, int i) {
            if (modules.containsKey(name)) {
                // Adds to the hours already recorded under this module name, e.g. 10 then 5 gives
                // 15.
                modules.put(name, (modules.get(name)) + i);
            } else {
                modules.put(name, i);
            }
        }

    }

    public byte getType() {
        return 2;
    }

    @Override
    public DocumentTemplate[] createReportSamples() {
        DocumentTemplate[] samples = new DocumentTemplate[1];
        samples[0] = application.getTemplate("LicenseOverviewChart");
        return samples;
    }

    @Override
    public boolean isDesigneableReport() {
        return false;
    }

    @Override
    public void createSessionTemplates(Application application) {
        // With no module names known yet, the session template holds only the four text columns.
        createTemplate(new ArrayList<String>(), new HashMap<String, String>(), application);
    }

    @Override
    public void createGlobalTemplates() {
    }
}
