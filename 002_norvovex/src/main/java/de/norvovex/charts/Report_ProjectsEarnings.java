/*
 * Builds the ProjectsEarnings report. evaluate first gathers top-level projects, either from the
 * chart filter or by querying projects that have no parent. fillReportDocuments then turns each
 * project into one ProjectsEarnings line holding its status, first customer product, summed
 * estimated external cost, planned effort in person days, planning time span, sales person, first
 * project manager and latest offer date. The lines are sorted and rendered with a stored or
 * default report definition into the downloadable charts directory. The constructor registers the
 * session template that fillReportDocuments needs for application.create, and getHoursPerDay
 * converts job hours to days through a per-run cache of employee working hours.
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
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Project;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class Report_ProjectsEarnings extends AbstractReportBasedChart
{
	// ===============================================================
	// Section: Constants

	/**
	 * The document type that this chart deals with.
	 */
	private static final String chartDocumentType = "ProjectsEarnings";

	// ===============================================================
	// Section: Fields

	private Application application;

	// ===============================================================
	// Section: Constructors

	public Report_ProjectsEarnings()
	{
		// for reflection
	}

	/**
	 * Initializes the chart.
	 */

	public Report_ProjectsEarnings(Application application)
	{
		// Passes the chart id to the superclass and keeps the application for the lookups below;
		// the no-argument constructor leaves this field null, so evaluate needs an instance built
		// with an Application.
		super(application, "Report_ProjectsEarnings");
		this.application = application;
		// Creating the session template here means the ProjectsEarnings document type exists
		// before fillReportDocuments calls application.create for each report line.
		createSessionTemplates(application);
	}

	// ===============================================================
	// Section: Methods

	// ---------------------------------------------------------------
	// Subsection: ChartEvaluator methods
	// ---------------------------------------------------------------

	@Override
	public boolean evaluate(Document parameters, ChartResult result)
	{
		// The Projectile component supplies the computation cache that is handed to every pricing
		// call in fillReportDocuments during this run.
		Projectile projectile = application.getComponentOfType(Projectile.class);
		ComputationCache recalculateCache = projectile.getComputationCache();

		// Init the filter
		ChartInputDataFilter filter = new ChartInputDataFilter(application,
				new ProjectStructureChartFilter(application),
				application.fullname("./config/charts/ProjectChart.xml"));

		// Calculate all source data
		Map<String, CollectionDocument> data = filter.getSourceData(parameters);

		// Fetch the project documents
		CollectionDocument projects = data.get("Project");
		// Without a Project collection from the filter, the report covers every project whose
		// ParentProject is empty; otherwise the filtered set is reduced to its top projects.
		if (projects == null)
			{
				Query q = new Query();
				q.setDocumentType("Project");
				q.add(Query.exp("ParentProject", "=", new Value("")));
				projects = application.performQuery(q);
			}
		else
			{
				projects = projectile.getTopProjects(projects);
			}

		// fill report documents
		CollectionDocument reportData = fillReportDocuments(projects, recalculateCache);

		// Fetch the report definition
		Document reportDefinitionDocument = null;
		try
		{
			// The stored report definition keyed ProjectsEarnings is read with access control off;
			// if it is missing, the error is logged and the default definition built below is
			// used.
			DocumentLink defiLink = new DocumentLink("Reports", "Report", new Value("ProjectsEarnings"));
			defiLink.setAccessControl(false);
			reportDefinitionDocument = application.getDocument(defiLink);
		}
		catch(DataNotFoundException ex)
		{
			application.log(ex.toString());
		}
		catch(AccessException ex)
		{
			// always granted
		}
		// Default definition by name, replaced only when a stored definition document was found.
		BasicReportDefinition reportDefinition = new BasicReportDefinition("ProjectsEarnings", application);
		if(reportDefinitionDocument != null)
		{
			reportDefinition = new BasicReportDefinition(reportDefinitionDocument);
		}

		// Only the first line's template is needed, since every line comes from application.create
		// with the same ProjectsEarnings type.
		if(reportData.getDocumentCount() > 0)
		{

			// create template
			Document line = reportData.getDocument(0);
			DocumentTemplate template = line.getTemplate();
			if(template == null)
			{
				// A line without a template gets one derived from the line itself.
				template = createChartTemplate(line);
			}
			reportDefinition.setTemplate(template);

			// ok, create the output file
			sort(parameters, reportData);

			// Get the output format
			OutputFormat format = OutputFormat.DEFAULT;
			try
			{
				// The Display parameter picks the format. CHART is turned back into the default
				// because only reports are produced here, and an unknown name raises
				// ClassNotFoundException, which also falls back to the default.
				if(!parameters.getValue("Display").isNull())
				{
					format = OutputFormat.forName(parameters.stringValue("Display"));
					if(format == OutputFormat.CHART)
					{
						// only "real" reports wanted!
						format = OutputFormat.DEFAULT;
					}
				}
			}
			catch(ClassNotFoundException ex)
			{
				application.log(ex);
				format = OutputFormat.DEFAULT;
			}

			// The first downloadable charts directory receives the generated files.
			String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
			String outputDirectory = fileNames[0];
			String urlBase = null;
			// Links in the report are based on the servlet URL in a web session, or on the
			// ApplicationURL system property otherwise.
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
				Report report = Report.createReport(reportDefinition, reportData, format, urlBase, parameters);
				// The footer is rebuilt with the default parameter info first, followed by the
				// content of any footer from the definition, evaluated without a context document.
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
				// Any generation failure marks the result invalid with the exception message, but
				// the method still returns true; only an empty data set returns false.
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

	// ---------------------------------------------------------------
	// Subsection: DocumentReportEvaluator methods
	// ---------------------------------------------------------------

	// examine the projects and fill the result collection document
	protected CollectionDocument fillReportDocuments(CollectionDocument projects, ComputationCache recalculateCache)
	{
		// Collects one ProjectsEarnings line per project, in the order of the given projects.
		CollectionDocument result = new CollectionDocumentImpl(application, false);

		// Caches working hours per employee link across all projects of this call, so an employee
		// with a Filiale has its calendar looked up only once.
		Hashtable employeeHoursHT = new Hashtable();
		
		// for each of the given projects!
		for(int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++)
		{
			// The Name key is left unset on each line.
			Document line = application.create("ProjectsEarnings");
			Document project = projects.getDocument(projectIndex);
			Project projectUtil = new Project(project);

			// Name of report is the key, so do not fill

			// DocumentLinks
			DocumentLink projectLink = null;
			// Defaults used when the project or related documents cannot be read: empty texts,
			// zero sums and null links.
			DocumentLink customerLink = null;
			DocumentLink salesPersonLink = null;

			// quantities
			String projectStatus = "";
			String product = "";
			double earnings = 0;
			double effortPd = 0;
			String projectTimeSpan = "";
			ValueList projectManagers = new ValueListImpl();
			String managerNames = "";
			String offerCreationDate = "";

			// get project document link
			projectLink = new DocumentLink(project);

			// get project document linked
			projectLink.setAccessControl(false);
			Document projectDoc = null;
			try
			{
				// The project is re-read through its link with access control off. An access or
				// not-found error is logged and leaves the project fields at their defaults, while
				// jobs and offers are still evaluated below.
				projectDoc = application.getDocument(projectLink);
			}
			catch(AccessException ex)
			{
				application.log(ex);
			}
			catch(DataNotFoundException ex)
			{
				application.log(ex);
			}
			if(projectDoc != null)
			{
				// get various project related data
				if(!projectDoc.getValue("Active").isNull())
				{
					String active = projectDoc.stringValue("Active");
					// The Active value is turned into its display caption.
					projectStatus = application.getCaption("Value.Active", active);
				}
				projectManagers = projectUtil.getProjectManagers();
				// Every manager is loaded, but only the one at index 0 provides the name. Names
				// are joined as first name, space, last name, so a manager without a first name
				// yields a leading space.
				for(int manIndex = 0; manIndex < projectManagers.size(); manIndex++)
				{
					DocumentLink managerLink = projectManagers.get(manIndex).documentLinkValue();
					Document manager = null;
					managerLink.setAccessControl(false);
					try
					{
						manager = application.getDocument(managerLink);
					}
					catch(AccessException ex)
					{
						// Ignore
					}
					catch(DatastoreException ex)
					{
						application.handleException(ex);
					}
					if(manager != null)
					{
						String managerName = "";
						if(manager.hasValue("FirstName") && !manager.getValue("FirstName").isNull())
						{
							managerName += manager.stringValue("FirstName");
						}
						if(manager.hasValue("Name") && !manager.getValue("Name").isNull())
						{
							managerName += " " + manager.stringValue("Name");
						}
						if(manIndex < 1) // Report only the first manager
						{
							managerNames = managerName;
						}
					}
				}
				DateTime projectBegin = null;
				if(!projectDoc.getValue("ProjectBeginDatePlanning").isNull())
				{
					projectBegin = projectDoc.dateValue("ProjectBeginDatePlanning");
				}
				DateTime projectEnd = null;
				if(!projectDoc.getValue("ProjectEndDatePlanning").isNull())
				{
					projectEnd = projectDoc.dateValue("ProjectEndDatePlanning");
				}
				// The span is "begin - end" when both dates exist, only the begin date or " - end"
				// when one is missing, and empty when neither is set.
				if(projectBegin != null)
				{
					projectTimeSpan = projectBegin.getDateString();
				}
				if(projectEnd != null)
				{
					projectTimeSpan += " - " + projectEnd.getDateString();
				}
				// if project is linked to a customer read additional data
				if(!project.getValue("Customer").isNull())
				{
					customerLink = project.documentLinkValue("Customer");

					// read customer
					customerLink.setAccessControl(false);
					Document customerDoc = null;
					try
					{
						customerDoc = application.getDocument(customerLink);
					}
					catch(AccessException ex)
					{
						application.log(ex);
					}
					catch(DataNotFoundException ex)
					{
						application.log(ex);
					}
					if(customerDoc != null)
					{
						if(customerDoc.hasValue("Products"))
						{
							ValueList products = customerDoc.collectionValue("Products");
							for(int productIndex = 0; productIndex < products.size(); productIndex++)
							{
								// Only the first product of the customer is reported.
								if(productIndex == 0) // Report only the first product
								{
									product = products.get(productIndex).stringValue();
								}
							}
						}
					}
				}
				if(project.hasValue("SalesPerson") && !project.getValue("SalesPerson").isNull())
				{
					salesPersonLink = project.documentLinkValue("SalesPerson");
				}
			}

			// Get planned effort in person days and earnings
			CollectionDocument jobs = projectUtil.getJobs(true, false);
			for(int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++)
			{
				Document jobDoc = jobs.getDocument(jobIndex);
				// Each job adds its estimated external cost to earnings and its estimated hours
				// divided by daily hours to the effort; 40 estimated hours for an employee on an
				// 8-hour calendar add 5 person days.
				double hours = 0;
				if(!jobDoc.getValue("EstimatedTime").isNull())
				{
					hours = jobDoc.doubleValue("EstimatedTime");
				}
				// Earnings: estimated external cost of the job
				DateTime jobBegin = jobDoc.dateValue("BeginDatePlanning");
				DateTime jobEnd = jobDoc.dateValue("EndDatePlanning");
				double hourlyPriceExternal = 0;
				try
				{
					// Only element 0 of the pricing result counts toward earnings; a datastore
					// error is logged and adds 0.
					hourlyPriceExternal = ExternalJobPricing.getEstimatedExternalCost(jobDoc, projectile.getSettings(),
							jobBegin, jobEnd, recalculateCache, false)[0];
				}
				catch(DatastoreException ex)
				{
					application.log(ex);
				}
				earnings += hourlyPriceExternal;
				// get planned effort per day
				double hoursPerDay = getHoursPerDay(jobDoc, employeeHoursHT);
				hours = hours / hoursPerDay;
				effortPd += hours;
			}
			// Two OfferStatus expressions, built from CANCELLED and LOST, are passed as conditions
			// to this project's OfferHeader lookup.
			Vector<QueryExpression> queryExpressions = new Vector<QueryExpression>();
			QueryExpression queryExpression1 = new QueryExpression("OfferStatus", (byte) 1,
					new Value(OfferStatus.CANCELLED.toString()));
			QueryExpression queryExpression2 = new QueryExpression("OfferStatus", (byte) 1,
					new Value(OfferStatus.LOST.toString()));
			queryExpressions.addElement(queryExpression1);
			queryExpressions.addElement(queryExpression2);
			CollectionDocument offers = projectUtil.getActualOfType(true, false, "OfferHeader", new Vector(), queryExpressions);
			int offerCount = offers.getDocumentCount();
			// When offers exist, they are sorted by OfferDate and the last one supplies the date;
			// with three offers, that is index 2. An offer without a date leaves the field empty.
			if(offerCount > 0)
			{
				Sorting sorting = new Sorting(application);
				sorting.sort("OfferDate", true);
				offers.sort(sorting.getComparator(application));

				Document offerDoc = offers.getDocument((offerCount - 1));
				if(!offerDoc.getValue("OfferDate").isNull())
				{
					DateTime offerDate = offerDoc.dateValue("OfferDate");
					offerCreationDate = offerDate.getDateString();
				}
			}

			// set all report values

			// Document link
			line.setValue("Project", new DocumentLink(project));
			// Values go into the fields defined in createSessionTemplates; the customer and sales
			// person links stay null when they were not found.
			line.setValue("ProjectStatus", new Value(projectStatus));
			line.setValue("Customer", new Value(customerLink));
			line.setValue("Product", new Value(product));
			line.setValue("Earnings", new Value(earnings));
			line.setValue("PlannedEffort", new Value(effortPd));
			line.setValue("ProjectTime", new Value(projectTimeSpan));
			line.setValue("SalesPerson", new Value(salesPersonLink));
			line.setValue("PlannedManagers", new Value(managerNames));
			line.setValue("OfferCreationDate", new Value(offerCreationDate));
			// Add line to report
			result.addDocument(line);

		}

		return result;
	}
	
	@Override
	public void registerChart()
	{
		// Registers this class under SalesChart with the Report_ProjectsEarnings id.
		ChartRegistry.registerChart("SalesChart", "Report_ProjectsEarnings", getClass());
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

	/**
	 * 
	 * @return the available hours per day for the given jobDocument
	 */
	protected double getHoursPerDay(Document jobDoc, Hashtable<DocumentLink, Value> employeeHoursHT)
	{
		// Starts from 8 hours, which is kept when the job is null, has no Employee, the employee
		// cannot be read or it has no Filiale.
		double hoursPerDay = 8.0;
		if(jobDoc != null)
		{
			if(!jobDoc.getValue("Employee").isNull())
			{
				// first check cached value
				DocumentLink employeeLink = jobDoc.documentLinkValue("Employee");
				// Cached values come from earlier jobs sharing the same table; only employees with
				// a Filiale are cached, so others are read again for every job.
				if(employeeHoursHT.containsKey(employeeLink))
				{
					hoursPerDay = employeeHoursHT.get(employeeLink).doubleValue();
				}
				else
				{
					// get hours from calendar
					employeeLink.setAccessControl(false);
					Document employeeDoc = null;
					try
					{
						employeeDoc = application.getDocument(employeeLink);
					}
					catch(AccessException ex)
					{
						application.log(ex);
					}
					catch(DataNotFoundException ex)
					{
						application.log(ex);
					}
					if(employeeDoc != null)
					{
						if(!employeeDoc.getValue("Filiale").isNull())
						{
							String filiale = employeeDoc.stringValue("Filiale");
							Projectile projectile = application.getComponentOfType(Projectile.class);
							Calendar calendar = projectile.getCalendar(filiale);
							// Uses the working hours of the Filiale's calendar; zero or negative
							// values fall back to 8, so callers can divide by the result.
							hoursPerDay = calendar.getWorkingHoursDay();
							if(hoursPerDay <= 0)
							{
								// in case there is no calendar defined for current filiale
								hoursPerDay = 8.0;
							}
							// cache value
							employeeHoursHT.put(employeeLink, new Value(hoursPerDay));
						}
					}
				}
			}
		}
		return hoursPerDay;
	}

	@Override
	public DocumentTemplate[] createReportSamples()
	{
		// ProjectsEarnings
		DocumentTemplate[] samples = new DocumentTemplate[1];
		// The single sample is the ProjectsEarnings template, which createSessionTemplates
		// registers.
		samples[0] = application.getTemplate(chartDocumentType);
		return samples;
	}

	@Override
	public boolean isDesigneableReport()
	{
		return true;
	}

	@Override
	@SuppressWarnings("deprecation")
	public void createSessionTemplates(Application application)
	{
		// The template is built only once per application; later calls find it and skip.
		if(application.getTemplate(chartDocumentType) == null)
		{
			try
			{
				// Name is key for the report, so not "enum" at all!
				DocumentHelper dh = new DocumentHelper();
				dh.put("DocumentType=" + chartDocumentType);
				// Name is the string key with the default value Default; each other field is a
				// non-key column matching a value set in fillReportDocuments.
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
				Document template = dh.getDocument(application);
				// The helper document is passed through createChartTemplate and registered as a
				// session template under Default.
				Templates.addSessionTemplate(application, "Default", createChartTemplate(template));
			}
			catch(DuplicateValueException ex)
			{
				application.log(ex); // should not happen
			}
		}
	}

	@Override
	public void createGlobalTemplates()
	{
		// NOOP
	}
}
