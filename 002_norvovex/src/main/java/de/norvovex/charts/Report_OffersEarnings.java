/*
 * Builds an offers-and-earnings report from project data. evaluate takes a preselection of
 * projects from a chart filter, or queries projects with an empty ParentProject when no
 * preselection exists. fillReportDocuments turns each project that has offers which are neither
 * cancelled nor lost into one OffersEarnings row, holding summed external amounts and planned
 * effort in person-days. The rows and a stored or built-in report definition go to Report, which
 * generates the output files. getHoursPerDay converts hours to days through the employee's branch
 * calendar, and createSessionTemplates defines the row document type; the constructor runs it
 * once.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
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
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.definition.BasicReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.pmkernel.OfferStatus;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Report-based chart whose rows come from fillReportDocuments and whose row type is declared by
 * createSessionTemplates under the name returned by getTemplateName.
 */
public class Report_OffersEarnings
        extends AbstractReportBasedChart {

    /** The unique identifier for the document type used for the chart output. */
    private static final String chartDocumentType = "OffersEarnings";


    /**
     * Set only by the application-taking constructor; evaluate, fillReportDocuments,
     * getHoursPerDay, createReportSamples and createSessionTemplates all dereference it, so an
     * instance made with the no-argument constructor has it null.
     */
    private Application application;


    /**
     * Leaves the application field null, so this instance cannot evaluate until it is constructed
     * with an application.
     */
    public Report_OffersEarnings() {
    }

    public Report_OffersEarnings(Application application) {

        // The name passed here matches the chart name used in registerChart.
        super(application, "Report_OffersEarnings");

        // Must be assigned before createSessionTemplates runs below, because that method's
        // template lookup goes through the application.
        this.application = application;

        // At least once, create the template needed by the report
        createSessionTemplates(application);
    }

    /**
     * Method to generate the report output.
     *
     * @param   parameters      parameterDocument: information about the
     *                          request
     * @param   result          object to place the result of the report
     *                          generation in
     *
     * @return  boolean         true if the generation was ok
     */
    public boolean evaluate(
            Document parameters,
            ChartResult result) {

        // Needed only when a preselection exists, to reduce the preselected projects to their
        // top-level ones.
        Projectile projectile = application.getComponentOfType(Projectile.class);


        /**********************************
         * A. RETRIEVE DATA
         **********************************/


        // The filter performs a preselection of the data.
        ChartInputDataFilter filter = new ChartInputDataFilter(application,
                new ProjectStructureChartFilter(application),
                application.fullname("./config/charts/ProjectChart.xml"));

        // The map is keyed by document type; only the "Project" entry is read, and a missing entry
        // means no preselection was made.
        Map<String, CollectionDocument> data = filter.getSourceData(parameters);

        CollectionDocument projects = data.get("Project");

        if (projects == null) {

            // No pre-selection of projects made, so retrieve all top-level
            // projects

            Query q = new Query();
            q.setDocumentType("Project");
            q.add(Query.exp("ParentProject", "=", new Value("")));
            projects = application.performQuery(q);
        } else {

            // Reduces the preselected set to top projects, so every row describes a top-level
            // project whether or not a preselection was made.
            projects = projectile.getTopProjects(projects);
        }

        // Produces one row per project with at least one matching offer; projects without such
        // offers give no row, so the collection may be empty.
        CollectionDocument reportData = fillReportDocuments(projects);


        /******************************/
        // Retrieve the report definition

        // Default (fallback) value:
        Document reportDefinitionDocument = null;

        try {
            // The stored definition is looked up by key "OffersEarnings" with access control
            // switched off, so the lookup does not depend on the requesting user's rights.
            DocumentLink defiLink = new DocumentLink("Reports", "Report", new Value("OffersEarnings"));
            defiLink.setAccessControl(false);
            reportDefinitionDocument = application.getDocument(defiLink);
        } catch (DataNotFoundException ex) {
            // A missing stored definition is only logged; the built-in definition created below is
            // then used.
            application.log(ex.toString());
        } catch (AccessException ex) {
        }

        // Built-in ReportDefinition, used when no stored one is found
        BasicReportDefinition reportDefinition = new BasicReportDefinition("OffersEarnings", application);

        // If there is a ReportDefinition, create a Report with it
        if (reportDefinitionDocument != null) {
            // A stored definition replaces the built-in one completely.
            reportDefinition =
                    new BasicReportDefinition(reportDefinitionDocument);
        }

        // All template, sorting and generation steps run only when at least one row exists;
        // otherwise the else branch reports "No data found".
        if (reportData.getDocumentCount() > 0) {

            // Somehow you have to provide the Report with some template.

            // Is the template already here? Try to find it.
            Document line = reportData.getDocument(0);
            // Every row is created from the same document type, so the first row's template stands
            // for all rows.
            DocumentTemplate template = line.getTemplate();

            // The template hasn't been created yet, so create it now from
            // the first data line.

            if (template == null) {
                template =
                        createChartTemplate(line);
            }

            // The template must be set before Report.createReport, which builds the output from
            // this definition.
            reportDefinition.setTemplate(template);

            // At this point, the "Report" is complete: It contains the row
            // information as well as the template to output it with.


            // The "Display" parameter is mapped to an OutputFormat; CHART
            // falls back to DEFAULT.

            // Take the sort request into account
            sort(parameters, reportData);

            // DEFAULT is used when Display is null, names the chart format, or cannot be resolved.
            OutputFormat format = OutputFormat.DEFAULT;

            try {
                if (!parameters.getValue("Display").isNull()) {
                    // An unknown format name raises ClassNotFoundException, which the catch below
                    // turns into DEFAULT.
                    format = OutputFormat.forName(parameters.stringValue("Display"));

                    if (format==OutputFormat.CHART) {
                        format=OutputFormat.DEFAULT;
                    }
                }
            } catch (ClassNotFoundException ex) {
                application.log(ex);
                format=OutputFormat.DEFAULT;
            }

            // Find out where to put the results of the request
            String[] fileNames =
                    application.getDownloadableDirectories("./charts", "$charts", true);
            // Only the first of the returned directories receives the generated files.
            String outputDirectory = fileNames[0];

            // ... and how to refer to this location later:
            String urlBase = null;

            // Servlet applications refer to files through their servlet URL; other applications
            // use the ApplicationURL system property.
            if (application instanceof ServletApplication) {

                urlBase = ((ServletApplication) application).getServletURL();
            } else {

                // String concatenation turns a missing property into the text "null" rather than a
                // null reference.
                urlBase = ""+application.getSystemProperty("ApplicationURL");
            }

            try {

                // Finally, let the system create the Report (from the parameter
                // document, the template and the data)

                Report report =
                        Report.createReport(reportDefinition, reportData,
                        format, urlBase, parameters);


                // The next step is to add the chart parameters turned into a
                // String.
                TokenStream parameterInfo = new TokenStream();
                // The default parameter description is written first, so it appears before any
                // footer the definition already had.
                ChartUtils.createDefaultParameterInfo(this).format(application,
                        parameterInfo);

                // Append the existing report footer after the parameter info
                Block reportFooter =
                        report.getReportFooter();

                if (reportFooter != null) {
                    // The existing footer is evaluated and flushed into the same stream, so the
                    // new footer is the parameter info followed by the old footer text.
                    reportFooter.evaluate(null).flush(parameterInfo);
                }
                // Replaces the definition's footer for this report only; it must happen before
                // generate so the output includes it.
                report.setReportFooter(parameterInfo);

                // Finally:
                // Generate Report

                result.addFiles(report.generate(outputDirectory));
            } catch (ParseException ex) {

                // The four handlers below are identical: each logs the exception, marks the result
                // invalid and uses the exception message as an error text without a resource
                // bundle.
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(
                        new LocalizedString(null, ex.getMessage()));
            } catch (ApplicationException ex) {

                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(
                        new LocalizedString(null, ex.getMessage()));
            } catch (IOException ex) {

                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(
                        new LocalizedString(null, ex.getMessage()));
            } catch (BaseException ex) {

                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(
                        new LocalizedString(null, ex.getMessage()));
            }

            // Returned even when a handler above marked the result invalid, so callers must check
            // the result's validity as well as this flag.
            return true;
        } else {

            // Reached only when fillReportDocuments produced no row, for example when no project
            // has an offer that is neither cancelled nor lost.
            result.setValid(false);
            result.setErrorMessage(new LocalizedString("System", "No data found"));

            // Unlike generation failures, an empty data set is the only case that returns false.
            return false;
        }
    }


    /**
     * For each project, collects its offers that are neither cancelled nor lost and, if there is
     * at least one, builds a row with status, customer, first product, time span, first manager,
     * sales person, newest offer date, summed external amounts and effort in days. The returned
     * collection holds only these rows and is independent of the input collection.
     */
    protected CollectionDocument fillReportDocuments(CollectionDocument projects) {

        CollectionDocument result = new CollectionDocumentImpl(application);

        // Shared employee-to-hours-per-day cache for all projects in this call, filled and read by
        // getHoursPerDay so each employee's calendar is resolved at most once per run.
        Hashtable employeeHoursHT = new Hashtable();

        for (int projectIndex=0; projectIndex < projects.getDocumentCount(); projectIndex++) {

            // A row document is created for every project, but it is only added to the result when
            // the project has offers.
            Document line = application.create(chartDocumentType);

            // Retrieve the values we need from the documents

            Document project = projects.getDocument(projectIndex);
            Project projectUtil = new Project(project);

            Vector queryExpressions = new Vector();
            // The two expressions exclude offers whose OfferStatus is cancelled or lost; they are
            // passed together as one list to getActualOfType.
            QueryExpression queryExpression1 = new QueryExpression("OfferStatus", (byte) 1,
                    new Value(OfferStatus.CANCELLED.toString()));
            QueryExpression queryExpression2 = new QueryExpression("OfferStatus", (byte) 1,
                    new Value(OfferStatus.LOST.toString()));

            queryExpressions.addElement(queryExpression1);
            queryExpressions.addElement(queryExpression2);

            // Which offers ? 1) Planned-Type, 2) Status != (Cancelled or Lost)
            CollectionDocument offers = projectUtil.getActualOfType(true, false, "OfferHeader", new Vector(), queryExpressions);

            // Only projects with one or more offers get a line
            if (offers.getDocumentCount() >= 1) {

                DocumentLink customerLink = null;
                DocumentLink salesPersonLink = null;
                String projectStatus = "";
                String product = "";
                double earnings = 0;
                double effortPd = 0;
                String projectTimeSpan = "";
                ValueList projectManagers = new ValueListImpl();
                String managerNames = "";
                String offerCreationDate = "";

                // Only the first project manager's name is used
                projectManagers = projectUtil.getProjectManagers();
                // Every manager is fetched, but only the name built for index 0 is kept; if that
                // first lookup fails, managerNames stays empty even when later managers exist.
                for (int manIndex = 0; manIndex < projectManagers.size(); manIndex++) {

                    DocumentLink managerLink = projectManagers.get(manIndex).documentLinkValue();
                    Document manager = null;

                    managerLink.setAccessControl(false);
                    try {
                        manager = application.getDocument(managerLink);
                    } catch (AccessException e) {
                    } catch (DatastoreException e) {
                        // Datastore failures go to the application's handler, while access denials
                        // leave manager null and skip the name.
                        application.handleException(e);
                    }

                    if (manager != null) {

                        String managerName = "";

                        if (manager.hasValue("FirstName") && ! manager.getValue("FirstName").isNull()) {

                            managerName += manager.stringValue("FirstName");
                        }

                        if (manager.hasValue("Name") && ! manager.getValue("Name").isNull()) {

                            // The space is added together with the last name, so a manager with
                            // only a last name gives " Smith" with a leading space, and one with
                            // only a first name gives no trailing space.
                            managerName += ' ' + manager.stringValue("Name");
                        }

                        if (manIndex < 1) {

                            managerNames = managerName;
                        }
                    }
                }

                DateTime projectBegin = null;
                if (! project.getValue("ProjectBeginDatePlanning").isNull()) {

                    projectBegin = project.dateValue("ProjectBeginDatePlanning");
                }

                DateTime projectEnd = null;
                if (! project.getValue("ProjectEndDatePlanning").isNull()) {

                    projectEnd = project.dateValue("ProjectEndDatePlanning");
                }

                if (projectBegin != null) {

                    // The time span depends on which dates exist: begin only gives "begin", end
                    // only gives " - end", and both give "begin - end".
                    projectTimeSpan = projectBegin.getDateString();
                }

                if (projectEnd != null) {

                    projectTimeSpan += " - " + projectEnd.getDateString();
                }

                String active = "";
                if (! project.getValue("Active").isNull()) {

                    active = project.stringValue("Active");
                }

                // The raw Active value, possibly empty, is turned into a display caption under the
                // "Value.Active" group.
                projectStatus = application.getCaption("Value.Active", active);

                if (! project.getValue("Customer").isNull()) {

                    // Look up the customer to find its first product
                    customerLink = project.documentLinkValue("Customer");
                    // Lookup without access control, so the product column does not depend on the
                    // user's rights to the customer.
                    customerLink.setAccessControl(false);
                    Document customerDoc = null;

                    try {
                        customerDoc = application.getDocument(customerLink);
                    } catch (AccessException ex) {
                        application.log(ex);
                    } catch (DataNotFoundException ex) {
                        application.log(ex);
                    }

                    if (customerDoc != null) {
                        if (customerDoc.hasValue("Products")) {
                            ValueList products = customerDoc.collectionValue("Products");
                            for (int productIndex = 0; productIndex < products.size(); productIndex++) {
                                // Only the first product is taken; a customer with an empty or
                                // missing product list leaves the product empty.
                                if (productIndex == 0) {
                                    product = products.get(productIndex).stringValue();
                                }
                            }
                        }
                    }
                }

                // gets the creation date of the concerning offer
                int offerCount = offers.getDocumentCount();
                // Always true here, because this code only runs for projects with at least one
                // offer.
                if (offerCount > 0) {
                    // Sort the offers according to offerdate
                    Sorting sorting = new Sorting(application);
                    sorting.sort("OfferDate", true);
                    // The collection is sorted in place, so the offer loop below walks the offers
                    // in this order as well.
                    offers.sort(sorting.getComparator(application));
                    /**
                     * At this point we only need the newest offer
                     */
                    Document offerDoc = offers.getDocument(offerCount-1);
                    if(!offerDoc.getValue("OfferDate").isNull()) {

                        DateTime offerDate = offerDoc.dateValue("OfferDate");
                        offerCreationDate = offerDate.getDateString();
                    }
                }



                // At this point, we inspect all offers for this project.
                for (int offerIndex = 0; offerIndex < offers.getDocumentCount(); offerIndex ++) {

                    Document offerDoc = offers.getDocument(offerIndex);

                    // For the last offer the field's stringValue overwrites the getDateString
                    // result set above, so the row stores the field's own string form; with a null
                    // date the earlier value stays.
                    if ((offerIndex == (offerCount-1)) && (! offerDoc.getValue("OfferDate").isNull())) {

                        offerCreationDate = offerDoc.stringValue("OfferDate");
                    }

                    // Each offer line is a link that has to be fetched separately, again without
                    // access control.
                    ValueList offerLines = offerDoc.collectionValue("OfferLines");

                    for (int lineIndex = 0; lineIndex < offerLines.size(); lineIndex++) {

                        DocumentLink offerLineLink = offerLines.get(lineIndex).documentLinkValue();
                        offerLineLink.setAccessControl(false);
                        Document offerLineDoc = null;

                        try {
                            offerLineDoc = application.getDocument(offerLineLink);
                        } catch (AccessException ex) {
                            application.log(ex);
                        } catch (DataNotFoundException ex) {
                            application.log(ex);
                        }

                        if (offerLineDoc != null) {
                            if (! offerLineDoc.getValue("Source").isNull()) {

                                DocumentLink sourceLink = offerLineDoc.documentLinkValue("Source");

                                // Only lines sourced from a Job add effort; every fetched line,
                                // whatever its source, adds its external amount to earnings.
                                if (sourceLink.getType().equals("Job")) {

                                    double hours = 0;

                                    if (! offerLineDoc.getValue("Hours").isNull()) {

                                        hours = offerLineDoc.doubleValue("Hours");
                                    }

                                    // The hours are turned into person-days with the employee's
                                    // working hours per day: 16 hours at 8 hours a day give 2, and
                                    // at 7.5 hours give about 2.13.
                                    double hoursPerDay = getHoursPerDay(sourceLink, employeeHoursHT);
                                    hours = hours / hoursPerDay;

                                    effortPd += hours;
                                }
                            }

                            double externalPrice = 0;

                            if (! offerLineDoc.getValue("AmountExternal").isNull()) {

                                externalPrice = offerLineDoc.doubleValue("AmountExternal");
                            }

                            // A null AmountExternal counts as 0, so earnings is the sum of all
                            // external amounts of all fetched lines across the project's offers.
                            earnings += externalPrice;
                        }
                    }
                }


                // hasValue is checked first, so projects without a SalesPerson field leave the
                // link null instead of failing.
                if (project.hasValue("SalesPerson") && ! project.getValue("SalesPerson").isNull()) {

                    salesPersonLink = project.documentLinkValue("SalesPerson");
                }


                // Now, the retrieved values have to be written to the new
                // corresponding document
                line.setValue("Project", new DocumentLink(project));
                // Row fields are written after all lookups; customer and sales person may be
                // stored as null links when the project has none.
                line.setValue("ProjectStatus", new Value(projectStatus));
                line.setValue("Customer", new Value(customerLink));
                line.setValue("Product", new Value(product));
                line.setValue("Earnings", new Value(earnings));
                line.setValue("PlannedEffort", new Value(effortPd));
                line.setValue("ProjectTime", new Value(projectTimeSpan));
                line.setValue("SalesPerson", new Value(salesPersonLink));
                line.setValue("PlannedManagers", new Value(managerNames));
                line.setValue("OfferCreationDate", new Value(offerCreationDate));

                // The new document is finished; add it to the CollectionDocument:
                result.addDocument(line);
            }
        }

        // Finally, return the CollectionDocument with the data
        // retrieved:
        return result;
    }


    @Override
    public void createGlobalTemplates() {
    }

    @Override
    public void registerChart() {

        // Registers this class under the "SalesChart" group with the same name passed to the
        // superclass constructor.
        ChartRegistry.registerChart("SalesChart",
                "Report_OffersEarnings",
                getClass());
    }

    public byte getType(){

        return 2;
    }

    /**
     * The row document type built by createSessionTemplates and created in fillReportDocuments.
     */
    public String getTemplateName() {
        return chartDocumentType;
    }

    // Working hours per day of the job's employee, taken from the calendar of
    // the employee's branch; results are cached per employee.
    protected double getHoursPerDay(DocumentLink sourceLink, Hashtable employeeHoursHT) {

        // The default of 8 is returned whenever the job, its employee or the employee's branch
        // cannot be resolved.
        double hoursPerDay = 8;
        sourceLink.setAccessControl(false);
        Document jobDoc = null;

        try {
            jobDoc = application.getDocument(sourceLink);
        } catch (AccessException ex) {
            application.log(ex);
        } catch (DataNotFoundException ex) {
            application.log(ex);
        }

        if (jobDoc != null) {
            if (! jobDoc.getValue("Employee").isNull()) {

                DocumentLink employeeLink = jobDoc.documentLinkValue("Employee");

                // Cached employees skip both the employee fetch and the calendar lookup.
                if (employeeHoursHT.containsKey(employeeLink)) {
                    hoursPerDay = ((Value) employeeHoursHT.get(employeeLink)).doubleValue();
                } else {

                    employeeLink.setAccessControl(false);
                    Document employeeDoc = null;

                    try {
                        employeeDoc = application.getDocument(employeeLink);
                    } catch (AccessException ex) {
                        application.log(ex);
                    } catch (DataNotFoundException ex) {
                        application.log(ex);
                    }

                    if (employeeDoc != null) {
                        if (! employeeDoc.getValue("Filiale").isNull()) {

                            String filiale = employeeDoc.stringValue("Filiale");

                            // The branch name from the employee's "Filiale" field selects the
                            // calendar that supplies the daily working hours.
                            Calendar calendar = application.getComponentOfType(Projectile.class).getCalendar(filiale);
                            hoursPerDay = calendar.getWorkingHoursDay();

                            // A calendar value of zero or less is replaced by 8, so the division
                            // in fillReportDocuments never divides by zero or a negative number.
                            if (hoursPerDay <= 0) {
                                // Set to 8 hours
                                hoursPerDay = 8;
                            }
                            // Only employees with a branch are cached; employees without one are
                            // fetched again on every later line that refers to them.
                            employeeHoursHT.put(employeeLink, new Value(hoursPerDay));
                        }
                    }
                }
            }
        }
        return hoursPerDay;
    }

    @Override
    public DocumentTemplate[] createReportSamples() {

        // A single sample: the row document template, which lets report designers see the
        // available fields.
        DocumentTemplate[] samples = new DocumentTemplate[1];
        // This is no ReportDefinition but rather its ChartDocument template.
        samples[0] = application.getTemplate(chartDocumentType);

        return samples;
    }

    @Override
    public boolean isDesigneableReport() {
        // Marks this report as one whose layout can be designed, with the sample from
        // createReportSamples as its field source.
        return true;
    }

    @Override
    public void createSessionTemplates(Application application) {

        // Builds the template only when the application does not know the row type yet, so
        // repeated construction does not register it twice.
        if (application.getTemplate(chartDocumentType)==null) {

            try {
                DocumentHelper dh = new DocumentHelper();
                dh.put("DocumentType=" + chartDocumentType);
                // A string key field Name with default value "Default" is the only key; the other
                // fields match those written in fillReportDocuments.
                dh.put("FieldName=Name Type=STRING IsKey=1 FieldValue=Default");

                dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Size=50 Descriptive=0");
                dh.put("FieldName=ProjectStatus IsKey=0 Type=STRING Size=50 Descriptive=0");
                dh.put("FieldName=Customer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Customer Size=50 Descriptive=0");
                dh.put("FieldName=Product IsKey=0 Type=STRING Size=50 Descriptive=0");
                dh.put("FieldName=Earnings IsKey=0 Type=FLOAT Size=0 SubType=MONEY Descriptive=0");
                dh.put("FieldName=PlannedEffort IsKey=0 Type=FLOAT Size=0 SubType=MONEY Descriptive=0");
                dh.put("FieldName=ProjectTime IsKey=0 Type=STRING Size=50 Descriptive=0");
                dh.put("FieldName=SalesPerson IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Size=50 Descriptive=0");
                dh.put("FieldName=PlannedManagers IsKey=0 Type=STRING Descriptive=0");
                dh.put("FieldName=OfferCreationDate IsKey=0 Type=STRING Descriptive=0");

                // The helper's field definitions become one template document, which is wrapped by
                // createChartTemplate and registered as the session template "Default".
                Document template = dh.getDocument(application);

                Templates.addSessionTemplate(application,
                        "Default",
                        createChartTemplate(template));
            } catch (DuplicateValueException ex) {
                // A duplicate definition is logged and construction continues without a new
                // template.
                application.log(ex);
            }
        }
    }
}
