/*
 * Builds a two-worksheet chart of tracked work time grouped by project and customer. evaluate
 * fetches time-tracking records through a chart filter, or through a query for all of them when
 * the filter returns none, and sorts them by date. sortTimeTrackings then resolves each record's
 * job, project, customer and employee and files a TimeEntry into projectTable (project → customer
 * → entries) and timeTable (date → customer → project → job → entries). createSpreadSheet writes
 * the "Project" sum rows and the "Detail" rows from projectTable, and createSums appends total
 * rows. The tables, lookup caches and the Start/End period are instance state set inside evaluate,
 * so the other steps rely on evaluate having run them in that order.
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

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class AssessmentChart_ProjectDetail_Projectwise extends AbstractProjectileChart {
	// static finals:
	protected final static String system = "System";
	
	// vars:
	protected Hashtable customerTable, projectTable, timeTable;
	/**
	 * Keyed by the job key string from Links.getFirstKey, holding the first Job document the query
	 * in getJob returned; reset on every evaluate.
	 */
	protected Hashtable jobCache;	// Mapping from {jobName, job document}
	/**
	 * Keyed by jobLink.toString() and holding the caption of the job's Employee link; an entry is
	 * only stored when the job has an employee.
	 */
	protected Hashtable employeeCache;	// Mapping from {jobLink, employeeName}, the employeeName can be retrieved faster using this cache
	/**
	 * Lets getAssessed hand out a job's BilledTime only on the first call per job link; later
	 * calls for the same job return 0. clearAssessedTimes must create it before getAssessed is
	 * used.
	 */
	protected Hashtable assessedTimes; // maps a joblink to a boolean.. used to carry lists of jobs which were already read or 
										  // -assessed times are only set once per job
	protected Hashtable customerDescriptions;
	/**
	 * When true, an extra "Estimated Time" column is added to both worksheets; it must be set
	 * before addColumns runs.
	 */
	private boolean showEstimatedTimes = false;
	
	// to compute the estimated work time for jobs:
	private DateTime introBegin = null, introEnd = null;
	
	// constructor:
	public AssessmentChart_ProjectDetail_Projectwise() {
	}

	/**
	 * customerDescriptions is only created here, and getCustomerDescription reads and writes it,
	 * so charts that render customers need this constructor.
	 */
	public AssessmentChart_ProjectDetail_Projectwise(Application app) {
		super(app, "AssessmentChart_ProjectDetail_Projectwise");
		customerDescriptions = new Hashtable();
	}
	
	// add columns to the spreadsheet:
	protected void addColumns() {
		// Columns are numbered by x in the order they are added, so the optional column shifts the
		// ones after it. On "Detail" with estimates off, Duration is column 6 and Assessable Time
		// 7; with estimates on, Estimated Time takes 6, Duration 7 and Assessable Time 8.
		DurationFormat durationFormat = application.getComponentOfType(DurationFormat.class);
				
		int x = 0;
		addColumn("Detail", x++, "Project", new TemplateBasedValueFormat());
		addColumn("Detail", x++, "Customer", new TemplateBasedValueFormat());				
		addColumn("Detail", x++, "Job", new TemplateBasedValueFormat());
		addColumn("Detail", x++, "Employee", new TemplateBasedValueFormat());
		addColumn("Detail", x++, "Note", new TemplateBasedValueFormat());
		addColumn("Detail", x++, "Date", new TemplateBasedValueFormat());
		if (showEstimatedTimes)
			addColumn("Detail", x++, "Estimated Time", durationFormat);
		addColumn("Detail", x++, "Duration", durationFormat);
		addColumn("Detail", x++, "Assessable Time", durationFormat);
		
		// The "Project" worksheet restarts at column 0: Project 0, Customer 1, then Duration 2 and
		// Assessable Time 3, or 3 and 4 when Estimated Time is inserted at 2.
		x = 0;
		addColumn("Project", x++, "Project", new TemplateBasedValueFormat());
		addColumn("Project", x++, "Customer", new TemplateBasedValueFormat());
		if (showEstimatedTimes)
			addColumn("Project", x++, "Estimated Time", durationFormat);
		addColumn("Project", x++, "Duration", durationFormat);
		addColumn("Project", x++, "Assessable Time", durationFormat);
	}
		
	/** 
	 * evaluate current chart
	 *
	 * @param parameters: actual parameters of the chart
	 * @param result: chart result
	 */
	public boolean evaluate(Document parameters, ChartResult result) {		
		// The filter reads its setup from the chart configuration XML; getSourceData returns the
		// selected collections keyed by document type or name.
		ChartInputDataFilter filter = new ChartInputDataFilter(application,
		                                                           new AssessmentChart_ProjectDetail_Filter(application), 
		                                                           application.fullname("./config/charts/AssessmentChart_ProjectDetail.xml"));
		
		Map<String, CollectionDocument> data = filter.getSourceData(parameters);
		
		// The period is passed to Job.getEstimatedWorkingTime for every record in
		// sortTimeTrackings, so it must be read before that call.
		introBegin = parameters.dateValue("Start");
		introEnd = parameters.dateValue("End");
		// The flag only changes when the parameter is present; otherwise it keeps its previous
		// value, false on a fresh instance.
		if (parameters.hasValue("ShowEstimatedTimes"))
			showEstimatedTimes = parameters.booleanValue("ShowEstimatedTimes");
				
		// Must follow the flag assignment, because addColumns decides from it whether to add the
		// estimate columns.
		addColumns();
		
		CollectionDocument timeTrackings = data.get(DocumentType.TIME_TRACKING_DONE);
		// May be null; sortTimeTrackings then keeps records of every customer instead of
		// filtering.
		CollectionDocument customers = data.get("Customer");
		
		// With no filtered records, every time-tracking document is loaded and sorted by Date with
		// the same setting used on the filtered branch, so both paths give sortTimeTrackings a
		// date-ordered collection.
		if (timeTrackings == null) {
			Query q = new Query();
			q.setDocumentType(DocumentType.TIME_TRACKING);
			q.setSpecialProperty("SQL_LoadAll", new Value(true));
			Sorting sorting = new Sorting(application);
			sorting.sort("Date", true);
			q.setSorting(sorting);
			timeTrackings = application.performQuery(q);
		} else {
			Sorting sorting = new Sorting(application);
			sorting.sort("Date", true);
			timeTrackings.sort(sorting.getComparator(application));
		}

		// build mapping from the {customer,collection jobs/time records} for each projectn ("Assessment")
		customerTable = new Hashtable();	
		// All tables and caches are recreated on each evaluate so a second evaluation does not add
		// to the entries of the first.
		projectTable = new Hashtable();
		timeTable = new Hashtable();
		jobCache = new Hashtable();
		employeeCache = new Hashtable();
		sortTimeTrackings(timeTrackings, customers);
		
		// check if timeTrackings is empty:
		DateTime begin = null, end = null;
		// begin and end come from the first and last record of the date-sorted collection; both
		// stay null when there are no records.
		if (timeTrackings.getDocumentCount() != 0) {
			begin = timeTrackings.getDocument(0).dateTimeValue("Date");
			end = timeTrackings.getDocument(timeTrackings.getDocumentCount() - 1).dateTimeValue("Date");
		}
		
		createSpreadSheet(begin, end);
		// Runs after the rows are written, because the sums are placed below the last used row.
		createSums();
		return true;
	}
	
	/**
	 * ChartUtils.createSum receives and returns the hasSumFields flag, so after the calls it is
	 * true if any sum was created. In that case the caption for "Total" is written into the
	 * Project column of the worksheet's last row. The flag is reset before the second worksheet so
	 * each sheet decides on its own.
	 */
	protected void createSums() {
		spreadSheet.selectWorksheet("Detail");
		boolean hasSumFields = false;
		hasSumFields = ChartUtils.createSum(this, "Duration", hasSumFields);
		hasSumFields = ChartUtils.createSum(this, "Assessable Time", hasSumFields);
		
		if (showEstimatedTimes)
			hasSumFields = ChartUtils.createSum(this, "Estimated Time", hasSumFields);
		
		if (hasSumFields)
			setFieldValue("Project", spreadSheet.getMaxY(), application.getCaption("Chart", "Total"));
			
		hasSumFields = false;
		spreadSheet.selectWorksheet("Project");
		hasSumFields = ChartUtils.createSum(this, "Duration", hasSumFields);
		hasSumFields = ChartUtils.createSum(this, "Assessable Time", hasSumFields);
		hasSumFields = ChartUtils.createSum(this, "Assessed Time", hasSumFields);
		if (showEstimatedTimes)
			hasSumFields = ChartUtils.createSum(this, "Estimated Time", hasSumFields);
		
		if (hasSumFields)
			setFieldValue("Project", spreadSheet.getMaxY(), application.getCaption("Chart", "Total"));
		
		hasSumFields = false;
	}
	
	/**
	 * Rows start at 1 because generateColumnHeaders fills row 0. Projects and, within each
	 * project, customers are ordered by the application's descriptive sorting, so both worksheets
	 * list them in the same order.
	 */
	protected void createSpreadSheet(DateTime begin, DateTime end) {
		spreadSheet.selectWorksheet("Project");
		generateColumnHeaders();
		int row = 1;
	
		Enumeration projectNames = projectTable.keys();
		ValueList projects = new ValueListImpl(application);
		while (projectNames.hasMoreElements()) {
			DocumentLink projectName = (DocumentLink) projectNames.nextElement();
			projects.add(new Value(projectName));
		}
		projects.sort(application.getDescriptiveSorting());
		
		// adding one row for each (project, customer)
		for (int i = 0; i < projects.size(); i++) {
			DocumentLink project = projects.get(i).documentLinkValue();
			// This local map of customer link to entries shadows the customerTable field.
			Hashtable customerTable = (Hashtable) projectTable.get(project);
			
			Enumeration customerNames = customerTable.keys();
			ValueList customers = new ValueListImpl(application);
			while (customerNames.hasMoreElements()) {
				DocumentLink customer = (DocumentLink) customerNames.nextElement();
				customers.add(new Value(customer));	
			}
			customers.sort(application.getDescriptiveSorting());
			
			for (int j = 0; j < customers.size(); j++) {
				DocumentLink customer = customers.get(j).documentLinkValue();
				double time = 0.0;
				double assessableTime = 0.0;
				double estimatedTime = 0.0;
				Vector elements = (Vector) customerTable.get(customer);
				
				// Every entry of the same job carries the same estimated time, so it is added only
				// once per job. Example: three entries of job A estimated at 8 hours each and one
				// entry of job B at 4 hours give 12 hours estimated, while Duration still adds all
				// four entries.
				Vector noDoubleJobs = new Vector();
				for (int k = 0; k < elements.size(); k++) {
					TimeEntry entry = (TimeEntry) elements.elementAt(k);
					time += entry.time;
					assessableTime += entry.assessableTime;
					// double jobs are not wanted:
					DocumentLink jobLink = new DocumentLink(entry.job);
					// contains relies on DocumentLink equality, so two links to the same job count
					// as one.
					if (! noDoubleJobs.contains(jobLink)) {
						noDoubleJobs.addElement(jobLink);
						estimatedTime += entry.estimatedTime;
					}
				}
				
				setFieldValue("Project", row, application.getCaption(project, false));
				setFieldValue("Customer", row, this.getCustomerDescription(customer));
				setFieldValue("Duration", row, time);
				setFieldValue("Assessable Time", row, assessableTime);
				if (showEstimatedTimes)
					setFieldValue("Estimated Time", row, estimatedTime);
				
				row++;
			}
		}
		
		// row with detailed information
		spreadSheet.selectWorksheet("Detail");
		// The Detail worksheet gets its own header row and restarts at row 1.
		generateColumnHeaders();
		row = 1;
		
		// adding one row for each (project, customer, job)
		for (int i = 0; i < projects.size(); i++) { 
			DocumentLink project = projects.get(i).documentLinkValue();
			Hashtable customerTable = (Hashtable) projectTable.get(project);
			
			Enumeration customerNames = customerTable.keys();
			ValueList customers = new ValueListImpl(application);
			while (customerNames.hasMoreElements()) {
				DocumentLink customer = (DocumentLink) customerNames.nextElement();
				customers.add(new Value(customer));	
			}
			customers.sort(application.getDescriptiveSorting());
			
			for (int j = 0; j < customers.size(); j++) {
				DocumentLink customer = customers.get(j).documentLinkValue();
				Vector elements = (Vector) customerTable.get(customer);

				// map each job with its vector of time entries
				Hashtable jobs = new Hashtable();
				// Entries of one project and customer are regrouped by job so each job's records
				// appear together under that job.
				for (int k = 0; k < elements.size(); k++) {
					TimeEntry entry = (TimeEntry) elements.elementAt(k);
					DocumentLink jobLink = new DocumentLink(entry.job);
					Vector jobEntries = (Vector) jobs.get(jobLink);
					if (jobEntries == null) {
						jobEntries = new Vector();
						jobs.put(jobLink, jobEntries);
					}
					jobEntries.addElement(entry);
				}				
				
				// retrieve all jobs and then create entries:
				Enumeration jobNames = jobs.keys();
				ValueList jobList = new ValueListImpl(application);
				while (jobNames.hasMoreElements()) {
					DocumentLink job = (DocumentLink) jobNames.nextElement();
					jobList.add(new Value(job));	
				}
				jobList.sort(application.getDescriptiveSorting());
				
				for (int k = 0; k < jobList.size(); k++) {
					DocumentLink job = jobList.get(k).documentLinkValue();
					// Looked up once per job and reused on each of its rows; can be null when the
					// job has no employee.
					String employeeName = getEmployeeName(job);
					Vector timeEntries = (Vector) jobs.get(job);
					
					// Within a job, rows keep the order in which entries were added, which follows
					// the date order of the source collection.
					for (int m = 0; m < timeEntries.size(); m++) {
						TimeEntry entry = (TimeEntry) timeEntries.elementAt(m);
						setFieldValue("Project", row, application.getCaption(project, false));
						setFieldValue("Customer", row, this.getCustomerDescription(customer));
						setFieldValue("Job", row, application.getCaption(job, false));				
						setFieldValue("Employee", row, employeeName);
						setFieldValue("Duration", row, entry.time);
						setFieldValue("Assessable Time", row, entry.assessableTime);
						setFieldValue("Note", row, entry.note);
						setFieldValue("Date", row, entry.date.getDateString());
						// Writing the estimate only on a job's first row lets the column sum count
						// each job once, matching the deduplication on the Project worksheet.
						if (showEstimatedTimes && m == 0)
							setFieldValue("Estimated Time", row, entry.estimatedTime);
	
						row++;
					}
				}
			}
		}
	}
	
	/** clearAssessedTimes
	 *  initialise the mapping which holds the information on which jobs have been read already
	 */
	protected void clearAssessedTimes() {
		// Starting a new map makes every job's BilledTime available once more through getAssessed.
		assessedTimes = new Hashtable();
	}
	
	/** getAssessed
	 * @param	job
	 * return the assessed time of a job
	 */
	protected double getAssessed(Document job) {
		// Returns 0 for a null job or for a job already seen; otherwise it marks the job and
		// returns its BilledTime, so a job's billed time is counted at most once between two
		// clearAssessedTimes calls.
		if (job == null)
			return 0;
		
		DocumentLink jobLink = new DocumentLink(job);
		if (assessedTimes.get(jobLink) != null)
			return 0;
		assessedTimes.put(jobLink, new Boolean(true));
		return job.doubleValue("BilledTime");
	}
	
	/** addDateCustomer
	 * add all the projects which are records with the date defined by "actual", store as values a vector, here:
	 * 					v = [jobs][time records]
	 * actual must be a date
	 */
	protected void addDateCustomer(SpreadSheet s, DateTime actual, Hashtable customerData) {
		// Handles one day's customer map from timeTable: each customer key that is a DocumentLink
		// goes to addDateCustomerProject, and the "System" bucket for records without a resolved
		// customer is handled last. Returns quietly when the day has no entry.
		if (customerData == null)
			return;
		
		// add projects named by documentLink
		Enumeration projects = customerData.keys();
		ValueList collection = new ValueListImpl(application);
		Sorting sorting = new Sorting(application);
		collection.sort(sorting.getComparator(application));
		
		while (projects.hasMoreElements()) {
			Object object = projects.nextElement();
			
			// The "System" key is a String and is filtered out here, so that bucket is only
			// written by the call after the loop.
			if (object instanceof DocumentLink) {
				try{
					collection.add(new Value((DocumentLink) object));
				} catch (Exception e){} 
			}
		}

		for (int i = 0; i < collection.size(); i++)
			addDateCustomerProject(s, actual, (Hashtable) customerData.get(collection.get(i).documentLinkValue()));
			
		// processing of time records where a customer has not yet been found
		addDateCustomerProject(s, actual, (Hashtable) customerData.get(system));
	}
	
	/** addDateCustomerProject
	 * add all jobs which are records with the date and customer defined, store in rows:
	 *                      jobs/time records
	 */
	protected void addDateCustomerProject(SpreadSheet s, DateTime actual, Hashtable projectData) {
		// Same pattern one level down: project-keyed job maps are written first, then the "System"
		// bucket holding records without a project.
		if (projectData == null)
			return;
		
		// add jobs:
		Enumeration jobs = projectData.keys();
		ValueList collection = new ValueListImpl(application);
		Sorting sorting = new Sorting(application);
		collection.sort(sorting.getComparator(application));
		
		while (jobs.hasMoreElements()) {
			Object object = jobs.nextElement();

			if (object instanceof DocumentLink) {
				try{
					collection.add(new Value((DocumentLink) object));
				} catch (Exception e){} 
			}
		}

		for (int i = 0; i < collection.size(); i++)
			addDateCustomerProjectJob(s, actual, (Vector) projectData.get(collection.get(i).documentLinkValue()));

		// processing of time records where a project has not yet been found
		addDateCustomerProjectJob(s, actual, (Vector) projectData.get(system));
	}
	
	/**
	 * Appends one row per entry below the current last row of s; setFieldValue writes into
	 * whatever worksheet is selected. Null customer, project, job or employee documents leave
	 * their cells empty.
	 */
	protected void addDateCustomerProjectJob(SpreadSheet s, DateTime actualDay, Vector projectData) {
		if (projectData == null) 
			return;
		
		// Starting one past getMaxY keeps new rows from overwriting earlier ones when several
		// buckets are appended in turn.
		int y = s.getMaxY() + 1;
		for (int i = 0; i < projectData.size(); i++) {
			TimeEntry entry = (TimeEntry) projectData.elementAt(i);
			
			setFieldValue("Date", y, actualDay.getDateString());
			if (entry.customer != null)
				setFieldValue("Customer", y, entry.customer.getDisplayName(false));
			if (entry.project != null)
				setFieldValue("Project", y, entry.project.getDisplayName(false));
			if (entry.job != null)
				setFieldValue("Job", y, entry.job.getDisplayName(false));
			if (entry.employee != null)
				setFieldValue("Employee", y, entry.employee.getDisplayName(false));
			setFieldValue("Duration", y, entry.time);
			setFieldValue("Assessable Time", y, entry.assessableTime);
			setFieldValue("Note", y, entry.note);
			if (showEstimatedTimes)
				setFieldValue("Estimated Time", y, entry.estimatedTime);
			
			y++;
		}
	}
		
	/** sortTimeTrackings
	 * add each time tracking document to the project mapping
	 *    {projectLink -> {customerLink -> list of time records}}
	 * and to the date mapping
	 *    {date -> {customer -> {project -> {job -> list of time records}}}}
	 */
	protected void sortTimeTrackings(CollectionDocument timeTrackings, CollectionDocument customers) {
		// Each link is reloaded as a full document; a record that fails to load is reported
		// through handleException and skipped.
		for (int i = 0; i < timeTrackings.getDocumentCount(); i++) {
			DocumentLink timeTrackingLink = timeTrackings.getDocumentLink(i);
			Document timeTracking = null;
			
			try {
				timeTracking = application.getDocument(timeTrackingLink);
			} catch (Exception e) {
				application.handleException(e);
			}
			
			// If loading the time tracking failed, the document is still null here and the entry
			// is skipped.
			if (timeTracking == null)
				continue;
			double time = timeTracking.doubleValue("Time");
			double assessableTime = timeTracking.doubleValue("AssessableTime");
			String note = timeTracking.stringValue("Note");
			DocumentLink customerLink = timeTracking.documentLinkValue("Customer");
			
			// customer can also be retrieved via project 
			Document customer = null;
			// Records without their own Customer link take the customer of their job's project
			// through getCustomer.
			if (customerLink == null) {
				customer = getCustomer(timeTracking);
				customerLink = new DocumentLink(customer);
			} else {
				try {
					customer = application.getDocument(customerLink);
				} catch (Exception e) {
					application.handleException(e);
				}
			}
			
			// Only records whose customer link is in the filter's customer collection are used;
			// with no customer collection, all records pass.
			if (customers == null || customers.getCollection().contains(new Value(customerLink))) {
				Document project = getProject(timeTracking);
				Document job = getJob(timeTracking);
				Document employee = getEmployee(timeTracking);
				
				// computing the assessed time and the estimated duration of the project
				double assessedTime = 0.0;
				double estimatedTime = 0.0;
				try {
					// The Job helper computes the estimate for the Start/End period; if it throws
					// a DatastoreException the error is reported and the estimate stays 0.
					Job jobUtil = new Job(job);
					estimatedTime = jobUtil.getEstimatedWorkingTime(introBegin, introEnd);
				} catch (DatastoreException e) {
					application.handleException(e);
				}	
				
				TimeEntry entry = new TimeEntry(customer, project, job, employee, time, assessableTime, estimatedTime, assessedTime, note, timeTracking.dateTimeValue("Date"));
				
				// put the time tracking list into 'projectTable'
					if (project != null) {
						// Only entries with a resolved project go into projectTable; those without
						// one end up only in timeTable.
						DocumentLink projectLink = new DocumentLink(project);
						Hashtable customerTable = (Hashtable) projectTable.get(projectLink);
						if (customerTable == null) {
							customerTable = new Hashtable();
							projectTable.put(projectLink, customerTable);
						}
		
						Vector entries = (Vector) customerTable.get(customerLink);
						if (entries == null) {
							entries = new Vector();
							customerTable.put(customerLink, entries);
						}
		
						entries.add(entry);
					}
				
				// Days are keyed by the Date field's string form, so entries with the same string
				// share one bucket.
				String date = timeTracking.stringValue("Date");
				
				// gets hashtable of customers with date
				Hashtable dates = (Hashtable) timeTable.get(date);
				if (dates == null) {
					dates = new Hashtable();
					timeTable.put(date, dates);
				}
				
				// gets hashtable of projects in customer with date
				Hashtable customersDate = null;
				// Records without a customer document are grouped under the "System" key.
				if (customer != null) {
					customersDate = (Hashtable)dates.get(customerLink);
					if (customersDate == null) {
						customersDate = new Hashtable();
						dates.put(customerLink, customersDate);
					}
				} else {
					customersDate = (Hashtable)dates.get(system);
					if (customersDate == null){
						customersDate = new Hashtable();
						dates.put(system, customersDate);
					}
				}
				
				// gets hashtable of projects with date and customer
				Hashtable projectsCustomerDate = null;
				// The same fallback applies to projects: entries without a project go under the
				// "System" key of their customer bucket.
				if (project != null) {
					DocumentLink projectLink = new DocumentLink(project);
					projectsCustomerDate = (Hashtable) customersDate.get(projectLink);
					if (projectsCustomerDate == null) {
						projectsCustomerDate = new Hashtable();
						customersDate.put(projectLink, projectsCustomerDate);
					}
				} else {
					projectsCustomerDate = (Hashtable)customersDate.get(system);
					if (projectsCustomerDate == null){
						projectsCustomerDate = new Hashtable();
						customersDate.put(system, projectsCustomerDate);
					}
				}
					
				// gets vector of jobs and time records with date, customer and project
				Vector jobsProjectCustomerDate = null;
				// Jobs are keyed by link only when the record has a project; otherwise the entries
				// share the "System" list.
				if (project != null){
					DocumentLink jobLink = new DocumentLink(job);
					jobsProjectCustomerDate = (Vector)projectsCustomerDate.get(jobLink);
					if (jobsProjectCustomerDate == null) {
						jobsProjectCustomerDate = new Vector();
						projectsCustomerDate.put(jobLink, jobsProjectCustomerDate);
					}
				} else {
					jobsProjectCustomerDate = (Vector)projectsCustomerDate.get(system);
					if (jobsProjectCustomerDate == null){
						jobsProjectCustomerDate = new Vector();
						projectsCustomerDate.put(system, jobsProjectCustomerDate);
					}
				}
						
				// adds time tracking
				jobsProjectCustomerDate.add(entry);				
			}
		}
	}
	
	/** 
	 * @param	timeTracking	Source time tracking document.
	 *
	 * return the corresponding customer for time tracking 'timeTracking'
	 */
	protected Document getCustomer(Document timeTracking) {
		// The customer is found through the chain time record → job → project → project's Customer
		// link; it is null when there is no project, and load failures are reported and also give
		// null.
		Document project = getProject(timeTracking);
		if (project == null)
			return null;
		
		DocumentLink customerLink = project.documentLinkValue("Customer");
		Document customer = null;
		try {
			customer = application.getDocument(customerLink);
		} catch (Exception e) {
			application.handleException(e);
		}
		return customer;
	}
	
	/** 
	 * @param	timeTracking	Source time tracking document.
	 *
	 * return the corresponding project for time tracking 'timeTracking'
	 */
	protected Document getProject(Document timeTracking) {
		// A missing job is reported through handleException as a NullPointerException, but the
		// method returns null instead of throwing, so callers go on with the record.
		Document job = getJob(timeTracking);
		if (job == null) {
			application.handleException(new NullPointerException("TimeTracking " + timeTracking + " has no job"));
			return null;
		}
		
		DocumentLink projectLink = job.documentLinkValue("Project");
		if (projectLink == null) 
			return null;
		
		Document project = null;
		try {
			project = application.getDocument(projectLink);
		} catch (Exception e) {
			application.handleException(e);
		}
		return project;
	}
	
	/** 
	 * @param	timeTracking	Source time tracking document.
	 *
	 * return the corresponding employee for time tracking 'timeTracking'
	 */
	protected Document getEmployee(Document timeTracking) {
		// The employee is taken from the job's Employee field, not from the time record itself.
		Document job = getJob(timeTracking);
		if (job == null) {
			application.handleException(new NullPointerException("TimeTracking " + timeTracking + " has no job"));
			return null;
		}
		
		DocumentLink employeeLink = job.documentLinkValue("Employee");
		if (employeeLink == null) 
			return null;
		
		Document employee = null;
		try {
			employee = application.getDocument(employeeLink);
		} catch (Exception e) {
			application.handleException(e);
		}
		return employee;
	}

	/** 
	 * @param	timeTracking	Source time tracking document.
	 *
	 * return the corresponding job for time tracking 'timeTracking'
	 */
	protected Document getJob(Document timeTracking) {
		// The job key comes from the record's Job link; a DataNotFoundException is only logged and
		// leads to a null result.
		String jobName = null;
		try {
			jobName = Links.getFirstKey(application, timeTracking.documentLinkValue("Job"));
		} catch (DataNotFoundException e) {
			application.log(e);
		}
		if (jobName == null)
			return null;
				
		// Only found jobs are cached, so a key with no match is queried again on every call.
		Document job = (Document) jobCache.get(jobName);
		
		if(job == null){
			Query q = new Query();
			q.setSpecialProperty("SQL_LoadAll", new Value(true));
			q.setDocumentType("Job");
			q.addQueryExpression(new QueryExpression("Job", (byte) 0, new Value(jobName)));
			CollectionDocument allJobs = application.performQuery(q);
			
			// When several jobs match the key, the first document of the result is used.
			if(allJobs.getDocumentCount() == 0)
				return null;
			else{
				job = allJobs.getDocument(0);
				jobCache.put(jobName, job);
			}
		}
		return job;
	}
	
	// one time record with its customer, project, job and employee
	protected class TimeEntry {
		/**
		 * All fields are public and read directly by the worksheet builders; time, assessableTime
		 * and estimatedTime come from the record and the job's estimate.
		 */
		public Document customer;
		public Document project;
		public Document job;
		public Document employee;
		public double time;
		public double assessableTime;
		public double estimatedTime;
		public String note;
		public DateTime date;
		
		// constructor:
		public TimeEntry(Document customer, Document project, Document job, Document employee, double time, double assessableTime, double estimatedTime, double assessedTime, String note, DateTime date) {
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
	
	// format:
	public void format(DocumentWriter output) {
		// The output is a bold title, the project sums worksheet, then the detail worksheet, and
		// finally the chart's parameter info.
		Text title = new Text(getTitle());
		title.setBold(true);
		output.add(title);
		output.add(new DocumentWriter.Space());

		ChartUtils.addWorksheet(this, output, application.getCaption("Chart", "Project Sums"), "Project");
		ChartUtils.addWorksheet(this, output, application.getCaption("Chart", "Details"), "Detail");
		
		ChartUtils.addDefaultParameterInfo(this, output);
	}
	
	/**
	 * Starts from the link's caption and, if the customer document loads with access control
	 * turned off on the link, replaces it with its "Customer1" field. The result is cached per
	 * link even when loading failed, so later calls return the caption without another lookup.
	 */
	protected String getCustomerDescription(DocumentLink link) {
		String customerDescription = application.getCaption(link, false);
		
		if(customerDescriptions.containsKey(link))
			customerDescription = (String) customerDescriptions.get(link);
		else{
			Document customerDoc = null;
			try {
				link.setAccessControl(false);
				customerDoc = application.getDocument(link);
			} catch (DataNotFoundException e) {
				application.handleException(e);
			} catch (AccessException e) {
				application.handleException(e);
			}
						
			if (customerDoc != null)
				customerDescription = customerDoc.stringValue("Customer1");
			
			customerDescriptions.put(link, customerDescription);
		}
		
		return customerDescription;
	}
	
	/**
	 * Cached by the link's string form. It returns null when the job fails to load or has no
	 * employee, and such results are not cached, so they are looked up again each time.
	 */
	protected String getEmployeeName(DocumentLink jobLink) {
		String employeeName = (String) employeeCache.get(jobLink.toString());

		if(employeeName == null){
			if(jobLink == null)
				return "";

			Document job = null;
			try {
				job = application.getDocument(jobLink);
			} catch (Exception e) {
				application.handleException(e);
			}

			if (job != null) {
				if(!job.getValue("Employee").isNull()){
					employeeName = application.getCaption(job.documentLinkValue("Employee"), false);
					employeeCache.put(jobLink.toString(), employeeName);
				}
			}
		}
		return employeeName;
	}
	
	// registration:
	@Override
	public void registerChart() {
		// Registers this class under the chart group "AssessmentChart" with the name
		// "ProjectDetailChart_Projectwise".
		ChartRegistry.registerChart("AssessmentChart", "ProjectDetailChart_Projectwise", this.getClass());
	}
}
