/*
 * Builds a day-by-day table of tracked time for a set of employees over a date range and passes it
 * to the report engine, which writes downloadable files. evaluate works out the range and collects
 * employees and jobs from the Inputdata links. filterEmployees fills a shared jobCache that
 * filterJobs then reads, so the two must run in that order. Time trackings are loaded once per
 * employee through EmployeeTimeTrackingCache, and fillReportDocuments turns each day into lines
 * via setTimeTrackingData and, when showEmptyLines is set, setWorkingTimeData. JobInfo supplies
 * job, project and occupation texts per line, reusing and extending the caches passed down.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.SimpleCompoundComparable;

import de.norvovex.calendar.Calendar;
import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.project.Employee;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.WorkingTime;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.config.TTConfigAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Daily TimeTracking.
 */
public class Report_DailyTrackedTimeTable extends AbstractReportBasedChart {

	/**
	 * Gates the working-time query, planned hours, holiday lines and empty-day lines in
	 * fillReportDocuments; while false, each day yields only time-tracking lines.
	 */
	private static boolean showEmptyLines = false;

	/**
	 * Document type of every generated line and name of the session template built in
	 * createSessionTemplates.
	 */
	private static final String chartDocumentType = "DailyTrackedTimeTable";

	/**
	 * Assigned only by the two-argument constructor, so evaluate and the template methods depend
	 * on an instance built through one of the constructors that take an application.
	 */
	protected Application application;

	/**
	 * Leaves application unset and creates no session template.
	 */
	public Report_DailyTrackedTimeTable() {
	}

	/**
	 * Copied from DailyTrackedTimeSettings at the start of each evaluate call and read by the
	 * cache and by fillReportDocuments; when true, their access checks on employees and jobs are
	 * bypassed.
	 */
	private boolean ignoreRightsInChart = false;

	/**
	 * Creates the line template right away, so it already exists when evaluate or
	 * createReportSamples runs.
	 */
	public Report_DailyTrackedTimeTable(Application application,
			String name) {
		super(application, name);
		this.application = application;
		this.createSessionTemplates(application);
	}

	public Report_DailyTrackedTimeTable(
			Application application) {
		// Uses the class name as the chart name.
		this(application, "Report_DailyTrackedTimeTable");
	}

	/** {@inheritDoc} */
	public boolean evaluate(Document parameters, ChartResult result) {

		// Settings are fetched on every evaluation, so a changed setting applies from the next run
		// on.
		DailyTrackedTimeSettings settings = application
				.getComponentOfType(DailyTrackedTimeSettings.class);
		ignoreRightsInChart = settings.getIgnoreRightsInChart();

		// Start and End are optional parameters; missing values are filled in from the current
		// time.
		DateTime begin = parameters.dateValue("Start");
		if (begin == null) {
			begin = new DateTime(application.getLocalTime().now());
			// With no start given, the range defaults to the current month.
			begin.setMidnight(false);
			// first day of the current month
			begin.set(java.util.Calendar.DAY_OF_MONTH, 1);
		}
		DateTime end = parameters.dateValue("End");
		// The end is one month after begin, minus one day, e.g. a begin on the 1st of a 30-day
		// month gives the 30th of that month.
		if (end == null) {
			// last day of the begin month
			end = new DateTime(begin);
			end.add(java.util.Calendar.MONTH, 1);
			end.add(java.util.Calendar.DAY_OF_MONTH, -1);
		}
		// Shared job cache: filterEmployees fills it, filterJobs builds its job set from it, and
		// JobInfo looks up jobs in it by the time tracking's job id, adding any it has to read.
		Map<String, Document> jobCache = new HashMap<>();
		CollectionDocument employees = filterEmployees(parameters, begin, end,
				jobCache);
		// Must run after filterEmployees, because the job set comes only from the cache that call
		// filled.
		CollectionDocument jobs = filterJobs(parameters, begin, end, jobCache);

		// Handed down to the planned working time lookup, which only runs when showEmptyLines is
		// set.
		ComputationCache computationCache = ComputationCache
				.getInstance(application);

		// Loads trackings for every collected employee up front, before fillReportDocuments
		// applies its own access check per employee.
		EmployeeTimeTrackingCache ttCache = new EmployeeTimeTrackingCache(
				employees, jobs, begin, end);

		CollectionDocument reportData = fillReportDocuments(employees, begin,
				end, computationCache, ttCache, jobCache);

		// The report definition is looked up by getTemplateName and the request parameters,
		// independently of the line data.
		ReportDefinition reportDefinition = getReportDefinition(
				getTemplateName(), parameters);
		// Zero lines, for example when no selected employee has tracked hours in the range, ends
		// with an invalid result and false.
		if (reportData.getDocumentCount() > 0) {
			// The first line's template serves the whole report; every line is created from
			// chartDocumentType, so they all share that type.
			Document line = reportData.getDocument(0);
			DocumentTemplate template = line.getTemplate();
			if (template == null) {
				template = createChartTemplate(line);
			}
			reportDefinition.setTemplate(template);

			// Display chooses the output format; CHART is mapped back to DEFAULT, and a
			// ClassNotFoundException from forName is logged and also falls back to DEFAULT.
			OutputFormat format = OutputFormat.DEFAULT;
			try {
				if (!parameters.getValue("Display").isNull()) {
					format = OutputFormat.forName(parameters
							.stringValue("Display"));
					if (format == OutputFormat.CHART) {
						format = OutputFormat.DEFAULT;
					}
				}
			} catch (ClassNotFoundException ex) {
				application.log(ex);
				format = OutputFormat.DEFAULT;
			}

			// Only the first directory returned is used as output target.
			String[] fileNames = application.getDownloadableDirectories(
					"./charts", "$charts", true);
			String outputDirectory = fileNames[0];

			// Generation failures mark the result invalid with the exception message, yet evaluate
			// still returns true, unlike the empty-data branch.
			try {
				Report report = Report.createReport(application,
						reportDefinition, new DocumentList(reportData), format,
						null, null);
				result.addFiles(report.generate(outputDirectory));
			} catch (ParseException ex) {
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex
						.getMessage()));
			} catch (ApplicationException ex) {
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex
						.getMessage()));
			} catch (IOException ex) {
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex
						.getMessage()));
			}
			return true;
		} else {
			result.setValid(false);
			result.setErrorMessage(new LocalizedString("System", "No data found"));
			return false;
		}
	}

	/**
	 * Load time trackings once and reuse them many times. This will reduce the
	 * number of database accesses.
	 */
	private class EmployeeTimeTrackingCache {

		/**
		 * Maps each employee id to that employee's trackings in the range; the getter returns null
		 * for an id that was not loaded.
		 */
		private Map<DocumentId, Collection<TimeTracking>> timeTrackingsForEmplyee = new HashMap<>();

		/**
		 * Runs one query per employee, restricted to permitted job links whenever a job set is
		 * given.
		 */
		public EmployeeTimeTrackingCache(CollectionDocument employees,
				CollectionDocument jobs, DateTime begin, DateTime end) {
			// Without a current user the project-manager check below is skipped, and every job
			// passing the access test is kept.
			Document user = projectile.getUser();
			for (Document employee : employees) {

				CollectionDocument employeeJobs = null;
				boolean accessToEmployee = employee.getAccess() >= 2;
				if (jobs != null) {
					// A single employee takes the whole job set unfiltered; with several, each
					// keeps only jobs whose Employee link equals its own and whose Closed date is
					// empty or whose compareTo(begin) is not -1.
					if (employees.getDocumentCount() == 1) {
						employeeJobs = new CollectionDocument(jobs);
					} else {
						employeeJobs = new CollectionDocument(application);
						for (Document job : jobs) {
							if (J.notNull(job.getValue("Employee"))
									&& job.documentLinkValue("Employee")
											.equals(
													employee
															.createDocumentLink())) {
								if (J.isNull(job.getValue("Closed"))
										|| job.dateValue("Closed").compareTo(
												begin) != -1)
									employeeJobs.getCollection().add(job);
							}
						}
					}
				}

				// Selects done time trackings of this employee's jobs dated from begin to end
				// inclusive with non-zero Time, marking Job, Date and Time for early loading.
				Query query = Query.create(false,
						DocumentType.TIME_TRACKING_DONE);
				query.add(Query.exp("Job.Employee", "=", new Value(employee
						.createDocumentLink())));
				query.add(Query.exp("Date", ">=", new Value(begin)));
				query.add(Query.exp("Date", "<=", new Value(end)));
				query.add(Query.exp("Time", "!=", new Value(0.0d)));
				SQLDatastore.earlyLoad(query, "Job");
				SQLDatastore.earlyLoad(query, "Date");
				SQLDatastore.earlyLoad(query, "Time");

				CollectionDocument timeBits = null;
				// employeeJobs is null only when jobs is null; then the query runs unsplit over
				// all of the employee's trackings.
				if (employeeJobs != null) {
					List<DocumentLink> jobList = new ArrayList<>();
					for (int i = 0; i < employeeJobs.getDocumentCount(); i++) {
						Document jobDoc = employeeJobs.get(i);
						// A job is kept when rights are ignored or the job or employee is
						// readable; with a user present it must also have a project listing that
						// user in ProjectManagers, unless the employee is readable. Any exception
						// while following the project drops the job silently.
						if (ignoreRightsInChart
								|| jobDoc.getAccess() >= 2
								|| accessToEmployee) {
							if (user != null) {
								try {
									Document project = jobDoc.followLink(
											"Project", false);
									if (project != null
											&& (project
													.collectionValue(
															"ProjectManagers")
													.contains(
															new Value(
																	user
																			.createDocumentLink())) || accessToEmployee)) {
										jobList.add(jobDoc.createDocumentLink());
									}
								} catch (Exception ex) {
								}
							} else {
								jobList.add(jobDoc.createDocumentLink());
							}
						}
					}
					// bulkLoad runs the base query combined with packages built from the collected
					// job links.
					timeBits = projectile.bulkLoad(query, projectile
							.getQueryPackages("Job", "=", jobList));
				} else {
					timeBits = application.performQuery(query);
				}
				// The raw documents are converted into TimeTracking objects, which
				// fillReportDocuments later filters day by day.
				timeTrackingsForEmplyee.put(employee.getId(), TimeTracking
						.getTimeTrackings(timeBits));
			}
		}

		/**
		 * Returns the collection stored for the id, or null if the employee was never loaded.
		 */
		public Collection<TimeTracking> getTimeTrackingsForEmployee(
				DocumentId employeeId) {
			return timeTrackingsForEmplyee.get(employeeId);
		}
	}

	/**
	 * Retrieves the working and tracked time data for all employees in the date
	 * range.
	 */
	protected CollectionDocument fillReportDocuments(
			CollectionDocument employees, DateTime begin,
			DateTime end, ComputationCache computationCache,
			EmployeeTimeTrackingCache ttCache, Map<String, Document> jobCache) {
		CollectionDocument result = new CollectionDocument(application);

		Projectile projectile = application
				.getComponentOfType(Projectile.class);

		DailyTrackedTimeSettings settings = application
				.getComponentOfType(DailyTrackedTimeSettings.class);

		// When set, every working-time line shows one shared absence caption instead of its own
		// presence.
		boolean combineAbsences = projectile.getSettings()
				.getCombineAbsencesInCharts();
		
		boolean displayBankHolidays = settings.getDisplayBankHolidays();

		for (int employeeIndex = 0; employeeIndex < employees
				.getDocumentCount(); employeeIndex++) {
			Document employee = employees.getDocument(employeeIndex);

			// Employees failing this check get no lines at all, although their trackings were
			// already loaded by the cache.
			if (ignoreRightsInChart || employee.getAccess() >= 2) {

				// The calendar is used below for the bank holiday lookup of each day.
				Calendar calendar = new Employee(employee).getCalendar();
				de.norvovex.pmkernel.Employee employeeEntity = new EmployeeDocument(employee);

				CollectionDocument employeeLines = new CollectionDocument(
						application);

				/*
				 * Load all working and tracked time documents for the employee
				 * once. The lines will reference to these documents instead of
				 * recreating the content.
				 */
				Collection<TimeTracking> tts = ttCache
						.getTimeTrackingsForEmployee(employee.getId());

				CollectionDocument wts = new CollectionDocument(application);
				if (showEmptyLines) {
					// Working times of the employee in the range, leaving out preliminary types
					// and zero durations, with two further Presence conditions on AppliedFor and
					// Denied.
					Query query = new Query();
					query.setDocumentType("WorkingTime");
					query.setAccessControl(false);
					query.add(Query
							.exp("Employee", "->", new Value(employee
									.createDocumentLink())));

					@SuppressWarnings("unchecked")
					List<WorkingTimeType> preliminaryAbsences = WorkingTimeType
							.getAllPreliminary(true);
					for (WorkingTimeType type : preliminaryAbsences) {
						query.add(Query.exp("Presence", "!=", new Value(type
								.toString())));
					}

					query.add(Query.exp("Duration", ">", new Value(0d)));
					query.add(Query.exp("Date", ">=", new Value(begin)));
					query.add(Query.exp("Date", "<=", new Value(end)));

					query.add(Query.exp("Presence", "~*", new Value("AppliedFor"),
							true));
					query.add(Query.exp("Presence", "~*", new Value("Denied"),
							true));

					wts = application.performQuery(query);
				}
				
				// Copy of begin advanced one day per loop pass, so begin itself stays unchanged
				// for later employees.
				DateTime rangeDate = new DateTime(begin);

				Map<String, Document> projectCache = new HashMap<>();
				Map<String, Document> occupationCache = new HashMap<>();
				// Date-keyed cache handed to every findPlannedWorkingTime call and kept for the
				// whole run over this employee's days.
				SortedMap<DateTime, Document> projectsCache = new TreeMap<>();

				while (rangeDate.compare(end) <= 0) {

					// Per-day totals: fullHoursDay sums both kinds of lines, while actualHoursDay
					// only takes working-time hours.
					double actualHoursDay = 0d, fullHoursDay = 0d;

					CollectionDocument ttLines = setTimeTrackingData(employee,
							calendar, rangeDate, tts, jobCache, projectCache,
							occupationCache);
					CollectionDocument wtLines = new CollectionDocument(application);
					if (showEmptyLines) {
						// Planned hours for the day feed setWorkingTimeData together with the
						// working times queried above.
						double plannedHoursDay = employeeEntity
								.findPlannedWorkingTime(projectile, rangeDate
										.getTime(), computationCache, true,
										false,
										de.norvovex.pmkernel.Employee.FindContract.ONLY_SUITABLE,
										projectsCache);
						wtLines = setWorkingTimeData(employee, calendar, rangeDate,
								wts, plannedHoursDay, combineAbsences);
					}

					int ttCount = ttLines.getDocumentCount();
					int wtCount = wtLines.getDocumentCount();

					
					// Any failure while reading the holiday document is swallowed, leaving
					// holidayName null as if the day had no holiday.
					String holidayName = null;
					if (displayBankHolidays) {
						DocumentLink holidayLink = calendar
								.findHoliday(rangeDate);
						if (holidayLink != null) {
							holidayLink.setAccessControl(false);
							Document holidayDoc = null;
							try {
								holidayDoc = application
										.getDocument(holidayLink);
								holidayName = holidayDoc
										.stringValue("Description");
							} catch (Exception ex) {
							}
						}
					}
					// A day without tracked time, working time or holiday still gets one line with
					// employee, date and totals, but only when showEmptyLines is set.
					if (showEmptyLines && (ttCount < 1 && wtCount < 1 && holidayName == null)) {
						Document lineDoc = application
								.createDocument(chartDocumentType);
						lineDoc.setValue("PersonalNumber", employee
								.getValue("PersonalNumber"));
						lineDoc.setValue("Employee", employee
								.getDisplayName(false));
						lineDoc.setValue("Date", rangeDate.getDateString());
						lineDoc.setValue("Weekday", DateUtils.getWeekDayName(
								rangeDate, true, application));
						lineDoc.setValue("ActualWorkingTimeTotal[h]",
								actualHoursDay);
						lineDoc.setValue("FullWorkingTimeTotal[h]",
								fullHoursDay);
						
						employeeLines.addDocument(lineDoc);
					} else {
						// A holiday line carries the holiday description in JobName and is added
						// ahead of that day's sorted lines.
						if (showEmptyLines && holidayName != null) {
							Document lineDoc = application
									.createDocument(chartDocumentType);
							lineDoc.setValue("PersonalNumber", employee
									.getValue("PersonalNumber"));
							lineDoc.setValue("Employee", employee
									.getDisplayName(false));
							lineDoc.setValue("Date", rangeDate.getDateString());
							lineDoc.setValue("Weekday", DateUtils.getWeekDayName(
									rangeDate, true, application));
							lineDoc.setValue("JobName", holidayName);
							lineDoc.setValue("ActualWorkingTimeTotal[h]",
									actualHoursDay);
							lineDoc.setValue("FullWorkingTimeTotal[h]",
									fullHoursDay);

							employeeLines.addDocument(lineDoc);
						}
						
						for (int ttIndex = 0; ttIndex < ttLines
								.getDocumentCount(); ttIndex++) {
							Document ttLine = ttLines.getDocument(ttIndex);
							fullHoursDay += ttLine
									.doubleValue("FullWorkingTimeTotal[h]");
						}

						for (int wtIndex = 0; wtIndex < wtLines
								.getDocumentCount(); wtIndex++) {
							Document wtLine = wtLines.getDocument(wtIndex);
							actualHoursDay += wtLine
									.doubleValue("ActualWorkingTimeTotal[h]");
							fullHoursDay += wtLine
									.doubleValue("FullWorkingTimeTotal[h]");
						}
						
						
						// sort
						SortedMap<SimpleCompoundComparable, Document> sortMap = new TreeMap<>();
						{
							// Time-tracking and working-time lines go into one sorted map, so the
							// day's lines come out ordered by begin time and job name.
							for (int t = 0; t < ttLines.getDocumentCount(); t++) {
								Document ttLine = ttLines.getDocument(t);
								DateTime date = null;
								if (!ttLine.getValue("DateBegin").isNull()) {
									date = ttLine.dateTimeValue("DateBegin");
								}
								String jobName = ttLine.stringValue("JobName");
	
								// Lines are ordered by begin time and then job name; the line
								// index keeps lines with the same pair apart.
								SimpleCompoundComparable sck = new SimpleCompoundComparable(date,jobName,t);
								sortMap.put(sck, ttLine);
							}
	
							for (int w = 0; w < wtLines.getDocumentCount(); w++) {
								Document wtLine = wtLines.getDocument(w);
								DateTime date = null;
								if (!wtLine.getValue("DateBegin").isNull()) {
									date = wtLine.dateTimeValue("DateBegin");
								}
								String jobName = wtLine.stringValue("JobName");
								
								SimpleCompoundComparable sck = new SimpleCompoundComparable(date,jobName);
								sortMap.put(sck, wtLine);
							}
						}
	
						// add documents
						{
							// Only the first sorted line of each day receives employee, personal
							// number, date and weekday; time-tracking lines already carry them,
							// while later working-time lines stay without them.
							int lineIndex = 0;
							for (Document line :sortMap.values()) {
								employeeLines.addDocument(line);
								if (lineIndex < 1) {
									line.setValue("PersonalNumber", employee
											.getValue("PersonalNumber"));
									line.setValue("Employee", employee
											.getDisplayName(false));
									line.setValue("Date", rangeDate
											.getDateString());
									line.setValue("Weekday", DateUtils
											.getWeekDayName(rangeDate, true,
													application));
								}
								lineIndex++;
							}
						}
					}
					// Adding 1 moves to the next day and rolls over month ends.
					rangeDate.add(java.util.Calendar.DATE, 1);
				}
				// Appends this employee's lines after those of earlier employees, giving employee
				// order first and day order within each employee.
				result.add(employeeLines, false);
			}
		}

		return result;
	}

	/**
	 * Turns the periods of one day's time trackings into chart lines ordered by start time and job
	 * id; every tracking is scanned for each day, so the cost grows with days times trackings.
	 */
	private CollectionDocument setTimeTrackingData(Document employee,
			Calendar calendar, DateTime date,
			Collection<TimeTracking> timeTrackings, Map<String, Document> jobCache,
			Map<String, Document> projectCache,
			Map<String, Document> occupationCache) {

		CollectionDocument result = new CollectionDocument(application);
		SortedMap<String, DependentTimePeriod> sortByTimes = new TreeMap<>();
		Map<String, TimeTracking> ttMap = new HashMap<>();

		for (TimeTracking ttUtil : timeTrackings) {
			if (ttUtil.getDate().equals(date)) {
				for (int periodIndex = 0; periodIndex < ttUtil.getPeriodCount(); periodIndex++) {
					DependentTimePeriod dtp = ttUtil
							.getDependentPeriod(periodIndex);
					String jobKey = ttUtil.getJobId();
					// Sort key is the start time plus the job id, or the date plus the job id when
					// a period has no start, plus a running count: periods of the same job with the
					// same start (hours only start at midnight) each keep their own entry.
					String sortKey = ttUtil.getDate() + " " + jobKey;
					if (dtp.getStart() != null) {
						sortKey = dtp.getStart().getDateTimeString() + " "
								+ jobKey;
					}
					sortByTimes.put(sortKey + " " + sortByTimes.size(), dtp);
					// One tracking per job id is kept; periods are matched back to a tracking
					// below through dtp.getName().
					ttMap.put(jobKey, ttUtil);
				}
			}
		}
		Document lineDoc = application.createDocument(chartDocumentType);
		
		List<DependentTimePeriod> periods = new ArrayList<>();

		for (Iterator i = sortByTimes.keySet().iterator(); i.hasNext();) {
			String key = (String) i.next();
			DependentTimePeriod dtp = sortByTimes.get(key);
			periods.add(dtp);
		}
		
		TTConfigAdapter ttConfigAdapter = application
				.getComponentOfType(TTConfigAdapter.class);
		ttConfigAdapter.getConfig();

		for (int periodIndex = 0; periodIndex < periods.size(); periodIndex++) {
			DependentTimePeriod dtp = periods.get(periodIndex);

			// Periods whose full hours are zero produce no line; ActualWorkingTimeTotal takes
			// getHours() and FullWorkingTimeTotal takes getHours(false).
			if (dtp.getHours(false) != 0d) {
				TimeTracking ttUtil = ttMap.get(dtp.getName());
				JobInfo jobInfo = new JobInfo(ttUtil, jobCache, projectCache,
						occupationCache);
				lineDoc = application.createDocument(chartDocumentType);

				lineDoc.setValue("PersonalNumber", employee
						.getValue("PersonalNumber"));
				lineDoc.setValue("Employee", employee.getDisplayName(false));
				lineDoc.setValue("Date", dtp.getDay().getDateString());
				lineDoc.setValue("Weekday", DateUtils.getWeekDayName(dtp.getDay(),
						true, application));
				lineDoc.setValue("ActualWorkingTimeTotal[h]", dtp.getHours());
				lineDoc.setValue("FullWorkingTimeTotal[h]", dtp
						.getHours(false));

				lineDoc.setValue("Job", ttUtil.getJob().createDocumentLink());
				lineDoc.setValue("JobName", jobInfo.jobDescription);
				lineDoc.setValue("JobNumber", jobInfo.jobNumber);
				lineDoc.setValue("ProjectDescription", jobInfo.projectDescription);
				lineDoc.setValue("ProjectNumber", jobInfo.projectNumber);
				lineDoc.setValue("Occupation", jobInfo.occupation);

				// Times shows the period's own text when it has a start, otherwise the tracking
				// date; DateBegin follows the same choice and drives the sort in
				// fillReportDocuments.
				String times = ttUtil.getDate().toString();
				if (dtp.getStart() != null) {
					times = dtp.toString();
					lineDoc.setValue("DateBegin", dtp.getStart());
				} else {
					lineDoc.setValue("DateBegin", ttUtil.getDate());
				}
				lineDoc.setValue("Times", times);
				lineDoc.setValue("Note", dtp.getNote());

				result.addDocument(lineDoc);
			}
		}

		return result;
	}

	/**
	 * Turns the day's working times into lines: documents are matched to the day, ordered by their
	 * Times text or, without one, by Presence, and each period becomes its own line.
	 */
	private CollectionDocument setWorkingTimeData(
			Document employee, Calendar calendar, DateTime date,
			CollectionDocument workingTimes, double plannedHoursDay,
			boolean combineAbsences) {

		SortedMap<String, Document> sortByTimes = new TreeMap<>();

		for (int wtINdex = 0; wtINdex < workingTimes.getDocumentCount(); wtINdex++) {
			Document wtDoc = workingTimes.getDocument(wtINdex);
			// Only working times whose Date matches the day through Value.compareTo are kept.
			if (wtDoc.getValue("Date").compareTo((byte) 0,
					new Value(date))) {
				String times = wtDoc.stringValue("Times");
				sortByTimes.put(times == null ? ""
						+ wtDoc.stringValue("Presence") : times, wtDoc);
			}
		}

		CollectionDocument result = new CollectionDocument(application);
		for (Iterator i = sortByTimes.values().iterator(); i.hasNext();) {
			Document wtDoc = (Document) i.next();

			WorkingTime wtUtil = new WorkingTime(wtDoc);
			int periodCount = wtUtil.getPeriodCount();

			for (int p = 0; p < periodCount; p++) {
				Document lineDoc = application
						.createDocument(chartDocumentType);

				Value presence = wtDoc.getValue("Presence");
				DependentTimePeriod dtp = wtUtil.getDependentPeriod(p);

				// The combined caption replaces the presence before the half-day mapping below, so
				// that mapping compares against the caption.
				if (combineAbsences) {
					presence = new Value(application.getCaption("Chart",
							"Absence"));
				}

				// In half-day mode HOLIDAY becomes HALF_VACATION and SICKNESS becomes
				// HALF_SICKNESS; other presences pass through unchanged.
				if (!wtDoc.getValue("Mode").isNull()) {
					int mode = wtDoc.intValue("Mode");
					// half-day absence
					if (mode == 1) {
						if (presence.stringValue().equals(
								WorkingTimeType.HOLIDAY.toString())) {
							presence = new Value(WorkingTimeType.HALF_VACATION
									.toString());
						} else if (presence.stringValue().equals(
								WorkingTimeType.SICKNESS.toString())) {
							presence = new Value(
									WorkingTimeType.HALF_SICKNESS.toString());
						}
					}
				}

				// JobName holds the presence, displayed through the Value.Presence captions
				// category set in the template.
				lineDoc.setValue("JobName", presence);

				// Periods without a start count as zero actual hours and get no Times text;
				// FullWorkingTimeTotal is not set here.
				if (dtp.getStart() != null) {
					lineDoc.setValue("DateBegin", dtp.getStart());
					lineDoc.setValue("Times", dtp.toString());
					lineDoc.setValue("ActualWorkingTimeTotal[h]", dtp.getHours());
				} else {
					lineDoc.setValue("DateBegin", wtDoc.dateValue("Date"));
					lineDoc.setValue("ActualWorkingTimeTotal[h]", 0d);
				}

				lineDoc.setValue("Note", wtUtil.getNote(p));
				result.addDocument(lineDoc);
			}
		}
		return result;
	}

	@Override
	public void registerChart() {
		// Registers this class under EmployeeChart with the action name
		// PerformReport_DailyTrackedTimeTable.
		ChartRegistry.registerChart("EmployeeChart",
				"PerformReport_DailyTrackedTimeTable",
				this.getClass());
	}

	public byte getType() {
		return 2;
	}

	/**
	 * Name used by evaluate to fetch the report definition; it matches chartDocumentType.
	 */
	public String getTemplateName() {
		return "DailyTrackedTimeTable";
	}

	@Override
	public DocumentTemplate[] createReportSamples() {
		DocumentTemplate[] samples = new DocumentTemplate[1];
		// The sample is the line template, which exists once createSessionTemplates has run.
		samples[0] = application.getTemplate("DailyTrackedTimeTable");
		return samples;
	}

	@Override
	public boolean isDesigneableReport() {
		return true;
	}

	/**
	 * Creates a CollectionDocument containing all matching Employees.
	 */
	private CollectionDocument filterEmployees(Document parameters,
			DateTime begin, DateTime end, Map<String, Document> jobCache) {

		// Resolves each Inputdata link by its type: Employee links are loaded and added, and jobs
		// planned to overlap the range are collected for them; Occupation links collect
		// overlapping jobs of that occupation; Project links take all project jobs without a date
		// check; Job links are taken as given.
		Application application = parameters.getApplication();
		ValueList documents = parameters.collectionValue("Inputdata");
		CollectionDocument employees = new CollectionDocument(application);
		ValueList jobs = new ValueList();
		try {
			for (Value link : documents) {
				String type = link.documentLinkValue().getType();
				if (type.equals("Employee")) {
					Document employee = application.load(link
							.documentLinkValue());
					employees.addDocument(employee, (byte) 1);

					boolean accessToEmployee = employee.getAccess() >= 2;

					Query query = Query.create("Job");
					// Jobs of a readable employee are queried without access control.
					if (accessToEmployee) {
						query.setAccessControl(false);
					}
					// Overlap test with strict comparisons: planning must begin before end and end
					// after begin, so a job ending exactly on begin is excluded.
					query.add(Query.exp("BeginDatePlanning", "<", new Value(
							end)));
					query.add(Query.exp("EndDatePlanning", ">", new Value(begin)));
					query.add(Query.exp("Employee", "=", link));

					for (Value job : application.perform(query)
							.getCollection()) {
						jobs.add(job, (byte) 1);
					}
				} else if (type.equals("Occupation")) {
					Query query = Query.create("Job");
					query.add(Query.exp("BeginDatePlanning", "<", new Value(
							end)));
					query.add(Query.exp("EndDatePlanning", ">", new Value(begin)));
					query.add(Query.exp("Occupation", "=", link));

					for (Value job : application.perform(query)
							.getCollection()) {
						jobs.add(job, (byte) 1);
					}
				} else if (type.equals("Project")) {
					Document project = application.load(link
							.documentLinkValue());
					for (Value job : project.collectionValue("Jobs")) {
						jobs.add(job, (byte) 1);
					}
				} else if (type.equals("Job")) {
					jobs.add(link, (byte) 1);
				}
			}

			// Each collected job is loaded once into jobCache and its Employee added, so selecting
			// by occupation, project or job also brings in the employees owning those jobs.
			for (Value link : jobs) {
				// The cache key is the link's first key; a DataNotFoundException from that lookup
				// leaves it null.
				String key = null;
				try {
					key = Links.getFirstKey(application, link
							.documentLinkValue());
				} catch (DataNotFoundException ex) {

				}
				Document job;
				if (jobCache.containsKey(key)) {
					job = jobCache.get(key);
				} else {
					job = application.load(link.documentLinkValue());
					jobCache.put(key, job);
				}
				employees.addDocument(job.followLink("Employee"),
						(byte) 1);
			}

		} catch (DataNotFoundException ex) {
			// Either exception ends the whole scan, returning the employees gathered before it.
			application.log(ex);
		} catch (AccessException ex) {
			application.log(ex);
		}

		return employees;
	}

	private CollectionDocument filterJobs(Document parameters,
			DateTime begin, DateTime end, Map<String, Document> jobCache) {

		// Starts from every job cached by filterEmployees; without IntersectionFilter they all
		// pass unchanged.
		Application application = parameters.getApplication();
		ValueList documents = parameters.collectionValue("Inputdata");
		boolean intersectionFilter = parameters.hasValue("IntersectionFilter") ? parameters
				.booleanValue("IntersectionFilter")
				: false;

		CollectionDocument jobs = new CollectionDocument(application);
		for (Document job : jobCache.values()) {
			jobs.addDocument(job, (byte) 1);
		}

		// With the filter, a job must match one of the selected occupations and one of the
		// selected employees, where an empty selection of either kind accepts every job.
		if (!intersectionFilter) {
			// do not filter jobs
			return jobs;
		}

		ValueList occupations = new ValueList();
		ValueList employees = new ValueList();

		for (Value link : documents) {
			String type = link.documentLinkValue().getType();
			if (type.equals("Occupation")) {
				occupations.add(link, (byte) 1);
			} else if (type.equals("Employee")) {
				employees.add(link, (byte) 1);
			}
		}

		CollectionDocument result = new CollectionDocument(application);
		for (Document job : jobs) {
			if (occupations.size() == 0
					|| occupations.contains(job.getValue("Occupation"))) {
				if (employees.size() == 0
						|| employees.contains(job.getValue("Employee"))) {
					result.addDocument(job, (byte) 1);
				}
			}
		}

		return result;
	}

	/**
	 * Display texts for one tracking's job; each field stays "-" when the job, project or
	 * occupation cannot be read.
	 */
	private class JobInfo {
		String jobDescription = "-";
		String jobNumber = "-";
		String projectDescription = "-";
		String projectNumber = "-";
		String occupation = "-";

		public JobInfo(TimeTracking ttUtil, Map<String, Document> jobCache,
				Map<String, Document> projectCache,
				Map<String, Document> occupationCache) {

			// The job comes from jobCache or is read by id without access control and then cached;
			// AccessException is ignored and DatastoreException logged, both leaving jobDoc null.
			String jobKey = ttUtil.getJobId();
			Document jobDoc = null;
			if (jobCache.containsKey(jobKey)) {
				jobDoc = jobCache.get(jobKey);
			} else {
				try {
					DocumentLink jobLink = new DocumentLink("Default", "Job",
							new Value(jobKey));
					jobLink.setAccessControl(false);
					jobDoc = application.getDocument(jobLink);
					jobCache.put(jobKey, jobDoc);
				} catch (AccessException ex) {
				} catch (DatastoreException ex) {
					application.log(ex);
				}
			}

			if (jobDoc != null) {
				if (!jobDoc.getValue("Description").isNull()) {
					jobDescription = jobDoc.stringValue("Description");
				} else {
					jobDescription = jobDoc.getDisplayName(false);
				}

				if (!jobDoc.getValue("Number").isNull())
					jobNumber = jobDoc.stringValue("Number");

				if (!jobDoc.getValue("Occupation").isNull()) {
					Document occupationDoc = null;

					// Occupation and project caches are keyed by job id, not by their own ids, so
					// each job reads its linked documents only once.
					if (occupationCache.containsKey(jobKey)) {
						occupationDoc = occupationCache.get(jobKey);
					} else {
						try {
							DocumentLink occupationLink = jobDoc
									.documentLinkValue("Occupation");
							occupationLink.setAccessControl(false);
							occupationDoc = application
									.getDocument(occupationLink);
							occupationCache.put(jobKey, occupationDoc);
						} catch (AccessException ex) {
						} catch (DatastoreException ex) {
							application.log(ex);
						}
					}

					if (occupationDoc != null) {
						if (!occupationDoc.getValue("Description").isNull()) {
							occupation = occupationDoc
									.stringValue("Description");
						} else {
							occupation = occupationDoc.getDisplayName(false);
						}
					}
				}

				if (!jobDoc.getValue("Project").isNull()) {
					Document projectDoc = null;
					if (projectCache.containsKey(jobKey)) {
						projectDoc = projectCache.get(jobKey);
					} else {
						try {
							DocumentLink projectLink = jobDoc
									.documentLinkValue("Project");
							projectLink.setAccessControl(false);
							projectDoc = application.getDocument(projectLink);
							projectCache.put(jobKey, projectDoc);
						} catch (AccessException ex) {
						} catch (DatastoreException ex) {
							application.log(ex);
						}
					}

					if (projectDoc != null) {
						if (!projectDoc.getValue("Description").isNull()) {
							projectDescription = projectDoc
									.stringValue("Description");
						} else {
							projectDescription = projectDoc
									.getDisplayName(false);
						}

						if (!projectDoc.getValue("Number").isNull()) {
							projectNumber = projectDoc.stringValue("Number");
						}
					}
				}
			}
		}
	}

	@Override
	public void createSessionTemplates(Application application) {
		// Builds the line template once, when none exists yet; the weekday column is hidden unless
		// settings enable weekdays, and DateBegin and FullWorkingTimeTotal are hidden helper
		// fields. Settings are read only at that first build.
		if (application.getTemplate(chartDocumentType) == null) {
			DailyTrackedTimeSettings settings = application
					.getComponentOfType(DailyTrackedTimeSettings.class);
			try {
				DocumentHelper dh = new DocumentHelper();
				dh.put("DocumentType=" + chartDocumentType);
				dh.put("FieldName=PersonalNumber IsKey=0 Type=STRING Descriptive=0");
				dh.put("FieldName=Employee IsKey=0 Type=STRING Descriptive=0");
				dh
						.put("FieldName=Date IsKey=0 Type=STRING Descriptive=1");
				dh
						.put("FieldName=DateBegin IsKey=0 Type=DATETIME Descriptive=1 Visible=0");
				if (settings.getShowWeekdays()) {
					dh.put("FieldName=Weekday IsKey=0 Type=STRING Descriptive=0");
				} else {
					dh.put("FieldName=Weekday IsKey=0 Type=STRING Descriptive=0 Visible=0");
				}
				dh.put("FieldName=Times IsKey=0 Type=STRING Descriptive=0");
				dh
						.put("FieldName=ActualWorkingTimeTotal[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
				dh
						.put("FieldName=FullWorkingTimeTotal[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 Visible=0");
				dh
						.put("FieldName=Note IsKey=0 Type=STRING Descriptive=0");

				dh
						.put("FieldName=ProjectNumber IsKey=0 Type=STRING Descriptive=0");
				dh
						.put("FieldName=ProjectDescription IsKey=0 Type=STRING Descriptive=0");
				dh
						.put("FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job Descriptive=0 Visible=1");
				dh
						.put("FieldName=JobNumber IsKey=0 Type=STRING Descriptive=0");
				dh
						.put("FieldName=JobName IsKey=0 Type=STRING CaptionsCategory=Value.Presence Descriptive=0");
				dh
						.put("FieldName=Occupation IsKey=0 Type=STRING Descriptive=0");

				// The helper document goes through createChartTemplate and is added as a session
				// template for Default; a DuplicateValueException is only logged.
				Document template = dh.getDocument(application);
				Templates.addSessionTemplate(application, "Default",
						createChartTemplate(template));
			} catch (DuplicateValueException ex) {
				application.log(ex);
			}
		}
	}

	/**
	 * No global templates are created; the chart relies on the session template alone.
	 */
	@Override
	public void createGlobalTemplates() {
	}

}
