/*
 * Builds a spreadsheet chart of tracked time with one row per time period, ordered by date, then
 * job, customer and occupation. evaluate groups the input links by document type, chooses which
 * completed time-tracking records to load (by jobs, else employees, else projects with
 * subprojects, else all in the date range) and hands each record to addTimeTracking. That method
 * resolves the job, customer and occupation of every dependent period and files the period into
 * four nested index tables. createDateTimeSheet then walks the date-keyed table in ascending
 * order, sorting the keys at each level, and writes rows followed by a total row.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.util.DurationFormat;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Chart registered as an occupation overview; the index tables and filters below are instance
 * state, filled by evaluate.
 */
public class EmployeeChart_OccupationOverview extends AbstractProjectileChart {
	/**
	 * Customer link to job link to occupation link to a Vector of periods; replaced with a fresh
	 * table on each evaluate.
	 */
	protected Hashtable customerTable;
	/**
	 * Occupation link to job link to customer link to a Vector of periods.
	 */
	protected Hashtable occupationTable;
	/**
	 * Job link to customer link to occupation link to a Vector of periods.
	 */
	protected Hashtable jobTable;
	/**
	 * Keyed by the record date in epoch milliseconds as Long, so the TreeMap yields dates in
	 * ascending order; values nest job, customer, occupation, then periods.
	 */
	protected TreeMap dateTable;
	/**
	 * Job documents already loaded, keyed by job key, so each job is fetched once per evaluate as
	 * long as its load succeeds.
	 */
	protected Hashtable jobsByName;
	/**
	 * Occupation links allowed by the input; null means occupations are not filtered.
	 */
	protected ValueList occupations;
	/**
	 * Customer links allowed by the input; null means customers are not filtered.
	 */
	protected ValueList customers;

	public EmployeeChart_OccupationOverview() {
	}

	/**
	 * Reads the job and date from the first time bit, then gives every dependent period a customer
	 * and occupation and records it in all four tables if it passes the filters.
	 */
	protected void addTimeTracking(TimeTracking util) {
		Document timeTracking = util.getTimeBit(0);
		String jobName = null;
		try {
			// An unresolvable job link is logged and leaves jobName null, so the whole record is
			// skipped below.
			jobName = Links.getFirstKey(application, timeTracking.documentLinkValue("Job"));
		} catch (DataNotFoundException ex) {
			application.log(ex);
		}

		if (jobName == null)
			return;

		DateTime date = timeTracking.dateTimeValue("Date");
		// A job that cannot be loaded, through a datastore error or denied access, also drops the
		// whole record.
		Document job = getJob(jobName);
		if (job == null)
			return;

		DocumentLink jobLink = new DocumentLink(job);
		DocumentLink occupation = job.documentLinkValue("Occupation");
		// Looked up once per record and reused for every period as the fallback customer.
		DocumentLink customer = getCustomerFor(job);

		for (int i = 0; i < util.getPeriodCount(); i++) {
			DependentTimePeriod period = util.getDependentPeriod(i);
			DocumentLink localCustomer = period.getCustomer();
			DocumentLink localOccupation = period.getOccupation();

			// The period's own customer or occupation wins; the job's values are used only where
			// the period has none.
			if (localCustomer == null)
				localCustomer = customer;

			if (localOccupation == null)
				localOccupation = occupation;

			// NULL_LINK stands in for a missing value because Hashtable rejects null keys; such
			// periods are grouped under that one key.
			if (localCustomer == null)
				localCustomer = DocumentLink.NULL_LINK;

			if (localOccupation == null)
				localOccupation = DocumentLink.NULL_LINK;

			// Example: with a customer filter of [A], a period with no own customer on a job whose
			// project has customer B is assigned B and dropped.
			if (checkCustomerAndOccupation(localCustomer, localOccupation)) {
				addToCustomerTable(localCustomer, jobLink, localOccupation, period);
				addToOccupationTable(localOccupation, jobLink, localCustomer, period);
				addToJobTable(jobLink, localCustomer, localOccupation, period);
				addToDateTable(date, jobLink, localCustomer, localOccupation, period);
			}
		}
	}

	/**
	 * Files the period under customer, job, occupation, creating each missing level; the local
	 * names shadow the jobTable and occupationTable fields, which are not touched here.
	 */
	protected void addToCustomerTable(DocumentLink customer, DocumentLink job, DocumentLink occupation, DependentTimePeriod period) {
		Hashtable jobTable = (Hashtable) customerTable.get(customer);
		if (jobTable == null) {
			jobTable = new Hashtable();
			customerTable.put(customer, jobTable);
		}

		Hashtable occupationTable = (Hashtable) jobTable.get(job);
		if (occupationTable == null) {
			occupationTable = new Hashtable();
			jobTable.put(job, occupationTable);
		}

		Vector periods = (Vector) occupationTable.get(occupation);
		if (periods == null) {
			periods = new Vector();
			occupationTable.put(occupation, periods);
		}

		periods.addElement(period);
	}

	/**
	 * Same nesting with the order occupation, job, customer; the local customerTable shadows the
	 * field.
	 */
	protected void addToOccupationTable(DocumentLink occupation, DocumentLink job, DocumentLink customer, DependentTimePeriod period) {
		Hashtable jobTable = (Hashtable) occupationTable.get(occupation);
		if (jobTable == null) {
			jobTable = new Hashtable();
			occupationTable.put(occupation, jobTable);
		}

		Hashtable customerTable = (Hashtable) jobTable.get(job);
		if (customerTable == null) {
			customerTable = new Hashtable();
			jobTable.put(job, customerTable);
		}

		Vector periods = (Vector) customerTable.get(customer);
		if (periods == null) {
			periods = new Vector();
			customerTable.put(customer, periods);
		}

		periods.addElement(period);
	}

	/**
	 * Same nesting with the order job, customer, occupation.
	 */
	protected void addToJobTable(DocumentLink job, DocumentLink customer, DocumentLink occupation, DependentTimePeriod period) {
		Hashtable customerTable = (Hashtable) jobTable.get(job);
		if (customerTable == null) {
			customerTable = new Hashtable();
			jobTable.put(job, customerTable);
		}

		Hashtable occupationTable = (Hashtable) customerTable.get(customer);
		if (occupationTable == null) {
			occupationTable = new Hashtable();
			customerTable.put(customer, occupationTable);
		}

		Vector periods = (Vector) occupationTable.get(occupation);
		if (periods == null) {
			periods = new Vector();
			occupationTable.put(occupation, periods);
		}

		periods.addElement(period);
	}

	protected void addToDateTable(DateTime date, DocumentLink job, DocumentLink customer, DocumentLink occupation, DependentTimePeriod period) {
		// Two Long objects built from the same millisecond value are equal, so the get and put
		// here address the same bucket; records at the same instant share it.
		Hashtable jobTable = (Hashtable) dateTable.get(new Long(date.getTime().getTime()));
		if (jobTable == null) {
			jobTable = new Hashtable();
			dateTable.put(new Long(date.getTime().getTime()), jobTable);
		}

		Hashtable customerTable = (Hashtable) jobTable.get(job);
		if (customerTable == null) {
			customerTable = new Hashtable();
			jobTable.put(job, customerTable);
		}

		Hashtable occupationTable = (Hashtable) customerTable.get(customer);
		if (occupationTable == null) {
			occupationTable = new Hashtable();
			customerTable.put(customer, occupationTable);
		}

		Vector periods = (Vector) occupationTable.get(occupation);
		if (periods == null) {
			periods = new Vector();
			occupationTable.put(occupation, periods);
		}

		periods.addElement(period);
	}

	/**
	 * Writes rows from row 1, with dates ascending, and at each date the jobs, customers and
	 * occupations each sorted by ValueList.sort, periods keeping insertion order; the hours are
	 * summed into a final total row.
	 */
	protected void createDateTimeSheet(SpreadSheet sheet) {
		Iterator dates = dateTable.keySet().iterator();
		int row = 1;
		double totalTime = 0.0;

		while (dates.hasNext()) {
			Long dateLong = (Long) dates.next();
			DateTime date = new DateTime(dateLong.longValue());
			Hashtable jobTable = (Hashtable) dateTable.get(dateLong);

			// sort jobs
			Enumeration jobs = jobTable.keys();
			// Hashtable keys come out in no fixed order, so each level is copied into a ValueList
			// and sorted to give stable row order.
			ValueList jobsSorted = new ValueListImpl(application);
			while (jobs.hasMoreElements()) {
				DocumentLink job = (DocumentLink) jobs.nextElement();
				jobsSorted.add(new Value(job));
			}

			jobsSorted.sort();
			for (int i = 0; i < jobsSorted.size(); i++) {
				DocumentLink jobLink = jobsSorted.get(i).documentLinkValue();
				Document job = jobLink.getDocument();
				Hashtable customerMap = (Hashtable) jobTable.get(jobLink);

				// sort customers
				Enumeration customers = customerMap.keys();
				ValueList customersSorted = new ValueListImpl(application);
				while (customers.hasMoreElements()) {
					DocumentLink customer = (DocumentLink) customers.nextElement();
					customersSorted.add(new Value(customer));
				}

				customersSorted.sort();
				for (int j = 0; j < customersSorted.size(); j++) {
					DocumentLink customerLink = customersSorted.get(j).documentLinkValue();
					Hashtable occupationMap = (Hashtable) customerMap.get(customerLink);

					// sort occupations
					Enumeration occupations = occupationMap.keys();
					ValueList occupationsSorted = new ValueListImpl(application);
					while (occupations.hasMoreElements()) {
						DocumentLink occupation = (DocumentLink) occupations.nextElement();
						occupationsSorted.add(new Value(occupation));
					}

					occupationsSorted.sort();

					for (int k = 0; k < occupationsSorted.size(); k++) {
						DocumentLink occupationLink = occupationsSorted.get(k).documentLinkValue();
						Vector periods = (Vector) occupationMap.get(occupationLink);

						for (int p = 0; p < periods.size(); p++) {
							DependentTimePeriod period = (DependentTimePeriod) periods.elementAt(p);

							setFieldValue("Date", row, date.getDateString());
							// Project and Employee columns come from the job document, not from
							// the period.
							setFieldValue("Project", row, application.getCaption(job.documentLinkValue("Project"), false));
							setFieldValue("Job", row, job.getDisplayName(false));
							setFieldValue("Customer", row, application.getCaption(customerLink, false));
							setFieldValue("Occupation", row, application.getCaption(occupationLink, false));
							setFieldValue("Time", row, period.getHours());
							setFieldValue("AssessableTime", row, period.getAssessableTime());
							// Hours-only periods get no TimePeriod text; the cell is simply not
							// set.
							if (!period.isHoursOnly())
								setFieldValue("TimePeriod", row, period.toString());
							setFieldValue("Employee", row, application.getCaption(job.documentLinkValue("Employee"), false));
							setFieldValue("Note", row, period.getNote());
							row++;
							// Only plain hours are totalled, not assessable time; rows of 1.5 and
							// 2.0 hours give a total of 3.5.
							totalTime += period.getHours();
						}
					}
				}
			}
		}

		// The total row follows the last period row; with no periods it lands at row 1.
		setFieldValue("Date", row, application.getCaption("Chart", "Total"));
		setFieldValue("Time", row, totalTime);
	}

	public EmployeeChart_OccupationOverview(Application application) {
		super(application, "EmployeeChart_OccupationOverview");
	}

	/**
	 * Declares ten columns on the "default" sheet in display order; Time and AssessableTime use
	 * the application's DurationFormat component, the others a template format.
	 */
	protected void addColumns() {
		DurationFormat durationFormat = application.getComponentOfType(DurationFormat.class);

		int x = 0;
		x = 0;
		addColumn("default", x++, "Date", new TemplateBasedValueFormat());
		addColumn("default", x++, "Project", new TemplateBasedValueFormat());
		addColumn("default", x++, "Job", new TemplateBasedValueFormat());
		addColumn("default", x++, "Customer", new TemplateBasedValueFormat());
		addColumn("default", x++, "Occupation", new TemplateBasedValueFormat());
		addColumn("default", x++, "Employee", new TemplateBasedValueFormat());
		addColumn("default", x++, "Time", durationFormat);
		addColumn("default", x++, "AssessableTime", durationFormat);
		addColumn("default", x++, "TimePeriod", new TemplateBasedValueFormat());
		addColumn("default", x++, "Note", new TemplateBasedValueFormat());
	}

	/**
	 * Adds columns, derives filters and load criteria from the parameters, loads matching
	 * completed time trackings, indexes their periods and writes the sheet.
	 */
	public boolean evaluate(Document parameters, ChartResult result) {
		addColumns();

		ValueList inputData = parameters.collectionValue("Inputdata");

		Hashtable documents = new Hashtable();

		// One collection per link type, keyed by type name, so the lookups below find Customer,
		// Occupation, Job, Employee and Project inputs.
		for (int i = 0; i < inputData.size(); i++) {
			DocumentLink link = inputData.get(i).documentLinkValue();

			CollectionDocument typeCollection = (CollectionDocument) documents.get(link.getType());
			if (typeCollection == null) {
				typeCollection = new CollectionDocumentImpl(application, "");
				documents.put(link.getType(), typeCollection);
			}

			typeCollection.addDocumentLink(link);
		}

		// Customer and Occupation inputs only filter periods later; they do not narrow the query.
		CollectionDocument inputCustomers = (CollectionDocument) documents.get("Customer");
		if (inputCustomers != null)
			customers = inputCustomers.getCollection();

		CollectionDocument inputOccupations = (CollectionDocument) documents.get("Occupation");
		if (inputOccupations != null)
			occupations = inputOccupations.getCollection();

		SpreadSheet sheet = spreadSheet;
		generateColumnHeaders();

		DateTime begin = parameters.dateTimeValue("Start");
		DateTime end = parameters.dateTimeValue("End");

		Query q = new Query();
		q.setDocumentType(DocumentType.TIME_TRACKING_DONE);
		// Access control is switched off for this query.
		q.setAccessControl(false);
		q.setSpecialProperty("SQL_LoadAll", new Value(true));

		// A missing Start or End leaves that side of the date range open.
		if (begin != null)
			q.add("Date", ">=", new Value(begin));
		if (end != null)
			q.add("Date", "<=", new Value(end));

		CollectionDocument tts = null;
		Projectile projectile = application.getComponentOfType(Projectile.class);

		CollectionDocument inputJobs = (CollectionDocument) documents.get("Job");
		CollectionDocument inputEmployees = (CollectionDocument) documents.get("Employee");
		// Only the first present input type decides the load: jobs, else employees, else projects;
		// with both jobs and employees given, only the jobs are used.
		if (inputJobs != null) {
			Vector jobs = new Vector();
			for (int i = 0; i < inputJobs.getDocumentCount(); i++) {
				jobs.addElement(inputJobs.getDocumentLink(i));
			}

			tts = projectile.bulkLoad(q, projectile.getQueryPackages("Job", "=", jobs));
		} else if (inputEmployees != null) {
			// Each employee is loaded as a document first; failures go to the exception handler
			// and are left out of the list.
			CollectionDocument tmp = new CollectionDocumentImpl(application, "");
			for (int i = 0; i < inputEmployees.getDocumentCount(); i++) {
				try {
					tmp.addDocument(application.getDocument(inputEmployees.getDocumentLink(i)));
				} catch (Exception ex) {
					application.handleException(ex);
				}
			}

			inputEmployees = tmp;

			Vector employees = new Vector();
			for (int i = 0; i < inputEmployees.getDocumentCount(); i++) {
				employees.addElement(inputEmployees.getDocumentLink(i));
			}

			// This join is added only in the employee and project branches, whose criteria paths
			// start with Job.
			q.add("Job", "->", "Job");
			tts = projectile.bulkLoad(q, projectile.getQueryPackages("Job.Employee", "=", employees));
		} else {
			CollectionDocument inputProjects = (CollectionDocument) documents.get("Project");
			if (inputProjects != null) {
				CollectionDocument tmp = new CollectionDocumentImpl(application, "");
				for (int i = 0; i < inputProjects.getDocumentCount(); i++) {
					try {
						tmp.addDocument(application.getDocument(inputProjects.getDocumentLink(i)));
					} catch (Exception ex) {
						application.handleException(ex);
					}
				}

				inputProjects = tmp;

				// Selected projects are reduced to top projects and then widened with their
				// subprojects before the link list is built.
				inputProjects = projectile.getTopProjects(inputProjects);
				inputProjects = projectile.addSubProjects(inputProjects);

				Vector projects = new Vector();
				for (int i = 0; i < inputProjects.getDocumentCount(); i++) {
					projects.addElement(inputProjects.getDocumentLink(i));
				}

				q.add("Job", "->", "Job");
				tts = projectile.bulkLoad(q, projectile.getQueryPackages("Job.Project", "=", projects));
			} else {
				// With no job, employee or project input, every completed record in the date range
				// is loaded.
				tts = application.performQuery(q);
			}
		}

		// Tables are recreated after loading, so each evaluate indexes from empty tables.
		customerTable = new Hashtable();
		occupationTable = new Hashtable();
		jobTable = new Hashtable();
		dateTable = new TreeMap();
		jobsByName = new Hashtable();

		Collection timeTrackingUtils = TimeTracking.getTimeTrackings(tts);
		for (Iterator it = timeTrackingUtils.iterator(); it.hasNext();) {
			TimeTracking util = (TimeTracking) it.next();
			addTimeTracking(util);
		}

		createDateTimeSheet(sheet);
		// Returns true even when some loads failed; those failures were already passed to the
		// exception handler.
		return true;
	}

	/**
	 * Writes a bold title, a space, the default worksheet and the standard parameter information.
	 */
	public void format(DocumentWriter output) {
		Text title = new Text(getTitle());
		title.setBold(true);
		output.add(title);
		output.add(new DocumentWriter.Space());
		ChartUtils.addWorksheet(this, output, null, "default");
		ChartUtils.addDefaultParameterInfo(this, output);
	}

	/**
	 * Returns the cached job or loads it by key from the default store; datastore errors are
	 * reported, denied access returns null quietly, and neither outcome is cached.
	 */
	protected Document getJob(String jobKey) {
		Document job = (Document) jobsByName.get(jobKey);

		if (job == null) {
			try {
				job = application.getDocument(new DocumentLink("Default", "Job", new Value(jobKey)));
				jobsByName.put(jobKey, job);
			} catch (DatastoreException ex) {
				application.handleException(ex);
			} catch (AccessException ex) {
				// swallow
			}
		}

		return job;
	}

	/**
	 * Returns the customer of the job's project, reading the project with access control off; null
	 * if the job has no project or the project cannot be loaded.
	 */
	protected DocumentLink getCustomerFor(Document job) {
		DocumentLink projectLink = job.documentLinkValue("Project");

		if (projectLink == null)
			return null;

		try {
			projectLink.setAccessControl(false);
			Document project = application.getDocument(projectLink);
			return project.documentLinkValue("Customer");
		} catch (DatastoreException ex) {
			application.handleException(ex);
		} catch (AccessException ex) {
			// just swallow
		}

		return null;
	}

	/**
	 * A null list lets every value through; otherwise the link must be contained as a Value, so
	 * NULL_LINK passes only if the list holds it.
	 */
	protected boolean checkCustomerAndOccupation(DocumentLink customer, DocumentLink occupation) {
		if (customers != null && !customers.contains(new Value(customer)))
			return false;

		if (occupations != null && !occupations.contains(new Value(occupation)))
			return false;

		return true;
	}

	@Override
	public void registerChart() {
		// Registered under the "EmployeeChart" group as "PerformOccupationOverview".
		ChartRegistry.registerChart("EmployeeChart", "PerformOccupationOverview", this.getClass());
	}
}
