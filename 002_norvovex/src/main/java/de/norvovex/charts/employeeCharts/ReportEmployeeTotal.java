/*
 * Builds a per-employee time report over a date range, with planned hours, vacation, sickness,
 * bank holidays, hours split by job category and two productivity percentages, followed by one
 * total row. evaluate checks the Start and End parameters and picks the employees, falling back to
 * all active ones. It then calls fillReportDocuments for the rows and renders them through a
 * report definition, adding a custom header and a parameter footer, into the downloadable charts
 * directory. Each row is a document of the type declared in createSessionTemplates, and the field
 * names set on every row must match the fields declared there.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentField;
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
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.DateListImpl;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.calendar.Calendar;
import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EmployeeContract;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.util.JobUtils;
import de.norvovex.project.CostCenterChart;
import de.norvovex.project.EmployeeContractCache;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Registered with the chart registry by registerChart and rendered as a designable report whose
 * row template comes from createSessionTemplates.
 */
public class ReportEmployeeTotal extends AbstractReportBasedChart {

	/**
	 * These four names are used both as the category a job's time is booked to and as the field
	 * names passed to JobUtils.checkTrackedTimeFlags; they also equal the matching row column
	 * names.
	 */
	private final static String JOB_APS = "BillableProjectHours";

	private final static String JOB_ACQI = "AcquisitionProjectHours";

	private final static String JOB_NAPS_EXT = "NotBillableProjectHours";

	private final static String JOB_NAPS_INT = "InternalHours";

	/**
	 * Jobs whose top project carries this Number have their time summed into the MiscProject
	 * column.
	 */
	private final static String MISC_PROJECT = "30001044";

	/**
	 * Serves as the row document type, the session template name, the report definition key and
	 * the header caption key.
	 */
	private String chartDocumentType = "ReportEmployeeTotal";

	/**
	 * Creates no session template, unlike the constructor that takes an Application.
	 */
	public ReportEmployeeTotal() {
	}

	/**
	 * Registers the row template for the session right after the superclass is set up, before any
	 * report can be evaluated.
	 */
	public ReportEmployeeTotal(Application application) {
		super(application, "ReportEmployeeTotal");
		createSessionTemplates(application);
	}

	/**
	 * Returns false only when a date is missing or no rows exist; when report generation throws,
	 * the result is marked invalid with the message but true is still returned.
	 */
	public boolean evaluate(Document parameters, ChartResult result) {
		DateTime begin = null;
		DateTime end = null;

		if (!parameters.getValue("Start").isNull())
			begin = parameters.dateValue("Start");
		if (!parameters.getValue("End").isNull())
			end = parameters.dateValue("End");

		// fillReportDocuments and createHeader both read begin and end without checking them, so a
		// missing date must stop here.
		if (begin == null || end == null) {
			result.setValid(false);
			result.setErrorMessage(new LocalizedString(null, "Start and End are required"));
			return false;
		}

		// The employee selection may depend on the chosen units; a null selection falls back to a
		// query for every employee whose Active flag is true.
		CollectionDocument units = CostCenterChart.getUnits(application, parameters);
		CollectionDocument employees = CostCenterChart.getEmployees(application, parameters, units, true);
		if (employees == null) {
			Query query = new Query();
			query.setDocumentType("Employee");
			query.add(Query.exp("Active", "=", new Value(true)));
			employees = application.performQuery(query);
		}
		// Rows are built in this sorted order, and the total row is appended after them.
		employees.sort(application.getDescriptiveSorting());
		
		// The returned collection holds one row per employee followed by one total row.
		CollectionDocument reportData = fillReportDocuments(employees, begin, end);
		
		ReportDefinition reportDefinition = getReportDefinition(chartDocumentType, parameters);

		if (reportData.getDocumentCount() > 0) {
			// The report layout is taken from the first row's template, or built from that row
			// when it has none.
			Document line = reportData.getDocument(0);
			DocumentTemplate template = line.getTemplate();
			if (template == null)
				template = createChartTemplate(line);
			reportDefinition.setTemplate(template);
			reportDefinition.setTitle("");
			// The total row is already computed in the data, so the report must not add sums of
			// its own on top of it.
			reportDefinition.setShowTotals(ShowSums.NONE);

			OutputFormat format = OutputFormat.DEFAULT;

			try {
				// An unknown Display name raises ClassNotFoundException, which is logged before
				// falling back to DEFAULT; CHART is also replaced by DEFAULT.
				if (!parameters.getValue("Display").isNull()) {
					format = OutputFormat.forName(parameters.stringValue("Display"));
					if (format == OutputFormat.CHART)
						format = OutputFormat.DEFAULT;
				}
			} catch (ClassNotFoundException ex) {
				application.log(ex);
				format = OutputFormat.DEFAULT;
			}

			// Only the first returned directory is used as the output location for the generated
			// files.
			String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
			String outputDirectory = fileNames[0];

			// Links in the output use the servlet URL when running as a servlet, otherwise the
			// ApplicationURL property, converted to a String by concatenation.
			String urlBase = null;
			if (application instanceof ServletApplication)
				urlBase = ((ServletApplication) application).getServletURL();
			else
				urlBase = application.getSystemProperty("ApplicationURL") + "";

			try {

				Report report = Report.createReport(reportDefinition, reportData, format, urlBase, parameters);

				TokenStream parameterInfo = new TokenStream();
				ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);

				// The custom header tokens come first and the definition's own header block is
				// flushed after them; the footer likewise starts with the parameter info and then
				// appends any defined footer block.
				TokenStream header = createHeader(begin, end);
				Block reportHeader = report.getReportHeader();
				if (reportHeader != null)
					reportHeader.evaluate(null).flush(header);
				report.setReportHeader(header);

				Block reportFooter = report.getReportFooter();
				if (reportFooter != null)
					reportFooter.evaluate(null).flush(parameterInfo);
				report.setReportFooter(parameterInfo);

				// The file names returned by generate are handed to the caller through the result.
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

		} else {
			result.setValid(false);
			result.setErrorMessage(new LocalizedString("System", "No data found"));
			return false;
		}
	}

	/**
	 * Builds one row per employee in the given order, then a total row; every per-employee figure
	 * is reset for each employee, and the job caches below are recreated for each one.
	 */
	protected CollectionDocument fillReportDocuments(CollectionDocument employees, DateTime begin, DateTime end) {

		CollectionDocument result = new CollectionDocument(application);

		for (Document employee : employees) {

			// Employees without a Filiale use the standard calendar; otherwise the branch calendar
			// supplies the holidays checked further down.
			Calendar calendar = projectile.getStandardCalendar();
			double workingHoursDay = 8;
			if (!employee.getValue("Filiale").isNull()) {
				String filiale = employee.stringValue("Filiale");
				calendar = projectile.getCalendar(filiale);
				workingHoursDay = calendar.getWorkingHoursDay();
			}

			// Set when the planned times are filled with zeros, so that any time booked on a
			// zero-plan day is counted as FillInForOther.
			boolean fillInEmployee = false;

			// An employee without a Status is treated as Fixed.
			String status = "Fixed";
			if (!employee.getValue("Status").isNull())
				status = employee.stringValue("Status");
			Employee emp = new EmployeeDocument(employee);
			// Begin and end are dereferenced here without a null check. The Start and End
			// parameters are therefore required, and evaluate rejects null values.
			DateList<Double> plannedTimeDates = new DateListImpl(begin.getTime(), end.getTime());

			// A Fixed employee without any contract touching the range gets a zero plan for each
			// day; External, Abstract and Freelancer always do; every other status takes planned
			// times from its suitable contracts.
			if (status.equals("Fixed")) {
				if (!hasAnyContract(begin, end, emp)) {
					for (Date date : DateUtils.dates(begin.getTime(), end.getTime())) {
						plannedTimeDates.put(date, new Double(0));
					}
					fillInEmployee = true;
				} else
					plannedTimeDates = emp.findPlannedWorkingTimes(projectile, begin.getTime(), end.getTime(),
							projectile.getComputationCache(), true, false, Employee.FindContract.ONLY_SUITABLE);
			}

			else if (status.equals("External") || status.equals("Abstract") || status.equals("Freelancer")) {
				for (Date date : DateUtils.dates(begin.getTime(), end.getTime())) {
					plannedTimeDates.put(date, new Double(0));
				}
				fillInEmployee = true;
			} else
				plannedTimeDates = emp.findPlannedWorkingTimes(projectile, begin.getTime(), end.getTime(),
						projectile.getComputationCache(), true, false, Employee.FindContract.ONLY_SUITABLE);

			// Sum of the per-day plans over the whole range, both end dates included.
			double plannedTime = CollectionUtils.sumDouble(plannedTimeDates.values());
			double sickness = 0;
			double sicknessChild = 0;
			double vacation = 0;
			double bankholidays = 0;
			double bankholidaysWeekDay = 0;
			double plannedMinusHoliday = 0;
			double miscProjectTime = 0;
			double fillInForOtherTime = 0;
			double timeAPS = 0;
			double timeNAPSExt = 0;
			double timeACQI = 0;
			double timeNAPSInt = 0;
			double productivity = 0;
			double productivity2 = 0;

			// Vacation and sickness come from WorkingTime entries in the range; half-day types add
			// their stored Duration unchanged, and presence values not listed below are ignored.
			Query wtQuery = Query.create(false, "WorkingTime");
			wtQuery.add("Employee", "=", new Value(employee.createDocumentLink()));
			wtQuery.add(Query.exp("Date", ">=", new Value(begin)));
			wtQuery.add(Query.exp("Date", "<=", new Value(end)));
			CollectionDocument wts = application.performQuery(wtQuery);

			for (Document wtDoc : wts) {
				String presence = wtDoc.stringValue("Presence");
				double duration = wtDoc.doubleValue("Duration");
				if (presence.equals(WorkingTimeType.HOLIDAY.toString())
						|| presence.equals(WorkingTimeType.HALF_VACATION.toString()))
					vacation += duration;
				else if (presence.equals(WorkingTimeType.SICKNESS.toString())
						|| presence.equals(WorkingTimeType.HALF_SICKNESS.toString()))
					sickness += duration;
				else if (presence.equals(WorkingTimeType.SICKNESS_CHILDREN.toString()))
					sicknessChild += duration;
			}

			// Time bits are matched through their job's employee, and the Job, Date and Time
			// fields read in the loop are loaded up front.
			Query query = Query.create(false, DocumentType.TIME_BIT);
			query.add(Query.exp("Job", "->", "Job"));
			query.add(Query.exp("Job.Employee", "=", new Value(employee.createDocumentLink())));
			query.add(Query.exp("Date", ">=", new Value(begin)));
			query.add(Query.exp("Date", "<=", new Value(end)));

			SQLDatastore.earlyLoad(query, "Job");
			SQLDatastore.earlyLoad(query, "Date");
			SQLDatastore.earlyLoad(query, "Time");

			CollectionDocument timeBits = application.performQuery(query);

			// Both caches are keyed by job key: one maps a job to its time category, the other
			// records whether its top project is the misc project.
			Map<String, String> jobTimeField = new HashMap<>();
			Map<String, Boolean> miscProjectCache = new HashMap<>();

			// No break follows a match, so when several flags check true, the last matching name
			// in this order is the one used and cached.
			String[] fields = new String[] { JOB_APS, JOB_NAPS_EXT, JOB_ACQI, JOB_NAPS_INT };
			for (Document timeBit : timeBits) {
				DateTime date = timeBit.dateValue("Date");
				double time = timeBit.doubleValue("Time");
				DocumentLink jl = timeBit.documentLinkValue("Job");
				// A job whose key cannot be found keeps the empty key, so all such bits share one
				// cache entry.
				String jobKey = "";
				try {
					jobKey = Links.getFirstKey(application, jl);
				} catch (DataNotFoundException ex) {
				}

				// For zero-filled employees, time booked on a day planned at zero or less counts
				// as filling in; for a Freelancer every day is zero, so all booked time lands
				// here.
				if (fillInEmployee && plannedTimeDates.containsKey(date.getTime())) {
					double plan = plannedTimeDates.get(date.getTime());
					if (plan <= 0)
						fillInForOtherTime += time;
				}

				// Time defaults to the internal category; when the job is missing, no flag matches
				// or the lookup throws, nothing is cached and the bit stays internal.
				String mode = JOB_NAPS_INT;
				if (jobTimeField.containsKey(jobKey))
					mode = jobTimeField.get(jobKey);
				else {
					try {
						jl.setAccessControl(false);
						Document jobDoc = application.getDocument(jl);
						if (jobDoc != null) {
							for (int f = 0; f < fields.length; f++) {
								String fieldName = fields[f];
								boolean flagsValid = JobUtils.checkTrackedTimeFlags(jobDoc, fieldName);
								if (flagsValid) {
									mode = fieldName;
									jobTimeField.put(jobKey, fieldName);
								}
							}
						} else {
							mode = JOB_NAPS_INT;
						}
					} catch (Exception ex) {
					}
				}

				// Each bit adds to exactly one of the four category sums.
				if (mode.equals(JOB_APS))
					timeAPS += time;
				else if (mode.equals(JOB_NAPS_EXT))
					timeNAPSExt += time;
				else if (mode.equals(JOB_ACQI))
					timeACQI += time;
				else if (mode.equals(JOB_NAPS_INT))
					timeNAPSInt += time;

				// A cached answer avoids reading the job again; a job without a top project is not
				// cached and is looked up again on its next bit.
				if (miscProjectCache.containsKey(jobKey)) {
					if (miscProjectCache.get(jobKey))
						miscProjectTime += time;
				} else {

					try {
						jl.setAccessControl(false);
						Document jobDoc = application.getDocument(jl);

						if (jobDoc != null) {
							Document topProject = jobDoc.followLink("TopProject", false);
							if (topProject != null) {
								// Only the top project's Number decides whether the time counts as
								// misc project time.
								if (topProject.stringValue("Number").equals(MISC_PROJECT)) {
									miscProjectCache.put(jobKey, new Boolean(true));
									miscProjectTime += time;
								} else
									miscProjectCache.put(jobKey, new Boolean(false));
							}
						}
					} catch (Exception ex) {

						application.log(ex);
					}
				}
			}

			// The contract cache comes from the current transaction, and the projects cache is
			// shared across every day of this employee's loop; both are passed to isHoliday.
			EmployeeContractCache contractsCache = EmployeeContractCache
					.getEmployeeContractsCache(application.currentTransaction());
			SortedMap<DateTime, Document> projectsCache = new TreeMap<>();
			DateTime rangeDate = new DateTime(begin);
			// The loop runs while rangeDate is not after end. A holiday falling exactly on the end
			// date is counted, as the planned times above include that day.
			while (rangeDate.compareTo(end) <= 0) {
				// 0 = no holiday, 1 = half-day holiday, 2 = full holiday
				byte holidayType = projectile.isHoliday(calendar.getFiliale(), employee, new PureDate(rangeDate),
						contractsCache, projectsCache);
				// A holiday is weighted by the contract's planned time for that weekday; with no
				// suitable contract the day weighs zero, and Saturday and Sunday are flagged as
				// weekend.
				if (holidayType != 0) {
					double planDay = workingHoursDay;
					EmployeeContract employeeContract = emp.getContract(rangeDate.getTime(),
							Employee.FindContract.ONLY_SUITABLE);
					boolean weekEnd = false;

					if (employeeContract != null) {
						// day of week, 1 = Sunday .. 7 = Saturday
						int weekDay = rangeDate.get(java.util.Calendar.DAY_OF_WEEK);
						switch (weekDay) {
						case 1:
							planDay = employeeContract.getPlannedTimeSunday();
							weekEnd = true;
							break;
						case 2:
							planDay = employeeContract.getPlannedTimeMonday();
							break;
						case 3:
							planDay = employeeContract.getPlannedTimeTuesday();
							break;
						case 4:
							planDay = employeeContract.getPlannedTimeWednesday();
							break;
						case 5:
							planDay = employeeContract.getPlannedTimeThursday();
							break;
						case 6:
							planDay = employeeContract.getPlannedTimeFriday();
							break;
						case 7:
							planDay = employeeContract.getPlannedTimeSaturday();
							weekEnd = true;
							break;
						}
					} else
						planDay = 0;

					// Full holidays add the whole day plan and half holidays half of it; weekday
					// holidays also go to bankholidaysWeekDay, e.g. a Monday half holiday with
					// plan 8 adds 4 to both, while a Saturday full holiday with plan 4 adds 4 to
					// bankholidays only.
					if (holidayType == 2) {
						bankholidays += planDay;
						if (!weekEnd)
							bankholidaysWeekDay += planDay;
					} else if (holidayType == 1) {
						bankholidays += (planDay / 2d);
						if (!weekEnd)
							bankholidaysWeekDay += (planDay / 2d);
					}
				}
				// advance by one day
				rangeDate.add(java.util.Calendar.DATE, 1);
			}

			// With plan 160, weekday holidays 8, misc 4, child sickness 2, vacation 16 and no
			// fill-in, plannedTime becomes 160+8-4-2=162 and plannedMinusHoliday 162-8-16=138;
			// without a plan, both figures equal the fill-in time.
			if (plannedTime > 0) {
				plannedTime += bankholidaysWeekDay - miscProjectTime - sicknessChild;
				plannedMinusHoliday = plannedTime - bankholidaysWeekDay - vacation + fillInForOtherTime;
			} else {
				plannedTime += fillInForOtherTime;
				plannedMinusHoliday += fillInForOtherTime;
			}

			// Vacation larger than the plan would give a negative base, which is clamped to zero.
			if (plannedMinusHoliday < 0)
				plannedMinusHoliday = 0;

			// A zero base leaves both percentages at zero; with base 138, billable 69, acquisition
			// 10 and external non-billable 5, they are 50 and about 60.87.
			if (plannedMinusHoliday != 0) {
				productivity = 100 * (timeAPS / plannedMinusHoliday);
				productivity2 = 100 * ((timeAPS + timeACQI + timeNAPSExt) / plannedMinusHoliday);
			}

			// Every field name set here must exist in the template from createSessionTemplates.
			Document line = application.create(chartDocumentType);
			line.setValue("Employee", employee.createDocumentLink());
			line.setValue("CostCenter", employee.getValue("CostCenter"));
			line.setValue("PlannedTime", plannedTime);
			line.setValue("Vacation", vacation);
			line.setValue("Sickness", sickness);
			line.setValue("BankHoliday", bankholidays);
			line.setValue("PlannedMinusHoliday", plannedMinusHoliday);
			line.setValue("BillableProjectHours", timeAPS);
			line.setValue("NotBillableProjectHours", timeNAPSExt);
			line.setValue("AcquisitionProjectHours", timeACQI);
			line.setValue("InternalHours", timeNAPSInt);
			line.setValue("Productivity", productivity);
			line.setValue("Productivity2", productivity2);
			line.setValue("SicknessChild", sicknessChild);
			line.setValue("MiscProject", miscProjectTime);
			line.setValue("FillInForOther", fillInForOtherTime);

			result.addDocument(line);

		}

		// The total row sums every float field except the two percentages; Employee and CostCenter
		// are not set on it by this code.
		Document sumLine = application.create(chartDocumentType);

		for (Document line : result) {
			for (int i = 0; i < line.size(); i++) {
				DocumentField df = line.getField(i);
				// sum up the float fields
				if ((df.getType() == 2)) {
					String name = df.getName();
					if (!name.equals("Productivity") && !name.equals("Productivity2"))
						sumLine.setValue(i, sumLine.doubleValue(i) + line.doubleValue(i));
				}
			}
		}

		double totalProductivity = 0;
		double totalProductivity2 = 0;

		double plannedMinusHoliday = sumLine.doubleValue("PlannedMinusHoliday");
		double timeAPS = sumLine.doubleValue("BillableProjectHours");
		double timeNAPS = sumLine.doubleValue("NotBillableProjectHours");
		double timeAQCI = sumLine.doubleValue("AcquisitionProjectHours");

		// The total percentages are recomputed from the summed hours rather than averaged, so
		// employees with a larger base weigh more.
		if (plannedMinusHoliday != 0) {
			totalProductivity = 100 * (timeAPS / plannedMinusHoliday);
			totalProductivity2 = 100 * ((timeAPS + timeNAPS + timeAQCI) / plannedMinusHoliday);
		}

		sumLine.setValue("Productivity", totalProductivity);
		sumLine.setValue("Productivity2", totalProductivity2);

		result.addDocument(sumLine);

		return result;
	}

	/**
	 * Writes a two-column table as pairs of cells: the bold document caption and a blank, two
	 * blanks, the Begin label and date, the End label and date, then two blanks.
	 */
	public TokenStream createHeader(DateTime begin, DateTime end) {

		TokenStream stream = new TokenStream();
		Table headerInfo = new Table(2);

		try {

			stream.write(headerInfo);

			SimpleCell cell = new SimpleCell(application.getCaption("Document", chartDocumentType));
			cell.setFontSize(14);
			cell.setBold(true);
			stream.write(cell);

			cell = new SimpleCell("");
			cell.setBold(true);
			stream.write(cell);

			cell = new SimpleCell("");
			cell.setBold(true);
			stream.write(cell);
			cell = new SimpleCell("");
			cell.setBold(true);
			stream.write(cell);

			cell = new SimpleCell(application.getCaption("Document", "Begin") + ":");
			cell.setBold(true);
			stream.write(cell);
			cell = new SimpleCell(begin.getDateString());
			stream.write(cell);

			cell = new SimpleCell(application.getCaption("Document", "End") + ":");
			cell.setBold(true);
			stream.write(cell);
			cell = new SimpleCell(end.getDateString());
			stream.write(cell);

			cell = new SimpleCell("");
			cell.setBold(true);
			stream.write(cell);
			cell = new SimpleCell("");
			cell.setBold(true);
			stream.write(cell);

			// A formatter error is logged and the stream written up to that point is returned.
			stream.close(headerInfo);

		} catch (FormatterException ex) {

			application.log(ex);
		}

		return stream;
	}

	/**
	 * True when a suitable contract covers begin or end, or any contract begins or ends inside the
	 * range, or one without an end began before begin; e.g. a contract from the 10th to the 20th
	 * in a range for the whole month is found by its begin date.
	 */
	public boolean hasAnyContract(DateTime begin, DateTime end, Employee emp) {

		if (emp.getContract(begin.getTime(), Employee.FindContract.ONLY_SUITABLE) != null)
			return true;

		if (emp.getContract(end.getTime(), Employee.FindContract.ONLY_SUITABLE) != null)
			return true;

		EntityList<EmployeeContract> contracts = emp.getContracts();

		if (contracts != null && contracts.size() > 0) {
			TimePeriod tp = new TimePeriod(begin, end);
			for (EmployeeContract ec : contracts) {
				Date contractBegin = ec.getBegin();
				Date contractEnd = ec.getEnd();
				if (tp.isInside(contractBegin))
					return true;
				if (contractEnd == null && contractBegin.before(begin.getTime()))
					return true;
				if (contractEnd != null && tp.isInside(contractEnd))
					return true;
			}
		}

		return false;
	}

	@Override
	public void registerChart() {

		// Registers this class under the names EmployeeChart and PerformReportEmployeeTotal.
		ChartRegistry.registerChart("EmployeeChart", "PerformReportEmployeeTotal",
				getClass());
	}

	public byte getType() {
		return 2;
	}

	@Override
	public DocumentTemplate[] createReportSamples() {

		// The single sample is the template registered for the row document type.
		DocumentTemplate createdTemplates[] = new DocumentTemplate[1];

		DocumentTemplate template = application.getTemplate(chartDocumentType);

		createdTemplates[0] = template;
		return createdTemplates;
	}

	@Override
	public boolean isDesigneableReport() {
		return true;
	}

	/**
	 * Nothing is registered globally; the row template exists only as the session template built
	 * in createSessionTemplates.
	 */
	@Override
	public void createGlobalTemplates() {
	}

	@Override
	public void createSessionTemplates(Application application) {
		// Declares the row columns: an Employee link, a CostCenter string, duration floats, and
		// two percentage floats with precision 2; InternalHours is shown under the caption
		// Administration, and a duplicate registration is logged instead of thrown.
		try {
			DocumentHelper dh = new DocumentHelper();
			dh.put("DocumentType=" + chartDocumentType);
			dh.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0");
			dh.put("FieldName=CostCenter IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=PlannedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=Vacation IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=BankHoliday IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=PlannedMinusHoliday IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=BillableProjectHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=Productivity IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			dh.put("FieldName=Productivity2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			dh.put("FieldName=AcquisitionProjectHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=NotBillableProjectHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=Sickness IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=InternalHours Caption=Administration IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=SicknessChild IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=MiscProject IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=FillInForOther IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");

			Document template = dh.getDocument(application);

			Templates.addSessionTemplate(application, "Default", createChartTemplate(template));

		} catch (DuplicateValueException ex) {

			application.log(ex);
		}

	}

}
