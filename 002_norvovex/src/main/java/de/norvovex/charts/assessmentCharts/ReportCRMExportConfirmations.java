/*
 * Builds a downloadable report of confirmation headers changed in the CRM since a start date, one
 * row per confirmation that passes configured project filters. evaluate works out the period, asks
 * the chart input filter for source projects, and calls fillReportDocuments to turn matching
 * confirmations into row documents. It then builds a Report from the first row's template and the
 * chosen output format, puts the default parameter info ahead of the footer, and adds the
 * generated files to the result. The row document type is the one whose template
 * createSessionTemplates registers when the application constructor runs.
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
import de.norvovex.project.Project;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;

/**
 * Performs reports on ConfirmationHeader documents.
 */
public class ReportCRMExportConfirmations
        extends AbstractReportBasedChart
{

    /**
     * One name serves as the row document type in createSessionTemplates and application.create,
     * as the key for the report definition, and as the template looked up for report samples.
     */
    private static final String chartDocumentType = "ReportCRMExportConfirmations";

    /**
     * Registers no session templates; only the Application constructor calls
     * createSessionTemplates.
     */
    public ReportCRMExportConfirmations()
    {
    }

    public ReportCRMExportConfirmations(Application application)
    {
        super(application, chartDocumentType);
	// Registers the row template while the chart is built, before evaluate creates any rows of
	// this type.
	createSessionTemplates(application);
    }

    public boolean evaluate(Document parameters, ChartResult result)
    {
        // Start and End may each be missing from the parameters.
        DateTime start = parameters.dateTimeValue("Start");
        DateTime end = parameters.dateTimeValue("End");

        // The default period is used only when both bounds are missing; if just one is given, the
        // other stays null.
        if (start == null && end == null)
        {
            // Both bounds come from the preset period that code 32 selects in DateUtils.
            TimePeriod period = DateUtils.createPeriod((byte) 32);
            start = period.getStart();
            end = period.getEnd();
        }

        // get the source projects from the chart input filter
        ChartInputDataFilter filter = new ChartInputDataFilter(application, new ReportGroupedInvoiceFilter(application), Fullname.fullname("./config/charts/ChartCost.xml"));
        // Source data is keyed by document type; a missing "Project" entry gives null, which
        // fillReportDocuments treats as no project restriction.
        Map<String, CollectionDocument> data = filter.getSourceData(parameters);
        CollectionDocument projects = data.get("Project");
        CollectionDocument reportData = fillReportDocuments(projects, start, end);

        // The definition is fetched before the row check, so it is looked up even when there is no
        // data.
        ReportDefinition reportDefinition = getReportDefinition(chartDocumentType, parameters);

        // With no rows the result is marked invalid with "No data found" and false is returned, so
        // no report file is written.
        if (reportData.getDocumentCount() > 0)
        {
            Document line = reportData.getDocument(0);

            // The first row's template stands for every row; if it has none, a chart template is
            // derived from that row.
            DocumentTemplate template = line.getTemplate();
            if (template == null)
            {
                template = createChartTemplate(line);
            }
            reportDefinition.setTemplate(template);

            OutputFormat format = OutputFormat.DEFAULT;
            try
            {
                // Display picks the output format; a CHART request falls back to DEFAULT, and an
                // unknown name that throws ClassNotFoundException is logged and also falls back.
                if (!parameters.getValue("Display").isNull())
                {
                    String of = parameters.stringValue("Display");
                    format = OutputFormat.forName(of);
                    if (format == OutputFormat.CHART)
                    {
                        format = OutputFormat.DEFAULT;
                    }

                }
            }
            catch (ClassNotFoundException ex)
            {
                application.log(ex);
                format = OutputFormat.DEFAULT;
            }
            // The first downloadable charts directory receives the files, so the call must return
            // at least one entry.
            String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
            String outputDirectory = fileNames[0];
            String urlBase = null;
            // Under a servlet the links use the servlet URL; otherwise the ApplicationURL system
            // property is used, and the string concatenation turns a missing property into "null".
            if (application instanceof ServletApplication)
            {
                urlBase = ((ServletApplication) application).getServletURL();
            }
            else
            {
                urlBase = "" + application.getSystemProperty("ApplicationURL");
            }

            try
            {
                Report report = Report.createReport(reportDefinition, reportData, format, urlBase, parameters);

                // The footer is rebuilt: the default parameter info is formatted first, any
                // existing footer is evaluated and appended after it, and the combined stream
                // replaces the footer.
                TokenStream parameterInfo = new TokenStream();
                ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);

                Block reportFooter = report.getReportFooter();
                if (reportFooter != null)
                {
                    reportFooter.evaluate(null).flush(parameterInfo);
                }

                report.setReportFooter(parameterInfo);

                // Each generated file is handed to the chart result for download.
                result.addFiles(report.generate(outputDirectory));

            }
            catch (ParseException ex)
            {
                // Each failure type is handled the same way: it is logged, the result is marked
                // invalid, and the exception message becomes the error text.
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
            }
            catch (ApplicationException ex)
            {
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
            }
            catch (IOException ex)
            {
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
            }
            catch (BaseException ex)
            {
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
            }

            // Returns true whenever rows existed, even if generation failed; callers must check
            // the result's validity.
            return true;
        }
        else
        {
            result.setValid(false);
            result.setErrorMessage(new LocalizedString("System", "No data found"));
            return false;
        }
    }

    /**
     * Returns one row per confirmation whose project passes the customization filters and that has
     * at least one confirmation line; the end bound is accepted but the queries filter only on
     * LastChangeCRM >= start.
     */
    protected CollectionDocument fillReportDocuments(CollectionDocument projects, DateTime start, DateTime end)
    {
        CollectionDocument result = new CollectionDocument(application);
        
        // If the customization or any filter key is missing, the matching filter list stays empty.
        Document config = projectile.getCustomization("Projectile");
        ValueList unitFilterOffers = new ValueList(application);
        ValueList classificationFilterOffers = new ValueList(application);
        ValueList projectTypeFilterOffers = new ValueList(application);
        if (config!=null)
        {
            if (config.hasValue("BuinessAreaFilter2"))
            {
                unitFilterOffers = config.collectionValue("BuinessAreaFilter2");
            }
            if (config.hasValue("ClassificationFilter2"))
            {
                classificationFilterOffers = config.collectionValue("ClassificationFilter2");
            }
            if (config.hasValue("ProjectTypeFilter2"))
            {
                projectTypeFilterOffers = config.collectionValue("ProjectTypeFilter2");
            }
        }

        CollectionDocument confirmations = new CollectionDocument(application);
        // Without source projects, every ConfirmationHeader changed since start is queried;
        // otherwise each project's actual confirmations are collected with the same date
        // expression and merged.
        if (projects == null)
        {
            Query query = Query.create(false, "ConfirmationHeader");
            query.add("LastChangeCRM", ">=", new Value(start));

            confirmations = application.performQuery(query);
        }
        else
        {
            for (int p = 0; p < projects.getDocumentCount(); p++)
            {
                Document project = projects.getDocument(p);
                Project projectUtil = new Project(project);

                Vector exps = new Vector();
                exps.add(Query.exp("LastChangeCRM", ">=", new Value(start)));

                CollectionDocument pOffers = projectUtil.getActualOfType(true, false, "ConfirmationHeader", new Vector(), exps);
                confirmations.add(pOffers, false);
            }
        }

       
        for (Document confirmation : confirmations)
        {
            // A confirmation is skipped unless its project is found and passes the filters.
            boolean useProject = false;
            try
            {
                // If following the link or reading project values throws, the error is logged and
                // useProject stays false, so that confirmation is dropped and the loop carries on.
                Document project = confirmation.followLink("Project", false);
                if (project != null)
                {
                    Value businessArea = project.getLinked("Unit.BusinessArea2", false);
                    Value classification = project.getValue("ProjectClassification");
                    Value projectType = project.getValue("ProjectType");
                    // All three checks must hold: the business area must be in the unit list, and
                    // the classification and type must not be in theirs. For example, a project in
                    // a listed area with a listed classification is dropped, while one in a listed
                    // area with an unlisted classification and type gives a row.
                    if (
                            !classificationFilterOffers.contains(classification) &&
                            !projectTypeFilterOffers.contains(projectType) &&
                            unitFilterOffers.contains(businessArea))
                   {
                        useProject = true;
                   }
                }
            }
            catch (Exception ex)
            {
                application.log(ex);
            }
            
            if (useProject)
            {
                // Confirmations without lines produce no row even when their project passes.
                ValueList confirmationLines = confirmation.collectionValue("ConfirmationLines");
                if (confirmationLines.size()>0)
                {
                    // Each row is a fresh document of the session template type, filled from the
                    // confirmation by CRMExportUtils.
                    Document line = application.create(chartDocumentType);
                    CRMExportUtils.fillDocumentConfirmation(line, confirmation, application);
                    result.addDocument(line);
                }
            }
            
        }
       
        return result;
    }

    @Override
    public void registerChart()
    {
        // Registers this class under the "AssessmentChart" category with the name callers use to
        // run it.
        ChartRegistry.registerChart("AssessmentChart", "PerformReportCRMExportConfirmations", getClass());
    }

    public byte getType()
    {
        return 2;
    }

    @Override
    public DocumentTemplate[] createReportSamples()
    {
        // The single sample is the template registered for the row document type.
        DocumentTemplate[] samples = new DocumentTemplate[1];

	//create Template:
	samples[0] = application.getTemplate(chartDocumentType);

	return samples;
    }

    @Override
    public boolean isDesigneableReport()
    {
        // Marks the report as designable, so the sample template above is offered for layout.
        return true;
    }

    @Override
    public void createSessionTemplates(Application application)
    {
	try
	{
	    // The helper reads one spec per line: first the document type, then 27 fields with caption
	    // keys in the CRMConfirmation category; none is a key, fields 15 to 18 are FLOAT and the
	    // rest are STRING.
	    DocumentHelper dh = new DocumentHelper();
	    dh.put("DocumentType=" + chartDocumentType);
	    dh.put("FieldName=Field1 IsKey=0 Type=STRING Caption=FI71 CaptionsCategory=CRMConfirmation");
	    dh.put("FieldName=Field2 IsKey=0 Type=STRING Caption=FI72 CaptionsCategory=CRMConfirmation");
	    dh.put("FieldName=Field3 IsKey=0 Type=STRING Caption=KP77 CaptionsCategory=CRMConfirmation");
	    dh.put("FieldName=Field4 IsKey=0 Type=STRING Caption=KP78 CaptionsCategory=CRMConfirmation");
	    dh.put("FieldName=Field5 IsKey=0 Type=STRING Caption=PR5001 CaptionsCategory=CRMConfirmation");
	    dh.put("FieldName=Field6 IsKey=0 Type=STRING Caption=PR5002 CaptionsCategory=CRMConfirmation");
	    dh.put("FieldName=Field7 IsKey=0 Type=STRING Caption=AU4017 CaptionsCategory=CRMConfirmation");
	    dh.put("FieldName=Field8 IsKey=0 Type=STRING Caption=AU4018 CaptionsCategory=CRMConfirmation");
	    dh.put("FieldName=Field9 IsKey=0 Type=STRING Caption=AU10 CaptionsCategory=CRMConfirmation");
	    dh.put("FieldName=Field10 IsKey=0 Type=STRING Caption=AU4005 CaptionsCategory=CRMConfirmation");
	    dh.put("FieldName=Field11 IsKey=0 Type=STRING Caption=AU7001 CaptionsCategory=CRMConfirmation");
	    dh.put("FieldName=Field12 IsKey=0 Type=STRING Caption=AU7002 CaptionsCategory=CRMConfirmation");
	    dh.put("FieldName=Field13 IsKey=0 Type=STRING Caption=AU7004 CaptionsCategory=CRMConfirmation");
	    dh.put("FieldName=Field14 IsKey=0 Type=STRING Caption=AU33 CaptionsCategory=CRMConfirmation");
	    dh.put("FieldName=Field15 IsKey=0 Type=FLOAT Caption=AU7005 CaptionsCategory=CRMConfirmation");
	    dh.put("FieldName=Field16 IsKey=0 Type=FLOAT Caption=AU7006 CaptionsCategory=CRMConfirmation");
	    dh.put("FieldName=Field17 IsKey=0 Type=FLOAT Caption=AU7007 CaptionsCategory=CRMConfirmation");
	    dh.put("FieldName=Field18 IsKey=0 Type=FLOAT Caption=AU7008 CaptionsCategory=CRMConfirmation");
	    dh.put("FieldName=Field19 IsKey=0 Type=STRING Caption=AU7009 CaptionsCategory=CRMConfirmation");
	    dh.put("FieldName=Field20 IsKey=0 Type=STRING Caption=AU7010 CaptionsCategory=CRMConfirmation");
	    dh.put("FieldName=Field21 IsKey=0 Type=STRING Caption=AU7011 CaptionsCategory=CRMConfirmation");
	    dh.put("FieldName=Field22 IsKey=0 Type=STRING Caption=AU7012 CaptionsCategory=CRMConfirmation");
	    dh.put("FieldName=Field23 IsKey=0 Type=STRING Caption=AU7020 CaptionsCategory=CRMConfirmation");
	    dh.put("FieldName=Field24 IsKey=0 Type=STRING Caption=FIEndCustomer CaptionsCategory=CRMConfirmation");
	    dh.put("FieldName=Field25 IsKey=0 Type=STRING Caption=System CaptionsCategory=CRMConfirmation");
	    dh.put("FieldName=Field26 IsKey=0 Type=STRING Caption=Conf CaptionsCategory=CRMConfirmation");
	    dh.put("FieldName=Field27 IsKey=0 Type=STRING Caption=ConfInput CaptionsCategory=CRMConfirmation");
	    // The helper output is turned into a chart template and stored as the "Default" session
	    // template; a DuplicateValueException from the helper is only logged, so no template is
	    // added then.
	    Document template = dh.getDocument(application);
	    Templates.addSessionTemplate(application, "Default", createChartTemplate(template));
	}
	catch (DuplicateValueException ex)
	{
	    application.log(ex);
	}
    }

    @Override
    public void createGlobalTemplates()
    {
	//nothing to do
    }
}
