/*
 * Builds a per-employee report of planned time, absences and booked hours over a date range, then
 * renders it as downloadable report files. evaluate checks Start and End, selects employees from
 * the chosen units and can keep only active ones. It then calls fillReportDocuments and wraps the
 * rows with a period header and a parameter footer. fillReportDocuments fills one line document
 * per employee, kept in employeeToLine, in three passes: contract data, then a WorkingTime query
 * for absences, then jobs followed by a TimeTrackingDone query. The job maps are filled before
 * that last query runs because its anonymous iterator reads them to classify each booking.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.QueryResultIterator;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.token.LineBreak;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.document.WorkingTimeDocument;
import de.norvovex.project.CostCenterChart;
import de.norvovex.project.Employee;
import de.norvovex.project.EmployeeContract;
import de.norvovex.util.InvalidDateException;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class Report_EmployeeUtilizationAndCapacityChart extends AbstractReportBasedChart {

	/**
	 * One line document per employee link, created on demand by getLine. Its values become the
	 * report rows, in HashMap order.
	 */
	Map<DocumentLink, Document> employeeToLine = new HashMap<DocumentLink, Document>();

	/**
	 * Filled from the bulk-loaded jobs, and only for jobs that have a Project value.
	 */
	Map<DocumentLink, DocumentLink> jobIdToProjectLink = new HashMap<DocumentLink, DocumentLink>();
	Map<DocumentLink, DocumentLink> jobIdToOccupationLink = new HashMap<DocumentLink, DocumentLink>();
	Map<DocumentLink, DocumentLink> jobIdToEmployeeLink = new HashMap<DocumentLink, DocumentLink>();
	/**
	 * Each job's External flag, unboxed by the time tracking iterator only when the job's project
	 * is external.
	 */
	Map<DocumentLink, Boolean> jobIdToJobIsExternal = new HashMap<DocumentLink, Boolean>();

	/**
	 * Used as days * 8 for the yearly hours in NormalizedHours: 210 gives 1680.
	 */
	protected int days = 210;

	/**
	 * Document type of the line documents and of the template. It defaults to chartDocumentType,
	 * which is static and so already set when instance fields initialise.
	 */
	protected String type = chartDocumentType;

	/**
	 * Assigned only by the constructors that take an Application. After the no-arg constructor it
	 * stays null, yet the WorkingTime iterator and the occupation checks read it.
	 */
	private Report_EmployeeUtilizationAndCapacityChartConfig config;

	public Report_EmployeeUtilizationAndCapacityChart() {

	}

	private static String chartDocumentType = "EmployeeUtilizationAndCapacityChart";

	/**
	 * Reads the "Default" config document and registers the session template for the default chart
	 * type.
	 */
	public Report_EmployeeUtilizationAndCapacityChart(Application application) {
		super(application, chartDocumentType);
		ClientsDatastore clientsDatastore = application.getComponentOfType(ClientsDatastore.class);
		Document configDocument = clientsDatastore.getConfigDocument("Report_EmployeeUtilizationAndCapacityChart", "Default");
		this.config = new Report_EmployeeUtilizationAndCapacityChartConfig(configDocument);
		createTemplate(chartDocumentType, application);
	}

	/**
	 * The given type replaces the default for the template and for every line document created by
	 * getLine.
	 */
	public Report_EmployeeUtilizationAndCapacityChart(Application application, String type) {
		super(application, type);
		this.type = type;
		ClientsDatastore clientsDatastore = application.getComponentOfType(ClientsDatastore.class);
		Document configDocument = clientsDatastore.getConfigDocument("Report_EmployeeUtilizationAndCapacityChart", "Default");
		this.config = new Report_EmployeeUtilizationAndCapacityChartConfig(configDocument);
		createTemplate(type, application);
	}

	/**
	 * Declares the fields that fillReportDocuments and the iterators write and registers the
	 * template as session template "Default". On DuplicateValueException it only logs, so no
	 * template is registered.
	 */
	public void createTemplate(String type, Application application) {

		try {
			DocumentHelper dh = new DocumentHelper();
			dh.put("DocumentType=" + type);
			dh.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0");
			dh.put("FieldName=PlannedWeekTime Type=FLOAT SubType=DURATION");
			dh.put("FieldName=VacationPt Unit=Pt Type=FLOAT SubType=DURATION");
			dh.put("FieldName=OverTime Type=FLOAT SubType=DURATION");
			dh.put("FieldName=SpecialTime Type=FLOAT SubType=DURATION");
			dh.put("FieldName=FlexibleTime Type=FLOAT");

			dh.put("FieldName=EstimatedWorkingTimeTotal Type=FLOAT SubType=DURATION");
			dh.put("FieldName=VacationHours Type=FLOAT SubType=DURATION");
			dh.put("FieldName=SpareTimeCompensation Type=FLOAT SubType=DURATION");
			dh.put("FieldName=Sickness Type=FLOAT SubType=DURATION");
			dh.put("FieldName=Absent Type=FLOAT SubType=DURATION");

			dh.put("FieldName=AssessableTime Type=FLOAT SubType=DURATION");
			dh.put("FieldName=NotAssessableTime Type=FLOAT");
			dh.put("FieldName=ProducingRelevant Type=FLOAT");
			dh.put("FieldName=NotProducingRelevant Type=FLOAT");
			dh.put("FieldName=SpecialTimeOccupation Type=FLOAT");
			dh.put("FieldName=SpecialTimeOccupationExternal Type=FLOAT");

			dh.put("FieldName=TrainingOccupation Type=FLOAT");
			dh.put("FieldName=OnCallOccupation Type=FLOAT");
			dh.put("FieldName=OvertimeOccupation Type=FLOAT");
			dh.put("FieldName=NormalizedHours Type=FLOAT");

			Document template = dh.getDocument(application);
			Templates.addSessionTemplate(application, "Default", createChartTemplate(template));

		}
		catch (DuplicateValueException ex) {
			application.log(ex);
		}

	}

	/**
	 * Returns false when Start or End is missing or no rows were produced. A failure while
	 * generating the report is reported only through result (valid false plus message), and the
	 * method still returns true.
	 */
	public boolean evaluate(Document parameters, ChartResult result) {

		DateTime begin = null;
		DateTime end = null;
		if (!parameters.getValue("Start").isNull()) {
			begin = parameters.dateValue("Start");
		}
		if (!parameters.getValue("End").isNull()) {
			end = parameters.dateValue("End");
		}
		if (begin == null || end == null) {
			result.setValid(false);
			result.setErrorMessage(new LocalizedString(null, "Start and End are required"));
			return false;
		}

		CollectionDocument units = CostCenterChart.getUnits(application, parameters);
		CollectionDocument employees = CostCenterChart.getEmployees(application, parameters, units, false);
		
		// The active filter runs in memory on the loaded collection, and only when employees is
		// not null.
		boolean employeeStatus = parameters.booleanValue("ActiveEmployeesOnly");
		if(employeeStatus) {
			Query q = Query.create("Employee");
			q.add(Query.exp("Active", "=", new Value(true)));
			if(employees != null) {
				employees = employees.filterDocuments2(q);
			}
		}

		// Even with null employees this returns an empty collection, so that case ends in "No data
		// found" below.
		CollectionDocument reportData = fillReportDocuments(employees, begin, end);
		ReportDefinition reportDefinition = getReportDefinition(type, parameters);

		if (reportData.getDocumentCount() > 0) {
			// All lines share one document type, so the first line's template serves the whole
			// report definition.
			Document line = reportData.getDocument(0);
			
			// take the template from that item document
			DocumentTemplate template = line.getTemplate();
			if (template == null) {
				template = createChartTemplate(line);
			}
			reportDefinition.setTemplate(template);

			// An unknown Display name throws ClassNotFoundException and falls back to DEFAULT.
			// CHART is also mapped to DEFAULT.
			OutputFormat format = OutputFormat.DEFAULT;
			try {
				if (!parameters.getValue("Display").isNull()) {
					format = OutputFormat.forName(parameters.stringValue("Display"));
					if (format == OutputFormat.CHART) {
						format = OutputFormat.DEFAULT;
					}
				}
			}
			catch (ClassNotFoundException ex) {
				application.log(ex);
				format = OutputFormat.DEFAULT;
			}

			// Files are written to the first downloadable directory returned.
			String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
			String outputDirectory = fileNames[0];
			String urlBase = null;
			if (application instanceof ServletApplication) {
				urlBase = ((ServletApplication) application).getServletURL();
			}
			else {
				// String concatenation turns a null property into the text "null".
				urlBase = "" + application.getSystemProperty("ApplicationURL");
			}

			try {
				Report report = Report.createReport(reportDefinition, reportData, format, urlBase, parameters);

				// Puts the period table first and appends the definition's own header after it,
				// then replaces the header with the combined stream. The footer below is built the
				// same way, with default parameter info followed by the definition's footer.
				TokenStream header = createHeader(begin, end);

				Block reportHeader = report.getReportHeader();
				if (reportHeader != null) {
					reportHeader.evaluate(null).flush(header);
				}

				report.setReportHeader(header);

				TokenStream parameterInfo = new TokenStream();
				ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);
				Block reportFooter = report.getReportFooter();
				if (reportFooter != null) {
					reportFooter.evaluate(null).flush(parameterInfo);
				}
				report.setReportFooter(parameterInfo);

				result.addFiles(report.generate(outputDirectory));
			}
			catch (ParseException ex) {
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex.getMessage()));

			}
			catch (ApplicationException ex) {
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
			}
			catch (IOException ex) {
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
			}
			catch (FormatterException ex) {
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
			}
			catch (BaseException ex) {
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
			}
		}

		else {
			result.setValid(false);
			result.setErrorMessage(new LocalizedString("System", "No data found"));
			return false;
		}
		return true;
	}

	/**
	 * Returns an empty collection for null or empty input without running any query. Otherwise
	 * every query is restricted to the given employees and to begin through end inclusive.
	 */
	protected CollectionDocument fillReportDocuments(CollectionDocument employees, DateTime begin, DateTime end) {
		Document employeeDoc;
		Employee employee;
		Document contractDocBegin;
		Document contractDocEnd;

		CollectionDocument result = new CollectionDocument(application);
		if (employees != null && employees.getDocumentCount() > 0) {

			for (int i = 0; i < employees.getDocumentCount(); i++) {

				employeeDoc = employees.get(i);

				employee = new Employee(employeeDoc);

				// Request related documents:
				contractDocBegin = employee.getContract(begin);
				// Contract-based fields are filled only when one contract covers both begin and
				// end.
				contractDocEnd = employee.getContract(end);

				// increase date by 1 day because we want to include "end" value as well
				DateTime tillExclusive = new DateTime(end);
				// Every calculateX call and daysTill below use this exclusive bound.
				tillExclusive.add(Calendar.DAY_OF_YEAR, 1);

				Document line = getLine(employeeDoc.createDocumentLink());

				try {

					// When the contracts differ or either one is missing, PlannedWeekTime,
					// EstimatedWorkingTimeTotal and NormalizedHours stay unset for this employee.
					if (contractDocBegin != null && contractDocEnd != null && contractDocBegin.equals(contractDocEnd)) {
						double[] weekdayTimes = (new EmployeeContract(contractDocBegin)).plannedTimesForWeekDays();
						double hoursPerWeekFromContract = 0.0;
						if (weekdayTimes != null) {
							// Weekly hours are the sum of positive weekday entries: 8,8,8,8,8,0,0
							// gives 40. Negative entries are skipped.
							for (double wt : weekdayTimes) {
								if (wt > 0.0) {
									hoursPerWeekFromContract += wt;
								}
							}
							line.setValue("PlannedWeekTime", new Value(hoursPerWeekFromContract));
						}

						// estimated Working Time
						line.setValue("EstimatedWorkingTimeTotal", Value.create(employee.getEstimatedWorkingTime(begin, tillExclusive, null, null)));

						// hoursPerDay is really yearly hours scaled by week hours over 40.
						// Example: 1680 * 20 / 40 = 840. Over a 30-day range, hours = 30 * 840 /
						// 365 ≈ 69.04.
						double hoursPerYear = days * 8;
						double hoursPerDay = hoursPerYear * hoursPerWeekFromContract / 40.0;
						double hours = (double) begin.daysTill(tillExclusive) * hoursPerDay / 365.0;

						line.setValue("NormalizedHours", new Value(hours));

					}

					// holiday
					line.setValue("VacationPt", Value.create(calculateTime(employee.calculateHoliday(tillExclusive, true))));

					// special time
					line.setValue("SpecialTime", Value.create(calculateTime(employee.calculateSpecialTime(tillExclusive, true))));

					// overtime
					line.setValue("OverTime", Value.create(calculateTime(employee.calculateOvertime(tillExclusive, true))));

					// flexible time
					line.setValue("FlexibleTime", Value.create(calculateTime(employee.calculateFlexibleTime(tillExclusive, true))));

				}
				catch (DatastoreException e) {
					// On an exception the line keeps the fields set so far, and the loop moves on
					// to the next employee.
					application.log(e);
				}
				catch (InvalidDateException e) {
					application.log(e);
				}

			}

			// Absences from WorkingTime

			Query wtQuery = Query.create(false, "WorkingTime");

			wtQuery.setSpecialProperty("SQL_LoadAll", new Value(true));

			// The WorkingTime range uses end inclusively rather than tillExclusive.
			wtQuery.add(Query.exp("Date", ">=", Value.create(new DateTime(begin))));

			wtQuery.add(Query.exp("Date", "<=", Value.create(new DateTime(end))));

			wtQuery.add(new QueryExpression(false, QueryExpression.creatreQueryArray("Employee", (byte) 0, employees.getCollection().toList())));

			QueryResultIterator wtQueryIterator = new QueryResultIterator(application, false) {

				// Maps each WorkingTime presence to one field, and the first match wins: holiday,
				// spare time compensation, sickness, then the configured other absences. Any other
				// presence is ignored.
				public boolean iterateImpl(Document document) {

					WorkingTimeDocument wtd = new WorkingTimeDocument(document);

					Document line = getLine(document.documentLinkValue("Employee"));

					String field = null;

					if (wtd.getPresence().equals(WorkingTimeType.HOLIDAY.getName())) {
						field = "VacationHours";
					}
					else if (wtd.getPresence().equals(WorkingTimeType.SPARE_TIME_COMPENSATION.getName())) {
						field = "SpareTimeCompensation";
					}
					else if (wtd.getPresence().equals(WorkingTimeType.SICKNESS.getName())) {
						field = "Sickness";
					}
					else if (config.getOtherAbsenses().contains(Value.create(wtd.getPresence()))) {
						field = "Absent";
					}

					if (field != null) {
						// Durations accumulate, so several entries on the same day add up.
						addValue(line, field, wtd.getDuration());
					}

					return true;
				}
			};

			application.getCurrentDatastore().query(wtQuery, wtQueryIterator);

			Query jobQuery;
			QueryExpression qe;
			CollectionDocument jobs = null;
			if (employees != null) {

				jobQuery = Query.create(false, "Job");
				
				// Select all jobs for employees:

				java.util.Vector<DocumentLink> employeeVector = new java.util.Vector<DocumentLink>();
				for (int j = 0; j < employees.getDocumentCount(); j++) {
					employeeVector.addElement(employees.getDocumentLink(j));
				}
				// Loads the jobs of all listed employees in packages keyed on Employee = link.
				jobs = projectile.bulkLoad(jobQuery, projectile.getQueryPackages("Employee", "=", employeeVector));

			}

			// Select all time tracking done documents for those jobs and the defined time range:
			Query ttQuery = Query.create(false, DocumentType.TIME_TRACKING_DONE);
			if (begin != null) {
				ttQuery.add("Date", ">=", new Value(begin));
			}
			if (end != null) {
				ttQuery.add("Date", "<=", new Value(end));
			}
			// Only bookings with positive Time are loaded, and only the Job, Date, Time and Note
			// fields are required.
			ttQuery.add("Time", ">", new Value(0.0));
			ttQuery.setSpecialProperty("SQL_FieldRequired_1", new Value("Job"));
			ttQuery.setSpecialProperty("SQL_FieldRequired_2", new Value("Date"));
			ttQuery.setSpecialProperty("SQL_FieldRequired_3", new Value("Time"));
			ttQuery.setSpecialProperty("SQL_FieldRequired_4", new Value("Note"));

			Set<Value> projectLinks = new HashSet<Value>();

			// The Job restriction is added to ttQuery only when at least one job was found.
			if (jobs != null && jobs.getDocumentCount() > 0) {
				Vector<Value> jobVector = new Vector<Value>();
				for (int i = 0; i < jobs.getDocumentCount(); i++) {
					DocumentLink jobKey = jobs.getDocumentLink(i);
					jobVector.addElement(Value.create(jobKey));

					// Build internal cross references for project, employee and occupation:
					if (!J.isNull(jobs.get(i).getValue("Project"))) {
						DocumentLink projectLink = jobs.get(i).documentLinkValue("Project");

						String projectKey = null;
						try {
							projectKey = Links.getFirstKey(application, projectLink);
						}
						catch (DataNotFoundException ex) {
							application.log(ex);
						}
						// A set, so each referenced project key is collected once for the bulk
						// load.
						projectLinks.add(Value.create(projectKey));

						jobIdToProjectLink.put(jobKey, projectLink);
					}

					jobIdToOccupationLink.put(jobKey, jobs.get(i).documentLinkValue("Occupation"));

					jobIdToEmployeeLink.put(jobKey, jobs.get(i).documentLinkValue("Employee"));

					jobIdToJobIsExternal.put(jobKey, new Boolean(jobs.get(i).booleanValue("External")));

				}
				// Restricts the time tracking query to the collected job links.
				qe = new QueryExpression(false, QueryExpression.creatreQueryArray("Job", (byte) 0, jobVector));

				ttQuery.add(qe);
			}

			// Load projects in a bulk:
			Query pQuery = Query.create(false, "Project");
			pQuery.setSpecialProperty("SQL_FieldRequired_1", new Value("Project"));
			pQuery.setSpecialProperty("SQL_FieldRequired_2", new Value("External"));
			pQuery.setSpecialProperty("SQL_FieldRequired_3", new Value("ProducingRelevant"));
					
			// Loads the projects referenced by jobs, requiring only the Project, External and
			// ProducingRelevant fields, before the iterator reads them.
			projectile.bulkLoad(pQuery, projectile.getQueryPackages("Project", "=", new Vector<Value>(projectLinks)));

			// Get all relevant TimeTrackingDone time entries and calculate time
			QueryResultIterator ttQueryIterator = new QueryResultIterator(application, false) {

				// Classifies each booking's Time. An internal project adds it to ProducingRelevant
				// or NotProducingRelevant. An external project adds it to AssessableTime when the
				// job is External, otherwise to NotAssessableTime. With no project it adds
				// neither. The occupation checks are independent, so one booking can also count in
				// several occupation fields.
				public boolean iterateImpl(Document ttDoc2) {

					DocumentLink jobLink = ttDoc2.documentLinkValue("Job");
					if (!J.isNull(jobLink)) {

						DocumentLink employee = jobIdToEmployeeLink.get(jobLink);

						Document line = getLine(employee);

						double time = ttDoc2.doubleValue("Time");

						if (line != null) {
							Document project = null;
							DocumentLink projectLink = jobIdToProjectLink.get(jobLink);
							if (projectLink != null) {
								try {
									// A lookup failure is logged and project stays null, which
									// skips every project-based field for this booking.
									project = application.getDocument(projectLink);

								}
								catch (DataNotFoundException e) {
									application.log(e);
								}
								catch (AccessException e) {
									application.log(e);
								}
							}

							if (project != null && !project.booleanValue("External")) {
								if (project.booleanValue("ProducingRelevant")) {
									addValue(line, "ProducingRelevant", time);
								}
								else {
									addValue(line, "NotProducingRelevant", time);
								}
							}

							if (project != null && project.booleanValue("External")) {
								// An External entry exists for every job that has a mapped project
								// link, so this lookup finds one here.
								if (jobIdToJobIsExternal.get(jobLink).booleanValue()) {

									addValue(line, "AssessableTime", time);
								}
								else {
									addValue(line, "NotAssessableTime", time);
								}
							}

							DocumentLink occupationLink = jobIdToOccupationLink.get(jobLink);
							if (occupationLink != null) {
								// Special-time occupations come from the application settings, not
								// from config. On external projects the time is also added to
								// SpecialTimeOccupationExternal.
								if (projectile.getSettings().getSpecialTimeOccupations().contains(Value.create(occupationLink))) {

									addValue(line, "SpecialTimeOccupation", time);

									if (project != null && project.booleanValue("External")) {
										addValue(line, "SpecialTimeOccupationExternal", time);
									}
								}

								if (config.getTrainingOccupations().contains(Value.create(occupationLink))) {
									addValue(line, "TrainingOccupation", time);
								}

								if (config.getOnCallOccupations().contains(Value.create(occupationLink))) {
									addValue(line, "OnCallOccupation", time);
								}

								if (config.getOvertimeOccupations().contains(Value.create(occupationLink))) {
									addValue(line, "OvertimeOccupation", time);
								}

							}
						}
					}

					return true;
				}
			};

			application.getCurrentDatastore().query(ttQuery, ttQueryIterator);

			// Rows are added in map iteration order, not sorted by employee.
			for (Document line : employeeToLine.values()) {
				result.addDocument(line);
			}

			return result;
		}
		return result;
	}

	@Override
	public void registerChart() {
		// CapacityChart
		ChartRegistry.registerChart("CapacityChart", // Group
				"PerformEmployeeUtilizationAndCapacityChart", // Translation resource key
				getClass());
		// Effort Chart
		ChartRegistry.registerChart("EffortChart", "PerformEmployeeUtilizationAndCapacityChart", getClass());

	}

	public byte getType() {
		return 2;
	}

	@Override
	public DocumentTemplate[] createReportSamples() {
		DocumentTemplate[] samples = new DocumentTemplate[1];
		samples[0] = application.getTemplate(chartDocumentType);
		return samples;
	}

	@Override
	public boolean isDesigneableReport() {
		return true;
	}

	/**
	 * Creates the line on first use and returns the cached one afterwards. A HashMap accepts a
	 * null key, so a null link also gets one line.
	 */
	private Document getLine(DocumentLink employee) {
		if (!employeeToLine.containsKey(employee)) {
			Document line = application.create(type);
			line.setValue("Employee", employee);
			employeeToLine.put(employee, line);

		}

		return employeeToLine.get(employee);
	}

	/**
	 * Sums Amount over the documents and returns 0.0 for null or an empty vector.
	 */
	private double calculateTime(Vector<Document> taChanges) {
		double time = 0.0;
		if (taChanges != null) {
			for (int i = 0; i < taChanges.size(); i++) {
				time += taChanges.elementAt(i).doubleValue("Amount");
			}
		}
		return time;
	}

	/**
	 * A missing or null field starts at valueToAdd. Example: adding 2.5 and then 1.5 leaves 4.0.
	 */
	private void addValue(Document line, String field, double valueToAdd) {
		Value value = line.getValue(field);
		if (value != null && !value.isNull()) {
			line.setValue(field, Value.create(value.doubleValue() + valueToAdd));
		}
		else {
			line.setValue(field, Value.create(valueToAdd));
		}
	}

	/**
	 * Writes a three-column bold table of period label, begin date and " - " plus end date,
	 * followed by a line break. On FormatterException it logs and returns the stream written so
	 * far.
	 */
	public TokenStream createHeader(DateTime begin, DateTime end) {

		TokenStream stream = new TokenStream();

		Table headerInfo = new Table(3);

		try {

			stream.write(headerInfo);

			SimpleCell cell = new SimpleCell(Loc.name("ChartPeriod").toStringThis(application) + ": ");
			cell.setBold(true);
			stream.write(cell);

			cell = new SimpleCell(begin.getDateString());
			cell.setBold(true);
			stream.write(cell);

			cell = new SimpleCell(" - " + end.getDateString());
			cell.setBold(true);
			stream.write(cell);

			stream.close(headerInfo);

			stream.write(new LineBreak());

		}
		catch (FormatterException ex) {
			application.log(ex);

		}

		return stream;
	}

	/**
	 * Session templates are created only for the default chart type.
	 */
	@Override
	public void createSessionTemplates(Application application) {
		createTemplate(chartDocumentType, application);
	}

	@Override
	public void createGlobalTemplates() {
		
	}

}
