/*
 * Builds a compound report on employee communication from two sources: hours booked on a
 * configured call-center project and its subprojects, and Action documents recorded by the
 * selected employees. evaluate resolves the date range and employee set and hands them to
 * fillReportDocuments. That method returns five collections of line documents in a fixed order:
 * call time, contacts, contacts per country, action types and A–D results. evaluate pairs each
 * collection with the report definition at the same index before generating the files. Both data
 * stages map records to a country caption through the two getCountry overloads and group results
 * in sorted maps keyed by that caption. The four line document types are registered per session by
 * createSessionTemplates, which the one-argument constructor calls.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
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
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.Aggregator;
import com.cyteto.v20.report.CompoundReport;
import com.cyteto.v20.report.FormatingReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.CostCenterChart;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.tracking_2.DependentTimePeriod;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Report chart whose five sections share index positions across reportDefinition, reportData and
 * createReportSamples, so all three must keep the same order.
 */
public class ReportCommunication extends AbstractReportBasedChart
{
	/**
	 * Prefix of every line document type; each suffix below is appended to it, e.g.
	 * "Communication" + "_CallTime" gives "Communication_CallTime".
	 */
	private static final String chartDocumentType = "Communication";

	/**
	 * Suffixes naming the four line document types; the appointments type serves both index 2 and
	 * index 3.
	 */
	private static final String CALLTIME =		"_CallTime";
	private static final String CONTACTS =		"_Contacts";
	private static final String APPOINTMENTS =	"_Appointments";
	private static final String ABCD =			"_ABCD";

	/**
	 * Product entries compared with the values in an action's ProductNew list; several of them
	 * feed the same counter, e.g. BLT and SLO both count as SLO actions.
	 */
	private static final Value BLM = new Value ("BLM");
	private static final Value BLT = new Value ("BLT");
	private static final Value COBA = new Value ("Consulting / Basis");
	private static final Value COCO = new Value ("Copliance Cop");
	private static final Value DRAG = new Value ("Dragoman");
	private static final Value SESU = new Value ("Service & Support");
	private static final Value SLO = new Value ("SLO");
	private static final Value TDMS = new Value ("TDMS");
	private static final Value TBO = new Value ("T-Bone");

	/**
	 * Number of report sections; sizes the arrays in evaluate, fillReportDocuments and
	 * createReportSamples, whose branches expect exactly indexes 0 to 4.
	 */
	private static final int max = 5;


	/**
	 * Unlike the constructor taking an application, this one registers no session templates.
	 */
	public ReportCommunication ()
	{
		super ();
	}

	/**
	 * Creates the chart and registers its session-based report templates.
	 */
	public ReportCommunication (Application application)
	{
		// Registers the four line document templates as soon as the chart exists;
		// createSessionTemplates skips any template already known to the application, so repeated
		// construction adds none twice.
		super (application, chartDocumentType);
		createSessionTemplates (application);
	}

	/**
	 * Produces the report files for one request and records them in result. Failures while
	 * building or generating reports are logged and reported through result.setValid(false) and an
	 * error message. Start and End are optional; a null bound leaves that side of the date range
	 * open in every query.
	 */
	public boolean evaluate (Document parameters, ChartResult result)
	{
		/* get parameters */
		DateTime begin = null;
		if (!parameters.getValue ("Start").isNull())
			begin = parameters.dateValue ("Start");
		DateTime end = null;
		if (!parameters.getValue ("End").isNull())
			end = parameters.dateValue ("End");

		// Employees come from the unit and employee selection in the parameters; when that yields
		// null, every employee whose Active flag is true is used instead.
		CollectionDocument units = CostCenterChart.getUnits (application, parameters);
		CollectionDocument employees = CostCenterChart.getEmployees (application, parameters, units, true);
		if (employees == null)
		{
			Query query = new Query ();
			query.setDocumentType ("Employee");
			query.add (Query.exp("Active", "=", new Value (true)));
			employees = application.performQuery (query);
		}
		
		/* create report documents */
		CollectionDocument[] reportData = fillReportDocuments (employees, begin, end);

		/* create report templates */
		ReportDefinition[] reportDefinition = new ReportDefinition [max];
		// Index 0 uses the call-time definition, 1 the contacts one, 2 and 3 both the appointments
		// one, and 4 the A–D one. Every definition gets entry 1 set to no aggregation, and the A–D
		// definition also gets entry 2 set to no aggregation.
		for (int i = 0; i < max; i++)
		{
			if (i == 0)
				reportDefinition [i] = getReportDefinition (chartDocumentType + CALLTIME, parameters);
			else if (i == 1)
				reportDefinition [i] = getReportDefinition (chartDocumentType + CONTACTS, parameters);
			else if (i == 2 || i == 3)
				reportDefinition [i] = getReportDefinition (chartDocumentType + APPOINTMENTS, parameters);
			else if (i == 4)
			{
				reportDefinition [i] = getReportDefinition (chartDocumentType + ABCD, parameters);
				reportDefinition [i].get (2).setAggreagate (Aggregator.Type.AGG_NO);
			}

			reportDefinition [i].get(1).setAggreagate (Aggregator.Type.AGG_NO);
			// The template is taken from the first line document only when the section has data;
			// an empty section keeps whatever template its definition came with. When that line
			// has no template, one is built from the line through createChartTemplate.
			if (reportData[i].getDocumentCount () > 0)
			{
				Document line = reportData[i].getDocument (0);
				DocumentTemplate template = line.getTemplate ();
				if (template == null)
				{
					template = createChartTemplate (line);
				}
				reportDefinition[i].setTemplate (template);
			}
		}

		/* get output format and output directory */
		OutputFormat format = OutputFormat.DEFAULT;
		// A missing Display parameter keeps the default format. A CHART request is also mapped to
		// the default, and an unknown format name raises ClassNotFoundException, which is logged
		// and likewise falls back to the default.
		try
		{
			if (!parameters.getValue ("Display").isNull())
			{
				format = OutputFormat.forName (parameters.stringValue ("Display"));
				if (format == OutputFormat.CHART)
					format = OutputFormat.DEFAULT;
			}
		}
		catch (ClassNotFoundException ex)
		{
			application.log (ex);
			format = OutputFormat.DEFAULT;
		}
		String[] fileNames = application.getDownloadableDirectories ("./charts",
					"$charts", true);
		String outputDirectory = fileNames[0]; // note that only the first one is used
		// Report links are based on the servlet URL when running as a servlet application,
		// otherwise on the ApplicationURL system property converted to a string.
		String urlBase = null;
		if (application instanceof ServletApplication)
		{
			urlBase = ((ServletApplication)application).getServletURL();
		}
		else
		{
			urlBase = "" + application.getSystemProperty ("ApplicationURL");
		}
		
		/* create each report */
		try
		{
			CompoundReport compoundReport = new CompoundReport (" ");
			// One page per report applies only when SinglePagePerReport is present and true; if it
			// is missing, the result is false and booleanValue is never called.
			compoundReport.setSinglePagePerReport (parameters.hasValue ("SinglePagePerReport") && parameters.booleanValue ("SinglePagePerReport"));

			for (int i = 0; i < max; i++)
			{
				// Each section is created from the definition and data at the same index, so the
				// two arrays must stay aligned.
				FormatingReport report = (FormatingReport) Report.createReport (
					reportDefinition [i], reportData[i], format, urlBase, parameters);

				// The footer is rebuilt so that the default parameter summary comes first,
				// followed by the template's own footer, evaluated without a context document.
				TokenStream parameterInfo = new TokenStream ();
				ChartUtils.createDefaultParameterInfo (this).format(application, parameterInfo);
				Block reportFooter = report.getReportFooter ();
				if (reportFooter != null)
					reportFooter.evaluate (null).flush (parameterInfo);
				report.setReportFooter (parameterInfo);
				
				// Only the first section receives the date-range header from createHeader,
				// followed by the template's own header; later sections keep their template header
				// unchanged.
				if (i == 0)
				{
					TokenStream header = createHeader (begin, end);
					Block reportHeader = report.getReportHeader ();
					if (reportHeader != null)
						reportHeader.evaluate (null).flush (header);
					report.setReportHeader (header);
				}

				compoundReport.add (report, false);
			}
			
			// All sections are written into the first downloadable chart directory, and the
			// generated files are added to the result.
			result.addFiles(compoundReport.generate (outputDirectory));
		}
		catch (ParseException ex)
		{
			// Each handler logs the exception, marks the result invalid and passes the exception
			// message as the error text; the same steps repeat for each exception type below.
			application.log (ex);
			result.setValid (false);
			result.setErrorMessage(new LocalizedString(null, ex.getMessage()));		
		}
		catch (ApplicationException ex)
		{
			application.log (ex);
			result.setValid (false);
			result.setErrorMessage(new LocalizedString(null, ex.getMessage()));		
		}
		catch (IOException ex)
		{
			application.log (ex);
			result.setValid (false);
			result.setErrorMessage(new LocalizedString(null, ex.getMessage()));		
		}
		catch (BaseException ex)
		{
			application.log (ex);
			result.setValid (false);
			result.setErrorMessage(new LocalizedString(null, ex.getMessage()));		
		}

		// Returns true even after a caught failure, so callers must read validity from result.
		return true;
	}

	/**
	 * Builds the five section collections in the order evaluate expects. The call-time collection
	 * stays empty when no call-center project is configured or resolvable, or when no employees
	 * are given. Indexes 3 and 4 always contain lines, holding zero counts when nothing matched.
	 */
	protected CollectionDocument[] fillReportDocuments (
		CollectionDocument employees, DateTime begin, DateTime end)
	{
		CollectionDocument[] result = new CollectionDocument [max];

		/* 1st: find all time tracking documents for the employees
		*         from the given time frame for the configured project
		*/
		Document callCenterProject = null;
		// The call-center project is read from the Projectile customization. A failure to follow
		// the link is logged and leaves the project null, which leaves the call-time section
		// empty.
		Document config = projectile.getCustomization ("Projectile");
		if ((config != null) && config.hasValue ("CallCenterProject") &&
			(!config.getValue("CallCenterProject").isNull()))
		{
			try
			{
				callCenterProject = config.followLink ("CallCenterProject", false);
			}
			catch (Exception ex)
			{
				application.log (ex);
			}
		}
		CollectionDocument callTimes = new CollectionDocument (application);
		if (callCenterProject != null && employees.getDocumentCount () > 0)
		{
			/* find all time tracking documents configured sub projects and their jobs */
			Query query = Query.create (false, DocumentType.TIME_TRACKING_DONE);
			// Date bounds are inclusive, and only bookings with a positive Time value are fetched.
			if (begin != null)
				query.add (Query.exp ("Date", ">=", new Value (begin)));
			if (end != null)
				query.add (Query.exp ("Date", "<=", new Value (end)));
			query.add (Query.exp ("Time", ">", new Value (0.0)));
			// Links the booking's Job field to Job documents so the conditions below can test
			// Job.Employee and Job.Project.
			query.add (Query.exp (DocumentType.TIME_TRACKING_DONE + ".Job", "->", "Job"));
			// An empty employee collection skips the query, so no records of any employee
			// match. The same holds for the action query below.
			if (employees.getDocumentCount () > 0)
			{
				int empMax = employees.getDocumentCount ();
				// One employee gets a plain equality test; several employees get one equality test
				// each, bundled into a single compound expression added to the query.
				if (empMax == 1)
				{
					Document employee = employees.getDocument (0);
					query.add (Query.exp ("Job.Employee", "=",
						new Value (employee.createDocumentLink())));
				}
				else
				{
					QueryExpression[] exp = new QueryExpression [empMax];
					for (int e = 0; e < empMax; e++)
					{
						Document employee = employees.getDocument (e);
						exp [e] = Query.exp ("Job.Employee", "=",
							new Value (employee.createDocumentLink()));
					}
					query.add (new QueryExpression (false, exp));
				}
			}
			// The project itself is appended to its subproject list, so bookings on the
			// call-center project count as well as those on its subprojects.
			Project projectUtil = new Project (callCenterProject);
			CollectionDocument projects = projectUtil.getSubprojects (true, false);
			projects.addDocument (callCenterProject);
			if (projects.getDocumentCount () > 0)
			{
				int proMax = projects.getDocumentCount ();
				if (proMax == 1)
				{
					Document project = projects.getDocument (0);
					query.add (Query.exp ("Job.Project", "=",
						new Value (project.createDocumentLink())));
				}
				else
				{
					QueryExpression[] exp = new QueryExpression [proMax];
					for (int e = 0; e < proMax; e++)
					{
						Document project = projects.getDocument (e);
						exp [e] = Query.exp ("Job.Project", "=",
							new Value (project.createDocumentLink()));
					}
					query.add (new QueryExpression (false, exp));
				}
			}
			CollectionDocument tts = application.performQuery (query);

			/* 2nd: from all found time tracking documents find all the 
			*       contained dependent time periods with customers from 
			*		a specific country.
			*       Group the durations by countries.
			*       Create one document for each country.
			*/
			SortedMap countryTimeMap = new TreeMap();
			// Hours are summed per country caption over every dependent period of every booking.
			// Periods with zero or negative hours, or whose customer yields no country, are
			// dropped. Example: periods of 3.0 and 1.5 hours for customers in the same country
			// give that country 4.5.
			Collection<TimeTracking> timeTrackingUtils = TimeTracking.getTimeTrackings (tts);
			for (TimeTracking ttUtil : timeTrackingUtils)
			{
				int periodMax = ttUtil.getPeriodCount ();
				for (int p = 0; p < periodMax; p++)
				{
					DependentTimePeriod dtp = ttUtil.getDependentPeriod (p);
					double time = dtp.getHours();
					if (time > 0.0)
					{
						String country = getCountry (dtp);
						if (country != null)
						{
							if (!countryTimeMap.containsKey (country))
							{
								countryTimeMap.put (country, time);
							}
							else
							{
								countryTimeMap.put (country, ((Double) countryTimeMap.get(country)).doubleValue() + time);
							}
						}
					}
				}
			}

			/* evaluate the found periods */
			if (countryTimeMap.size() > 0)
			{
				// The total over all countries becomes the first line, in hours. Each following
				// line gives one country's share in percent, e.g. 4.5 of 6.0 total hours gives
				// 75.0. Countries follow the TreeMap's natural string order.
				double sumTime = 0.0;
				for (String country : 
					((Set<String>)countryTimeMap.keySet ()))
				{
					sumTime += ((Double) countryTimeMap.get (country)).doubleValue ();
				}

				Document line0 = application.create (chartDocumentType + CALLTIME);
				line0.setValue ("Description", application.getCaption ("Chart", "Calling time total"));
				line0.setValue ("TimePercent", sumTime);
				line0.setValue ("Distribution", application.getCaption ("Chart", "Hours"));
				callTimes.addDocument (line0);

				for (String country : 
					((Set<String>)countryTimeMap.keySet ()))
				{
					Document line = application.create (chartDocumentType + CALLTIME);
					double time = ((Double) countryTimeMap.get (country)).doubleValue ();
					line.setValue ("Description", " ");
					if (time > 0.0)
						line.setValue ("TimePercent", (time / sumTime) * 100.0);
					line.setValue ("Distribution", "% in " + country);
					callTimes.addDocument (line);
				}
			}
		}

		/* 3rd: find all action documents for the employees
		 *       from the given time frame
		 */
		Set<String> unsuccessfulResults = new HashSet<String> ();
		// CustomerResult values that make an action count as unsuccessful. Any other non-null
		// result counts as successful, while an action with no result counts as neither.
		unsuccessfulResults.add ("Gesch\u00e4ftsaufgabe");
		unsuccessfulResults.add ("kein Interesse");
		unsuccessfulResults.add ("Kontakt telefonisch sinnlos");
		unsuccessfulResults.add ("EVW");

		// Prefixes tested with startsWith against the CustomerResult of SLO actions to count A, B,
		// C and D results.
		String type_A = "A-Termin";
		String type_B = "B-Termin";
		String type_C = "C-Termin";
		String type_D = "D-Termin";

		int successfulActions = 0;
		int infoMaterialSend = 0;
		// The action filter depends on whether the Action template has a Contacts field or only a
		// Contact link, the same distinction getCountry(Document) makes when reading each action.
		DocumentTemplate actinTemplate =
			application.getTemplate (application.getDefaultDatastore(), "Action");
		Query query = Query.create (false, "Action");
		if (actinTemplate.hasValue ("Contacts"))
		{
			query.add (Query.exp("Contacts", "!=",
				new Value ((byte) 7)));
		}
		else
		{
			query.add (Query.exp("Contact", "!=",
				new Value (Value.TYPE_DOCUMENT_LINK)));
		}
		// Same inclusive date bounds as the booking query; the employee condition is built the
		// same way, but on the action's own Employee field.
		if (begin != null)
			query.add (Query.exp ("Date", ">=", new Value (begin)));
		if (end != null)
			query.add (Query.exp ("Date", "<=", new Value (end)));
		if (employees.getDocumentCount () > 0)
		{
			int empMax = employees.getDocumentCount ();
			if (empMax == 1)
			{
				Document employee = employees.getDocument (0);
				query.add (Query.exp ("Employee", "=",
					new Value (employee.createDocumentLink())));
			}
			else
			{
				QueryExpression[] exp = new QueryExpression [empMax];
				for (int e = 0; e < empMax; e++)
				{
					Document employee = employees.getDocument (e);
					exp [e] = Query.exp ("Employee", "=",
						new Value (employee.createDocumentLink()));
				}
				query.add (new QueryExpression (false, exp));
			}
		}
		// With no employees the query is skipped and an empty collection is used, so every action
		// counter stays zero.
		CollectionDocument actions = employees.getDocumentCount () > 0 ?
			application.performQuery (query) : new CollectionDocument (application);

		/* 4th: from all found action documents find all the 
		*       contained customers' countries.
		*       Group the actions by countries.
		*       Count the actions in the types SLO, DM, SOS, TDMS, CCO, T-Bone;
		*       group the SLO actions by countries.
		*       Count the SLO actions with types A, B, C, D.
		*       Create one document for each country and action type.
		*/
		SortedMap countryActionMap = new TreeMap();
		SortedMap countryTypeMap = new TreeMap();
		int numberTypeA = 0;
		int numberTypeB = 0;
		int numberTypeC = 0;
		int numberTypeD = 0;
		int number_SLO = 0;
		int number_DM = 0;
		int number_SOS = 0;
		int number_TDMS = 0;
		int number_CCO = 0;
		int number_TBO = 0;
		// An action whose country cannot be determined is skipped entirely: it adds to no country
		// tally, product counter, success count or info-material count.
		for (int a = 0; a < actions.getDocumentCount (); a++)
		{
			Document action = actions.getDocument (a);
			String country = getCountry (action);
			if (country != null)
			{
				if (countryActionMap.containsKey (country))
				{
					countryActionMap.put (country, ((Integer) countryActionMap.get(country)).intValue() + 1);
				}
				else
				{
					countryActionMap.put (country, 1);
				}

				// Success is decided per action from CustomerResult, independently of its
				// products.
				if (action.hasValue ("CustomerResult") &&
					(!action.getValue("CustomerResult").isNull()))
				{
					String customerResult = action.stringValue ("CustomerResult");
					if (!unsuccessfulResults.contains (customerResult))
					{
						successfulActions ++;
					}
				}

				if (action.hasValue ("ProductNew"))
				{
					ValueList content = action.collectionValue ("ProductNew");
					// An action listing BLT or SLO is an SLO action, tallied overall and per
					// country, and only these actions have their CustomerResult checked for the
					// A–D prefixes. One action counts once here even if it lists both values.
					if (content.contains (BLT) || content.contains (SLO) )
					{
						number_SLO ++;

						if (countryTypeMap.containsKey (country))
						{
							countryTypeMap.put (country, ((Integer) countryTypeMap.get(country)).intValue() + 1);
						}
						else
						{
							countryTypeMap.put (country, 1);
						}
						
						if (action.hasValue ("CustomerResult") &&
							(!action.getValue("CustomerResult").isNull()))
						{
							String customerResult = action.stringValue ("CustomerResult");
							if (customerResult.startsWith (type_A))
								numberTypeA ++;
							if (customerResult.startsWith (type_B))
								numberTypeB ++;
							if (customerResult.startsWith (type_C))
								numberTypeC ++;
							if (customerResult.startsWith (type_D))
								numberTypeD ++;
						}
					}
					// The remaining product groups are counted independently, so one action
					// listing products from several groups raises several counters.
					if (content.contains (COBA) || content.contains (COCO))
						number_CCO ++;
					if (content.contains (DRAG))
						number_DM ++;
					if (content.contains (SESU) || content.contains (BLM))
						number_SOS ++;
					if (content.contains (TDMS))
						number_TDMS ++;
					if (content.contains (TBO))
						number_TBO ++;
				}

				// Counted only when the field exists and is true.
				if (action.hasValue ("SendInfoMaterial") &&
					action.booleanValue ("SendInfoMaterial") )
				{
					infoMaterialSend ++;
				}
			}
		}

		/* evaluate the found actions */
		CollectionDocument contactActions = new CollectionDocument (application);
		// Written only when some action had a country: a total count, one percentage line per
		// country, then the purposeful-contact and info-material counts without a Distribution
		// value. Example: 3 of 12 actions in one country gives 25.0.
		if (countryActionMap.size() > 0)
		{
			// Held as a double so that the per-country division below yields a fractional
			// percentage rather than an integer quotient.
			double numberTotal = 0.0;
			for (String country : 
				((Set<String>)countryActionMap.keySet ()))
			{
				numberTotal += ((Integer) countryActionMap.get (country)).intValue ();
			}

			Document line0 = application.create (chartDocumentType + CONTACTS);
			line0.setValue ("Description", application.getCaption ("Chart", "Number contacts total"));
			line0.setValue ("TimePercent", numberTotal);
			line0.setValue ("Distribution", application.getCaption ("Chart", "Number"));
			contactActions.addDocument (line0);

			for (String country : 
				((Set<String>)countryActionMap.keySet ()))
			{
				Document line = application.create (chartDocumentType + CONTACTS);
				int number = ((Integer) countryActionMap.get (country)).intValue ();
				line.setValue ("Description", " ");
				if (number > 0.0)
					line.setValue ("TimePercent", (number / numberTotal) * 100.0);
				line.setValue ("Distribution", "% in " + country);
				contactActions.addDocument (line);
			}

			Document line1 = application.create (chartDocumentType + CONTACTS);
			line1.setValue ("Description", application.getCaption ("Chart", "Purposeful Contacts"));
			line1.setValue ("TimePercent", successfulActions);
			contactActions.addDocument (line1);

			Document line2 = application.create (chartDocumentType + CONTACTS);
			line2.setValue ("Description", application.getCaption ("Chart", "Info material send"));
			line2.setValue ("TimePercent", infoMaterialSend);
			contactActions.addDocument (line2);
		}

		// Sum of all product-group counters, used for the total lines at indexes 2 and 3; it
		// counts an action once for each group it matches.
		int numberTotal = number_SLO + number_DM + number_SOS + number_TDMS + number_CCO + number_TBO;
		CollectionDocument actionCountries = new CollectionDocument (application);
		// Lines at index 2 exist only when at least one SLO action had a country. Each line gives
		// that country's SLO actions as a percentage of all successful actions, e.g. 4 of 10 gives
		// 40.0, and stays 0.0 when there were no successful actions.
		if (countryTypeMap.size() > 0)
		{
			for (String country : 
				((Set<String>)countryTypeMap.keySet ()))
			{
				Document line = application.create (chartDocumentType + APPOINTMENTS);
				int number = ((Integer) countryTypeMap.get (country)).intValue ();
				line.setValue ("Description", 
				application.getCaption ("Chart", "Purposeful contacts per person") + " " + country);
				double percentage = 0.0D;
				if (successfulActions != 0.0)
					percentage = (number * 1.0D / (successfulActions * 1.0D)) * 100.0D;
				line.setValue ("TimePercent", percentage);
				line.setValue ("Distribution", "%");
				actionCountries.addDocument (line);
			}
			// summarize all
			Document lineSum = application.create (chartDocumentType + APPOINTMENTS);
			lineSum.setValue ("Description", 
			application.getCaption ("Chart", "Purposeful contacts per person") + " " + application.getCaption ("EarnedValue", "Total"));
			// Same zero guard; the numerator here is the all-group total, not just the SLO
			// actions.
			double percentage = 0.0D;
			if (successfulActions != 0.0)
				percentage = (numberTotal * 1.0D / (successfulActions * 1.0D)) * 100.0D;
			lineSum.setValue ("TimePercent", percentage);
			lineSum.setValue ("Distribution", "%");
			actionCountries.addDocument (lineSum);
		}
		// Index 3 is always filled: the SLO total, one count line per country with SLO actions,
		// the DM, SOS, TDMS, CCo and T-Bone counts, and finally the total over all groups.
		CollectionDocument actionTypes = new CollectionDocument (application);

		Document lineSLO = application.create (chartDocumentType + APPOINTMENTS);
		lineSLO.setValue ("Description", application.getCaption ("Chart", "Actions") + " SLO");
		lineSLO.setValue ("TimePercent", number_SLO);
		lineSLO.setValue ("Distribution", application.getCaption ("EarnedValue", "Total"));
		actionTypes.addDocument (lineSLO);

		if (countryTypeMap.size() > 0)
		{
			for (String country : 
				((Set<String>)countryTypeMap.keySet ()))
			{
				Document line = application.create (chartDocumentType + APPOINTMENTS);
				int number = ((Integer) countryTypeMap.get (country)).intValue ();
				line.setValue ("Description", " ");
				line.setValue ("TimePercent", number);
				line.setValue ("Distribution", "in " + country);
				actionTypes.addDocument (line);
			}
		}

		Document lineDM = application.create (chartDocumentType + APPOINTMENTS);
		lineDM.setValue ("Description", application.getCaption ("Chart", "Actions") + " DM");
		lineDM.setValue ("TimePercent", number_DM);
		actionTypes.addDocument (lineDM);

		Document lineSOS = application.create (chartDocumentType + APPOINTMENTS);
		lineSOS.setValue ("Description", application.getCaption ("Chart", "Actions") + " SOS");
		lineSOS.setValue ("TimePercent", number_SOS);
		actionTypes.addDocument (lineSOS);

		Document lineTDMS = application.create (chartDocumentType + APPOINTMENTS);
		lineTDMS.setValue ("Description", application.getCaption ("Chart", "Actions") + " TDMS");
		lineTDMS.setValue ("TimePercent", number_TDMS);
		actionTypes.addDocument (lineTDMS);

		Document lineCCO = application.create (chartDocumentType + APPOINTMENTS);
		lineCCO.setValue ("Description", application.getCaption ("Chart", "Actions") + " CCo");
		lineCCO.setValue ("TimePercent", number_CCO);
		actionTypes.addDocument (lineCCO);

		Document lineTBO = application.create (chartDocumentType + APPOINTMENTS);
		lineTBO.setValue ("Description", application.getCaption ("Chart", "Actions") + " T-Bone");
		lineTBO.setValue ("TimePercent", number_TBO);
		actionTypes.addDocument (lineTBO);

		Document lineTotal = application.create (chartDocumentType + APPOINTMENTS);
		lineTotal.setValue ("Description", " ");
		lineTotal.setValue ("TimePercent", numberTotal);
		lineTotal.setValue ("Distribution", application.getCaption ("EarnedValue", "Total"));
		actionTypes.addDocument (lineTotal);

		CollectionDocument abcdTypes = new CollectionDocument (application);
		// Index 4 gives each letter's count and its share of the four counts as a fraction, not a
		// percentage: A=3, B=1, C=0, D=0 gives 0.75 for A. All shares stay 0.0 when no SLO action
		// had one of the prefixes.
		double sumABCD = numberTypeA + numberTypeB + numberTypeC + numberTypeD;

		Document lineA = application.create (chartDocumentType + ABCD);
		lineA.setValue ("Description", "A - " + application.getCaption ("Chart", "Contacts") + " SLO");
		lineA.setValue ("TimePercent", numberTypeA);
		double percentage = 0.0D;
		if (sumABCD != 0.0)
			percentage = numberTypeA / sumABCD;
		lineA.setValue ("Distribution", percentage);
		abcdTypes.addDocument (lineA);

		Document lineB = application.create (chartDocumentType + ABCD);
		lineB.setValue ("Description", "B - " + application.getCaption ("Chart", "Contacts") + " SLO");
		lineB.setValue ("TimePercent", numberTypeB);
		percentage = 0.0D;
		if (sumABCD != 0.0)
			percentage = numberTypeB / sumABCD;
		lineB.setValue ("Distribution", percentage);
		abcdTypes.addDocument (lineB);

		Document lineC = application.create (chartDocumentType + ABCD);
		lineC.setValue ("Description", "C - " + application.getCaption ("Chart", "Contacts") + " SLO");
		lineC.setValue ("TimePercent", numberTypeC);
		percentage = 0.0D;
		if (sumABCD != 0.0)
			percentage = numberTypeC / sumABCD;
		lineC.setValue ("Distribution", percentage);
		abcdTypes.addDocument (lineC);

		Document lineD = application.create (chartDocumentType + ABCD);
		lineD.setValue ("Description", "D - " + application.getCaption ("Chart", "Contacts") + " SLO");
		lineD.setValue ("TimePercent", numberTypeD);
		percentage = 0.0D;
		if (sumABCD != 0.0)
			percentage = numberTypeD / sumABCD;
		lineD.setValue ("Distribution", percentage);
		abcdTypes.addDocument (lineD);

		// This index order must match the definition choices in evaluate and the samples in
		// createReportSamples.
		result[0] = callTimes;
		result[1] = contactActions;
		result[2] = actionCountries;
		result[3] = actionTypes;
		result[4] = abcdTypes;
		return result;
	}


	/**
	 * Resolves the period's customer with access control switched off on the link and returns the
	 * caption for its Country from the Value.Country captions. Returns null when there is no
	 * customer or it has no country, and also after logging a failed load.
	 */
	private String getCountry (DependentTimePeriod dtp)
	{
		String country = null;
		try
		{
			DocumentLink customerLink = dtp.getCustomer ();
			if (customerLink != null)
			{
				customerLink.setAccessControl (false);
				Document customer = application.getDocument (customerLink);
				if (customer != null)
				{
					if (!customer.getValue ("Country").isNull ())
					{
						country = application.getCaption
							("Value.Country", customer.stringValue ("Country"));
					}
				}
			}
		}
		catch (DatastoreException ex)
		{
			application.log (ex);
		}
		catch (AccessException ex)
		{
			application.log (ex);
		}
		return country;
	}

	/**
	 * Finds an action's country through its contacts: a contact's own Country is used, otherwise
	 * that of the customer it links to. With a Contacts list every contact is checked, so the last
	 * contact that yields a country decides; otherwise the single Contact link is used. Returns
	 * null when nothing yields a country or when a load fails, which is logged.
	 */
	private String getCountry (Document document)
	{
		String country = null;
		try
		{
			if (document.hasValue ("Contacts"))
			{
				for (Value v : document.collectionValue ("Contacts"))
				{
					Document contact = application.load (v.documentLinkValue ());
					if (contact != null)
					{
						if (!contact.getValue("Country").isNull ())
						{
							country = application.getCaption ("Value.Country",
								contact.stringValue ("Country"));
						}
						else
						{
							Document customer = contact.followLink ("Customer", false);
							if (customer != null)
							{
								if (!customer.getValue("Country").isNull ())
								{
									country = application.getCaption ("Value.Country",
										customer.stringValue ("Country"));
								}
							}
						}
					}
				}
			}
			else
			{
				if (document.hasValue ("Contact"))
				{
					Document contact = document.followLink ("Contact", false);
					if (contact != null)
					{
						if (!contact.getValue("Country").isNull ())
						{
							country = application.getCaption ("Value.Country",
								contact.stringValue ("Country"));
						}
						else
						{
							Document customer = contact.followLink ("Customer", false);
							if (customer != null)
							{
								if (!customer.getValue("Country").isNull ())
								{
									country = application.getCaption ("Value.Country",
										customer.stringValue ("Country"));
								}
							}
						}
					}
				}
			}
		}
		catch (DatastoreException ex)
		{
			application.log (ex);
		}
		catch (AccessException ex)
		{
			application.log (ex);
		}
		return country;
	}

//========================================================================================
	public TokenStream createHeader (DateTime begin, DateTime end)
	{
		// in die oberen Bereiche des eigentlichen Reports werden
		// Informationen gemacht
		TokenStream stream = new TokenStream ();
		// With three columns, the nine cells form three rows: the chart name in bold with two
		// blanks, then a blank and the From and To captions, then the time-frame caption with the
		// begin and end dates. A null date becomes an empty cell, and the begin date is padded
		// with trailing spaces.
		Table headerInfo = new Table (3); // table with 3 columns
		try
		{
			stream.write (headerInfo);
			// name of the chart as caption
			SimpleCell cell = new SimpleCell (application.getCaption ("Document", getName()));
			cell.setBold (true);
			stream.write (cell);
			cell = new SimpleCell (" ");
			stream.write (cell);
			cell = new SimpleCell (" ");
			stream.write (cell);
			cell = new SimpleCell (" ");
			stream.write (cell);
			cell = new SimpleCell (application.getCaption ("Application", "From"));
			stream.write (cell);
			cell = new SimpleCell (application.getCaption ("Application", "To"));
			stream.write (cell);
			cell = new SimpleCell (application.getCaption ("Document", "Time frame"));
			stream.write (cell);
			cell = new SimpleCell ((begin != null ? begin.getDateString() : "") + "                 ");
			stream.write (cell);
			cell = new SimpleCell (end != null ? end.getDateString() : "");
			stream.write (cell);
			// Closing the table ends it. A formatter error is logged, and the possibly incomplete
			// stream is still returned.
			stream.close (headerInfo);
		}
		catch (FormatterException ex)
		{
			application.log (ex);
		}

		return stream;
	}

//=====================================================================================

	@Override
	public void registerChart ()
	{
		// Registers this class in the EmployeeChart group under the key
		// PerformReportCommunication.
		ChartRegistry.registerChart (
			"EmployeeChart",
			"PerformReportCommunication",
			getClass());
	}

	public byte getType ()
	{
		return 2;
	}

	/**
	 * Return the session-based sample report templates.
	 */
	@Override
	public DocumentTemplate[] createReportSamples ()
	{
		// Same order as the sections from fillReportDocuments; indexes 2 and 3 both receive the
		// appointments template.
		DocumentTemplate[] samples  = new DocumentTemplate [max];
		samples [0] = application.getTemplate (chartDocumentType + CALLTIME);
		samples [1] = application.getTemplate (chartDocumentType + CONTACTS);
		samples [2] = application.getTemplate (chartDocumentType + APPOINTMENTS);
		samples [3] = application.getTemplate (chartDocumentType + APPOINTMENTS);
		samples [4] = application.getTemplate (chartDocumentType + ABCD);
		return samples;
	}

	@Override
	public boolean isDesigneableReport ()
	{
		return true;
	}

	@Override
	public void createGlobalTemplates ()
	{
		/* templates are created per session only */
	}


	@Override
	public void createSessionTemplates (Application application)
	{
		// Each of the four line types is created only if the application does not yet know its
		// template, so calling this again adds none twice. A DuplicateValueException while
		// building a type is logged and that type is skipped. All four types have Description and
		// a two-decimal TimePercent; Distribution is text except in the A–D type.
		if (application.getTemplate (chartDocumentType + CALLTIME) == null)
		{
			try
			{
				DocumentHelper dh = new DocumentHelper ();
				dh.put("DocumentType=" + chartDocumentType + CALLTIME);
				dh.put("FieldName=Description Type=STRING");
				dh.put("FieldName=TimePercent Type=FLOAT Precision=2");
				dh.put("FieldName=Distribution Type=STRING");
				Document template = dh.getDocument (application);
				Templates.addSessionTemplate (application,
					"Default",
					createChartTemplate (template));
			}
			catch (DuplicateValueException ex)
			{
				application.log (ex);
			}
		}

		if (application.getTemplate (chartDocumentType + CONTACTS) == null)
		{
			try
			{
				DocumentHelper dh = new DocumentHelper ();
				dh.put("DocumentType=" + chartDocumentType + CONTACTS);
				dh.put("FieldName=Description Type=STRING");
				dh.put("FieldName=TimePercent Type=FLOAT Precision=2");
				dh.put("FieldName=Distribution Type=STRING");
				Document template = dh.getDocument (application);
				Templates.addSessionTemplate (application,
					"Default",
					createChartTemplate (template));
			}
			catch (DuplicateValueException ex)
			{
				application.log (ex);
			}
		}

		if (application.getTemplate (chartDocumentType + APPOINTMENTS) == null)
		{
			try
			{
				DocumentHelper dh = new DocumentHelper ();
				dh.put("DocumentType=" + chartDocumentType + APPOINTMENTS);
				dh.put("FieldName=Description Type=STRING");
				dh.put("FieldName=TimePercent Type=FLOAT Precision=2");
				dh.put("FieldName=Distribution Type=STRING");
				Document template = dh.getDocument (application);
				Templates.addSessionTemplate (application,
					"Default",
					createChartTemplate (template));
			}
			catch (DuplicateValueException ex)
			{
				application.log (ex);
			}
		}

		if (application.getTemplate (chartDocumentType + ABCD) == null)
		{
			try
			{
				DocumentHelper dh = new DocumentHelper ();
				dh.put("DocumentType=" + chartDocumentType + ABCD);
				dh.put("FieldName=Description Type=STRING");
				dh.put("FieldName=TimePercent Type=FLOAT Precision=2");
				// Distribution is numeric here because index 4 stores a fraction in it rather than
				// a label.
				dh.put("FieldName=Distribution Type=FLOAT Precision=2");
				Document template = dh.getDocument (application);
				Templates.addSessionTemplate (application,
					"Default",
					createChartTemplate (template));
			}
			catch (DuplicateValueException ex)
			{
				application.log (ex);
			}
		}
	}


}
