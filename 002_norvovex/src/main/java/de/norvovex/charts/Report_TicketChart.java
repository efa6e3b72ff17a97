/*
 * Builds a Ticket report. evaluate takes the Ticket collection from the chart filter or, when the
 * filter yields none, queries tickets using the Start, End, Type, Severity, Status, Developers,
 * Testers and optional Designers parameters. The found tickets are sorted and rendered without
 * totals into the downloadable charts directory, with the default parameter info placed before any
 * existing report footer. No templates are created here; the chart uses the application's Ticket
 * template.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;

import java.io.IOException;
import java.util.Map;

public class Report_TicketChart extends AbstractReportBasedChart
{
	// ===============================================================
	// Section: Constants

	/**
	 * The document type that this chart deals with.
	 */
	private static final String chartDocumentType = "Ticket";

	// ===============================================================
	// Section: Constructors

	public Report_TicketChart()
	{
		// for reflection
	}

	/**
	 * Initializes the chart.
	 */
	public Report_TicketChart(Application application)
	{
		// Only passes the chart id to the superclass; no template set-up is done.
		super(application, "Report_TicketChart");
	}

	// ===============================================================
	// Section: Methods

	// ---------------------------------------------------------------
	// Subsection: ChartEvaluator methods
	// ---------------------------------------------------------------

	@SuppressWarnings("deprecation")
	@Override
	public boolean evaluate(Document parameters, ChartResult result)
	{
		// Init the filter
		ChartInputDataFilter filter = new ChartInputDataFilter(application, new ProjectStructureChartFilter(application),
				application.fullname("./config/charts/Empty.xml"));

		// Calculate all source data
		Map<String, CollectionDocument> inputData = filter.getSourceData(parameters);

		// get the parameters
		DateTime begin = parameters.dateValue("Start");
		// These parameters only narrow the fallback query below; any that are null add no
		// condition.
		DateTime end = parameters.dateValue("End");
		String type = parameters.stringValue("Type");
		String severity = parameters.stringValue("Severity");
		String status = parameters.stringValue("Status");
		ValueList developers = parameters.collectionValue("Developers");
		ValueList testers = parameters.collectionValue("Testers");

		// Tickets delivered by the filter are used as they are, so the parameter conditions below
		// apply only when the filter has no Ticket collection.
		CollectionDocument reportData = inputData.get(chartDocumentType);

		if(reportData == null)
		{
			Query q = new Query();
			q.setDocumentType(chartDocumentType);

			if(begin != null)
			{
				// Tickets must start on or after Start in ScheduledFrom and end on or before End
				// in ScheduledTo.
				q.add(Query.exp("ScheduledFrom", ">=", new Value(begin)));
			}

			if(end != null)
			{
				q.add(Query.exp("ScheduledTo", "<=", new Value(end)));
			}

			if(type != null)
			{
				q.add(Query.exp("Type", "==", new Value(type)));
			}
			if(severity != null)
			{
				q.add(Query.exp("Severity", "==", new Value(severity)));
			}
			if(status != null)
			{
				q.add(Query.exp("Status", "==", new Value(status)));
			}
			if(developers.size() != 0)
			{
				// Each selected developer becomes a contains test on Developers, and all tests are
				// combined into one compound expression; two developers give one expression with
				// two parts.
				QueryExpression[] developersExp = new QueryExpression[developers.size()];
				for(int developersIndex = 0; developersIndex < developers.size(); developersIndex++)
				{
					Value developer = new Value(developers.get(developersIndex));
					developersExp[developersIndex] = Query.exp("Developers", "contains", developer);
				}
				q.addQueryExpression(new QueryExpression(false, developersExp));
			}
			if(testers.size() != 0)
			{
				QueryExpression[] testersExp = new QueryExpression[testers.size()];
				for(int testersIndex = 0; testersIndex < testers.size(); testersIndex++)
				{
					Value tester = new Value(testers.get(testersIndex));
					testersExp[testersIndex] = Query.exp("Testers", "contains", tester);
				}
				q.addQueryExpression(new QueryExpression(false, testersExp));
			}
			// Designers is optional and is checked with hasValue before it is read, unlike
			// Developers and Testers.
			if(parameters.hasValue("Designers"))
			{
				ValueList designers = parameters.collectionValue("Designers");
				if(designers.size() != 0)
				{
					QueryExpression[] designersExp = new QueryExpression[designers.size()];
					for(int designersIndex = 0; designersIndex < designers.size(); designersIndex++)
					{
						Value designer = new Value(designers.get(designersIndex));
						designersExp[designersIndex] = Query.exp("Designers", "contains", designer);
					}
					q.addQueryExpression(new QueryExpression(false, designersExp));
				}
			}

			reportData = application.performQuery(q);
		}

		// Set the report definition.
		ReportDefinition reportDefinition = getReportDefinition(getTemplateName(), parameters);
		reportDefinition.setShowTotals(ShowSums.NONE);

		if(reportData.getDocumentCount() > 0)
		{
			// create template
			Document line = reportData.getDocument(0);
			DocumentTemplate template = line.getTemplate();
			if(template == null)
			{
				template = createChartTemplate(line);
			}
			reportDefinition.setTemplate(template);

			// ok, create the output file
			sort(parameters, reportData);

			// Get the output format
			byte format = Report.outputFormat(parameters.stringValue("Display"));

			String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
			String outputDirectory = fileNames[0];
			String urlBase = null;
			if(application instanceof ServletApplication)
			{
				urlBase = ((ServletApplication) application).getServletURL();
			}
			else // CLI
			{
				urlBase = "" + application.getSystemProperty("ApplicationURL");
			}
			try
			{
				// Same footer handling: default parameter info is written first, then the
				// evaluated content of any existing footer.
				Report report = Report.createReport(reportDefinition, reportData, format, urlBase, parameters);
				TokenStream parameterInfo = new TokenStream();
				ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);
				Block reportFooter = report.getReportFooter();
				if(reportFooter != null)
				{
					reportFooter.evaluate(null).flush(parameterInfo);
				}
				report.setReportFooter(parameterInfo);
				result.addFiles(report.generate(outputDirectory));
			}
			catch(ParseException ex)
			{
				// Generation errors mark the result invalid and keep the exception text, yet the
				// method returns true; only an empty ticket set returns false.
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
			}
			catch(ApplicationException ex)
			{
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
			}
			catch(IOException ex)
			{
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
			}
			catch(BaseException ex)
			{
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
			}
			return true;
		}
		else
		{
			result.setValid(false);
			result.setErrorMessage(new LocalizedString("System", "No data found"));
			return false;
		}
	}

	@Override
	public void registerChart()
	{
		// Registers this class under ProductChart with the Report_TicketChart id.
		ChartRegistry.registerChart("ProductChart", "Report_TicketChart", getClass());
	}

	@Override
	public byte getType()
	{
		return 2;
	}

	// ---------------------------------------------------------------
	// Subsection: ReportBasedChart methods
	// ---------------------------------------------------------------

	/**
	 * Returns the document type this chart deals with.
	 */
	public String getTemplateName()
	{
		return chartDocumentType;
	}

	@Override
	public DocumentTemplate[] createReportSamples()
	{
		// TicketChart
		DocumentTemplate[] samples = new DocumentTemplate[1];
		// The sample is the application's Ticket template, since createSessionTemplates builds
		// none for this chart.
		samples[0] = application.getTemplate(chartDocumentType);
		return samples;
	}

	@Override
	public boolean isDesigneableReport()
	{
		return true;
	}

	@Override
	public void createSessionTemplates(Application application)
	{
		// NOOP
	}

	@Override
	public void createGlobalTemplates()
	{
		// NOOP
	}
}
