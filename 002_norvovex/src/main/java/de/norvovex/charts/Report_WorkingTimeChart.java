/*
 * Builds a per-employee, per-day working time report. evaluate reads the Start/End period and the
 * option flags into instance fields, selects and filters the employees, and hands them to
 * fillReportDocuments. That method turns working time entries, and optionally time trackings, into
 * line documents with hours, breaks, debit hours and daily and running flextime differences.
 * Loading for each employee starts at the first of a month, so earlier days feed the running
 * difference before visible lines begin. The lines are rendered through a report definition using
 * the session template, with a footer of per-employee holiday and sickness days from
 * calculateAbsentDays. Because begin, end and the flags are fields, evaluate must set them before
 * the other methods read them.
 */
package de.norvovex.charts;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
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
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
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
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriods;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.calendar.Holiday;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.CostCenterChart;
import de.norvovex.project.Employee;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.WorkingTime;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.util.InvalidDateException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * 
 * WorkingTimeChart
 * <p>
 * Creates one report line per working time period and day for the selected
 * employees, including debit hours, daily and monthly flextime differences
 * and breaks. The line template is created dynamically as session template.
 *
 */
public class Report_WorkingTimeChart extends AbstractReportBasedChart {

	/**
	 * Names the document type of every report line, the template built in createSessionTemplates,
	 * and the template name that evaluate passes to getReportDefinition.
	 */
	private static final String chartDocumentType = "WorkingTimeChart";

	/**
	 * Only the one-argument constructor sets this; evaluate, fillReportDocuments and
	 * calculateAbsentDays all query and create documents through it.
	 */
	private Application application;

	/**
	 * Start of the report period, set by evaluate from the Start parameter; fillReportDocuments
	 * and calculateAbsentDays read it afterwards.
	 */
	private DateTime begin;

	/**
	 * Inclusive upper bound of every date query and of the daily loop; calculateAbsentDays also
	 * uses it as the end of its year-to-date range.
	 */
	private DateTime end;

	/**
	 * When true, loading and the running flextime difference start one calendar month earlier;
	 * evaluate forces it off when includeAllWorkingTimes is set.
	 */
	private boolean includePreviousMonth = false;

	/**
	 * When true, the employee's stored flextime balance and its recorded changes up to the load
	 * start are added to the running difference before the first day.
	 */
	private boolean includeAllWorkingTimes = false;

	/**
	 * Whether time tracking entries count as working time (from the settings).
	 * 
	 */
	private boolean projectTimeIsWorkingTime = false;

	/**
	 * Chooses one line per working time entry (true) or one line per period (false); evaluate
	 * overwrites it only when SumWorkingTimes is present, otherwise the value from an earlier
	 * evaluate on this instance remains.
	 */
	private boolean sumIdenticalWorkingTimes = false;
	

	public Report_WorkingTimeChart() {
	}

	/**
	 * Stores the application, reads the settings and registers the line template; the flag
	 * defaults above apply until evaluate reads the parameters.
	 */
	public Report_WorkingTimeChart(Application application) {
		super(application, "Report_WorkingTimeChart");
		this.application = application;

		// Read once here and never again, so a later settings change only affects instances
		// created afterwards.
		this.projectTimeIsWorkingTime = 
			projectile.getSettings().getProjectTimeIsWorkingTime();

		// create the dynamic template with the fields
		// : Status, Day, Begin, End, Hours, DebitHours 
		createSessionTemplates( application );
	}

	//////////////////////////////////////////////////////////////////////////////////
	// Implemented Chart Methods
	//////////////////////////////////////////////////////////////////////////////////

	// Builds the working time report for the selected employees and period
	public boolean evaluate(Document parameters, ChartResult result) {

		Projectile projectile = application.
			getComponentOfType(Projectile.class);

		// Both dates are mandatory; a missing one aborts with an unchecked exception instead of an
		// invalid result, unlike the no-data case further down.
		if (parameters.getValue("Start").isNull() || parameters.getValue("End").isNull()) {
			throw new RuntimeException("Chart " + this.getClass().getName()
					+ " required parameters: Start, End");
		}

		begin = parameters.dateValue("Start");
		end = parameters.dateValue("End");

		includePreviousMonth = parameters.booleanValue("IncludePreviousMonth");
		includeAllWorkingTimes = parameters.booleanValue("includeAllWorkingTimes");

		// should the items of a day be summed - or listed 1:1 as datastore entries 
		if (parameters.hasValue("SumWorkingTimes")) {
		    sumIdenticalWorkingTimes = parameters.booleanValue("SumWorkingTimes"); 
		}
		// if all worktimes are shown, the displayed date is always correct and has not to be corrected
		if ( includeAllWorkingTimes ) {
			includePreviousMonth = false;
		}

		// fill with Employees-documents
		CollectionDocument units = CostCenterChart.getUnits(application, parameters);
		CollectionDocument employees = CostCenterChart.getEmployees(application, parameters,
				units, true);

		// check if a range for employees has to be applied..
		// can be configured via customized document
		ValueList unitMembers = null;
		// The team restriction is active only with a "Chart_Occupation" customization whose
		// AccessTeamMembers is true; with no current user, unitMembers stays null and this check
		// discards nobody.
		Document chartConfig = projectile.getCustomization( "Chart_Occupation" );
		if ( chartConfig != null ) {
			if ( chartConfig.hasValue("AccessTeamMembers")
					&& chartConfig.booleanValue("AccessTeamMembers") ) {
				// collect the members of all units managed by the current user
				Document user = projectile.getUser();
				if (user != null) {
					Query query = new Query();
					query.setDocumentType("Unit");
					query.setAccessControl(false);
					query.add("UnitManagers", "contains", new Value(new DocumentLink(user)));

					CollectionDocument empUnits = application.performQuery(query);

					// Members of every unit the user manages are merged into one list; a user who
					// manages no unit gets an empty list, which then discards each employee whose
					// access is below 2.
					unitMembers = new ValueListImpl(application);

					for (int unitIndex = 0; unitIndex < empUnits.getDocumentCount(); unitIndex++) {
						ValueList members = empUnits.getDocument(unitIndex).collectionValue(
								"UnitMembers");
						unitMembers.add(members, false, (byte) 1);
					}
				}
			}
			
		}
			// create an own collection
			CollectionDocument filteredEmployees = 
				new CollectionDocument( application , false );
			// An employee is kept unless it fails a check: not in the team list while its access
			// is below 2, or, with the joining/leaving filter enabled in the settings, rejected by
			// Employee.checkEmployeeDates for the period.
			for (int employeeIndex = 0; employeeIndex < employees.getDocumentCount(); employeeIndex++) {
				Document employee = employees.getDocument( employeeIndex );
				boolean discardEmployee = false;
				// unitMembers check
				if (unitMembers != null && employee.getAccess() < 2
						&& !unitMembers.contains(new Value(new DocumentLink(employee)))) {
					discardEmployee = true;
				}
				// date check
				if ( projectile.getSettings().getFilterJoiningLeavingDate()
						&& !Employee.checkEmployeeDates( employee , begin , end ) ) { 
					discardEmployee = true;
				}
				if ( discardEmployee == false ) {
					filteredEmployees.addDocument( employee , (byte) 1 );
				}
			}
			// reset with filtered employees
			employees = new CollectionDocument( filteredEmployees );

		// create report for the matching employees 
		CollectionDocument reportData = fillReportDocuments( employees );

		// The definition is looked up by the line document type returned from getTemplateName.
		ReportDefinition reportDefinition = getReportDefinition(getTemplateName(), 
				parameters);

		// fillReportDocuments adds at least a blank divider line for each employee, so this count
		// is zero only when no employee survived the filters; an employee without bookings still
		// yields Away/Free lines.
		if (reportData.getDocumentCount() > 0) {

			// All lines are created from the same document type, so the first line's template
			// serves the whole report.
			Document line = reportData.getDocument( 0 );
			DocumentTemplate template = line.getTemplate();
			
			// create a dynamic template if the line has none
			if (template == null) {
				template = createChartTemplate( line );
			}
			reportDefinition.setTemplate( template );

			// The Display parameter selects the output format; CHART is mapped back to the
			// default, so only report formats reach Report.createReport, and an unknown name is
			// logged and also falls back to the default.
			OutputFormat format = OutputFormat.DEFAULT;
			try {
				if ( parameters.getValue("Display").isNull() == false ) {
					format = OutputFormat.forName(parameters.stringValue("Display"));
					if (format == OutputFormat.CHART) {
						format = OutputFormat.DEFAULT;
					}
				}

			} catch (ClassNotFoundException ex) {
				application.log(ex);
				format = OutputFormat.DEFAULT;
			}

			// The generated files go to the first directory returned for the chart download area.
			String[] fileNames = application.getDownloadableDirectories("./charts",
					"$charts", true);

			String outputDirectory = fileNames[0];
			String urlBase = null;

			// Links in the report are based on the servlet URL when running as a servlet,
			// otherwise on the ApplicationURL system property.
			if (application instanceof ServletApplication) {
				urlBase = ((ServletApplication) application).getServletURL();
			} else {
				urlBase = "" + application.getSystemProperty("ApplicationURL");
			}

			// Each exception caught below is logged and marks the result invalid with the
			// exception message, yet evaluate still returns true afterwards, so callers must check
			// the result's validity, not only the return value.
			try {

				//create report - without footer
				Report report = Report.createReport(reportDefinition, reportData,
						format, urlBase, parameters);

				// Insert employee info (holydays ,sick days) and selected filters
				TokenStream parameterInfo = new TokenStream();
				double holidays = 0.0;
				double sicknesses = 0.0;

				// Footer table of three columns, written cell by cell in row order: a blank row, a
				// header row (employee, holidays, sickness days), one row per employee and a
				// closing blank row.
				Table daysTable = new Table(3);

				parameterInfo.write(daysTable);
				parameterInfo.write(new SimpleCell(" "));
				parameterInfo.write(new SimpleCell(" "));
				parameterInfo.write(new SimpleCell(" "));
				parameterInfo.write(new SimpleCell(application.getCaption("Chart",
						"Employee")));
				parameterInfo.write(new SimpleCell(application.getCaption("Chart",
						"Holydays")));
				parameterInfo.write(new SimpleCell(application.getCaption("Chart",
						"Sickness Days")));

				for (int employeeIndex = 0; employeeIndex < employees.getDocumentCount(); employeeIndex++) {

					Document employeeDoc = employees.getDocument(employeeIndex);
					
					// Absence counts run from 1 January of the report start year to the report
					// end, using begin and not the hiring date; half sickness days are added to
					// the sickness total, and both print with two decimals.
					holidays = calculateAbsentDays( 
							 WorkingTimeType.HOLIDAY.toString(), employeeDoc,  begin);
					sicknesses = calculateAbsentDays( 
							 WorkingTimeType.SICKNESS.toString(), employeeDoc, begin);
					sicknesses = sicknesses+ calculateAbsentDays( 
							 WorkingTimeType.HALF_SICKNESS.toString(), employeeDoc, begin);

					// The name is built as "First Last"; without a first name the separating space
					// is dropped, without a last name only "First " remains.
					String employeeFirstName = "";
					if (employeeDoc.getValue("FirstName").isNull() == false) {
						employeeFirstName = employeeDoc.stringValue("FirstName")
								+ " ";
					}
					String employeeLastName = "";
					if (employeeDoc.getValue("Name").isNull() == false) {
						employeeLastName = employeeDoc.stringValue("Name");
					}

					parameterInfo
							.write(new SimpleCell(
									employeeFirstName + employeeLastName));
					parameterInfo.write(new SimpleCell(StringUtils.printPrecision(
							holidays, 2)));
					parameterInfo.write(new SimpleCell(StringUtils.printPrecision(
							sicknesses, 2)));

				}

				parameterInfo.write(new SimpleCell(" "));
				parameterInfo.write(new SimpleCell(" "));
				parameterInfo.write(new SimpleCell(" "));
				parameterInfo.close(daysTable);

				// The default parameter info with the selected filters is formatted into the same
				// stream, after the table.
				ChartUtils.createDefaultParameterInfo(this).format(application,
						parameterInfo);

				// render the stream above as footer
				Block reportFooter = report.getReportFooter();
				// A footer defined in the report definition is evaluated without a document and
				// appended after the generated info; the combined stream then replaces it.
				if ( reportFooter != null ) {
					reportFooter.evaluate( null ).flush( parameterInfo );
				}
				report.setReportFooter( parameterInfo );

				//generate header+data+footer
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
		} else {

			// No employee left after filtering: the result is marked invalid with the "No data
			// found" caption and false is returned.
			result.setValid(false);
			result.setErrorMessage(new LocalizedString("System",
					"No data found"));

			return false;
		}
		return true;
	}

	// Create the report lines/documents
	private CollectionDocument fillReportDocuments(CollectionDocument employees) {

		// Lines accumulate in employee order, each employee's days in date order and each day's
		// lines in start order, with a blank line after each employee.
		CollectionDocument result = new CollectionDocument(application, false);

		DateTime endDateTime = new DateTime(end);

		for (int employeeIndex = 0; employeeIndex < employees.getDocumentCount(); employeeIndex++) {

			Document employee = employees.getDocument(employeeIndex);

			// Absences which should not cause deductions from the flex time
			List<Value> excludeFromFlexTimePresences = 
				WorkingTimeType.
					excludedPresencesForFlexTime(application, employee);

			Employee employeeUtil = new Employee(employee);
			// The visible report starts at the later of begin and the hiring date; days before
			// that still run through the daily loop but only feed the running difference.
			DateTime beginDateTime = begin;
			// start no earlier than the hiring date
			if ((employee.getValue("DateHired").isNull() == false)
					&& (begin.compare(employee.dateTimeValue("DateHired")) < 0)) {
				beginDateTime = employee.dateTimeValue("DateHired");
			}

			double diffMonthValue = 0.0;
			double diffDay = 0.0;
			double netHours = 0.0;

			// Variables for the diff hours
			double debitHours = 0.0;
			double netHoursValue = 0.0;

			// default begin for loading data is the maybe shifted beginning 
			int beginMonth = beginDateTime.get(Calendar.MONTH);
			// Loading starts on the first of the month of beginDateTime, not at beginDateTime
			// itself: a begin on day 15 gives a startDate on day 1, so days 1 to 14 only count
			// into diffMonthValue. Months follow java.util.Calendar's zero-based numbering, and
			// includePreviousMonth moves the start one month further back.
			int beginYear = beginDateTime.get(Calendar.YEAR);

			if (includePreviousMonth == true) {
				beginMonth = beginMonth - 1;
			}

			DateTime startDate = new DateTime(beginYear, beginMonth, 1, 0, 0, 0, 0);

			// The query has to be split, because WorkingTime and TimeTracking have different
			// documents
			Set resultCollection = new HashSet();
			// In time tracking mode a day's entries are the completed time trackings plus the
			// non-present WorkingTime documents; otherwise only WorkingTime documents are loaded.
			// Preliminary absence types are left out in both branches.
			if ( this.projectTimeIsWorkingTime ) {

				// time trackings on the jobs of the current employee
				CollectionDocument jobs = employeeUtil.getJobs(false);
				// Time trackings are selected through the employee's jobs, not the employee;
				// bulkLoad receives the job list split into query packages, and the results are
				// converted to TimeTracking objects.
				Query query = new Query();
				query.setAccessControl(false);
				query.setDocumentType(DocumentType.TIME_TRACKING_DONE);
				query.add(Query.exp("Date", ">=",
						new Value(startDate)));
				query.add(Query.exp("Date", "<=",
						new Value(end)));
				query.sort("Date", true);
				query.sort("Start", true);

				resultCollection.addAll(
						TimeTracking.getTimeTrackings(
								projectile.bulkLoad(query,
								projectile.getQueryPackages("Job", "=",
										jobs.getCollection().toList()))));


				// query the WorkingTime documents even if TT entries exist -> to get the 
				// working hours which were not set by tracking, like vacation

				query = new Query();
				query.setDocumentType("WorkingTime");
				query.add(Query.exp("Employee", "->",
						new Value(new DocumentLink(employee))));
				query.add(Query.exp("Date", ">=",
						new Value(startDate)));
				query.add(Query.exp("Date", "<=",
						new Value(end)));

				// Present and planned present entries are left out here, so in this mode
				// attendance comes only from the time trackings.
				query.add(Query.exp("Presence", "!=",
						new Value(WorkingTimeType.PRESENT.toString())));
				query.add(Query.exp("Presence", "!=",
						new Value(WorkingTimeType.PRESENT_PLANNED.toString())));

				List preliminaryAbsences = WorkingTimeType.getAllPreliminary();
				Iterator iterator = preliminaryAbsences.iterator();

				while (iterator.hasNext()) {
					WorkingTimeType type = (WorkingTimeType) iterator.next();
					query.add(Query.exp(
							"Presence",
							"!=",
							new Value(type.toString())));
				}

				// Only the presence of SkipSpareTimeCompensation matters, not its boolean value;
				// when given, spare time compensation entries are left out as well.
				if ( parameters().hasValue("SkipSpareTimeCompensation") ) {
					query.add(Query.exp("Presence", "!=",
							new Value(WorkingTimeType.SPARE_TIME_COMPENSATION.toString())));
				}
				CollectionDocument absences = application.performQuery(query);

				// Entries that are equal by equals merge in this HashSet, and its iteration order
				// is arbitrary, which is why each day's entries are sorted by start time further
				// down.
				resultCollection.addAll( WorkingTime.getWorkingTimes( absences ) ); 

			} else {
				// no time tracking 
				Query query = new Query();
				query.setDocumentType("WorkingTime");
				query.add(Query.exp("Employee", "->",
						new Value(new DocumentLink(employee))));
				query.add(Query.exp("Date", ">=",
						new Value(startDate)));
				query.add(Query.exp("Date", "<=",
						new Value(end)));
				
				List preliminaryAbsences = WorkingTimeType.getAllPreliminary();
				Iterator iterator = preliminaryAbsences.iterator();
				
				while (iterator.hasNext()) {
					WorkingTimeType type = (WorkingTimeType) iterator.next();
					query.add(Query.exp(
							"Presence",
							"!=",
							new Value(type.toString())));
				}
				
				
				CollectionDocument workingTimes = application.performQuery(query);

				resultCollection.addAll( WorkingTime.getWorkingTimes( workingTimes ) ); 
			}

			// Sort by day, match with current results list
			int resultQueryWorkingTimeCount = resultCollection.size();

			// Groups the entries by the date string of their date; each list holds at least one
			// entry, in the set's iteration order.
			Hashtable<String,Collection> resultWorkingTimeDays =
				new Hashtable<String,Collection>(resultQueryWorkingTimeCount);

			// manual flexible time bookings by booking date
			Hashtable<String,Document> flexTimeBookings = new Hashtable<String,Document>();

			// put data into the multiple key (date) access map
			for (Iterator resultIterator = resultCollection.iterator(); resultIterator.hasNext();) {

				// Both entry kinds use getDateString of their date, so time trackings and working
				// times of the same day share one key.
				String workingTimeDate = null;
				Object tmp = resultIterator.next();

				if ( tmp instanceof TimeTracking  ) {
					workingTimeDate = ((TimeTracking) tmp).getDate().getDateString();
				} else {
					workingTimeDate = ((WorkingTime) tmp).getDate().getDateString();
				}

				// check if list already exists -> add objects
				Collection workingTime = null;

				if (resultWorkingTimeDays.containsKey( workingTimeDate) == true) {
					workingTime = resultWorkingTimeDays
							.get(workingTimeDate);
				} else {
					workingTime = new ArrayList();
				}
				workingTime.add(tmp);

				resultWorkingTimeDays.put(workingTimeDate, workingTime);

			}

			// Starting balance: the stored FlexibleTime, zeroed when its entry date is on or after
			// the load start; then zeroed without a union contract at that date, otherwise
			// increased by the Amount of each change returned by calculateFlexibleTime. If a call
			// throws, the exception is handled and the balance computed so far is still added.
			if (includeAllWorkingTimes == true) {

				DateTime endCalculateDate = startDate;
				double time = employee.doubleValue("FlexibleTime");

				if (employee.getValue("DateEntryFlexibleTime").isNull() != true) {

					DateTime lastBooking = employee.dateTimeValue("DateEntryFlexibleTime");
					if (lastBooking.compare(endCalculateDate) >= 0) {
						time = 0;
					}
				}

				try {
					// Check if the employee has an union contract
					// which supports the flex time calculation 
					if (!employeeUtil.isUnionContract(endCalculateDate)) {
						time = 0;
					} else {

						// Get all changes of the flexible time and add them
						Vector timeAccountChanges = employeeUtil.calculateFlexibleTime(endCalculateDate, true);

						for (int i = 0; i < timeAccountChanges.size(); i++) {
							time = time + ((Document) timeAccountChanges.elementAt(i)).doubleValue("Amount");
						}
					}

				} catch (InvalidDateException ex) {
					application.handleException(ex);

				} catch (DatastoreException ex) {
					application.handleException(ex);
				}
				diffMonthValue += time;
			}

			// Manual (not system generated) flexible time bookings in the report period
			Query query = new Query();
			// Manual flextime bookings: not system generated, of type "Flexible Time", booked
			// between begin and end; access control is off, so bookings hidden from the current
			// user still count.
			query.setAccessControl(false);
			query.setDocumentType("EmployeeTimeAccountChange");
			query.add(Query.exp("BookingDate",
					">=", new Value(begin)));
			query.add(Query.exp("BookingDate",
					"<=", new Value(end)));
			query.add(Query.exp(
					"EmployeeTimeAccountChangeType",
					"=", new Value("Flexible Time")));
			query.add(Query.exp("Employee",
							"=", new Value(employee.createDocumentLink())));
			query.add(Query.exp("SystemGenerated",
							"=", new Value(false)));

			CollectionDocument etacs = application.performQuery(query);

			for (int etacIndex = 0; etacIndex < etacs.getDocumentCount(); etacIndex++) {
				Document etac = etacs.getDocument(etacIndex);
				// Keyed by booking date string; if two bookings share a date, only the one read
				// last is kept and added below.
				flexTimeBookings.put(etac.stringValue("BookingDate"), etac);
			}

			// data caches - to avoid redundant data loading
			Map<String,Boolean> externalInternalMap = new HashMap<String,Boolean>();
			// cache for getProject(): 			
			Map ttCache = new HashMap();
			
			// iterate over every day up to the end date
			DateTime currentDate = startDate;
			// currentDate is the startDate object itself and is advanced in place each day, so the
			// loop runs from startDate through end inclusive.
			while (currentDate.compare(endDateTime) <= 0) {

				// reset to new 0 for every day
				netHoursValue = 0.0;
				// These values restart every day; diffMonthValue carries across the days of this
				// employee only, starting from zero or the starting balance.
				StringBuffer statusValue = null;
				double breaksValue = 0;

				String workingTimeKey = currentDate.getDateString();

				Collection resultWorkingTime = new ArrayList();
				if (resultWorkingTimeDays.containsKey(workingTimeKey) == true) {

					Collection resultWorkingTimeDay = resultWorkingTimeDays
							.get(workingTimeKey);

					// sort the entries of the day by their start
					if (resultWorkingTimeDay.size() > 1) {

						// Entries are ordered by the start of their first period; the TreeMap
						// keeps that order and putToList keeps entries with equal starts in
						// arrival order.
						TreeMap<DateTime,List<Object>> sortedResultWorkingTimeDay =
							new TreeMap<DateTime,List<Object>>();

						for (Iterator resultWorkingTimeIterator = resultWorkingTimeDay
								.iterator(); resultWorkingTimeIterator.hasNext();) {

							DateTime workingTimeStartDate = new DateTime();

							Object tmp = resultWorkingTimeIterator.next();

							if ( tmp instanceof TimeTracking ) {
								workingTimeStartDate = ((TimeTracking) tmp).getDependentPeriod(0)
										.getStart();
							} else {
								workingTimeStartDate = ((WorkingTime) tmp).getDependentPeriod(0)
										.getStart();
							}

							if (workingTimeStartDate != null) {
								putToList( sortedResultWorkingTimeDay,
										workingTimeStartDate,
										tmp);
							} else {
								// entries without start go to the end of the day
								workingTimeStartDate = new DateTime(currentDate);

								// An entry without a start gets currentDate plus 24 hours as its
								// key, which sorts it after every entry that has a start on that
								// day.
								workingTimeStartDate.add(Calendar.HOUR_OF_DAY, 24);
								putToList( sortedResultWorkingTimeDay,
										workingTimeStartDate,
										tmp);
							}
						}
						Iterator iterator = sortedResultWorkingTimeDay.values()
								.iterator();
						
						while (iterator.hasNext()) {
							resultWorkingTime.addAll((Collection) iterator.next());
						}
					}

					// A single entry needs no sorting; a key only exists with at least one entry,
					// so the two cases above cover every day in the map.
					if (resultWorkingTimeDay.size() == 1) {
						resultWorkingTime.addAll(resultWorkingTimeDay);
					}
				}

				// add the manual flextime bookings of this day to the month value
				if ( flexTimeBookings.containsKey( workingTimeKey ) == true) {
					// The booking is added whichever branch the day takes below, so bookings on
					// days before beginDateTime still reach the running difference.
					Document etac = flexTimeBookings
							.get( workingTimeKey );
					diffMonthValue += etac.doubleValue("Amount");
				}

				// Days before the (hiring) begin only count into the month value
				if ( currentDate.compare(beginDateTime) < 0) {

					// Days before beginDateTime add their hours minus their debit hours, e.g. 6
					// booked hours against 8 debit hours adds −2 to diffMonthValue; no line is
					// written for them.
					debitHours = 0.0;
					try {
						debitHours = employeeUtil.getEstimatedWorkingTime( currentDate );
					} catch (DatastoreException ex) {
						application.handleException(ex);
					}

					netHours = 0.0;

					if (resultWorkingTime.size() > 0) {

						for (Iterator resultWorkingTimeIterator = resultWorkingTime
								.iterator(); resultWorkingTimeIterator.hasNext();) {

							Object tmp = resultWorkingTimeIterator.next();

							if ( tmp instanceof TimeTracking ) {
								netHours = ((TimeTracking) tmp).getTime();
							} else {
								netHours = ((WorkingTime) tmp).getDuration();
							}

							netHoursValue += netHours;
						}
					}

					diffDay = netHoursValue - debitHours;
					diffMonthValue = diffMonthValue + diffDay;

				} else {
					// check if value has to be cut (month view)
					if (currentDate.compare(beginDateTime) == 0 && currentDate.get(Calendar.DAY_OF_MONTH) == 1) {
						// Only when the visible report starts on the first of a month is the
						// carried difference capped at the contract's MaxFlexibleWorkingHours: a
						// carried 45 with a maximum of 40 becomes 40. Negative values are not
						// raised.
						Document contract = employeeUtil.getContract( currentDate );
						if ( contract != null && contract.hasValue("MaxFlexibleWorkingHours") 
								&& contract.getValue("MaxFlexibleWorkingHours").isNull() == false ) {
							double max = contract.doubleValue("MaxFlexibleWorkingHours");
							if ( max < diffMonthValue ) {
								diffMonthValue = max;
							}
						}
					}
					
					// Short localized weekday name, shown on the first line of each entry and on
					// days without entries.
					String dayValue = DateUtils.getWeekDayName(currentDate, true, application);

					if (resultWorkingTime.size() > 0) {

						// Count the work times
						Hashtable<DateTime,TimePeriods> dayTimes =  
							new Hashtable<DateTime,TimePeriods>();

						// lines of the day sorted by their start
						SortedMap<DateTime,List<Document>> dayPeriodsMap = 
							new TreeMap<DateTime,List<Document>>();

						// for every working time entry of the day
						//  (entries can be multiple per date)
						for (Iterator resultWorkingTimeIterator = resultWorkingTime
								.iterator(); resultWorkingTimeIterator.hasNext();) {

							// Reset for each entry, so the first line of every entry, not only of
							// the day, gets the Date and Day values.
							boolean firstIteration = true;

							Object tmp = resultWorkingTimeIterator.next();

							// WorkingTime documents can store more than one period per document
							int periodCount = 0;
							// Outside time tracking mode only WorkingTime documents were loaded,
							// so the unconditional casts in that mode hold.
							if ( projectTimeIsWorkingTime ) {
								if ( tmp instanceof TimeTracking ) {
									periodCount = ((TimeTracking) tmp).getPeriodCount();
								} else {
									periodCount = ((WorkingTime) tmp).getPeriodCount();
								}
							} else {
								periodCount = ((WorkingTime) tmp).getPeriodCount();
							}
							Document line = null;
							
							// when summing, all periods of the entry go into one line
							if( sumIdenticalWorkingTimes ) {
								// In summing mode one line is created per entry and reused for all
								// its periods: Status is rewritten, Begin keeps the first start,
								// End the last period that has an end, and the hours fields
								// accumulate.
								line = application.create( chartDocumentType );
							}

							for (int periodIndex = 0; periodIndex < periodCount; periodIndex++) {

								// Rebuilt for each period: time trackings show the PRESENT
								// caption, WorkingTime entries the caption of their presence when
								// it is set.
								statusValue = new StringBuffer();
								// otherwise a new line for every period
								if( !sumIdenticalWorkingTimes ) {
									line = application.create( chartDocumentType );
								}
								
								line.setValue("Employee", employee.createDocumentLink());
							
								if (firstIteration == true && periodIndex == 0) {
									line.setValue("Date", new Value(currentDate));
									line.setValue("Day", new Value(dayValue));
									firstIteration = false;
								}
							
								if ( projectTimeIsWorkingTime ) {
									if ( tmp instanceof TimeTracking  ) {
										statusValue.append(application.
												getCaption("Value.Presence",	WorkingTimeType.PRESENT.toString()));
									} else if ( !J.isNull(((WorkingTime) tmp).getPresence()) ) {
										statusValue.append(application.
												getCaption("Value.Presence",
														((WorkingTime) tmp).getPresence()));
									}
								} else if ( !J.isNull(((WorkingTime) tmp).getPresence()) ) {
									statusValue.append(application.
											getCaption("Value.Presence",	((WorkingTime) tmp).getPresence()));
								}
								if ( tmp instanceof WorkingTime ) {
									WorkingTime tmpWt = (WorkingTime) tmp;
									if ( tmpWt.getMode() >= 0 ) {
										String presence2 = tmpWt.getPresence();
										// mode 1 marks half day absences
										int mode = tmpWt.getMode();
										// Mode 1 marks half-day entries: holiday and sickness are
										// shown as their half variants, and any other presence
										// keeps its own caption.
										if ( mode == 1 ) {
											if ( presence2.equals( WorkingTimeType.HOLIDAY.toString() ) ) {
												presence2 = WorkingTimeType.HALF_VACATION.toString();
											} else if (presence2.equals( WorkingTimeType.SICKNESS.toString() )) {
												presence2 = WorkingTimeType.HALF_SICKNESS.toString();
											} 
											statusValue = new StringBuffer( application.
													getCaption("Value.Presence", presence2 ) );
										}
									}
								}

								line.setValue("Status", new Value(statusValue.toString()));

								DateTime beginDate = null;
								int beginHours = 0;
								int beginMinutes = 0;
								String beginValue = "";
		
								if (this.projectTimeIsWorkingTime) {
									if (tmp instanceof TimeTracking) {
										beginDate = ((TimeTracking) tmp).getDependentPeriod(periodIndex)
												.getStart();
									} else {
										beginDate = ((WorkingTime) tmp).getDependentPeriod(periodIndex)
												.getStart();
									}
								} else {
									beginDate = ((WorkingTime) tmp).getDependentPeriod(periodIndex)
											.getStart();
								}

								// Begin is formatted as HH:MM with both parts zero padded, e.g.
								// 8:05 gives "08:05" and 14:30 gives "14:30".
								if (beginDate != null) {
									beginHours = beginDate.get(Calendar.HOUR_OF_DAY);
									beginMinutes = beginDate.get(Calendar.MINUTE);
									if (beginHours < 10 && beginMinutes < 10) {
										beginValue = "0" + beginHours + ":0"
										+ beginMinutes;
									} else if (beginHours < 10) {
										beginValue = "0" + beginHours + ":"
												+ beginMinutes;
									} else if (beginMinutes < 10) {
										beginValue = beginHours + ":0" + beginMinutes;
									} else {
										beginValue = beginHours + ":" + beginMinutes;
									}
								}
								
								// Begin is only written while the line has none; with one line per
								// period this is always the first write.
								if (beginDate != null && line.getValue("Begin").isNull()) {
									// use only first begin
									line.setValue("Begin", new Value(beginValue));
								}

								DateTime endDate = null;
								int endHours = 0;
								int endMinutes = 0;
								String endValue = "";

								// dtp feeds the day's TimePeriods and the end time; in time
								// tracking mode a WorkingTime entry whose presence is excluded
								// from flextime gets none, so it has no End and no clock hours.
								DependentTimePeriod dtp = null;

								if (this.projectTimeIsWorkingTime) {
									if (tmp instanceof TimeTracking) {
										dtp = ((TimeTracking) tmp).
											getDependentPeriod(periodIndex);

									} else {
										// presences excluded from the flex time get no period
										boolean useTime = true;

										if (!J.isNull(((WorkingTime) tmp).getPresence())
												&& excludeFromFlexTimePresences
														.contains(new Value(((WorkingTime) tmp).
																getPresence()))) {
											useTime = false;
										}

										if (useTime) {
											dtp =  
											((WorkingTime) tmp).
												getDependentPeriod(periodIndex);
										}
									}
								} else { 
									dtp = 
									dtp = ((WorkingTime) tmp).
										getDependentPeriod(periodIndex);
								}

								// One TimePeriods per day, created before the dtp check; once any
								// period was handled the key exists, so NetHours further down is
								// taken from it.
								TimePeriods times = dayTimes.get(currentDate);
								if (times == null) {
									times = new TimePeriods();
									dayTimes.put(currentDate, times);
								}

								// check if there is a dependent timePeriod at all
								if (dtp != null) {
								
									endDate = dtp.getEnd();
									times.add(dtp);
								}

								if (endDate != null) {
									endHours = endDate.get(Calendar.HOUR_OF_DAY);

									// a period ending at midnight of the next day ends at 24:00
									if (beginHours != 0 && endHours == 0) {
										// A period ending at hour 0 after a non-zero begin hour,
										// and later than its begin, ends at 24:00: 22:00 to
										// midnight gives "24:00" and 2 hours below. A period
										// starting at hour 0 keeps end hour 0.
										if (endDate.compare(beginDate) > 0) {
											endHours = 24;
										}
									}

									endMinutes = endDate.get(Calendar.MINUTE);
									if (endHours < 10 && endMinutes < 10) {
										endValue = "0" + endHours + ":0" + endMinutes;
									} else if (endHours < 10) {
										endValue = "0" + endHours + ":" + endMinutes;
									} else if (endMinutes < 10) {
										endValue = endHours + ":0" + endMinutes;
									} else {
										endValue = endHours + ":" + endMinutes;
									}
									line.setValue("End", new Value(endValue));
								}

								// add to the current day value
								double hoursValue = 0.0;

								if (beginDate != null && endDate != null) {

									// Clock difference, borrowing an hour when the minutes go
									// negative: 08:45 to 12:15 gives 4 h and −30 min, corrected to
									// 3 h 30 min, i.e. 3.5.
									int hours = (endHours - beginHours);
									int minutes = (endMinutes - beginMinutes);

									if (minutes < 0) {
										minutes += 60;
										hours--;
									}

									hoursValue = (double) hours + (double) minutes / 60.0;
								} else {
									
									// Without both times the hours come from the entry itself: the
									// WorkingTime duration unless its presence is excluded from
									// flextime (then 0), or the time tracking's own time.
									if (tmp instanceof WorkingTime) {

										WorkingTime tmpWt = (WorkingTime) tmp;

										// presences excluded from the flex time count no hours here
										boolean useTime = true;

										if (!J.isNull(tmpWt.getPresence())
												&& excludeFromFlexTimePresences.contains(new Value(tmpWt
														.getPresence()))) {
											useTime = false;
										}

										if (useTime == true) {
											hoursValue = tmpWt.getDuration();
										}
									} else {
										hoursValue = ((TimeTracking) tmp).getTime();
									}
								}
								
								// Calculate extern and intern hours
								if ( tmp instanceof TimeTracking ) {
									// The External flag of the job's project decides between
									// HoursExternal and HoursInternal; it is cached per job id, a
									// job without a project counts as internal, and ttCache shares
									// project lookups across entries.
									TimeTracking tmpTT = (TimeTracking) tmp;

									// the external flag of the job's project is cached per job
									String jobKey = tmpTT.getJobId();
									Document project = null;
									boolean external = false;
									if (externalInternalMap.containsKey( jobKey) 
											== true ) { 
										// use the cached external flag
										external = externalInternalMap
												.get(jobKey).booleanValue();
									} else {
										 project = TimeTracking.getProject( tmpTT , ttCache );
										if( project != null ) {
											external = project.
												booleanValue( "External" ); 
											externalInternalMap.put( jobKey , new Boolean(external));
										} else {
											external = false; 
											externalInternalMap.put( jobKey , new Boolean(external));
	
										}

									}

									if (external == true) {
										line.setValue("HoursExternal", line.doubleValue(
												"HoursExternal")+ hoursValue);
									} else {
										line.setValue("HoursInternal", line.doubleValue(
												"HoursInternal") + hoursValue);
									}
								}

								// In time tracking mode excluded presences subtract their hours
								// and add 0 to the day, and a time tracking without times
								// overwrites Hours instead of adding to it.
								if (this.projectTimeIsWorkingTime) {

									if (endDate != null && beginDate != null) {
										// presences excluded from the flex time are subtracted
										if (tmp instanceof WorkingTime) {

											Value presence = new Value(
													((WorkingTime) tmp).getPresence());

											// hoursValue came from clock times here, so an
											// excluded entry lowers Hours by its span.
											if (excludeFromFlexTimePresences.contains(presence)) {
												line.setValue("Hours", line.doubleValue("Hours")
														- hoursValue);
												hoursValue = 0.0;
											} else {
												line.setValue("Hours", line.doubleValue("Hours")
														+ hoursValue);
											}
										} else {
											line.setValue("Hours", line.doubleValue("Hours")
													+ hoursValue);
										}
									} else {
										// no begin or end
										if (tmp instanceof TimeTracking) {
											line.setValue("Hours", new Value(hoursValue));
										} else {
											
											// For an excluded presence hoursValue was already set
											// to 0 above, so the subtraction leaves Hours
											// unchanged.
											Value presence = new Value(((WorkingTime) tmp)
													.getPresence());

											// presences excluded from the flex time are subtracted
											if (excludeFromFlexTimePresences.contains(presence)) 
											{
												line.setValue("Hours", 
														line.doubleValue("Hours") - hoursValue);
												hoursValue = 0.0;
											} else {
												line.setValue("Hours", 
														line.doubleValue("Hours") + hoursValue);
											}


										}
									}
								} else {
									// Outside time tracking mode the duration is reloaded whenever
									// a time is missing, even for excluded presences, so an
									// excluded 8-hour entry shows Hours −8 and adds 0 to the day.
									if (endDate == null || beginDate == null) {
										hoursValue = ((WorkingTime) tmp)
												.getDuration();
									}

									Value presence = new Value(((WorkingTime) tmp).getPresence());

									// presences excluded from the flex time are subtracted
									if (excludeFromFlexTimePresences.contains(presence)) {
										line.setValue("Hours", line.doubleValue("Hours")
												- hoursValue);
										hoursValue = 0.0;
									} else {
										line.setValue("Hours", line.doubleValue("Hours")
												+ hoursValue);
									}

								}

								DateTime[] periodsBegin = new DateTime[ periodCount ];
								periodsBegin[0] = null;
								DateTime[] periodsEnd = new DateTime[ periodCount ];
								periodsEnd[0] = null;

								// for the whole day sum
								netHoursValue = netHoursValue + hoursValue;

								// sort by the beginning, entries without begin at midnight
								DateTime sortDate = new DateTime();
								if ( beginDate == null ) {
									sortDate.setMidnight( true );
								} else {
									sortDate = new DateTime( beginDate );
								}
								if ( !sumIdenticalWorkingTimes ) {
									// Lines with equal begin times share one map key and are
									// kept in the order they were added.
									putToList( dayPeriodsMap, sortDate , line );
								} else {
									// summed line: the span not covered by hours counts as break
									if ( !line.getValue("Begin").isNull() 
											&& !line.getValue("End").isNull() ) {
										
										// In summing mode Begin and End hold the first start and
										// the latest end; their span minus the absolute summed
										// Hours becomes Breaks, e.g. 08:00 to 17:00 with 8 Hours
										// gives 1. This runs after every period, so the last
										// period's values win.
										long periodMScs = 
											line.dateTimeValue("End").getTime().getTime() -
												line.dateTimeValue("Begin").getTime().getTime(); 
										double span = ( periodMScs / 1000.0 / 3600.0 );
										
										double hours = Math.abs( line.doubleValue("Hours") );
										if ( hours < span ) {
											line.setValue("Breaks", span - hours );	
										}
									}

									// add the summed line only once
									if ( periodIndex == 0 ) {
										// The map holds the line object itself, so periods after
										// index 0 still update the line already added.
										putToList( dayPeriodsMap, sortDate , line );
									}
								}
							}
						}

						// Use the last entry to show the net hours 
						Document lastLineOfDay = 
							dayPeriodsMap.get( dayPeriodsMap.lastKey() ).get(
								dayPeriodsMap.get( dayPeriodsMap.lastKey() ).size() - 1 );
						
						// Set the whole daily time into the last line of the day
						double sumDayTime = netHoursValue;
						// The last line under the latest start carries the day totals; NetHours is
						// the TimePeriods total whenever that exists and only falls back to the
						// summed hours otherwise.
						if( dayTimes.containsKey( currentDate ) ) {

							// use the times for the result
							TimePeriods periods = dayTimes.get( currentDate );
							sumDayTime = (double) periods.getTimeInHours();
						}

						lastLineOfDay.setValue("NetHours", new Value( sumDayTime ));
					
						// Set the debit hours
						double debitHoursValue = 0.0;
						// Debit hours that cannot be read are reported and count as 0, so the
						// day's difference then equals its net hours.
						try {
							debitHoursValue = employeeUtil.getEstimatedWorkingTime(currentDate);
						} catch (DatastoreException ex) {
							application.handleException(ex);
						}
						lastLineOfDay.setValue("DebitHours", new Value(debitHoursValue));

						// set the netHours and the diff all the time
						double diffDayValue = sumDayTime - debitHoursValue;

						// E.g. 7.5 net hours against 8 debit hours gives DiffDay −0.5, and
						// DiffMonth shows the running total after adding it.
						lastLineOfDay.setValue("DiffDay", new Value(diffDayValue));

						// Set the monthly flextime counting
						// add the current daily value to the current month value
						diffMonthValue += diffDayValue;

						lastLineOfDay.setValue("DiffMonth", new Value(diffMonthValue));

						// the gaps between the lines of the day are the breaks
						breaksValue = 0.0;
						double breakInHours = 0.0;

						// Lines are flattened in start order, equal starts in creation order; the
						// breaks are the gaps from one line's End to the next line's Begin.
						List<Document> dayLines = new ArrayList<Document>();
						for ( List<Document> linesAtTime : dayPeriodsMap.values() ) {
							dayLines.addAll( linesAtTime );
						}
						Iterator it = dayLines.iterator();
						Document previousLineDoc = null;

						while( it.hasNext() ) {
							Document lineDoc = (Document) it.next();

							if (previousLineDoc != null 
									&& !previousLineDoc.getValue("End").isNull()
									&& !lineDoc.getValue("Begin").isNull() ) {

								long breakInMsecs = lineDoc.dateTimeValue("Begin").getTime().getTime() -
									previousLineDoc.dateTimeValue("End").getTime().getTime();

								breakInHours = breakInMsecs / 1000.0 / 3600.0;

								// Overlapping lines give a negative gap, which counts as no break;
								// a line ending 12:00 followed by one starting 12:30 adds 0.5.
								if (breakInHours < 0) {
									breakInHours = 0.0;
								}

								breaksValue += breakInHours;
							}

							// Lines reach the result in this sorted order, not in creation order.
							result.addDocument( lineDoc );
							// save line
							previousLineDoc = lineDoc;
						}

						// overwrite value, use the summed and written time
						lastLineOfDay.setValue("Breaks", breaksValue);

					} else {
						// Days without working times

						Document line = application.create(chartDocumentType);
						// A day without entries still yields one line; NetHours, DiffDay and
						// DiffMonth are only filled when its debit hours are positive.
						line.setValue("Employee", employee.createDocumentLink());

						// Set the debit hours
						debitHours = 0.0;
						try {
							debitHours = employeeUtil.getEstimatedWorkingTime(currentDate);
						} catch (DatastoreException ex) {
							application.handleException(ex);
						}

						line.setValue("DebitHours", new Value(debitHours));

						// If no working time the employee had a free day
						if (debitHours > 0) {
							// calculate the monthly flex time counting
							// add the current daily value to the current month value
							diffDay = netHoursValue - debitHours;
							// netHoursValue is 0 on such a day, so the difference is minus the
							// debit hours, e.g. −8 for a day with 8 debit hours and no booking.
							diffMonthValue = diffMonthValue + diffDay;

							line.setValue("NetHours", new Value(netHoursValue));
							line.setValue("DiffDay", new Value(diffDay));
							line.setValue("DiffMonth", new Value(diffMonthValue));
						}

						statusValue = new StringBuffer();

						// get holidays for the current employee and day
						Holiday holiday = projectile.getHoliday(
								employeeUtil.getFiliale(), new PureDate(
										currentDate));

						// A holiday found for employeeUtil.getFiliale() and the day takes
						// precedence; otherwise positive debit hours give "Away" and zero gives
						// "Free".
						if (holiday != null) {
							statusValue.append(holiday.getDescription());
						} else {
							if (debitHours > 0) {
								statusValue.append(application.getCaption("Chart", "Away"));
							} else {
								statusValue.append(application.getCaption("Chart", "Free"));
							}
						}

						line.setValue("Status", new Value(statusValue.toString()));
						line.setValue("Date", new Value(currentDate));
						line.setValue("Day", new Value(dayValue));

						result.addDocument(line);
					} // end of day
				}

				// increase date
				currentDate.add(Calendar.DAY_OF_MONTH, 1);
			} // while loop

			// Divider between different employees
			Document line = application.create(chartDocumentType);
			result.addDocument(line);
		} // loop of employees
		return result;
	}



	/**
	 * Appends value to the list under key, creating the list on first use, so values with the same
	 * key keep insertion order; used with TreeMaps to allow several entries per start time.
	 */
	private static <K,V> void putToList(Map<K,List<V>> map, K key, V value) {
		List<V> list = map.get(key);
		if (list == null) {
			list = new ArrayList<V>();
			map.put(key, list);
		}
		list.add(value);
	}

	/**
	 * Counts absence days of one presence type from 1 January of beginDate's year to the end
	 * field: total Duration divided by the average debit hours of those entries. Durations 8, 8
	 * and 4 with 8 debit hours each give 20 / 8 = 2.5 days. evaluate must have set end first.
	 */
	public double calculateAbsentDays(String type, Document employee, DateTime beginDate) {

		// Month 0 is January in java.util.Calendar numbering; the time of day is 01:00.
		DateTime beginYear = new DateTime(beginDate.get(Calendar.YEAR), 0, 1, 1, 0, 0, 0);

		Query q = new Query();
		q.setDocumentType("WorkingTime");
		q.setAccessControl(false);

		q.add(Query.exp("Employee", "->", new Value(new DocumentLink(employee))));
		q.add(Query.exp("Date", ">=", new Value(beginYear)));
		q.add(Query.exp("Date", "<=", new Value(end)));
		q.add(Query.exp("Presence", "==", new Value(type)));

		CollectionDocument days = application.performQuery(q);

		//calculate the average debit hours for the employee
		Employee employeeUtil = new Employee(employee);

		double amount = 0;
		double debitHours = 0;

		for (int dayIndex = 0; dayIndex < days.getDocumentCount(); dayIndex++) {

			Document day = days.getDocument(dayIndex);

			// If a day's debit hours cannot be read, neither its debit nor its duration is added,
			// but the day still counts in the divisor below.
			try {
				debitHours = debitHours + employeeUtil.getEstimatedWorkingTime(day
						.dateTimeValue("Date"));
				amount = amount + day.doubleValue("Duration");
			} catch (DatastoreException ex) {
				application.handleException(ex);
			}
		}

		// No matching entries, or zero total debit hours, returns 0 before any division.
		if (debitHours == 0 || days.getDocumentCount() == 0) {
			return 0;
		}
		debitHours = debitHours / days.getDocumentCount();

		return amount / debitHours;
	}

	/**
	 * Passes "EmployeeChart", "PerformReport_WorkingTimeChart" and this class to ChartRegistry.
	 */
	@Override
	public void registerChart() {
		ChartRegistry.registerChart("EmployeeChart",
				"PerformReport_WorkingTimeChart", this.getClass());
	}

	public byte getType() {
		return 2;
	}

	/**
	 * Used both for the report definition lookup in evaluate and as the type of the line
	 * documents.
	 */
	public String getTemplateName() {
		return chartDocumentType;
	}

	/**
	 * The single sample is whatever template is registered under the line document type.
	 */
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
	 * Builds the line template only when none exists under the type name, so repeated calls do
	 * nothing; its 14 fields match the values fillReportDocuments writes. Each DocumentHelper
	 * entry is a space-separated key=value spec, and the result passes through createChartTemplate
	 * before being added as a session template under "Default". A DuplicateValueException is only
	 * logged.
	 */
	@Override
	public void createSessionTemplates( Application application ) {
		
		if ( application.getTemplate( chartDocumentType ) == null ) {
			// dynamically create the template document of the chart lines
			try {
				DocumentHelper dh = new DocumentHelper();
				
				dh.put( "DocumentType=" + chartDocumentType );
				dh.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK "
						+ "AllowedDocumentType=Employee Descriptive=1" );
				dh.put( "FieldName=Date IsKey=0 Type=DATE Descriptive=1" );
				dh.put( "FieldName=Day IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=Status IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=Begin IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=End IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=Hours IsKey=0 Type=FLOAT SubType="
						+ "DURATION Descriptive=0" );
				dh.put( "FieldName=Breaks IsKey=0 Type=FLOAT SubType="
						+ "DURATION Descriptive=0" );
				
				dh.put( "FieldName=HoursInternal IsKey=0 Type=FLOAT SubType="
						+ "DURATION Descriptive=0" );
				
				dh.put( "FieldName=HoursExternal IsKey=0 Type=FLOAT SubType="
						+ "DURATION Descriptive=0" );
				
				dh.put( "FieldName=NetHours IsKey=0 Type=FLOAT SubType="
						+ "DURATION Descriptive=0" );
				dh.put( "FieldName=DebitHours IsKey=0 Type=FLOAT SubType="
						+ "DURATION Descriptive=0" );
				dh.put( "FieldName=DiffDay IsKey=0 Type=FLOAT SubType="
						+ "DURATION Descriptive=0" );
				dh.put( "FieldName=DiffMonth IsKey=0 Type=FLOAT SubType="
						+ "DURATION Descriptive=0" );
				
				Document template =  dh.getDocument( application );
				
				Templates.addSessionTemplate(
						application, "Default", createChartTemplate( template ));
			} catch (DuplicateValueException ex)  {
				application.log(ex);
			} 
		} 
	}
	
	@Override
	public void createGlobalTemplates() {
	}

}
