/*
 * Builds an absence report with one worksheet per employee and renders it. The public evaluate
 * groups the input links by type and works out the employee set from the Employee and Unit inputs.
 * The private evaluate then writes each employee's sheet: balance rows, one row per absence sorted
 * by date, per-type subtotals at each year change, and grand totals. format afterwards emits the
 * named worksheets in sorted order. All writing goes through the inherited spreadSheet and
 * setFieldValue, and the columns are declared for a sheet right after it is selected and before
 * any cell is set.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.Employee;
import de.norvovex.util.DoubleFormat;
import de.norvovex.util.DurationFormat;
import de.norvovex.util.InvalidDateException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/** Create overview listing of all absences sorted by year
*
*/
public class EmployeeChart_AbsenceOverview_Yearly
	extends AbstractProjectileChart {

	public EmployeeChart_AbsenceOverview_Yearly() {
	}

	/**
	 * Passes the chart name to the superclass; evaluate and format rely on the application field
	 * that this constructor supplies.
	 */
	public EmployeeChart_AbsenceOverview_Yearly(Application application) {
		super(application, "EmployeeChart_AbsenceOverview_Yearly");
	}

	/**
	 * Specify the columns of the ouput table.
	 *
	 * @param sheet Sheet ID (simply pass on)
	 */
	protected void addColumns(final String sheet) {

		// Only the Time column uses the application's duration format. Time[Pd] holds person-days
		// as plain doubles, and the text columns use template formats.
		DurationFormat durationFormat
		= application.getComponentOfType(
				DurationFormat.class);

		// x runs 0..4 in the listed order, and setFieldValue later addresses these columns by the
		// names given here.
		int x = 0;
		addColumn(sheet, x++, "Employee", new TemplateBasedValueFormat());
		addColumn(sheet, x++, "Date", new TemplateBasedValueFormat());
		addColumn(sheet, x++, "Absence", new TemplateBasedValueFormat());
		addColumn(sheet, x++, "Time", durationFormat);
		addColumn(sheet, x++, "Time[Pd]", new DoubleFormat());
	}

	/**
	 * The evaluation mechanism is implemented here.
	 *
	 * @param parameters  The chart parameters and the input data
	 * @param result An empty document of type ChartResult
	 * @return Always true
	 */
	public boolean evaluate(final Document parameters,
			final ChartResult result) {

		// Either bound may be null; the working-time query adds a date condition only for a bound
		// that is present.
		DateTime begin = parameters.dateTimeValue("Start");
		DateTime end = parameters.dateTimeValue("End");

		ValueList inputData = parameters.collectionValue("Inputdata");
		// Maps each document type to a collection of its links; only the "Employee" and "Unit"
		// entries are read afterwards, and other types are ignored.
		final Hashtable<String, CollectionDocument> documents
			= new Hashtable<String, CollectionDocument>();

		// Sort input documents by type:
		// Place them in separate document collections.

		for (int i=0; i<inputData.size(); ++i) {

			DocumentLink link = inputData.get(i).documentLinkValue();
			CollectionDocument typeCollection
				= documents.get(link.getType());

			// The first link of a type creates its collection, and later links of the same type
			// are appended to it.
			if (typeCollection == null) {
				typeCollection = new CollectionDocumentImpl(
						application, "");
				documents.put(link.getType(), typeCollection);
			}
			typeCollection.addDocumentLink(link);
		}

		CollectionDocument employees
			= documents.get("Employee");
		CollectionDocument units
			= documents.get("Unit");
		ValueList costCenters
			= parameters.collectionValue("CostCenter");

		// Four cases: with neither input, every Employee document is queried; with units only, the
		// employees of those units are queried; with employees only, the given employees are used;
		// with both, the given employees are cut down to those found in the units.
		if (employees == null) {

			if (units == null) {

				// Unlike the unit queries, this one keeps the query's default access control
				// setting.
				Query q=new Query();
				q.setDocumentType("Employee");
				evaluate(application.performQuery(q), begin, end, costCenters);
			}
			else {

				// One unit needs a single Unit condition; for several units, e.g. 3, an array of 3
				// conditions is built and added as one QueryExpression constructed with false.
				if (units.getDocumentCount() == 1) {
					Query q=new Query();
					q.setDocumentType("Employee");
					q.setAccessControl(false);
					q.add(new QueryExpression("Unit",
							(byte) 8,
							new Value(units.getDocumentLink(0))));
					evaluate(application.performQuery(q), begin, end, costCenters);
				}
				else {
					QueryExpression[] expressions
						= new QueryExpression[units.getDocumentCount()];

					for (int i=0; i<units.getDocumentCount(); ++i) {
						expressions[i] = new QueryExpression("Unit",
								(byte) 8,
								new Value(units.getDocumentLink(i)));

					}

					Query q=new Query();
					q.setDocumentType("Employee");
					q.setAccessControl(false);
					q.add(new QueryExpression(false,expressions));
					evaluate(application.performQuery(q), begin, end, costCenters);
				}
			}
		}
		else {

			if (units == null) {
				evaluate(employees, begin, end, costCenters);
			}
			else {

				// With exactly one unit the employees passed in are cut down to members of that
				// unit.
				if (units.getDocumentCount() == 1) {
					Query q=new Query();
					q.setDocumentType("Employee");
					q.setAccessControl(false);
					q.add(new QueryExpression("Unit",
							(byte) 8,
							new Value(units.getDocumentLink(0))));
					// shrinkTo receives the unit query result, so the given collection is reduced
					// before being evaluated.
					employees.shrinkTo(application.performQuery(q));
					evaluate(employees, begin, end, costCenters);
				}
				else {
					QueryExpression[] expressions
						= new QueryExpression[units.getDocumentCount()];

					for (int i=0; i<units.getDocumentCount(); ++i) {
						expressions[i] = new QueryExpression("Unit",
								(byte) 8,
								new Value(units.getDocumentLink(i)));

					}

					Query q=new Query();
					q.setDocumentType("Employee");
					q.setAccessControl(false);
					q.add(new QueryExpression(false, expressions));
					// Same reduction as the single-unit case, against the combined condition over
					// all units.
					employees.shrinkTo(application.performQuery(q));
					evaluate(employees, begin, end, costCenters);
				}
			}
		}

		// Returns true whatever the number of employees or rows written.
		return true;
	}

	/**
	 * Writes one worksheet per employee that has at least one matching absence; row positions
	 * restart at 1 for each employee.
	 */
	private void evaluate(final CollectionDocument employees,
			final DateTime begin, final DateTime end,
			final ValueList costCenters) {

		// Sorting decides the order in which sheets are created, though format re-sorts sheet
		// names for output.
		employees.sort(application.getDescriptiveSorting());

		for (int i=0; i<employees.getDocumentCount(); ++i) {

			DocumentLink employeeLink = employees.getDocumentLink(i);
			// Access control is off for loading, so readability is checked by hand: documents with
			// getAccess() below 2 are skipped silently.
			employeeLink.setAccessControl(false);

			Document employee = null;
			Employee empUtil = null;
			// A failure while loading or wrapping the employee is passed to handleException and
			// only that employee is skipped.
			try {
				employee = application.getDocument(employeeLink);
				if (employee.getAccess() < 2)
					continue;
				empUtil = new Employee( employee );
			} catch (Exception ex) {
				application.handleException(ex);
				continue;
			}

			// An empty cost-center list means no filtering; otherwise the employee's CostCenter
			// value must be in the list.
			if (employee != null && costCenters.size() > 0 && ! costCenters.contains(employee.getValue("CostCenter")))
				continue;

			int row = 1;

			DateTime   endInclusive = new DateTime(end);
			// Moves the balance date one day past the selected end, so the balances include bookings
			// made on the end day itself.
			endInclusive.add(java.util.Calendar.DATE,1);

			// The three balances are computed once per employee at endInclusive, before the
			// absence query, and are computed even if no sheet is written.
			double overTime = calculateOverTime(endInclusive,employee);
			double flexTime = calculateFlexTime(endInclusive,employee);
			double remainingVacation = calculateHoliday(endInclusive,employee);

			Query wtQuery=new Query();

			wtQuery.setSpecialProperty("SQL_LoadAll",new Value(true));

			wtQuery.setDocumentType("WorkingTime");
			wtQuery.setAccessControl(false);
			// Ascending date order is required, because yearly subtotals are flushed whenever a
			// row's year differs from the previous row's year.
			wtQuery.sort("Date",true);

			// Excluding present, planned present and every preliminary type leaves only final
			// absence bookings.
			wtQuery.add(Query.exp("Presence","!=",new Value(WorkingTimeType.PRESENT.toString())));
			wtQuery.add(Query.exp("Presence","!=",new Value(WorkingTimeType.PRESENT_PLANNED.toString())));

			List preliminaryAbsences = WorkingTimeType.getAllPreliminary();
			Iterator iterator = preliminaryAbsences.iterator();

			while(iterator.hasNext()){
				WorkingTimeType type = (WorkingTimeType)iterator.next();
				wtQuery.add(Query.exp("Presence","!=",new Value(type.toString())));
			}

			if (begin != null)
				wtQuery.add(Query.exp("Date",">=",new Value(begin)));

			if (end != null)
				wtQuery.add(Query.exp("Date","<=",new Value(end)));

			wtQuery.add(Query.exp("Employee","=",new Value(employeeLink)));

			CollectionDocument wts=application.performQuery(wtQuery);
			DateTime currentDate = null;

			// All four maps are keyed by absence name. The yearly maps are reset at each year
			// change, and the total maps accumulate over all years. Time and Pd maps are always
			// written together, so a key in one is present in its partner, which the summary loops
			// depend on when unboxing.
			Map absencesYearlyMap = new HashMap();
			Map absencesTotalMap = new HashMap();
			Map absencesYearlyPdMap = new HashMap();
			Map absencesTotalPdMap = new HashMap();

			Calendar calendar = empUtil.getCalendar();

			for (int j=0;j<wts.getDocumentCount();++j){

				// The sheet is created only on the first absence row, so employees without
				// absences get no worksheet.
				if(j == 0){

					String sheetName = employee.getDisplayName(false);

					SpreadSheet sheet = spreadSheet;
					sheet.setWorksheetProperty("BORDER","1");
					sheet.selectWorksheet(sheetName);

					addColumns(sheetName);
					generateColumnHeaders();

					// Header layout: the name goes on row 1, overtime on row 3, flex time on row 4
					// and remaining vacation on row 5. The first absence row is 7 (1+2+1+1+2).
					setFieldValue("Employee",row,application.getCaption(employeeLink,false));
					row+=2;
					setFieldValue("Employee",row,application.getCaption("Chart","Total Overtime"));
					setFieldValue("Time",row,overTime);
					row++;
					setFieldValue("Employee",row,application.getCaption("Chart","Total FlexibleTime"));
					setFieldValue("Time",row,flexTime);
					row++;
					setFieldValue("Employee",row,application.getCaption("Chart","Remaining vacation"));
					setFieldValue("Time[Pd]",row,remainingVacation);
					row+=2;
				}

				// The fallback chain keeps the divisor positive: estimated working time for the
				// date, then the calendar's daily hours, then 8. If the estimate throws, the
				// initial 8 remains.
				double plannedHours=8;

				Document wt = wts.getDocument(j);

				// How much should have been worked?
				DateTime date = wt.dateTimeValue("Date");
				try {
					plannedHours = empUtil.getEstimatedWorkingTime(date);
				}
				catch(DatastoreException ex) {
					application.handleException(ex);
				}
				if(plannedHours <= 0.0 && calendar != null )
					plannedHours = calendar.getWorkingHoursDay();
				if(plannedHours <= 0.0)
					plannedHours = 8;

                // Summary each year

				if(currentDate != null && ( currentDate.get(java.util.Calendar.YEAR) != date.get(java.util.Calendar.YEAR))){

					Iterator iterator1 = absencesYearlyMap.keySet().iterator();

					while(iterator1.hasNext()){

						String absenceName = (String)iterator1.next();
						double sumTime =  ((Double)absencesYearlyMap.get(absenceName)).doubleValue();
						double sumTimePd =  ((Double)absencesYearlyPdMap.get(absenceName)).doubleValue();

						setFieldValue("Employee",row,application.getCaption(employeeLink,false));
						setFieldValue("Date",row,application.getCaption("Chart","Total")+ " " + currentDate.get(java.util.Calendar.YEAR));
						setFieldValue("Absence",row,application.getCaption("Value.Presence",absenceName));
						setFieldValue("Time",row,sumTime);
						setFieldValue("Time[Pd]",row,sumTimePd);

						row++;
					}

					row++;
					absencesYearlyMap = new HashMap();
					absencesYearlyPdMap = new HashMap();
					currentDate = date;
				} else
					currentDate = date;

				// A Mode value of "1" prefixes the absence caption with the half-day caption.
				String mode="";
				String halfDayCaption = "";
				if(!wt.getValue("Mode").isNull()){
					mode = wt.stringValue("Mode");
					if(mode.equals("1"))
						halfDayCaption = application.getCaption("Document","HalfDay") + " ";
				}

				// When isWorkingDay returns 1, the planned hours are doubled and the half-day
				// caption is used, so 4 h against 8 planned gives 0.25 instead of 0.5 days.
				// currentDate equals this row's date at this point.
				if( calendar != null && calendar.isWorkingDay(projectile,employee, currentDate ) == 1) {
					plannedHours*=2;
					halfDayCaption = application.getCaption("Document","HalfDay") + " ";
				}

				double time = wt.doubleValue("Duration");
				// Duration divided by planned hours gives person-days, e.g. 8 h against 8 planned
				// gives 1.0.
				double timePd = time/plannedHours;

				setFieldValue("Employee",row,application.getCaption(employeeLink,false));
				setFieldValue("Date",row,wt.dateTimeValue("Date").getDateString());
				setFieldValue("Absence",row,halfDayCaption + application.getCaption("Value.Presence",wt.stringValue("Presence")));
				setFieldValue("Time",row,time);
				setFieldValue("Time[Pd]",row,timePd);

				// The row shows the stored Presence caption, but sums are keyed after renaming
				// "Krankheit" to "Sickness", so both spellings add up under one key.
				String absenceName = wt.stringValue("Presence");

				if(absenceName.equals("Krankheit"))
					absenceName = "Sickness";

				// Read-add-write: a key not yet present starts from 0.
				double absenceSumYearly = 0;
				double absenceSumYearlyPd = 0;
				double absenceSumTotal = 0;
				double absenceSumTotalPd = 0;

				// Already booked ?
				if(absencesYearlyMap.containsKey(absenceName))
					absenceSumYearly = ((Double)absencesYearlyMap.get(absenceName)).doubleValue();

				if(absencesYearlyPdMap.containsKey(absenceName))
					absenceSumYearlyPd = ((Double)absencesYearlyPdMap.get(absenceName)).doubleValue();

				if(absencesTotalMap.containsKey(absenceName))
					absenceSumTotal = ((Double)absencesTotalMap.get(absenceName)).doubleValue();

				if(absencesTotalPdMap.containsKey(absenceName))
					absenceSumTotalPd = ((Double)absencesTotalPdMap.get(absenceName)).doubleValue();

				// add the new absence time
				absenceSumYearly += time;
				absenceSumYearlyPd += timePd;
				absenceSumTotal += time;
				absenceSumTotalPd += timePd;

				absencesYearlyMap.put(absenceName, new Double(absenceSumYearly));
				absencesYearlyPdMap.put(absenceName, new Double(absenceSumYearlyPd));
				absencesTotalMap.put(absenceName, new Double(absenceSumTotal));
				absencesTotalPdMap.put(absenceName, new Double(absenceSumTotalPd));

				row++;
			}

			// Output the last year summary
			Iterator iterator1 = absencesYearlyMap.keySet().iterator();

			while(iterator1.hasNext()){

				String absenceName = (String)iterator1.next();
				double sumTime =  ((Double)absencesYearlyMap.get(absenceName)).doubleValue();
				double sumTimePd =  ((Double)absencesYearlyPdMap.get(absenceName)).doubleValue();

				setFieldValue("Employee",row,application.getCaption(employeeLink,false));
				setFieldValue("Date",row,application.getCaption("Chart","Total")+ " " + currentDate.get(java.util.Calendar.YEAR));
				setFieldValue("Absence",row,application.getCaption("Value.Presence",absenceName));
				setFieldValue("Time",row,sumTime);
				setFieldValue("Time[Pd]",row,sumTimePd);

				row++;
			}

			// Output the total summary
			Iterator iterator2 = absencesTotalMap.keySet().iterator();

			while(iterator2.hasNext()){

				String absenceName = (String)iterator2.next();
				double sumTime =  ((Double)absencesTotalMap.get(absenceName)).doubleValue();
				double sumTimePd =  ((Double)absencesTotalPdMap.get(absenceName)).doubleValue();

				setFieldValue("Employee",row,application.getCaption(employeeLink,false));
				Cell c = new Cell(application.getCaption("Chart","Total"));
				c.setProperty("FONT.STYLE","BOLD");
				setFieldValue("Date",row,c);
				setFieldValue("Absence",row,application.getCaption("Value.Presence",absenceName));
				setFieldValue("Time",row,sumTime);
				setFieldValue("Time[Pd]",row,sumTimePd);

				row++;
			}
		}
	}

	/**
	 * Calculates the employee's overtime.
	 * Only for union.
	 * @param date Date of "today"
	 * @param employee Employee document
	 * @return Number of overtime hours
	 */
	protected double calculateOverTime(DateTime date, Document employee) {

		// Starts from the stored OvertimeTopical. It is zeroed when the contract check fails at
		// DateEntryOvertime (or at date if that is unset), when the entry date is on or after
		// date, or when the check fails at date. Otherwise each returned change's Amount is added:
		// stored 10 with changes 2 and -1.5 gives 10.5.
		double time = 0;

		try {
			Employee employeeUtil = new Employee(employee);

			// get time (db fetch)
			time = employee.doubleValue("OvertimeTopical");

			// check date for start of contract
			if(employee.dateTimeValue("DateEntryOvertime") != null) {
				if(!employeeUtil.isUnionContract(employee.dateTimeValue("DateEntryOvertime")))
					time = 0;
			}
			else if(!employeeUtil.isUnionContract(date))
				time = 0;

			// a booking on or after the date voids the stored value
			if(employee.dateTimeValue("DateEntryOvertime") != null){

				DateTime lastBooking = employee.dateTimeValue("DateEntryOvertime");

				if(lastBooking.compare(date) >= 0)
					time = 0;
			}

			if(!employeeUtil.isUnionContract(date))
				time = 0;
			else {
				try{
					// An InvalidDateException keeps whatever sum had been reached, and a
					// DatastoreException is logged and the current value returned.
					Vector taChanges = employeeUtil.calculateOvertime(date, true);
					int  i = 0;
					for (i=0; i< taChanges.size();i++)
						time += ((Document)taChanges.elementAt(i)).doubleValue("Amount");
				}
				catch(InvalidDateException ex){
					// Ignore exception; keep the time computed so far.
				}
			}
		}
		catch(DatastoreException ex) {
			application.log(ex);
		}

		return time;
	}

	/**
	 * Calculates the employee's flex time.
	 * Only for union.
	 * @param date Date of "today"
	 * @param employee Employee document
	 * @return Number of flex time hours
	 */
	protected double calculateFlexTime(DateTime date, Document employee) {

		// Same rules as calculateOverTime, applied to FlexibleTime, DateEntryFlexibleTime and
		// calculateFlexibleTime. A null date returns the stored value without adjustments.
		double time = employee.doubleValue("FlexibleTime");
		if(date == null || employee == null)
			return time;

		try {
			Employee employeeUtil = new Employee(employee);

			// check date for start of contract
			if(employee.dateTimeValue("DateEntryFlexibleTime") != null) {
				if(!employeeUtil.isUnionContract(employee.dateTimeValue("DateEntryFlexibleTime")))
					time = 0;
			}
			else if(!employeeUtil.isUnionContract(date))
				time = 0;

			// a booking on or after the date voids the stored value
			if(employee.dateTimeValue("DateEntryFlexibleTime") != null){
				DateTime lastBooking = employee.dateTimeValue("DateEntryFlexibleTime");
				if(lastBooking.compare(date) >= 0)
					time = 0;
			}

			if(!employeeUtil.isUnionContract(date))
				time = 0;
			else {
				try{
					Vector taChanges = employeeUtil.calculateFlexibleTime(date, true);
					int  i = 0;
					for (i=0; i< taChanges.size();i++)
						time += ((Document)taChanges.elementAt(i)).doubleValue("Amount");
				}
				catch(InvalidDateException ex){
					// Ignore exception; keep the time computed so far.
				}
			}
		}
		catch(DatastoreException ex) {
			application.log(ex);
		}

		return time;
	}

	/**
	 * Calculates the employees's holiday.
	 * @param date Date of "today"
	 * @param employee Employee document
	 * @return Number of holidays
	 */
	protected double calculateHoliday(DateTime date, Document employee) {

		// Unlike the other balances, there is no stored starting value and no contract check; the
		// result is only the sum of the Amount values of the returned holiday changes.
		double time = 0;

		try {
			Employee employeeUtil = new Employee(employee);

			time = 0;

			try {
				Vector taChanges = employeeUtil.calculateHoliday(date, true);
				int i = 0;
				for(i=0; i<taChanges.size(); i++) {
					time += ((Document)taChanges.elementAt(i)).doubleValue("Amount");
				}
			}
			catch(InvalidDateException ex) {
				// Don't handle this exception.
				// Keep the time computed so far.
			}
		}
		catch(DatastoreException ex) {
			application.log(ex);
		}

		return time;
	}

    /** Produce output.
	 */
	public void format(final DocumentWriter output) {

		// Emits a bold title, then every worksheet except "default" and "message", sorted by the
		// application's Sorting comparator, then the parameter info.
		SpreadSheet sheet = spreadSheet;

		Text title=new Text(getTitle());
		title.setBold(true);
		output.add(title);
		output.add(new DocumentWriter.Space());

		// Put the worksheet names in a list:

		ValueList sortedList = new ValueListImpl(application);

		// Sheet names are copied into a ValueList so they can be sorted independently of the
		// sheets' creation order.
		for (int i=0; i<sheet.getWorksheetCount(); ++i) {
			String name = sheet.getWorksheetName(i);
			if (!name.equals("default") && !name.equals("message")) {
				sortedList.add(new Value(name));
			}
		}

		// Sort the list.

		Sorting s = new Sorting(application);
		sortedList.sort(s.getComparator(application));

		// Display the worksheets in sorted order.

		for (int i=0; i<sortedList.size(); ++i) {

			String name = sortedList.get(i).stringValue();
			ChartUtils.addWorksheet(this, output, null, name);

			// Page breaks go only between sheets: 3 sheets get breaks after the first and second.
			if (i < sortedList.size() - 1) {
				output.add(new DocumentWriter.PageBreak());
			}
		}

		ChartUtils.addDefaultParameterInfo(this, output);
	}

	/**
	 * Registers this chart weaver.
	 */
	@Override
	public void registerChart() {
		// Registers this class under "EmployeeChart" with the key "PerformAbsenceOverviewYearly".
		ChartRegistry.registerChart("EmployeeChart",
				"PerformAbsenceOverviewYearly",
				this.getClass());
	}
}
