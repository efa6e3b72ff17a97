/*
 * Builds an assessment report of tracked time grouped by customer, project and job, laid out as
 * two worksheets, "Customer" and "Detail". evaluate loads the time trackings, either from the
 * filtered input or from a query over all of them, and sorts them by ascending date.
 * sortTimeTrackings then files each one as a TimeEntry into nested Hashtables: customerTable goes
 * from customer to project to job to entries, and timeTable goes from date to customer to project
 * to job to entries. createSpreadSheet walks customerTable twice, writing job rows and subtotals
 * to the Customer sheet and one row per entry to the Detail sheet; createSums then appends the
 * Detail totals. The tables and caches are fields that evaluate fills, so evaluate must run before
 * any method that reads them.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.Job;
import de.norvovex.util.DurationFormat;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class AssessmentChart_ProjectDetail_Customerwise extends AbstractProjectileChart{

	/**
	 * Key used in timeTable's nested maps instead of a DocumentLink when a time tracking has no
	 * customer or no project; addDateCustomer and addDateCustomerProject read this bucket last,
	 * after the link keys.
	 */
	protected static final String system="System";

	/**
	 * Customer DocumentLink to a Hashtable of project DocumentLink to a Hashtable of job
	 * DocumentLink to a Vector of TimeEntry, filled by sortTimeTrackings; only entries whose
	 * customer document was loaded are added here.
	 */
	protected Hashtable customerTable;
	/**
	 * evaluate resets this field, while sortTimeTrackings and createSpreadSheet work with local
	 * variables of the same name that hold one customer's project map.
	 */
	protected Hashtable projectTable;
	/**
	 * Date string to a Hashtable keyed by customer link or system, then project link or system,
	 * then job link or system, ending in a Vector of TimeEntry; the addDate methods walk one
	 * date's part of it.
	 */
	protected Hashtable timeTable;
	/**
	 * Job key (the first key of a time tracking's Job link) to the loaded job Document, so each
	 * found job is queried only once per evaluate.
	 */
	protected Hashtable jobCache;
	/**
	 * Job link's toString to the employee caption; jobs that have no employee are not cached.
	 */
	protected Hashtable employeeCache;
	/**
	 * Set of job links already counted by getAssessed; only clearAssessedTimes creates it, so that
	 * method must run first.
	 */
	protected Hashtable assessedTimes;

	/**
	 * Customer link to the text shown in the Customer column; evaluate does not reset it, so it
	 * lasts as long as this chart instance.
	 */
	protected Hashtable customerDescriptions;

	/**
	 * Set from the ShowEstimatedTimes parameter; it decides whether both sheets get an Estimated
	 * Time column, so every write to that column checks it.
	 */
	private boolean showEstimatedTimes = false;

	/**
	 * Start and End parameters, passed to Job.getEstimatedWorkingTime for each entry's estimate.
	 */
	private DateTime introBegin = null;
	private DateTime introEnd = null;

	/**
	 * Default constructor
	 */
	public AssessmentChart_ProjectDetail_Customerwise() {

	}

	/**
	 * Constructor
	 *
	 * @param application
	 */
	public AssessmentChart_ProjectDetail_Customerwise(Application application) {
		// Only this constructor creates customerDescriptions, which getCustomerDescription reads.
		super(application, "AssessmentChart_ProjectDetail_Customerwise");
		customerDescriptions = new Hashtable();
	}

	/**
	 * Columns are numbered by x in order, so Estimated Time, when shown, comes before Duration and
	 * moves the later columns by one. Example: on Detail, Duration is column 7 with estimates
	 * shown and column 6 without them. Detail also has Employee, Note and Date columns that the
	 * Customer sheet lacks.
	 */
	protected void addColumns() {
		DurationFormat durationFormat = application.getComponentOfType(DurationFormat.class);

		int x = 0;
		addColumn("Detail", x++, "Customer", new TemplateBasedValueFormat());
		addColumn("Detail", x++, "Project", new TemplateBasedValueFormat());
		addColumn("Detail", x++, "Job", new TemplateBasedValueFormat());
		addColumn("Detail", x++, "Employee", new TemplateBasedValueFormat());
		addColumn("Detail", x++, "Note", new TemplateBasedValueFormat());
		addColumn("Detail", x++, "Date", new TemplateBasedValueFormat());
		if (showEstimatedTimes) {
			addColumn("Detail", x++, "Estimated Time", durationFormat);
		}
		addColumn("Detail", x++, "Duration", durationFormat);
		addColumn("Detail", x++, "Assessable Time", durationFormat);
		// Column numbering starts again at 0 for the second worksheet.
		x = 0;

		addColumn("Customer", x++, "Customer", new TemplateBasedValueFormat());
		addColumn("Customer", x++, "Project", new TemplateBasedValueFormat());
		addColumn("Customer", x++, "Job", new TemplateBasedValueFormat());
		if (showEstimatedTimes) {
			addColumn("Customer", x++, "Estimated Time", durationFormat);
		}
		addColumn("Customer", x++, "Duration", durationFormat);
		addColumn("Customer", x++, "Assessable Time", durationFormat);
	}

	public boolean evaluate(Document parameters, ChartResult result) {
		// The filter takes its setup from the AssessmentChart_ProjectDetail.xml config and returns
		// collections by name; the "Customer" collection, when present, limits which customers are
		// reported.
		ChartInputDataFilter filter = new ChartInputDataFilter(application, new AssessmentChart_ProjectDetail_Filter(
				application), application.fullname("./config/charts/AssessmentChart_ProjectDetail.xml"));
		Map<String, CollectionDocument> data = filter.getSourceData(parameters);

		// Kept in fields because sortTimeTrackings uses them for every entry's estimate.
		introBegin = parameters.dateValue("Start");
		introEnd = parameters.dateValue("End");

		boolean topProjectsOnly = false;

		if (parameters.hasValue("TopProjectsOnly")) {
			topProjectsOnly = parameters.booleanValue("TopProjectsOnly");
		}

		if (parameters.hasValue("ShowEstimatedTimes")) {
			showEstimatedTimes = parameters.booleanValue("ShowEstimatedTimes");
		}

		// Must come after ShowEstimatedTimes is read, since that flag changes the column set.
		addColumns();

		CollectionDocument timeTrackings = data.get(DocumentType.TIME_TRACKING_DONE);
		CollectionDocument customers = data.get("Customer");

		// Without filtered time trackings, every TIME_TRACKING document is loaded. In both
		// branches the list ends up in ascending Date order, which the first and last picks below
		// depend on.
		if (timeTrackings == null) {
			Query q = new Query();
			q.setDocumentType(DocumentType.TIME_TRACKING);
			q.setSpecialProperty("SQL_LoadAll", new Value(true));
			Sorting sorting = new Sorting(application);
			sorting.sort("Date", true); // ascending
			q.setSorting(sorting);

			timeTrackings = application.performQuery(q);
		} else {
			Sorting sorting = new Sorting(application);
			sorting.sort("Date", true); // ascending
			timeTrackings.sort(sorting.getComparator(application));
		}

		// New tables for each evaluate keep a second run on the same instance from mixing results;
		// customerDescriptions and assessedTimes are not reset here.
		customerTable = new Hashtable();
		projectTable = new Hashtable();
		timeTable = new Hashtable();
		jobCache = new Hashtable();
		employeeCache = new Hashtable();
		sortTimeTrackings(timeTrackings, customers, topProjectsOnly);

		// With the ascending sort, the first and last documents give the earliest and latest Date;
		// both stay null when the list is empty.
		DateTime begin = null;
		DateTime end = null;
		if (timeTrackings.getDocumentCount() != 0) {
			begin = timeTrackings.getDocument(0).dateTimeValue("Date");
			end = timeTrackings.getDocument(timeTrackings.getDocumentCount() - 1).dateTimeValue("Date");
		}

		createSpreadSheet(begin, end);
		createSums();

		return true;
	}

	/**
	 * hasSumFields is passed through each ChartUtils.createSum call on the Detail sheet; when it
	 * comes back true, the Total caption goes into the Customer column of the sheet's last row
	 * (getMaxY).
	 */
	protected void createSums() {
		boolean hasSumFields = false;

		spreadSheet.selectWorksheet("Detail");
		hasSumFields = ChartUtils.createSum(this, "Duration", hasSumFields);
		hasSumFields = ChartUtils.createSum(this, "Assessable Time", hasSumFields);
		if (showEstimatedTimes) {
			hasSumFields = ChartUtils.createSum(this, "Estimated Time", hasSumFields);
		}

		if (hasSumFields) {
			setFieldValue("Customer", spreadSheet.getMaxY(), application.getCaption("Chart", "Total"));
		}
		hasSumFields = false;
	}

	/**
	 * Fills the Customer sheet first, then the Detail sheet, starting at row 1 after
	 * generateColumnHeaders. Hashtable key order is arbitrary, so both passes copy the keys into
	 * ValueLists and sort them: customers by ContactNumber, projects by Project and jobs by Job.
	 */
	protected void createSpreadSheet(DateTime begin, DateTime end) {
		spreadSheet.selectWorksheet("Customer");
		generateColumnHeaders();

		int row = 1;
		double totalTime = 0;
		double totalAssessableTime = 0;
		double totalEstimatedTime = 0;

		// Keys are customer DocumentLinks, wrapped in Values so the ValueList can sort them with
		// the ContactNumber comparator.
		Enumeration customerNames = customerTable.keys();
		ValueList customers = new ValueListImpl(application);
		Sorting sorting = new Sorting(application);
		sorting.sort("ContactNumber", true);

		while (customerNames.hasMoreElements()) {
			DocumentLink customerName = (DocumentLink) customerNames.nextElement();
			customers.add(new Value(customerName));
		}

		customers.sort(sorting.getComparator(application));

		for (int i = 0; i < customers.size(); i++) {
			DocumentLink customer = customers.get(i).documentLinkValue();

			double totalTimeCustomer = 0;
			double totalAssessableTimeCustomer = 0;
			double totalEstimatedTimeCustomer = 0;
			Hashtable projectTable = (Hashtable) customerTable.get(customer);
			Enumeration projectNames = projectTable.keys();

			ValueList projects = new ValueListImpl(application);
			Sorting projectSorting = new Sorting(application);
			projectSorting.sort("Project", true);

			while (projectNames.hasMoreElements()) {
				DocumentLink project = (DocumentLink) projectNames.nextElement();
				projects.add(new Value(project));
			}

			projects.sort(projectSorting.getComparator(application));

			for (int j = 0; j < projects.size(); j++) {
				DocumentLink project = projects.get(j).documentLinkValue();

				double totalTimeProject = 0;
				double totalAssessableTimeProject = 0;
				double totalEstimatedTimeProject = 0;
				Hashtable jobTable = (Hashtable) projectTable.get(project);
				Enumeration jobNames = jobTable.keys();

				ValueList jobs = new ValueListImpl(application);
				Sorting jobSorting = new Sorting(application);
				jobSorting.sort("Job", true);

				while (jobNames.hasMoreElements()) {
					DocumentLink job = (DocumentLink) jobNames.nextElement();
					jobs.add(new Value(job));
				}

				jobs.sort(jobSorting.getComparator(application));

				for (int k = 0; k < jobs.size(); k++) {
					DocumentLink job = jobs.get(k).documentLinkValue();

					double time = 0;
					double assessableTime = 0;
					double estimatedTime = 0;
					Vector elements = (Vector) jobTable.get(job);
					String employeeName = getEmployeeName(job);
					// Duration and Assessable Time are summed over all entries of the job, giving
					// one Customer-sheet row per job.
					for (int l = 0; l < elements.size(); l++) {
						TimeEntry entry = (TimeEntry) elements.elementAt(l);
						time += entry.time;
						assessableTime += entry.assessableTime;
						estimatedTime = entry.estimatedTime;
					}

					setFieldValue("Job", row, application.getCaption(job, false));
					setFieldValue("Employee", row, employeeName);
					setFieldValue("Project", row, application.getCaption(project, false));
					setFieldValue("Customer", row, getCustomerDescription(customer));
					setFieldValue("Duration", row, time);
					setFieldValue("Assessable Time", row, assessableTime);
					if (showEstimatedTimes) {
						setFieldValue("Estimated Time", row, estimatedTime);
					}
					
					row++;

					// Each job's figures are added to three running totals: project, customer and
					// grand total.
					totalAssessableTime += assessableTime;
					totalAssessableTimeCustomer += assessableTime;
					totalAssessableTimeProject += assessableTime;

					totalEstimatedTime += estimatedTime;
					totalEstimatedTimeProject += estimatedTime;
					totalEstimatedTimeCustomer += estimatedTime;

					totalTime += time;
					totalTimeCustomer += time;
					totalTimeProject += time;
				}
				// Project subtotal row; row then advances twice, leaving one blank row before the
				// next project. Example: jobs on rows 1 and 2, subtotal on row 3, next project's
				// first job on row 5.
				setFieldValue("Customer", row, getCustomerDescription(customer));
				setFieldValue("Project", row, application.getCaption(project, false));
				setFieldValue("Job", row, application.getCaption("Chart", "Sum for jobs of") + " "
						+ application.getCaption(project, false));
				setFieldValue("Duration", row, totalTimeProject);
				setFieldValue("Assessable Time", row, totalAssessableTimeProject);
				if (showEstimatedTimes) {
					setFieldValue("Estimated Time", row, totalEstimatedTimeProject);
				}
				row++;
				row++;

			}

			// Customer subtotal row, followed by two blank rows before the next customer.
			setFieldValue("Customer", row, getCustomerDescription(customer));
			setFieldValue("Project", row, application.getCaption("Chart", "Sum for projects of") + " "
					+ getCustomerDescription(customer));
			setFieldValue("Duration", row, totalTimeCustomer);
			setFieldValue("Assessable Time", row, totalAssessableTimeCustomer);
			if (showEstimatedTimes) {
				setFieldValue("Estimated Time", row, totalEstimatedTimeCustomer);
			}
			row++;
			row++;
			row++;

		}
		// Grand total row on the Customer sheet, after all customers.
		setFieldValue("Customer", row, application.getCaption("Chart", "Total"));
		setFieldValue("Duration", row, totalTime);
		setFieldValue("Assessable Time", row, totalAssessableTime);
		if (showEstimatedTimes) {
			setFieldValue("Estimated Time", row, totalEstimatedTime);
		}
		row++;
		// The Detail pass repeats the same sorted walk but writes one row per TimeEntry and no
		// subtotals; within a job the entries keep the ascending date order in which
		// sortTimeTrackings appended them.
		spreadSheet.selectWorksheet("Detail");
		generateColumnHeaders();

		row = 1;

		for (int i = 0; i < customers.size(); i++) {
			DocumentLink customer = customers.get(i).documentLinkValue();

			Hashtable projectTable = (Hashtable) customerTable.get(customer);
			Enumeration projectNames = projectTable.keys();

			ValueList projects = new ValueListImpl(application);
			Sorting projectSorting = new Sorting(application);
			projectSorting.sort("Project", true);

			while (projectNames.hasMoreElements()) {
				DocumentLink project = (DocumentLink) projectNames.nextElement();
				projects.add(new Value(project));
			}

			projects.sort(projectSorting.getComparator(application));

			for (int j = 0; j < projects.size(); j++) {
				DocumentLink project = projects.get(j).documentLinkValue();
				Hashtable jobTable = (Hashtable) projectTable.get(project);
				Enumeration jobNames = jobTable.keys();

				ValueList jobs = new ValueListImpl(application);
				Sorting jobSorting = new Sorting(application);
				jobSorting.sort("Job", true);

				while (jobNames.hasMoreElements()) {
					DocumentLink job = (DocumentLink) jobNames.nextElement();
					jobs.add(new Value(job));
				}

				jobs.sort(jobSorting.getComparator(application));

				for (int k = 0; k < jobs.size(); k++) {
					DocumentLink job = jobs.get(k).documentLinkValue();

					Vector elements = (Vector) jobTable.get(job);
					String employeeName = getEmployeeName(job);

					for (int l = 0; l < elements.size(); l++) {
						TimeEntry entry = (TimeEntry) elements.elementAt(l);

						setFieldValue("Job", row, application.getCaption(job, false));
						setFieldValue("Employee", row, employeeName);
						setFieldValue("Project", row, application.getCaption(project, false));
						setFieldValue("Customer", row, getCustomerDescription(customer));
						setFieldValue("Duration", row, entry.time);
						setFieldValue("Assessable Time", row, entry.assessableTime);
						setFieldValue("Date", row, entry.date.getDateString());
						setFieldValue("Note", row, entry.note);
						// The job's estimate goes only on its first entry row, so the column
						// carries each job's estimate once even when the job has several entries.
						if (showEstimatedTimes && l == 0) {
							setFieldValue("Estimated Time", row, entry.estimatedTime);
						}
						row++;
					}
				}
			}
		}
	}

	/**
	 * Starts a new empty set for getAssessed, so job billed times can be counted again.
	 */
	protected void clearAssessedTimes() {
		assessedTimes = new Hashtable();
	}

	/**
	 * Returns a job's BilledTime only the first time that job is seen after clearAssessedTimes,
	 * and 0.0 for later calls or a null job. Example: two calls for a job with BilledTime 5 return
	 * 5, then 0.
	 */
	protected double getAssessed(Document job) {
		if (job == null) {
			return 0.0;
		}

		DocumentLink jobLink = new DocumentLink(job);

		if (assessedTimes.get(jobLink) != null) {
			return 0.0;
		}

		assessedTimes.put(jobLink, new Boolean(true));

		return job.doubleValue("BilledTime");
	}

	/**
	 * Writes one date's customer map from timeTable: the project-link buckets first, then the
	 * system bucket for time without a project. Non-link keys are left out of the collection, and
	 * a null map writes nothing.
	 */
	protected void addDateCustomer(SpreadSheet s, DateTime actual, Hashtable customerData) {
		if (customerData == null) {
			return;
		}

		Enumeration projects = customerData.keys();
		ValueList collection = new ValueListImpl(application);

		Sorting sorting = new Sorting(application);
		collection.sort(sorting.getComparator(application));

		while (projects.hasMoreElements()) {
			Object object = projects.nextElement();

			if (object instanceof DocumentLink) {
				try {
					collection.add(new Value((DocumentLink) object));
				} catch (Exception ex) {
					// ignored
				}

			}
		}

		for (int i = 0; i < collection.size(); i++) {
			addDateCustomerProject(s, actual, (Hashtable) customerData.get(collection.get(i).documentLinkValue()));
		}

		// Time without a project is stored under the system key, so it is written after every
		// linked project.
		addDateCustomerProject(s, actual, (Hashtable) customerData.get(system));

	}

	/**
	 * Same walk one level down: the job-link buckets of a project, then the system bucket.
	 */
	protected void addDateCustomerProject(SpreadSheet s, DateTime actual, Hashtable projectData) {
		if (projectData == null) {
			return;
		}

		Enumeration jobs = projectData.keys();
		ValueList collection = new ValueListImpl(application);

		Sorting sorting = new Sorting(application);
		collection.sort(sorting.getComparator(application));

		while (jobs.hasMoreElements()) {
			Object object = jobs.nextElement();

			if (object instanceof DocumentLink) {
				try {
					collection.add(new Value((DocumentLink) object));
				} catch (Exception ex) {
					// ignored
				}

			}
		}

		for (int i = 0; i < collection.size(); i++) {
			addDateCustomerProjectJob(s, actual, (Vector) projectData.get(collection.get(i).documentLinkValue()));
		}

		addDateCustomerProjectJob(s, actual, (Vector) projectData.get(system));
	}

	/**
	 * Appends one row per entry after the current last row of s (getMaxY() + 1), using actualDay
	 * as the Date; a null customer, project, job or employee leaves its column empty. Unlike the
	 * Detail pass, every row here gets the estimate.
	 */
	protected void addDateCustomerProjectJob(SpreadSheet s, DateTime actualDay, Vector projectData) {

		if (projectData == null) {
			return;
		}

		int y = s.getMaxY() + 1;

		for (int i = 0; i < projectData.size(); i++) {
			TimeEntry entry = (TimeEntry) projectData.elementAt(i);

			setFieldValue("Date", y, actualDay.getDateString());

			if (entry.customer != null) {
				setFieldValue("Customer", y, entry.customer.getDisplayName(false));
			}

			if (entry.project != null) {
				setFieldValue("Project", y, entry.project.getDisplayName(false));
			}

			if (entry.job != null) {
				setFieldValue("Job", y, entry.job.getDisplayName(false));
			}

			if (entry.employee != null) {
				setFieldValue("Employee", y, entry.employee.getDisplayName(false));
			}

			setFieldValue("Duration", y, entry.time);
			setFieldValue("Assessable Time", y, entry.assessableTime);
			setFieldValue("Note", y, entry.note);

			if (showEstimatedTimes) {
				setFieldValue("Estimated Time", y, entry.estimatedTime);
			}

			y++;
		}
	}

	/**
	 * For each time tracking: load it, find the customer (its own Customer link, or else the one
	 * on the job's project), drop it if the customers filter excludes that customer, then find the
	 * project, job, employee and estimate. The result is one TimeEntry, and the same object is
	 * added to both customerTable and timeTable.
	 */
	protected void sortTimeTrackings(CollectionDocument timeTrackings, CollectionDocument customers,
			boolean topProjectsOnly) {
		for (int i = 0; i < timeTrackings.getDocumentCount(); i++) {
			DocumentLink timeTrackingLink = timeTrackings.getDocumentLink(i);
			Document timeTracking = null;

			try {
				timeTracking = application.getDocument(timeTrackingLink);
			} catch (Exception ex) {
				application.handleException(ex);

			}

			double time = timeTracking.doubleValue("Time");
			double assessableTime = timeTracking.doubleValue("AssessableTime");
			String note = timeTracking.stringValue("Note");
			DocumentLink customerLink = timeTracking.documentLinkValue("Customer");
			Document customer = null;
			
			// getCustomer uses the job's direct project even when topProjectsOnly is set, so the
			// customer comes from that project and not from its root.
			if (customerLink == null) {
				customer = getCustomer(timeTracking);
				customerLink = new DocumentLink(customer);
			} else {
				try {
					customer = application.getDocument(customerLink);
				} catch (Exception ex) {
					application.handleException(ex);
				}
			}

			// skip if the customer does not match
			if (customers != null && !customers.getCollection().contains(new Value(customerLink))) {
				// A null customers collection means there is no filter, so every time tracking is
				// kept.
				continue;
			}

			// With topProjectsOnly, time is grouped under the root of the project hierarchy
			// instead of the job's own project.
			Document project = getProject(timeTracking, topProjectsOnly);

			Document job = getJob(timeTracking);
			Document employee = getEmployee(timeTracking);
			double assessedTime = 0;
			double estimatedTime = 0.0;

			// Estimate for the whole job over introBegin to introEnd; a DatastoreException is
			// reported and leaves the estimate at 0.0.
			try {
				Job jobUtil = new Job(job);
				estimatedTime = jobUtil.getEstimatedWorkingTime(introBegin, introEnd);
			} catch (DatastoreException ex) {
				application.handleException(ex);
			}

			TimeEntry entry = new TimeEntry(customer, project, job, employee, time, assessableTime, estimatedTime,
					assessedTime, note, timeTracking.dateTimeValue("Date"));

			// Only entries with a loaded customer go into customerTable, so both sheets leave out
			// time without a customer, while timeTable still files it under system.
			if (customer != null) {
				DocumentLink jobLink = new DocumentLink(job);
				DocumentLink projectLink = new DocumentLink(project);

				Hashtable projectTable = (Hashtable) customerTable.get(customerLink);
				if (projectTable == null) {
					projectTable = new Hashtable();
					customerTable.put(customerLink, projectTable);
				}

				Hashtable jobTable = (Hashtable) projectTable.get(projectLink);
				if (jobTable == null) {
					jobTable = new Hashtable();
					projectTable.put(projectLink, jobTable);
				}

				Vector customerEntries = (Vector) jobTable.get(jobLink);
				if (customerEntries == null) {
					customerEntries = new Vector();
					jobTable.put(jobLink, customerEntries);
				}

				customerEntries.add(entry);
			}

			// Dates are grouped by the string form of the Date value, so trackings with the same
			// string share one bucket.
			String date = timeTracking.stringValue("Date");
			Hashtable dates = (Hashtable) timeTable.get(date);
			if (dates == null) {
				dates = new Hashtable();
				timeTable.put(date, dates);
			}

			Hashtable customersDate = null;

			if (customer != null) {
				customersDate = (Hashtable) dates.get(customerLink);
				if (customersDate == null) {
					customersDate = new Hashtable();
					dates.put(customerLink, customersDate);
				}
			} else {
				customersDate = (Hashtable) dates.get(system);
				if (customersDate == null) {
					customersDate = new Hashtable();
					dates.put(system, customersDate);
				}
			}

			Hashtable projectsCustomerDate = null;

			if (project != null) {
				DocumentLink projectLink = new DocumentLink(project);

				projectsCustomerDate = (Hashtable) customersDate.get(projectLink);
				if (projectsCustomerDate == null) {
					projectsCustomerDate = new Hashtable();
					customersDate.put(projectLink, projectsCustomerDate);
				}

			} else {
				projectsCustomerDate = (Hashtable) customersDate.get(system);
				if (projectsCustomerDate == null) {
					projectsCustomerDate = new Hashtable();
					customersDate.put(system, projectsCustomerDate);
				}
			}

			// The job level uses the system key whenever project is null, even if a job exists,
			// because this branch tests project and not job.
			Vector jobsProjectCustomerDate = null;

			if (project != null) {
				DocumentLink jobLink = new DocumentLink(job);

				jobsProjectCustomerDate = (Vector) projectsCustomerDate.get(jobLink);
				if (jobsProjectCustomerDate == null) {
					jobsProjectCustomerDate = new Vector();
					projectsCustomerDate.put(jobLink, jobsProjectCustomerDate);
				}

			} else {
				jobsProjectCustomerDate = (Vector) projectsCustomerDate.get(system);
				if (jobsProjectCustomerDate == null) {
					jobsProjectCustomerDate = new Vector();
					projectsCustomerDate.put(system, jobsProjectCustomerDate);
				}
			}

			jobsProjectCustomerDate.add(entry);
		}
	}

	/**
	 * Follows the job to its direct project and loads that project's Customer link; returns null
	 * when there is no project, and a failed load is reported and gives null.
	 */
	protected Document getCustomer(Document timeTracking) {

		Document project = getProject(timeTracking, false);

		if (project == null) {
			return null;
		}

		DocumentLink customerLink = project.documentLinkValue("Customer");
		Document customer = null;

		try {
			customer = application.getDocument(customerLink);
		} catch (Exception ex) {
			application.handleException(ex);
		}

		return customer;
	}

	/**
	 * Goes from the job to its Project link to the project document. With topProjectsOnly it
	 * follows ParentProject links until a project has none; a failed load stops at the last
	 * project that loaded. Example: A with parent B with parent C returns C. Returns null when
	 * there is no job or no Project link.
	 */
	protected Document getProject(Document timeTracking, boolean topProjectsOnly) {
		Document job = getJob(timeTracking);

		if (job == null) {
			application.handleException(new NullPointerException("TimeTracking " + timeTracking + " has no job"));
			return null;
		}

		DocumentLink projectLink = job.documentLinkValue("Project");

		if (projectLink == null) {
			return null;
		}
		Document project = null;

		try {
			project = application.getDocument(projectLink);
		} catch (Exception ex) {
			application.handleException(ex);
		}

		if (topProjectsOnly && project != null) {
			while (project.documentLinkValue("ParentProject") != null) {
				try {
					project = application.getDocument(project.documentLinkValue("ParentProject"));
				} catch (Exception ex) {
					application.handleException(ex);
					break;
				}
			}
		}

		return project;
	}

	/**
	 * Loads the employee linked on the job.
	 */
	protected Document getEmployee(Document timeTracking) {
		// getJob is called again here, but after the first lookup the job comes from jobCache.
		Document job = getJob(timeTracking);

		if (job == null) {
			application.handleException(new NullPointerException("TimeTracking " + timeTracking + " has no job"));
			return null;
		}

		DocumentLink employeeLink = job.documentLinkValue("Employee");

		if (employeeLink == null) {
			return null;
		}

		Document employee = null;

		try {
			employee = application.getDocument(employeeLink);
		} catch (Exception ex) {
			application.handleException(ex);
		}

		return employee;
	}

	/**
	 * Resolves the job from the first key of the time tracking's Job link: it looks in jobCache,
	 * and otherwise queries Job documents whose Job field matches that key. Only found jobs are
	 * cached, so a key with no match runs the query again on every call and returns null.
	 */
	protected Document getJob(Document timeTracking) {
		String jobName = null;

		try {
			jobName = Links.getFirstKey(application, timeTracking.documentLinkValue("Job"));
		} catch (DataNotFoundException ex) {
			application.log(ex);
		}

		Document job = (Document) jobCache.get(jobName);

		if (job == null) {
			Query q = new Query();
			q.setSpecialProperty("SQL_LoadAll", new Value(true));
			q.setDocumentType("Job");
			q.addQueryExpression(new QueryExpression("Job", (byte) 0, new Value(jobName)));

			CollectionDocument allJobs = application.performQuery(q);
			if (allJobs.getDocumentCount() == 0) {
				return null;
			}
			job = allJobs.getDocument(0);
			jobCache.put(jobName, job);
		}

		return job;
	}

	/**
	 * Caches by the link's toString the caption of the job's Employee link. Returns null, and
	 * caches nothing, when the job cannot be loaded or has no employee.
	 */
	protected String getEmployeeName(DocumentLink jobLink) {
		String employeeName = (String) employeeCache.get(jobLink.toString());

		if (employeeName == null) {
			if (jobLink == null) {
				return "";
			}

			Document job = null;

			try {
				job = application.getDocument(jobLink);
			} catch (Exception ex) {
				application.handleException(ex);
			}

			if (job != null && !job.getValue("Employee").isNull()) {
				employeeName = application.getCaption(job.documentLinkValue("Employee"), false);
				employeeCache.put(jobLink.toString(), employeeName);
			}

		}
		return employeeName;
	}

	/**
	 * One time tracking's documents and figures: time and assessableTime come from its Time and
	 * AssessableTime fields, while estimatedTime covers the whole job over the Start to End range.
	 */
	protected class TimeEntry {
		public Document customer;
		public Document project;
		public Document job;
		public Document employee;
		public double time;
		public double assessableTime;
		public double estimatedTime;
		public String note;
		public DateTime date;

		public TimeEntry(Document customer, Document project, Document job, Document employee, double time,
				double assessableTime, double estimatedTime, double assessedTime, String note, DateTime date) {
			this.customer = customer;
			this.project = project;
			this.job = job;
			this.employee = employee;
			this.time = time;
			this.assessableTime = assessableTime;
			this.estimatedTime = estimatedTime;
			this.note = note;
			this.date = date;
		}
	}

	/**
	 * writes the given spreadsheet as html stream into the given printwriter
	 *
	 * @param sheet
	 *            the spreadsheet to generate
	 * @param writer
	 *            the output stream to write into
	 */
	public void createHTML(SpreadSheet sheet, PrintWriter writer) {
		// Writes the Customer sheet first and then Detail, each under a heading and with BORDER
		// set to 1; selectWorksheet leaves Detail as the current worksheet.
		writer.println("<br><b><font size=+1>" + application.getCaption("Chart", "Customer Sums") + "</font></b><br>");

		sheet.selectWorksheet("Customer");
		sheet.setWorksheetProperty("BORDER", "1");
		sheet.createHTML(writer);

		writer.println("<br><b><font size=+1>" + application.getCaption("Chart", "Details") + "</font></b><br>");

		sheet.selectWorksheet("Detail");
		sheet.setWorksheetProperty("BORDER", "1");
		sheet.createHTML(writer);
	}

	protected String getCustomerDescription(DocumentLink link) {

		// Starts from the link's caption. On the first call for a link it loads the customer with
		// access control off and uses its Customer1 field instead. The result is cached even when
		// loading fails, so a failing customer is not loaded again.
		String customerDescription = application.getCaption(link, false);
		if (customerDescriptions.containsKey(link)) {
			customerDescription = (String) customerDescriptions.get(link);
		} else {
			Document customerDoc = null;
			try {
				link.setAccessControl(false);
				customerDoc = application.getDocument(link);
			} catch (DataNotFoundException ex) {
				application.handleException(ex);
			} catch (AccessException ex) {
				application.handleException(ex);
			}

			if (customerDoc != null) {
				customerDescription = customerDoc.stringValue("Customer1");
			}
			customerDescriptions.put(link, customerDescription);
		}
		return customerDescription;
	}

	public void format(DocumentWriter output) {
		// Bold title, a space, then the two worksheets in the same order as createHTML, followed
		// by the default parameter info.
		Text title = new Text(getTitle());
		title.setBold(true);
		output.add(title);
		output.add(new DocumentWriter.Space());

		ChartUtils.addWorksheet(this, output, application.getCaption("Chart", "Customer Sums"), "Customer");
		ChartUtils.addWorksheet(this, output, application.getCaption("Chart", "Details"), "Detail");
		ChartUtils.addDefaultParameterInfo(this, output);
	}

	@Override
	public void registerChart() {
		// Registers this class in the AssessmentChart group under the name
		// ProjectDetailChart_Customerwise.
		ChartRegistry.registerChart("AssessmentChart", "ProjectDetailChart_Customerwise", this.getClass());
	}

}
