/*
 * Builds a three-part project export report: one row per qualifying top-level project, plus rows
 * for that project's customer contacts and for its responsible employees. evaluate loads projects,
 * either from the supplied chart source data or from a fresh query, and hands them to
 * fillReportDocuments. fillReportDocuments filters the projects against the Projectile
 * customization lists and, for each project it keeps, calls getOfferAmount, getConfirmationAmount,
 * getContactData and getEmployeeData. Indexes 0, 1 and 2 of the resulting collections line up with
 * the three report definitions, the three session templates from createSessionTemplates and the
 * samples from createReportSamples, so every place must keep that order. Each report is generated
 * into the chart download directory and its files are added to the ChartResult.
 */
package de.norvovex.charts.assessmentCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.modules.export.util.CRMExportUtils;
import de.norvovex.pmkernel.OfferStatus;

import java.io.IOException;
import java.util.Map;

/**
 * The constructor that takes an application also registers the three session templates; the
 * row-building methods write to the field names of those templates.
 */
public class ReportProjectExport extends AbstractReportBasedChart {

    /**
     * Document type of the main project rows and name of the first report definition; it also
     * forms the registered chart name PerformReportProjectExport.
     */
    private static final String chartDocumentType = "ReportProjectExport";

    /**
     * Document type of the customer contact rows at index 1, filled by getContactData.
     */
    private static final String chartDocumentTypeFC1 = "ReportProjectExportExt";

    /**
     * Document type of the employee rows at index 2, filled by getEmployeeData.
     */
    private static final String chartDocumentTypeFC2 = "ReportProjectExportInt";


    public ReportProjectExport() {

    }

    public ReportProjectExport(Application application) {

        super(application, chartDocumentType);
        // The session templates are registered right after the base class is set up, so the three
        // document types exist before evaluate creates rows of them.
        createSessionTemplates(application);
    }


    /**
     * Runs the export for the given chart parameters and always returns true. Failures during
     * report generation are reported by marking the result invalid and setting its error message.
     */
    public boolean evaluate(Document parameters, ChartResult r) {

        DateTime start = parameters.dateTimeValue("Start");
        DateTime end = parameters.dateTimeValue("End");
        // The default period from DateUtils.createPeriod is used only when both Start and End are
        // missing; if just one is given, the other stays as read. Only start is used later, as the
        // lower bound for LastChangeCRM.
        if (start == null && end == null) {
            TimePeriod tp = DateUtils.createPeriod((byte) 9);
            start = tp.getStart();
            end = tp.getEnd();
        }

        // get source data
        ChartInputDataFilter ff = new ChartInputDataFilter(application,
                new ReportGroupedInvoiceFilter(application),
                Fullname.fullname("./config/charts/ChartCost.xml"));

        // Source data keyed by document type; only the Project entry is read here. The filter
        // combines ReportGroupedInvoiceFilter with the ChartCost.xml configuration.
        Map<String, CollectionDocument> m = ff.getSourceData(parameters);


        DocumentTemplate projectTemplate = application.getTemplate("Project");
        CollectionDocument projectData = m.get("Project");
        // Both branches build the same query: top-level projects with an empty ParentProject,
        // changed on or after start when the Project template has a LastChangeCRM field, sorted by
        // Number. Without supplied project data the query runs against the data store; otherwise
        // it only narrows the supplied collection.
        if (projectData == null) {
            Query query = Query.create(false, "Project");
            query.add("ParentProject", "=", new Value(""));
            if (projectTemplate.hasValue("LastChangeCRM"))
            query.add("LastChangeCRM", ">=", new Value(start));
            query.sort("Number", true);
            projectData = application.perform(query);

        } else {
            Query query = Query.create(false, "Project");
            query.add("ParentProject", "=", new Value(""));
            if (projectTemplate.hasValue("LastChangeCRM"))
            query.add("LastChangeCRM", ">=", new Value(start));
            query.sort("Number", true);
            projectData = projectData.filterDocuments(query);

        }

        // Returns three collections in the same order as the report definitions below: project
        // rows, contact rows and employee rows.
        CollectionDocument[] reportData = fillReportDocuments(projectData, start, end);

        // Each definition is looked up by its document type name together with the chart
        // parameters, so index i here matches reportData[i].
        ReportDefinition[] rd = new ReportDefinition[3];
        rd[0] = getReportDefinition(chartDocumentType, parameters);
        rd[1] = getReportDefinition(chartDocumentTypeFC1, parameters);
        rd[2] = getReportDefinition(chartDocumentTypeFC2, parameters);





        // wenn keine Daten gefunden wurden, leeres (aber gültiges) Dokument liefern
        for (int i = 0; i < 3; i++) {

            // A template is set only when rows exist; with no rows the definition keeps what
            // getReportDefinition returned, so an empty report can still be generated. The first
            // row's template is used, or createChartTemplate builds one from that row when it has
            // none.
            if (reportData[i].getDocumentCount() > 0) {
                Document first = reportData[i].getDocument(0);
                DocumentTemplate t = first.getTemplate();
                if (t == null) {
                    t = createChartTemplate(first);
                }
                rd[i].setTemplate(t);
            }

        }

        // The Display parameter picks the output format. An unknown name makes forName throw
        // ClassNotFoundException, which is logged and falls back to DEFAULT. A CHART request is
        // turned into DEFAULT as well.
        OutputFormat of = OutputFormat.DEFAULT;
        try {
            if (!parameters.getValue("Display").isNull()) {
                of = OutputFormat.forName(parameters.stringValue("Display"));
                if (of == OutputFormat.CHART) of = OutputFormat.DEFAULT;
            }
        } catch (java.lang.ClassNotFoundException ex) {
            application.log(ex);
            of = OutputFormat.DEFAULT;
        }

        // Report files go to the first directory returned for ./charts.
        String[] dirs = application.getDownloadableDirectories("./charts", "$charts", true);
        String outputDir = dirs[0];

        // Base URL handed to each report: the servlet URL when running as a servlet application,
        // otherwise the ApplicationURL system property converted to text.
        String urlBase = null;
        if (application instanceof ServletApplication) {
            urlBase = ((ServletApplication) application).getServletURL();
        } else {
            urlBase = "" + application.getSystemProperty("ApplicationURL");
        }

        try {
            // The three reports are generated in order inside one try block. An exception stops
            // the remaining reports, while the files of reports already generated stay in the
            // result.
            for (int i = 0; i < 3; i++) {

                // Generate Report
                Report rr = Report.createReport(rd[i], reportData[i],
                        of, urlBase, parameters);

                // Footer des Reports definieren
                TokenStream reportFooter = new TokenStream();
                // The footer starts with the default parameter info for this chart. The report's
                // own static footer block is then evaluated and appended after it, and the
                // combined stream replaces the report footer.
                ChartUtils.createDefaultParameterInfo(this).format(application, reportFooter);


                // Add static footer to the global footer object
                Block b = rr.getReportFooter();
                if (b != null) {
                    b.evaluate(null).flush(reportFooter);
                }

                rr.setReportFooter(reportFooter);



                // Generate Document
                r.addFiles(rr.generate(outputDir));
            }
        } catch (ParseException ex) {
            // All four exception types are handled the same way: the exception is logged, the
            // result is marked invalid and the message is wrapped in a LocalizedString.
            application.log(ex);
            r.setValid(false);
            r.setErrorMessage(new LocalizedString(null, ex.getMessage()));
        } catch (ApplicationException ex) {
            application.log(ex);
            r.setValid(false);
            r.setErrorMessage(new LocalizedString(null, ex.getMessage()));
        } catch (IOException ex) {
            application.log(ex);
            r.setValid(false);
            r.setErrorMessage(new LocalizedString(null, ex.getMessage()));
        } catch (BaseException ex) {
            application.log(ex);
            r.setValid(false);
            r.setErrorMessage(new LocalizedString(null, ex.getMessage()));
        }

        // Success or failure is carried only by r, not by this return value.
        return true;
    }

    /**
     * fill data holding documents for the report
     *
     * @param source    collection document with data rows
     * @param start     start of the period (not used)
     * @param end       end of the period (not used)
     * @return array of collection documents [0] = project data [1] = external contact data [2] = internal employee data
     */
    protected CollectionDocument[] fillReportDocuments(CollectionDocument source, DateTime start, DateTime end) {


        // ret collects one main row per included project; ret2 and ret3 receive the contact and
        // employee rows of the same projects, appended in project order.
        CollectionDocument ret = new CollectionDocument(application);
        CollectionDocument ret2 = new CollectionDocument(application);
        CollectionDocument ret3 = new CollectionDocument(application);


        // The filter lists come from the customization document named Projectile. A missing
        // document or a missing field leaves the matching list empty.
        Document customization = projectile.getCustomization("Projectile");

        ValueList offerBUFilter = new ValueList(application);
        ValueList offerClassificationsFilter = new ValueList(application);
        ValueList offerProjectTypesFilter = new ValueList(application);


        if (customization != null) {
            if (customization.hasValue("BuinessAreaFilter2")) {
                offerBUFilter = customization.collectionValue("BuinessAreaFilter2");
            }

            if (customization.hasValue("ClassificationFilter2")) {
                offerClassificationsFilter = customization.collectionValue("ClassificationFilter2");
            }

            if (customization.hasValue("ProjectTypeFilter2")) {
                offerProjectTypesFilter = customization.collectionValue("ProjectTypeFilter2");
            }

        }


        // Null entries in the source collection are skipped.
        for (int i = 0; i < source.getDocumentCount(); i++) {

            Document project = source.getDocument(i);

            if (project != null) {

                boolean addProject = false;

                Value buSet = project.getLinked("Unit.BusinessArea2", false);
                Value projectClassification = project.getValue("ProjectClassification");
                Value projectType = project.getValue("ProjectType");

                // The business area of the project's unit acts as an allow list, while
                // classification and project type act as exclusion lists. Example: classification
                // A not in ClassificationFilter2, type B not in ProjectTypeFilter2 and business
                // area C in BuinessAreaFilter2 gives a row. If C is not listed, or A or B is
                // listed, the project is skipped.
                if (!offerClassificationsFilter.contains(projectClassification)
                        && !offerProjectTypesFilter.contains(projectType)
                        && offerBUFilter.contains(buSet)) {
                    addProject = true;
                }


                // include offer

                if (addProject) {
                    Document offer = application.create(chartDocumentType);

                    // OfferSum comes from included offers, CalcPrice from the project's
                    // OfferPlusProvisions field and OrderSum from all confirmations. Each amount
                    // query runs once per included project.
                    double orderSum = getOfferAmount(project);

                    double calPrice = project.doubleValue("OfferPlusProvisions");

                    double confirmationOrderSum = getConfirmationAmount(project);

                    offer.setValue("ExtSystem", "Projectile");
                    offer.setValue("Number", project.getValue("Number"));
                    offer.setValue("Description", project.getValue("Description"));
                    offer.setValue("ExtSystem2", "Projectile");
                    offer.setValue("TopNumber", project.getLinked("TopProject.Number", false));

                    // Unit holds at most the first four characters of the unit's Unit2 value, so
                    // ABCDEF becomes ABCD while AB stays AB; a null value gives an empty string.
                    String unitString = "";
                    Value uv = project.getLinked("Unit.Unit2");
                    if (uv != null && !uv.isNull()) {
                        unitString = uv.stringValue();
                        if (unitString.length() > 4) {
                            unitString = unitString.substring(0, 4);
                        }
                    }
                    offer.setValue("Unit", unitString);

                    // BusinessArea2 is read from the same Unit2 link but trimmed and cut to one
                    // character, so a padded XY becomes X; a null value gives an empty string.
                    String buString = "";
                    Value bu = project.getLinked("Unit.Unit2", false);
                    if (bu != null && !bu.isNull()) {
                        buString = bu.stringValue().trim();

                        // only the first character of the unit is exported
                        if (buString.length() > 1) {
                            buString = buString.substring(0, 1);
                        }
                    }
                    offer.setValue("BusinessArea2", buString);


                    offer.setValue("ProjectActive", project.getValue("Active"));
                    // Planning dates are exported as text formatted by CRMExportUtils.formatDate,
                    // which matches the STRING fields of the session template.
                    offer.setValue("ProjectBegin", CRMExportUtils.formatDate(project.dateValue("ProjectBeginDatePlanning")));
                    offer.setValue("ProjectEnd", CRMExportUtils.formatDate(project.dateValue("ProjectEndDatePlanning")));
                    offer.setValue("DescriptionLong", project.getValue("ShortDescription"));
                    offer.setValue("ProjectGoal", project.getValue("ProjectGoal"));
                    offer.setValue("ProjectType", project.getValue("ProjectType"));
                    offer.setValue("Probability", project.getValue("Probability"));
                    offer.setValue("InnovationField", project.getValue("InnovationField"));
                    offer.setValue("ProductGroup", project.getValue("ProductGroup"));
                    offer.setValue("Product", project.getLinked("Category2_2.Name"));
                    // Funded is written as the string Y or N, not as a boolean.
                    if (project.booleanValue("Funded")) {
                        offer.setValue("Funded", "Y");
                    } else {
                        offer.setValue("Funded", "N");
                    }
                    offer.setValue("OfferSum", orderSum);
                    offer.setValue("Grounds", project.getValue("Grounds"));
                    offer.setValue("ReasonLost", project.getValue("ReasonLost"));
                    // Link is a fixed URL prefix followed by the project's Project value.
                    offer.setValue("Link", "http://server.example/projectile/start#!/^.|Default|Project|1|" + project.getValue("Project"));
                    offer.setValue("Country", project.getLinked("Customer.Country", false));
                    offer.setValue("CalcPrice", calPrice);
                    offer.setValue("OrderSum", confirmationOrderSum);

                    // The main row is added as a single document, while ret2 and ret3 take the
                    // whole per-project collection through add with false.
                    ret.addDocument(offer);
                    ret2.add(getContactData(project), false);
                    ret3.add(getEmployeeData(project), false);
                }


            }


        }


        // This order must match rd in evaluate and createReportSamples.
        return new CollectionDocument[]{ret, ret2, ret3};

    }

    @Override
    public void registerChart() {
        // Registers the chart under the AssessmentChart category as PerformReportProjectExport,
        // together with this class.
        ChartRegistry.registerChart("AssessmentChart", "Perform" + chartDocumentType, getClass());
    }

    public byte getType() {
        return 2;
    }

    @Override
    public DocumentTemplate[] createReportSamples() {

        // Same order as the report definitions in evaluate: main rows, contact rows, employee
        // rows.
        DocumentTemplate[] ts = new DocumentTemplate[3];
        ts[0] = application.getTemplate(chartDocumentType);
        ts[1] = application.getTemplate(chartDocumentTypeFC1);
        ts[2] = application.getTemplate(chartDocumentTypeFC2);
        return ts;
    }

    @Override
    public boolean isDesigneableReport() {
        return true;
    }


    /**
     * Sums Amount over the OfferHeader documents linked to the project whose status is INCLUDED.
     * Example: two included offers of 1000 and 250.5 give 1250.5; no offers give 0.
     */
    private double getOfferAmount(Document p) {

        double ret = 0;


        Query q = Query.create(false, "OfferHeader");
        q.add("Project", "=", new Value(p.createDocumentLink()));
        q.add("OfferStatus", "=", new Value(OfferStatus.INCLUDED.toString()));

        CollectionDocument d = application.performQuery(q);

        for (int i = 0; i < d.getDocumentCount(); i++) {
            ret += d.getDocument(i).doubleValue("Amount");
        }

        return ret;
    }

    /**
     * Works like getOfferAmount but without a status filter, so every ConfirmationHeader linked to
     * the project counts toward the sum.
     */
    private double getConfirmationAmount(Document p) {

        double ret = 0;


        Query q = Query.create(false, "ConfirmationHeader");
        q.add("Project", "=", new Value(p.createDocumentLink()));


        CollectionDocument d = application.performQuery(q);

        for (int i = 0; i < d.getDocumentCount(); i++) {
            ret += d.getDocument(i).doubleValue("Amount");
        }

        return ret;
    }


    /**
     * Builds the contact rows of one project. Each filled contact field yields at most one row:
     * first the three customer fields, then the three end-customer fields. CEndCustomer tells them
     * apart with N or Y.
     */
    private CollectionDocument getContactData(Document p) {

        CollectionDocument ret = new CollectionDocument(application);

        // Each list holds at most one link. The End fields are guarded with hasValue, so a Project
        // template without them is tolerated, while Contact, Contact2 and Contact3 are read
        // directly.
        ValueList customerContacts = new ValueList(application);
        ValueList customerTechnicalContacts = new ValueList(application);
        ValueList customerCommercialContacts = new ValueList(application);

        ValueList endCustomerContacts = new ValueList(application);
        ValueList endCustomerTechnicalContacts = new ValueList(application);
        ValueList endCustomerCommercialContacts = new ValueList(application);


        // collect contacts of customer and end customer
        if (!p.getValue("Contact").isNull()) customerContacts.add(p.getValue("Contact"), (byte) 1);
        if (!p.getValue("Contact2").isNull()) customerTechnicalContacts.add(p.getValue("Contact2"), (byte) 1);
        if (!p.getValue("Contact3").isNull())
            customerCommercialContacts.add(p.getValue("Contact3"), (byte) 1);

        if (p.hasValue("EndContact") && !p.getValue("EndContact").isNull())
            endCustomerContacts.add(p.getValue("EndContact"), (byte) 1);
        if (p.hasValue("EndContact2") && !p.getValue("EndContact2").isNull())
            endCustomerTechnicalContacts.add(p.getValue("EndContact2"), (byte) 1);
        if (p.hasValue("EndContact3") && !p.getValue("EndContact3").isNull())
            endCustomerCommercialContacts.add(p.getValue("EndContact3"), (byte) 1);


        // Each link is resolved separately. A failing lookup or row creation is logged and skips
        // only that contact, and a link that resolves to null yields no row.
        for (int i = 0; i < customerContacts.size(); i++) {
            Value v = customerContacts.get(i);
            DocumentLink dl = v.documentLinkValue();
            try {
                Document customerContact = application.getDocument(dl);
                if (customerContact != null) {
                    Document ret1 = application.create(chartDocumentTypeFC1);

                    ret1.setValue("System", "Projectile");
                    ret1.setValue("ProjectNumber", p.getValue("Number"));
                    // CustomerCoNo follows the contact's Customer link, ContactSerNo is the
                    // contact's own KPSerNo, and CFunction is a localized caption from the Chart
                    // category.
                    ret1.setValue("CustomerCoNo", customerContact.getLinked("Customer.CoNo", false));
                    ret1.setValue("ContactSerNo", customerContact.getValue("KPSerNo"));
                    ret1.setValue("CFunction", application.getCaption("Chart", "Commercial contact"));
                    ret1.setValue("CEndCustomer", "N");

                    ret.addDocument(ret1);
                }
            } catch (Exception e) {
                application.log(e);
            }
        }

        for (int i = 0; i < customerTechnicalContacts.size(); i++) {
            Value v = customerTechnicalContacts.get(i);
            DocumentLink dl = v.documentLinkValue();
            try {
                Document customerContact = application.getDocument(dl);
                if (customerContact != null) {
                    Document ret1 = application.create(chartDocumentTypeFC1);

                    ret1.setValue("System", "Projectile");
                    ret1.setValue("ProjectNumber", p.getValue("Number"));
                    ret1.setValue("CustomerCoNo", customerContact.getLinked("Customer.CoNo", false));
                    ret1.setValue("ContactSerNo", customerContact.getValue("KPSerNo"));
                    ret1.setValue("CFunction", application.getCaption("Chart", "Functional contact"));
                    ret1.setValue("CEndCustomer", "N");

                    ret.addDocument(ret1);
                }
            } catch (Exception e) {
                application.log(e);
            }
        }

        for (int i = 0; i < customerCommercialContacts.size(); i++) {
            Value v = customerCommercialContacts.get(i);
            DocumentLink dl = v.documentLinkValue();
            try {
                Document customerContact = application.getDocument(dl);
                if (customerContact != null) {
                    Document ret1 = application.create(chartDocumentTypeFC1);

                    ret1.setValue("System", "Projectile");
                    ret1.setValue("ProjectNumber", p.getValue("Number"));
                    ret1.setValue("CustomerCoNo", customerContact.getLinked("Customer.CoNo", false));
                    ret1.setValue("ContactSerNo", customerContact.getValue("KPSerNo"));
                    ret1.setValue("CFunction", application.getCaption("Chart", "Technical contact"));
                    ret1.setValue("CEndCustomer", "N");

                    ret.addDocument(ret1);
                }
            } catch (Exception e) {
                application.log(e);
            }
        }

        // The end-customer loops repeat the customer loops with CEndCustomer set to Y.
        for (int i = 0; i < endCustomerContacts.size(); i++) {
            Value v = endCustomerContacts.get(i);
            DocumentLink dl = v.documentLinkValue();
            try {
                Document customerContact = application.getDocument(dl);
                if (customerContact != null) {
                    Document ret1 = application.create(chartDocumentTypeFC1);

                    ret1.setValue("System", "Projectile");
                    ret1.setValue("ProjectNumber", p.getValue("Number"));
                    ret1.setValue("CustomerCoNo", customerContact.getLinked("Customer.CoNo", false));
                    ret1.setValue("ContactSerNo", customerContact.getValue("KPSerNo"));
                    ret1.setValue("CFunction", application.getCaption("Chart", "Commercial contact"));
                    ret1.setValue("CEndCustomer", "Y");

                    ret.addDocument(ret1);
                }
            } catch (Exception e) {
                application.log(e);
            }
        }


        for (int i = 0; i < endCustomerTechnicalContacts.size(); i++) {
            Value v = endCustomerTechnicalContacts.get(i);
            DocumentLink dl = v.documentLinkValue();
            try {
                Document customerContact = application.getDocument(dl);
                if (customerContact != null) {
                    Document ret1 = application.create(chartDocumentTypeFC1);

                    ret1.setValue("System", "Projectile");
                    ret1.setValue("ProjectNumber", p.getValue("Number"));
                    ret1.setValue("CustomerCoNo", customerContact.getLinked("Customer.CoNo", false));
                    ret1.setValue("ContactSerNo", customerContact.getValue("KPSerNo"));
                    ret1.setValue("CFunction", application.getCaption("Chart", "Functional contact"));
                    ret1.setValue("CEndCustomer", "Y");

                    ret.addDocument(ret1);
                }
            } catch (Exception e) {
                application.log(e);
            }
        }


        for (int i = 0; i < endCustomerCommercialContacts.size(); i++) {
            Value v = endCustomerCommercialContacts.get(i);
            DocumentLink dl = v.documentLinkValue();
            try {
                Document customerContact = application.getDocument(dl);
                if (customerContact != null) {
                    Document ret1 = application.create(chartDocumentTypeFC1);

                    ret1.setValue("System", "Projectile");
                    ret1.setValue("ProjectNumber", p.getValue("Number"));
                    ret1.setValue("CustomerCoNo", customerContact.getLinked("Customer.CoNo", false));
                    ret1.setValue("ContactSerNo", customerContact.getValue("KPSerNo"));
                    ret1.setValue("CFunction", application.getCaption("Chart", "Technical contact"));
                    ret1.setValue("CEndCustomer", "Y");

                    ret.addDocument(ret1);
                }
            } catch (Exception e) {
                application.log(e);
            }
        }


        return ret;
    }


    /**
     * Builds the employee rows of one project: project managers first, then the ProjectLeader with
     * the Sales Manager caption, then up to two signees.
     */
    private CollectionDocument getEmployeeData(Document p) {

        CollectionDocument ret = new CollectionDocument(application);

        // All links of ProjectManagers are added, so several managers give several rows.
        // OverallResponsibility and ResponsibleEmployee2 both go into signee, and each gives a
        // Signee row.
        ValueList salesManager = new ValueList(application);
        ValueList projectManager = new ValueList(application);
        ValueList signee = new ValueList(application);


        // define project manager
        projectManager.add(p.collectionValue("ProjectManagers"), false, (byte) 1);


        if (p.hasValue("ProjectLeader") && !p.getValue("ProjectLeader").isNull())
            salesManager.add(p.getValue("ProjectLeader"), (byte) 1);

        if (p.hasValue("OverallResponsibility") && !p.getValue("OverallResponsibility").isNull())
            signee.add(p.getValue("OverallResponsibility"), (byte) 1);
        if (p.hasValue("ResponsibleEmployee2") && !p.getValue("ResponsibleEmployee2").isNull())
            signee.add(p.getValue("ResponsibleEmployee2"), (byte) 1);


        // Uses the same resolve-and-log pattern as getContactData, so a broken link skips only
        // that employee. EmployeeKey comes from the employee's PersonalNumber.
        for (int i = 0; i < projectManager.size(); i++) {
            Value v = projectManager.get(i);
            DocumentLink dl = v.documentLinkValue();
            try {
                Document employee = application.getDocument(dl);
                if (employee != null) {
                    Document ret1 = application.create(chartDocumentTypeFC2);

                    ret1.setValue("System", "Projectile");
                    ret1.setValue("ProjectNumber", p.getValue("Number"));
                    ret1.setValue("EmployeeKey", employee.getValue("PersonalNumber"));
                    ret1.setValue("EFunction", application.getCaption("Chart", "Project Manager"));

                    ret.addDocument(ret1);
                }
            } catch (Exception e) {
                application.log(e);
            }
        }


        for (int i = 0; i < salesManager.size(); i++) {
            Value v = salesManager.get(i);
            DocumentLink dl = v.documentLinkValue();
            try {
                Document employee = application.getDocument(dl);
                if (employee != null) {
                    Document ret1 = application.create(chartDocumentTypeFC2);

                    ret1.setValue("System", "Projectile");
                    ret1.setValue("ProjectNumber", p.getValue("Number"));
                    ret1.setValue("EmployeeKey", employee.getValue("PersonalNumber"));
                    ret1.setValue("EFunction", application.getCaption("Chart", "Sales Manager"));

                    ret.addDocument(ret1);
                }
            } catch (Exception e) {
                application.log(e);
            }
        }


        for (int i = 0; i < signee.size(); i++) {
            Value v = signee.get(i);
            DocumentLink dl = v.documentLinkValue();
            try {
                Document employee = application.getDocument(dl);
                if (employee != null) {
                    Document ret1 = application.create(chartDocumentTypeFC2);
                    ret1.setValue("System", "Projectile");
                    ret1.setValue("ProjectNumber", p.getValue("Number"));
                    ret1.setValue("EmployeeKey", employee.getValue("PersonalNumber"));
                    ret1.setValue("EFunction", application.getCaption("Chart", "Signee"));

                    ret.addDocument(ret1);
                }
            } catch (Exception e) {
                application.log(e);
            }
        }


        return ret;
    }

    /**
     * Defines the three session templates under Default, and createChartTemplate turns each helper
     * document into a chart template. Every FieldName must match a setValue key in
     * fillReportDocuments, getContactData or getEmployeeData.
     */
    @Override
    public void createSessionTemplates(Application application) {

        try {

            DocumentHelper template = new DocumentHelper();
            // Main row template: dates and Funded are strings, Probability is a float, and the
            // three sums are money floats.
            template.put("DocumentType=" + chartDocumentType);
            template.put("FieldName=ExtSystem IsKey=0 Type=STRING ");
            template.put("FieldName=Number IsKey=0 Type=STRING ");
            template.put("FieldName=Description IsKey=0 Type=STRING ");
            template.put("FieldName=ExtSystem2 IsKey=0 Type=STRING ");
            template.put("FieldName=TopNumber IsKey=0 Type=STRING ");
            template.put("FieldName=Unit Caption=Department IsKey=0 Type=STRING ");
            template.put("FieldName=BusinessArea2 IsKey=0 Type=STRING ");
            template.put("FieldName=ProjectActive CaptionsCategory=Value.Active IsKey=0 Type=STRING ");
            template.put("FieldName=ProjectBegin IsKey=0 Type=STRING ");
            template.put("FieldName=ProjectEnd IsKey=0 Type=STRING ");
            template.put("FieldName=DescriptionLong IsKey=0 Type=STRING ");
            template.put("FieldName=ProjectGoal IsKey=0 Type=STRING ");
            template.put("FieldName=ProjectType IsKey=0 Type=STRING ");
            template.put("FieldName=Probability IsKey=0 Type=FLOAT ");
            template.put("FieldName=InnovationField IsKey=0 Type=STRING ");
            template.put("FieldName=ProductGroup IsKey=0 Type=STRING ");
            template.put("FieldName=Product IsKey=0 Type=STRING ");
            template.put("FieldName=Funded IsKey=0 Type=STRING ");
            template.put("FieldName=OfferSum IsKey=0 Type=FLOAT SubType=MONEY ");
            template.put("FieldName=Grounds IsKey=0 Type=STRING ");
            template.put("FieldName=ReasonLost IsKey=0 Type=STRING ");
            template.put("FieldName=Link IsKey=0 Type=STRING ");
            template.put("FieldName=Country IsKey=0 Type=STRING ");
            template.put("FieldName=CalcPrice IsKey=0 Type=FLOAT SubType=MONEY ");
            template.put("FieldName=OrderSum IsKey=0 Type=FLOAT SubType=MONEY ");

            Document t = template.getDocument(application);
            Templates.addSessionTemplate(application, "Default", createChartTemplate(t));


            template = new DocumentHelper();
            // Contact row template for index 1.
            template.put("DocumentType=" + chartDocumentTypeFC1);
            template.put("FieldName=System IsKey=0 Type=STRING ");
            template.put("FieldName=ProjectNumber IsKey=0 Type=STRING ");
            template.put("FieldName=CustomerCoNo IsKey=0 Type=STRING ");
            template.put("FieldName=ContactSerNo IsKey=0 Type=STRING ");
            template.put("FieldName=CFunction IsKey=0 Type=STRING ");
            template.put("FieldName=CEndCustomer IsKey=0 Type=STRING ");

            t = template.getDocument(application);
            Templates.addSessionTemplate(application, "Default", createChartTemplate(t));


            template = new DocumentHelper();
            // Employee row template for index 2.
            template.put("DocumentType=" + chartDocumentTypeFC2);
            template.put("FieldName=System IsKey=0 Type=STRING ");
            template.put("FieldName=ProjectNumber IsKey=0 Type=STRING ");
            template.put("FieldName=EmployeeKey IsKey=0 Type=STRING ");
            template.put("FieldName=EFunction IsKey=0 Type=STRING ");


            t = template.getDocument(application);
            Templates.addSessionTemplate(application, "Default", createChartTemplate(t));

        } catch (DuplicateValueException ex) {
            // A DuplicateValueException is only logged; any template after the failing step is
            // then not registered.
            application.log(ex);
        }


    }

    /**
     * No global templates are created; all three templates exist per session only.
     */
    @Override
    public void createGlobalTemplates() {

    }

}
