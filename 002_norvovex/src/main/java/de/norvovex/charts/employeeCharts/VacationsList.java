/*
 * Builds a tabular report of employee absences, one line per run of consecutive absence days.
 * evaluate picks the employees (all active ones if none are selected) and calls
 * fillReportDocuments. That method loads every non-present WorkingTime entry in the date window
 * and groups the entries by employee and presence caption. getSuccessiveDaysOff then merges each
 * group into intervals, counting days off and bank holidays. The begin and end fields are set by
 * fillReportDocuments and read later by getSuccessiveDaysOff, so intervals are only computed
 * inside a fillReportDocuments call.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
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
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.calendar.Calendar;
import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.DayMode;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.project.CostCenterChart;
import de.norvovex.project.EmployeeContractCache;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class VacationsList extends AbstractReportBasedChart {
	/**
	 * Serves as the document type of the session template, the report definition name and every
	 * created report line.
	 */
	private final static String chartDocumentType = "VacationsList";
	/**
	 * Report window of the current fillReportDocuments call; getSuccessiveDaysOff uses it to
	 * decide whether the days just outside an interval are checked for bank holidays.
	 */
	private DateTime begin, end;
	
	public VacationsList() {
	}

	public VacationsList(Application application) {
		super(application, chartDocumentType);
		// Registers the line layout as a session template before any line documents are created
		// from chartDocumentType.
		createSessionTemplates(application);
	}

	/**
	 * Returns true whenever at least one line exists, even if report generation fails afterwards;
	 * such failures only mark the result invalid and set its error message.
	 */
	public boolean evaluate(Document parameters, ChartResult result) {
		CollectionDocument units = CostCenterChart.getUnits(application, parameters);
		CollectionDocument employees = CostCenterChart.getEmployees(application, parameters, units, true);
		// A null employee collection from the cost-center selection falls back to a query for all
		// active employees.
		if (employees == null) {
			Query query = new Query();
			query.setDocumentType("Employee");
			query.add(Query.exp("Active", "=", new Value(true)));
			employees = application.performQuery(query);
		}

		CollectionDocument reportData = fillReportDocuments(employees, parameters);

		ReportDefinition reportDefinition = getReportDefinition(chartDocumentType, chartParameters);

		// With no lines, no report is generated and the result is marked invalid with a "No data
		// found" message.
		if (reportData.getDocumentCount() > 0) {

			Document line = reportData.getDocument(0);
			// The first line's template drives the whole report; if it has none, a chart template
			// is derived from that line.
			DocumentTemplate template = line.getTemplate();
			if (template == null) {
				template = createChartTemplate(line);
			}
			reportDefinition.setTemplate(template);

			OutputFormat format = OutputFormat.DEFAULT;
			try {
				// An unknown Display name raises ClassNotFoundException and falls back to the
				// default format; CHART is also replaced, since this chart always produces a
				// report.
				if (!parameters.getValue("Display").isNull()) {
					format = OutputFormat.forName(parameters.stringValue("Display"));
					if (format == OutputFormat.CHART) {
						format = OutputFormat.DEFAULT;
					}
				}
			} catch (ClassNotFoundException ex) {
				application.log(ex);
				format = OutputFormat.DEFAULT;
			}

			// Only the first downloadable charts directory receives the generated files.
			String fileNames[] = application.getDownloadableDirectories("./charts", "$charts", true);
			String outputDirectory = fileNames[0];

			// Links in the report are based on the servlet URL when running as a servlet,
			// otherwise on the ApplicationURL system property converted to text.
			String urlBase = null;
			if (application instanceof ServletApplication) {
				urlBase = ((ServletApplication) application).getServletURL();
			} else {
				urlBase = "" + application.getSystemProperty("ApplicationURL");
			}

			try {
				Report report = Report.createReport(reportDefinition, reportData, format, urlBase,
						parameters);
				// The default parameter description is written first, then any existing report
				// footer is flushed after it, and the combined stream becomes the new footer.
				TokenStream parameterInfo = new TokenStream();
				ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);
				Block reportFooter = report.getReportFooter();
				if (reportFooter != null) {
					reportFooter.evaluate(null).flush(parameterInfo);
				}
				report.setReportFooter(parameterInfo);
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
	 * Produces one line per absence interval, ordered by employee name, employee key and presence
	 * caption, because the lines are emitted in the sorted map's key order.
	 */
	protected CollectionDocument fillReportDocuments(CollectionDocument employees,
			Document parameters) {
		CollectionDocument result = new CollectionDocument(application);

		// Without a Start parameter the window starts on day 1 of the current local month.
		begin = parameters.dateValue("Start");
		if (begin == null) {
			begin = new DateTime(application.getLocalTime().now());
			begin.setMidnight(false);
			begin.set(java.util.Calendar.DATE, 1);
		}
		// Without an End parameter the window ends one day before the same day of the next month,
		// e.g. begin 1 March gives end 31 March.
		end = parameters.dateValue("End");
		if (end == null) {
			end = new DateTime(begin);
			end.add(java.util.Calendar.MONTH, 1);
			end.add(java.util.Calendar.DATE, -1);
		}

		// Both bounds are inclusive, and entries whose Presence is PRESENT are excluded.
		Query query = new Query();
		query.setDocumentType("WorkingTime");
		query.add(Query.exp("Date", ">=", new Value(begin)));
		query.add(Query.exp("Date", "<=", new Value(end)));
		query.add(Query.exp("Presence", "!=", new Value(WorkingTimeType.PRESENT.toString())));

		// Each selected presence value becomes one equality test, and all of them are added
		// together as a single expression; an empty list adds no filter.
		if (parameters.hasValue("VacationListPresences")) {
			ValueList presences = parameters.collectionValue("VacationListPresences");
			int max = presences.size();
			if (max > 0) {
				QueryExpression exp[] = new QueryExpression[max];
				for (int p = 0; p < max; p++) {
					exp[p] = Query.exp("Presence", "=", presences.get(p));
				}
				query.add(new QueryExpression(false, exp));
			}
		}

		// Employee links are passed to the bulk load, which splits them into query packages on the
		// Employee field.
		List<DocumentLink> employeeLinksList = new ArrayList<DocumentLink>();
		for (int empIndex = 0; empIndex < employees.getDocumentCount(); empIndex++) {
			Document employeeDoc = employees.getDocument(empIndex);
			employeeLinksList.add(employeeDoc.createDocumentLink());
		}
		// Ascending date order matters: entries are appended to their group in load order, and
		// getSuccessiveDaysOff assumes each group is chronological.
		Sorting sorting = new Sorting();
		sorting.sort("Date", true);
		query.setSorting(sorting);
		CollectionDocument allWorkingTimes = projectile.bulkLoad(query,
				projectile.getQueryPackages("Employee", "=", employeeLinksList));

		Map<String, String> employeeNamesMap = new HashMap<String, String>();
		Map<String, Document> employeeDocsMap = new HashMap<String, Document>();
		// The employee key in the compound key keeps employees with identical names apart.
		SortedMap<SimpleCompoundComparable, CollectionDocument> employeeAbsencesMap = new TreeMap<SimpleCompoundComparable, CollectionDocument>();
		for (int wtIndex = 0; wtIndex < allWorkingTimes.getDocumentCount(); wtIndex++) {
			Document wtDoc = allWorkingTimes.getDocument(wtIndex);
			DocumentLink empLink = wtDoc.documentLinkValue("Employee");
			String empKey = null;
			try {
				// If the key cannot be resolved, the failure is logged and empKey stays null.
				empKey = Links.getFirstKey(application, empLink);
			} catch (DataNotFoundException ex) {
				application.log(ex);
			}
			String presence = wtDoc.stringValue("Presence");
			String presenceCaption = application.getCaption("Value.Presence", presence);
			
			String employeeName = "";
			// Each employee document is loaded once with access control disabled. On
			// AccessException nothing is cached, so the name stays empty, the load is retried for
			// the next entry, and the later null employee document yields no intervals.
			if (employeeNamesMap.containsKey(empKey)) {
				employeeName = employeeNamesMap.get(empKey);
			} else {
				empLink.setAccessControl(false);
				Document empDoc;
				try {
					empDoc = application.getDocument(empLink);
					employeeName = empDoc.stringValue("Name");
					if (!empDoc.getValue("FirstName").isNull()) {
						employeeName += ", " + empDoc.stringValue("FirstName");
					}
					employeeNamesMap.put(empKey, employeeName);
					employeeDocsMap.put(empKey, empDoc);
				} catch (AccessException e2) {
				} catch (DatastoreException ex) {
					application.log(ex);
				}
			}

			// The fresh collection is only kept for the first entry of a key; later entries reuse
			// the stored collection.
			CollectionDocument absences = new CollectionDocument(application, false);
			SimpleCompoundComparable sck = new SimpleCompoundComparable(employeeName, empKey, presenceCaption);
			if (employeeAbsencesMap.containsKey(sck)) {
				absences = employeeAbsencesMap.get(sck);
			}
			absences.addDocument(wtDoc);

			employeeAbsencesMap.put(sck, absences);

		}

		//sckey from compound key: employeeName, employeeKey, presence
		Iterator iteratorAbsence = employeeAbsencesMap.keySet().iterator();
		while (iteratorAbsence.hasNext()) {
			SimpleCompoundComparable sck = (SimpleCompoundComparable) iteratorAbsence.next();

			String employeeName = (String) sck.getComparable(0);
			String employeeKey = (String) sck.getComparable(1);

			String presence = (String) sck.getComparable(2);

			Document employeeDoc = employeeDocsMap.get(employeeKey);

			CollectionDocument absences = employeeAbsencesMap.get(sck);
			// Returns an empty list when the employee document could not be loaded, so such groups
			// produce no lines.
			List absenceIntervals = getSuccessiveDaysOff(presence, absences, application, employeeDoc);
			for (int absIndex = 0; absIndex < absenceIntervals.size(); absIndex++) {

				AbsenceInterval ai = (AbsenceInterval) absenceIntervals.get(absIndex);

				Document line = application.create(chartDocumentType);
				// ClientNumber is only filled when the employee has a FirmNumber; PersonnelNumber
				// is copied from the PersonalNumber field.
				if (employeeDoc.hasValue("FirmNumber")) {
					line.setValue("ClientNumber", employeeDoc.getValue("FirmNumber"));
				}
				line.setValue("PersonnelNumber", employeeDoc.getValue("PersonalNumber"));
				line.setValue("Employee", employeeDoc.createDocumentLink());
				line.setValue("FullEmployeeName", employeeName);
				line.setValue("ReasonAbsence", ai.getabsence());
				line.setValue("From", ai.getBegin());
				line.setValue("To", ai.getEnd());
				line.setValue("BankHolidays", ai.getNumberBankHolidays());
				line.setValue("Days", ai.getDaysOff());
				line.setValue("NoteAbsence", ai.getAccumulatedNotes());

				result.addDocument(line);
			}

		}
		return result;
	}

	@Override
	public void registerChart() {
		// Registers this class under the EmployeeChart category with the name
		// PerformVacationsList.
		ChartRegistry.registerChart("EmployeeChart", "PerformVacationsList", getClass());

	}

	public byte getType() {
		return 2;
	}

	@Override
	public DocumentTemplate[] createReportSamples() {
		DocumentTemplate samples[] = new DocumentTemplate[1];
		samples[0] = application.getTemplate(chartDocumentType);
		return samples;
	}

	@Override
	public boolean isDesigneableReport() {
		return true;
	}

	/**
	 * Walks one employee's date-sorted entries for one presence and closes an interval whenever a
	 * gap is found, and after the last entry. Bank holidays inside and next to each interval are
	 * summed through getBankHolidaysNumber; bankHolidaysSet makes sure each date is counted at
	 * most once for the whole group.
	 */
	private List getSuccessiveDaysOff(String absence, CollectionDocument daysOff, Application application, Document employee) {
		List<AbsenceInterval> absenceIntarvals = new ArrayList<AbsenceInterval>();
		double days = 0;
		double bankHolidays = 0;
		Set<String> bankHolidaysSet = new HashSet<String>();

		if (employee == null) {
			return absenceIntarvals;
		}

		//Bank holidays and weekends between two documents have to be taken into account
		Projectile projectile = application.getComponentOfType(Projectile.class);
		Calendar calendar = projectile.getCalendar(employee.stringValue("Filiale"));
		DateTime previousDate = null;
		// This value is always replaced on the first iteration, because previousDate starts as
		// null.
		DateTime localBegin = application.getLocalTime().now();
		int numberAbsences = daysOff.getDocumentCount();

		ComputationCache computationCache = ComputationCache.getInstance(application);
		EmployeeContractCache contractsCache = computationCache.getEmployeeContractsCache();
		// Shared with the planned-working-time lookups so that repeated lookups for the same
		// employee reuse loaded data.
		SortedMap<DateTime, Document> projectsCache = new TreeMap<DateTime, Document>();
		
		// Collects notes per interval; identical notes appear once, and null notes are skipped
		// when the notes are joined.
		Set<String> notes = new HashSet<String>();

		for (int i = 0; i < numberAbsences; i++) {
			Document wtDoc = daysOff.getDocument(i);
			DateTime date = wtDoc.dateValue("Date");
			bankHolidays += getBankHolidaysNumber(calendar, employee, date, bankHolidaysSet, contractsCache, projectsCache);
			if (previousDate == null) {
				localBegin = new DateTime(date);
				notes.add(getNote(wtDoc));
			} else { //Check if previous Date is continuous with it
				// A Friday entry followed by a Monday entry fewer than five days later stays in
				// the same interval (java.util.Calendar: 6 is Friday, 2 is Monday).
				if (previousDate.daysTill(date) == 1) { //If dates are continuous, register the note and continue

					notes.add(getNote(wtDoc));
				} else if (previousDate.get(java.util.Calendar.DAY_OF_WEEK) == 6
						&& date.get(java.util.Calendar.DAY_OF_WEEK) == 2
						&& previousDate.daysTill(date) < 5) {
					bankHolidays += getBankHolidaysNumber(calendar, employee, previousDate, bankHolidaysSet, contractsCache, projectsCache);
					notes.add(getNote(wtDoc));
				} else { //if date have a distance
					// For any other distance, the days in between are checked one by one. Days
					// whose calendar mode is 2 bridge the gap and add their bank holidays; the
					// first day with any other mode closes the interval at previousDate.
					DateTime rangeDate = new DateTime(previousDate);
					rangeDate.add(java.util.Calendar.DATE, 1);
					boolean gap = false;
					while (rangeDate.compare(date) < 0) {
						byte dayMode = calendar.isWorkingDay(projectile, employee, rangeDate);
						if (dayMode != 2) {
							//There is a gap in between
							gap = true;
							break;
						}
						bankHolidays += getBankHolidaysNumber(calendar, employee, rangeDate, bankHolidaysSet, contractsCache, projectsCache);
						rangeDate.add(java.util.Calendar.DATE, 1);
					}

					if (gap) { //If there is a gap, the current interval has to be closed
						// The day before the closed interval's start is checked for a bank holiday
						// only if it is not before the report begin.
						DateTime previousDateCopy = new DateTime(localBegin);
						previousDateCopy.add(java.util.Calendar.DATE, -1);
						if (previousDateCopy.compare(begin) >= 0) {
							bankHolidays += getBankHolidaysNumber(calendar, employee, previousDateCopy, bankHolidaysSet, contractsCache, projectsCache);
						}

						AbsenceInterval ai = new AbsenceInterval(employee, absence, localBegin,
								previousDate, days, bankHolidays, notes);
						notes = new HashSet<String>();
						absenceIntarvals.add(ai);

						// Clearing the counters here starts a new interval at the current entry,
						// whose days are added below.
						previousDate = null;
						days = 0;
						bankHolidays = 0;
						localBegin = new DateTime(date);

					}
					notes.add(getNote(wtDoc));

				}

			}
			// Entries without Mode are treated as mode 0, whose days off are derived from the
			// booked duration.
			int mode = 0;
			if (!wtDoc.getValue("Mode").isNull()) {
				mode = wtDoc.intValue("Mode");
			}

			if (mode == 0) {

				Employee employeeEntity = new EmployeeDocument(employee);
				double workTimeDay = employeeEntity.findPlannedWorkingTime(projectile, date.getTime(),
						computationCache, Employee.FindContract.ONLY_SUITABLE, projectsCache);
				double hoursTaken = wtDoc.doubleValue("Duration");

				// The duration is divided by the planned time and rounded to halves: 3h of 8h
				// gives 0.375, rounded up to 0.5; 5h of 8h gives 0.625, counted as 1; 4h stays
				// 0.5. A half holiday forces 0.5. Mode 1 adds half a day, mode 2 a full day, and
				// any other mode adds nothing.
				double div = hoursTaken / workTimeDay;
				if (div > 1.0) {
					div = 1.0;
				}
				
				DayMode holidayType = employeeEntity.getCalendar().getDayMode(projectile, date.getTime());
				if (holidayType == DayMode.HALF_HOLIDAY) {
					div = 0.5;
				}

				if (div > 0 && div < 0.5) {
					div = 0.5;
				} else if (div > 0.5) {
					div = 1.0;
				}
				days += div;

			} else if (mode == 1) {
				days += 0.5;

			} else if (mode == 2) {

				days += 1;
			}

			// The last entry closes the final interval. The day before its start counts if it is
			// on or after the report begin; the day after its end counts only if strictly before
			// the report end.
			if (i == (numberAbsences - 1)) {
				//Also take into account whether the days around the interval are bank holidays
				DateTime beginCopy = new DateTime(localBegin);
				beginCopy.add(java.util.Calendar.DATE, -1);
				if (beginCopy.compare(begin) >= 0) {
					bankHolidays += getBankHolidaysNumber(calendar, employee, beginCopy, bankHolidaysSet, contractsCache, projectsCache);
				}

				// The day after the interval's end is counted if it is before the report end.
				DateTime previousDateCopy = new DateTime(date);
				previousDateCopy.add(java.util.Calendar.DATE, 1);
				if (previousDateCopy.compare(end) < 0) {
					bankHolidays += getBankHolidaysNumber(calendar, employee, previousDateCopy, bankHolidaysSet, contractsCache, projectsCache);
				}

				AbsenceInterval ai = new AbsenceInterval(employee, absence, localBegin, date,
						days, bankHolidays, notes);
				notes = new HashSet<String>();
				absenceIntarvals.add(ai);

			}

			previousDate = date;

		}

		return absenceIntarvals;

	}

	/**
	 * Returns the trimmed note, or null when the field is missing or empty.
	 */
	private String getNote(Document wtDoc) {
		Value v = wtDoc.getValue("Note");
		if (v == null || v.isNull()) {
			return null;
		}
		return v.stringValue().trim();
	}

	/**
	 * Returns 1 for a full holiday (mode 2) and 0.5 for a half holiday (mode 1), otherwise 0.
	 * Every checked date is recorded, even one that is not a holiday, so any later check of the
	 * same date returns 0.
	 */
	protected double getBankHolidaysNumber(Calendar calendar, Document employee,
			DateTime date, Set<String> bankHolidaysSet,
			EmployeeContractCache contractsCache, SortedMap<DateTime, Document> projectsCache) {
		double bankHolidays = 0;
		if (bankHolidaysSet.contains(date.getDateString())) {
			return 0; //We avoid counting twice
		}

		byte bankHolidayMode = projectile.isHoliday(calendar.getFiliale(), employee,
				new PureDate(date), contractsCache, projectsCache);
		if (bankHolidayMode == 2) {
			bankHolidays += 1;
		} else if (bankHolidayMode == 1) {
			bankHolidays += 0.5;
		}

		bankHolidaysSet.add(date.getDateString());

		return bankHolidays;

	}

	/**
	 * Holds the result for one merged run of absence days; it backs exactly one report line.
	 */
	private class AbsenceInterval {
		private Set notes = new HashSet();
		private DateTime begin, end;
		private double daysOff;
		private Document employee;
		private double numberBankHolidays;
		private String absence;

		private AbsenceInterval(Document employee, String absence, DateTime begin,
				DateTime end, double daysOff, double bankHolidays, Set notes) {
			setEmployee(employee);
			setabsence(absence);
			setBegin(begin);
			setEnd(end);
			setDaysOff(daysOff);
			setNumberBankHolidays(bankHolidays);
			setNotes(notes);
		}

		public void setNotes(Set notes) {
			this.notes = notes;
		}

		public Set getNotes() {
			return notes;
		}

		/**
		 * Joins the non-null notes, each followed by ". ", in set iteration order; e.g. {"Sick",
		 * "Doctor"} may give "Sick. Doctor. ". Returns an empty string when there are no notes.
		 */
		public String getAccumulatedNotes() {
			String an = "";
			Iterator i = notes.iterator();
			while (i.hasNext()) {
				String note = (String) i.next();
				if (note != null) {
					an += note + ". ";
				}
			}
			return an;
		}

		public DateTime getBegin() {
			return begin;
		}

		public void setBegin(DateTime begin) {
			this.begin = begin;
		}

		public DateTime getEnd() {
			return end;
		}

		public void setEnd(DateTime end) {
			this.end = end;
		}

		public double getDaysOff() {
			return daysOff;
		}

		public void setDaysOff(double daysOff) {
			this.daysOff = daysOff;
		}

		public Document getEmployee() {
			return employee;
		}

		public void setEmployee(Document employee) {
			this.employee = employee;
		}

		public double getNumberBankHolidays() {
			return numberBankHolidays;
		}

		public void setNumberBankHolidays(double numberBankHolidays) {
			this.numberBankHolidays = numberBankHolidays;
		}

		public String getabsence() {
			return absence;
		}

		public void setabsence(String absence) {
			this.absence = absence;
		}
	}

	@Override
	public void createSessionTemplates(Application application) {
		try {
			DocumentHelper dh = new DocumentHelper();
			dh.put("DocumentType=" + chartDocumentType);
			dh.put("FieldName=ClientNumber IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=PersonnelNumber IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0");
			dh.put("FieldName=FullEmployeeName IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=From IsKey=0 Type=DATE Descriptive=0");
			dh.put("FieldName=To IsKey=0 Type=DATE Descriptive=0");
			dh.put("FieldName=Days IsKey=0 Type=FLOAT Precision=1 Descriptive=0");
			dh.put("FieldName=BankHolidays IsKey=0 Type=FLOAT Precision=1 Descriptive=0");
			dh.put("FieldName=ReasonAbsence IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=NoteAbsence IsKey=0 Type=STRING Descriptive=0");
			Document template = dh.getDocument(application);
			Templates.addSessionTemplate(application, "Default",
					createChartTemplate(template));
		} catch (DuplicateValueException ex) {
			application.log(ex);
		}
	}

	@Override
	public void createGlobalTemplates() {
	}

}
