/*
 * Builds a per-employee sales-contact report. evaluate gets filtered Employee and Customer
 * collections from the chart input filter and passes them to fillReportDocuments, which merges the
 * employees linked from customers into the employee list. It then builds one CustomerContacts
 * document per employee, holding time-entry status counts, open offers and active projects. The
 * report definition is loaded from the Reports store when present, gets its template from the
 * first report line, and is generated into the downloadable charts directory. The Application
 * constructor registers a session template for the CustomerContacts document type that the report
 * lines are created from.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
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

import de.norvovex.pmkernel.OfferStatus;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class Report_CustomerContacts extends AbstractReportBasedChart {

    /**
     * Document type of the generated report lines; it is used both for the session template
     * definition and for application.create in fillReportDocuments.
     */
    private final static String chartDocumentType = "CustomerContacts";

    /**
     * Only the Application constructor assigns this field; the no-argument constructor leaves it
     * unset, while evaluate and all query helpers read it.
     */
    private Application application;
    
    public Report_CustomerContacts() {
    }
    
    public Report_CustomerContacts( Application application ) {
        super(application, "Report_CustomerContacts");
        this.application = application;
        // Registers the line template while constructing, so the CustomerContacts type is defined
        // before any evaluate call creates report lines.
        createSessionTemplates(application);
    }
    
    /**
     * Returns false only when no report line was produced; parse, application, IO and other base
     * failures mark the result invalid with the exception message, but the method still returns
     * true.
     */
    public boolean evaluate(Document parameters, ChartResult result) {
        CollectionDocument reportData = null;

        //filter sourceData
        Filter filter = new Report_CustomerContactsFilter(application);

        ChartInputDataFilter iDF = new ChartInputDataFilter(application, filter, Fullname.fullname("config/charts/Empty.xml"));

        //get data
        Map<String,CollectionDocument> sourceData = iDF.getSourceData(parameters);

        // The input filter may supply neither, one or both collections under these keys, so each
        // may be null here.
        CollectionDocument sourceEmployee = sourceData.get("Employee");
        CollectionDocument sourceCustomer = sourceData.get("Customer");

        // without any filter result, all employees are evaluated
        if (sourceEmployee == null) {
            // Both null: every Employee is queried without access control. Only customers given:
            // the employee set starts empty, so only employees listed in those customers'
            // Employees fields get report lines.
            if (sourceCustomer == null) {
                Query query = new Query();
                query.setAccessControl(false);
                query.setDocumentType("Employee");
                sourceEmployee = application.performQuery(query);
            } else {
                sourceEmployee = new CollectionDocumentImpl(application);
            }
        }
        // An empty customer collection makes the customer loop in fillReportDocuments run zero
        // times.
        if (sourceCustomer == null) {
            sourceCustomer = new CollectionDocumentImpl(application);
        }

        reportData = fillReportDocuments(sourceEmployee, sourceCustomer);

        Document reportDefinitionDocument = null;

        // Looks up a stored definition keyed "CustomerContacts" in Reports. A missing document is
        // logged and an access error is ignored; both leave the document null, so the default
        // definition below is kept.
        try {
            //zuerst: gib's im Reportset
            DocumentLink defiLink = new DocumentLink("Reports", "Report", new Value(
                    "CustomerContacts"));
            defiLink.setAccessControl(false);
            reportDefinitionDocument = application.getDocument(defiLink);
        } catch (DataNotFoundException ex) {
            application.log(ex.toString());
        } catch (AccessException ex) {
        }

        BasicReportDefinition reportDefinition = new BasicReportDefinition("CustomerContacts", application);
        if (reportDefinitionDocument != null) {
            reportDefinition = new BasicReportDefinition(reportDefinitionDocument);
        }
        // The template comes from the first line, because all lines are created from the same
        // document type. With zero lines the result is marked invalid with "No data found" and no
        // file is generated.
        if (reportData.getDocumentCount() > 0) {
            Document line = reportData.getDocument(0);
            DocumentTemplate template = line.getTemplate();

            //nur wenn wir kein Template aus der Session haben, legen wir eins fest.
            if (template==null) template = createChartTemplate(line);

            reportDefinition.setTemplate(template);
        } else {
            result.setValid(false);
            result.setErrorMessage(new LocalizedString("System", "No data found"));
            return false;
        }

        // Sorting happens on the line documents before the report is built, so the generated
        // output follows the sorted order.
        sort(parameters, reportData);
        OutputFormat format = OutputFormat.DEFAULT;
        try {
            // A Display value of CHART is replaced by DEFAULT. An unknown format name raises
            // ClassNotFoundException, which is logged and also falls back to DEFAULT.
            if (!parameters.getValue("Display").isNull()) {
                format = OutputFormat.forName(parameters.stringValue("Display"));
                if (format==OutputFormat.CHART) format = OutputFormat.DEFAULT;
            }
        }catch (ClassNotFoundException ex) {
            application.log(ex);
            format = OutputFormat.DEFAULT;
        }
        // Only the first returned downloadable directory is used as the output location.
        String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
        String outputDirectory = fileNames[ 0 ];
        String urlBase = null;
        // The URL base is the servlet URL when running as a servlet, otherwise the ApplicationURL
        // system property.
        if (application instanceof ServletApplication) {
            urlBase = ((ServletApplication) application).getServletURL();
        } else {
            urlBase = application.getSystemProperty("ApplicationURL") + "";
        }
        try {
            Report report = Report.createReport(reportDefinition, reportData, format, urlBase, parameters);
            //Use for the default chart parameter info
            TokenStream parameterInfo = new TokenStream();
            // The default chart parameter info is written first. Any footer the report definition
            // already has is evaluated and appended after it, and the combined stream becomes the
            // new footer.
            ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);
            //use the default and also the chart specific parameters
            Block reportFooter = report.getReportFooter();
            //if footer exists, append it
            if (reportFooter != null) {
                reportFooter.evaluate(null).flush(parameterInfo);
            }
            report.setReportFooter(parameterInfo);
            // Every file produced by generate is added to the chart result.
            result.addFiles(report.generate(outputDirectory));
        } catch (ParseException ex) {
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
        return true;
    }

    /**
     * Employee links come from the filtered employee collection plus each customer's Employees
     * list. Each resulting link yields exactly one report line, in sorted order.
     */
    protected CollectionDocument fillReportDocuments(CollectionDocument sourceEmployee, CollectionDocument sourceCustomer) {
        CollectionDocument result = new CollectionDocumentImpl( application );
        ValueList relevantEmployees = sourceEmployee.getCollection();
        for (int i=0;i<sourceCustomer.getDocumentCount();i++) {
            Document customerDoc = sourceCustomer.getDocument(i);
            ValueList customerEmployees = customerDoc.collectionValue("Employees");
            if (customerEmployees.size() > 0) {
                // Customers without assigned employees are skipped; the others' employee links are
                // merged into the working list.
                relevantEmployees.add(customerEmployees, false, (byte)1);
            }
        }
        relevantEmployees.sort(application);
        for (int i=0;i<relevantEmployees.size();i++) {
            Document reportLine;
            DocumentLink employeeLink = relevantEmployees.get(i).documentLinkValue();
            // Counters start at zero for each employee, so counts never carry over between lines.
            int erstAnsprache = 0, erstKontakt = 0, folgeKontakt = 0, offers = 0, activeProjects = 0;
            Query query = new Query();
            query.setAccessControl(false);
            query.setDocumentType( "TimeEntry" );
            // Counts all TimeEntry documents whose Users field contains this employee, regardless
            // of access control.
            query.add(Query.exp("Users","contains",new Value(employeeLink)));
            CollectionDocument set =
                application.performQuery(query);
            for (int i1 = 0; i1 < set.getDocumentCount(); i1++) {
                Document timeEntryDoc = set.getDocument(i1);
                // Starts as an empty list so an entry with a null Status matches none of the three
                // checks below.
                ValueList teStatus = new ValueListImpl();
                if (timeEntryDoc.hasValue("Status")) {
                    if (!timeEntryDoc.getValue("Status").isNull()) {
                        teStatus = timeEntryDoc.collectionValue("Status");
                    }
                    // The checks are independent. An entry whose Status holds both Erstkontakt and
                    // Folgekontakt adds 1 to each counter, while a repeated status within one
                    // entry still adds only 1.
                    if (teStatus.contains(new Value("Erstansprache"))) erstAnsprache = erstAnsprache+1;
                    if (teStatus.contains(new Value("Erstkontakt"))) erstKontakt = erstKontakt+1;
                    if (teStatus.contains(new Value("Folgekontakt"))) folgeKontakt = folgeKontakt+1;
                }
            }
            offers = this.getOffersForEmployee(employeeLink);
            activeProjects = this.getProjectsForEmployee(employeeLink);        
            
            // Each line gets the six fields defined in createSessionTemplates; the names here must
            // match those field names.
            reportLine = application.create(chartDocumentType);
            reportLine.setValue("Employee", new Value(employeeLink));
            reportLine.setValue("Erstansprache", new Value(erstAnsprache));
            reportLine.setValue("Erstkontakt", new Value(erstKontakt));
            reportLine.setValue("Folgekontakt", new Value(folgeKontakt));
            reportLine.setValue("Offers", new Value(offers));
            reportLine.setValue("ActiveProjects", new Value(activeProjects));
            result.addDocument(reportLine);
        }        
        return result;
    }
    
    @Override
    public void registerChart() {
        // Registers this class under the SalesChart group with the name Report_CustomerContacts.
        ChartRegistry.registerChart("SalesChart", "Report_CustomerContacts", getClass());
    }

    public byte getType() {
        return 2;
    }

    public String getTemplateName() {
        return "CustomerContacts";
    }

    /**
     * Counts OfferHeader documents for the employee. The two inequality conditions on the same
     * query exclude offers whose status is CANCELLED or LOST.
     */
    protected int getOffersForEmployee(DocumentLink employeeLink) {
        int offerCount = 0;
        Query query = new Query();
        query.setDocumentType("OfferHeader");
        query.setAccessControl(false);

        query.add(Query.exp("Employee", "=", new Value(employeeLink)));
        query.add(Query.exp("OfferStatus", "!=", new Value(OfferStatus.CANCELLED.toString())));
        query.add(Query.exp("OfferStatus", "!=", new Value(OfferStatus.LOST.toString())));
        
        CollectionDocument offers = application.performQuery(query);
        offerCount = offers.getDocumentCount();
        return offerCount;
    }

    protected int getProjectsForEmployee(DocumentLink employeeLink) {
        int projectCount = 0;
        Query query = new Query();
        query.setAccessControl(false);
        query.setDocumentType("Project");
        DocumentTemplate projectTemplate = application.getTemplate("Project");
        // When the Project template has no SalesPerson field, projects are matched through the
        // linked Contact's Employee; otherwise SalesPerson is compared directly.
        if (!projectTemplate.hasValue("SalesPerson")) {
            query.add(Query.exp("Project.Contact", "->", "Contact"));
            query.add(Query.exp("Contact.Employee", "=", new Value(employeeLink)));
        } else {
            query.add(Query.exp("SalesPerson", "=", new Value(employeeLink)));
        }
        ProjectWorkflowConfig projectWorkflowConfig =
                application.
                getComponentOfType( ProjectWorkflowConfig.class );
        Collection activeStates =
                projectWorkflowConfig.getActiveStates();
        // One slot per configured active state plus one extra for OPEN. Example: two active states
        // fill indices 0 and 1, and OPEN goes into index 2.
        QueryExpression[] activeExp = new QueryExpression[ activeStates.size() + 1 ];
        int expIndex = 0;
        for ( Iterator i = activeStates.iterator(); i.hasNext(); ) {
            // Each configured state is cast to Value, so getActiveStates must yield Value objects.
            activeExp[ expIndex ] = new QueryExpression( Query.exp( "Active", "=", (Value) i.next() ) );
            expIndex++;
        }
        activeExp[ expIndex ] = new QueryExpression( Query.exp( "Active", "=", ProjectActivity.OPEN.toString() ) );

        // The state expressions are grouped into a single expression added to the query next to
        // the employee condition.
        query.add( new QueryExpression( false, activeExp ) );
        CollectionDocument result = application.performQuery(query);
        projectCount = result.getDocumentCount();
        return projectCount;
    }

    @Override
    public DocumentTemplate[] createReportSamples() {
        DocumentTemplate[] samples = new DocumentTemplate[1];
        // The single sample is the same CustomerContacts template that createSessionTemplates
        // registers.
        samples[0] = application.getTemplate("CustomerContacts");
        return samples;
    }

    @Override
    public void createGlobalTemplates() {

    }

    @Override
    public boolean isDesigneableReport() {
        return true;
    }

    @Override
    public void createSessionTemplates( Application application ) {
        // Builds the template only when none named CustomerContacts exists yet. Name is the STRING
        // key with value Default, Employee links to Employee, and the five INTEGER fields hold the
        // counts set in fillReportDocuments.
        if ( application.getTemplate("CustomerContacts") == null ) {
            try {
                DocumentHelper dh = new DocumentHelper();
                dh.put("DocumentType=" + chartDocumentType);
                dh.put("FieldName=Name Type=STRING IsKey=1 FieldValue=Default");
                dh.put("FieldName=Employee Type=DOCUMENT_LINK AllowedDocumentType=Employee IsKey=0 Size=50");
                dh.put("FieldName=Erstansprache Type=INTEGER IsKey=0 Size=0");
                dh.put("FieldName=Erstkontakt Type=INTEGER IsKey=0 Size=0");
                dh.put("FieldName=Folgekontakt Type=INTEGER IsKey=0 Size=0");
                dh.put("FieldName=Offers Type=INTEGER IsKey=0 Size=0");
                dh.put("FieldName=ActiveProjects Type=INTEGER IsKey=0 Size=0");

                Document template = dh.getDocument(application);

                // The chart template derived from the definition is stored as session template
                // "Default"; a DuplicateValueException while building it is logged.
                Templates.addSessionTemplate(application, "Default", createChartTemplate(template));
            } catch (DuplicateValueException ex) {
                application.log(ex);
            }
        }
    }

}
