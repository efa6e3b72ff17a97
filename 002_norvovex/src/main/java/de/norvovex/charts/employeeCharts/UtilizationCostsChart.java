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
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.project.CostCenterChart;
import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.Unit;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.project.pricing.JobPricing;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Utilization costs per employee: target hours, internal hourly price,
 * billing costs (target hours * internal hourly price), amounts earned in P, I
 * and V projects and the resulting profit margin.
 */
public class UtilizationCostsChart extends AbstractReportBasedChart {

	/**
	 * Serves as the template name and the document type of every report line. fillLine creates
	 * lines with the same literal, and getTemplateName returns it too, so all of them must stay in
	 * step.
	 */
	private final static String chartDocumentType = "UtilizationCostsChart";
	/**
	 * Set only by evaluate when the matching parameter is filled; otherwise it keeps its previous
	 * value, which is null on a fresh instance.
	 */
	private DateTime chartBegin;
	private DateTime chartEnd;
	/**
	 * Maps a job's "Job" key to the top project of its project. The first entry stored for a key
	 * wins, and jobs whose project could not be read have no entry.
	 */
	protected Hashtable<String, Document> projectForJob = new Hashtable<String, Document>();
	/**
	 * Maps an employee link, taken from a job's Employee field, to that employee's jobs. Only jobs
	 * reached through time trackings in the span appear here, so an employee with no tracked time
	 * has no entry.
	 */
	protected Hashtable<DocumentLink, CollectionDocument> jobsForEmployee = new Hashtable<DocumentLink, CollectionDocument>();

	public UtilizationCostsChart() {
	}

	/**
	 * Creates a new instance of a utilization report
	 * 
	 * @param application
	 */
	public UtilizationCostsChart(Application application) {

		super(application, chartDocumentType);

		// Makes sure the line template exists before any report is built.
		createSessionTemplates(application);

	}

	/**
	 * Create the report
	 * 
	 * @param parameters Configuration of report
	 * @param result     Output document
	 * @return true if report could be created
	 */
	public boolean evaluate(Document parameters, ChartResult result) {

		// The span must be read first because getEmployees and fillLine both filter on chartBegin
		// and chartEnd.
		if (!parameters.getValue("Start").isNull()) {
			this.chartBegin = parameters.dateValue("Start");
		}
		if (!parameters.getValue("End").isNull()) {
			this.chartEnd = parameters.dateValue("End");
			// Adjusts the end value in place on the object returned for End before it is used as
			// the upper bound.
			this.chartEnd.setMidnight(true);
		}

		CollectionDocument units = CostCenterChart.getUnits(application, parameters);
		// Employees are combined from the input data and from Fixed members of the selected units,
		// then filtered by the span.
		CollectionDocument employees = getEmployees(application, parameters, units, false);

		// Holds only the links given directly as input data. fillReportDocuments uses them just to
		// add their units to the unit list; the lines themselves come from unit members.
		CollectionDocument selectedEmployees = new CollectionDocumentImpl(application, false);

		ValueList parameterDocs = parameters.collectionValue("Inputdata");
		for (int i = 0; i < parameterDocs.size(); i++) {

			DocumentLink link = parameterDocs.get(i).documentLinkValue();
			if (link.getType().equals("Employee")) {

				selectedEmployees.addDocumentLink(link);
			}
		}

		/**
		 * 
		 * Get jobs of the time trackings inside the time span. Also we create a
		 * Hashtable with jobs for each employee: (Key: employee link, Value:
		 * Collection of jobs)
		 */

		CollectionDocument timeTrackings = getTimeTrackings(application, parameters, employees);
		CollectionDocument jobs = new CollectionDocumentImpl(application, false);
		// The query result is guarded against null before trackings are extracted.
		if (timeTrackings != null) {
			Collection<TimeTracking> tts = TimeTracking.getTimeTrackings(timeTrackings);
			for (TimeTracking ttUtil : tts) {
				Document job = null;
				job = ttUtil.getJob();

				if (job != null) {
					DocumentLink employeeLink = null;
					if (!job.getValue("Employee").isNull()) {
						employeeLink = job.documentLinkValue("Employee");
					}
					if (employeeLink != null) {
						// The first job seen for an employee creates that employee's collection;
						// later jobs are added to the same collection object.
						if (!jobsForEmployee.containsKey(employeeLink)) {
							CollectionDocument jobsColl = new CollectionDocumentImpl(application, false);
							jobsColl.addDocument(job, (byte) 1);
							jobsForEmployee.put(employeeLink, jobsColl);
						} else {
							CollectionDocument jobsColl = jobsForEmployee.get(employeeLink);
							jobsColl.addDocument(job, (byte) 1);
							jobsForEmployee.put(employeeLink, jobsColl);
						}

					}
					// Collects every tracked job that has a job document, whether or not it has an
					// Employee, for the project lookup below.
					jobs.addDocument(job, (byte) 1); // Add jobs
				}
			}
		}

		/**
		 * Create a hashtable (Key: job key, Value: top project document) to avoid
		 * searching in database again and again
		 */
		if (jobs != null) {

			for (int jobID = 0; jobID < jobs.getDocumentCount(); jobID++) {

				Document job = jobs.getDocument(jobID);
				String jobKey = job.stringValue("Job");

				if (!job.getValue("Project").isNull()) {

					try {
						Document project = application.getDocument(job.documentLinkValue("Project"));
						Project projectUtil = new Project(project);
						Document topProject = projectUtil.getTopProject(false);
						// Keeps the first top project found for a job key.
						if (!projectForJob.containsKey(jobKey)) {
							projectForJob.put(jobKey, topProject);
						}
					} catch (AccessException ex) {
						// No access allowed, skip this job
					} catch (DataNotFoundException ex) {
						application.log(ex);
					}
				}
			}
		}

		ReportDefinition reportDefinition = getReportDefinition(getTemplateName(), parameters);
		// Passes the input employees so that their units become part of the unit walk.
		CollectionDocument reportData = fillReportDocuments(units, selectedEmployees, chartBegin, chartEnd);

		// With no lines the method fails with "No data found" and produces no report.
		if (reportData.getDocumentCount() > 0) {

			Document line = reportData.getDocument(0);
			DocumentTemplate template = line.getTemplate();
			// The first line's template is used for the whole report, or one is built from that
			// line when it has none.
			if (template == null) {
				template = createChartTemplate(line);
			}

			reportDefinition.setTemplate(template);

			byte format = Report.outputFormat(parameters.stringValue("Display"));

			// Only the first returned downloadable directory receives the generated files.
			String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
			String outputDirectory = fileNames[0];
			String urlBase = null;

			// Links in the report are based on the servlet URL when running in a servlet,
			// otherwise on the ApplicationURL system property.
			if (application instanceof ServletApplication) {

				urlBase = ((ServletApplication) application).getServletURL();
			} else {
				urlBase = "" + application.getSystemProperty("ApplicationURL");
			}

			try {
				Report report = Report.createReport(reportDefinition, reportData, format, urlBase, parameters);

				TokenStream parameterInfo = new TokenStream();
				// The default parameter description is written first. Any existing report footer
				// is flushed after it, and the combined stream becomes the new footer.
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
	 * Creates all documents for this report
	 * 
	 * @return the report line documents
	 */
	protected CollectionDocument fillReportDocuments(CollectionDocument units, CollectionDocument employees,
			DateTime chartBegin, DateTime chartEnd) {

		CollectionDocument result = new CollectionDocumentImpl(application, false);
		// One computation cache is shared by all lines for job pricing.
		ComputationCache recalculateCache = projectile.getComputationCache();

		if (employees != null) {

			for (int empIndex = 0; empIndex < employees.getDocumentCount(); empIndex++) {

				// Creates the unit list lazily, only when an input employee exists. With neither
				// units nor input employees it stays null, and the unit walk below is skipped.
				if (units == null) {
					units = new CollectionDocumentImpl(application, false);
				}

				Document empDoc = employees.getDocument(empIndex);
				ValueList employeeUnits = empDoc.collectionValue("Unit");

				for (int unitIndex = 0; unitIndex < employeeUnits.size(); unitIndex++) {

					Document unitDoc = null;
					DocumentLink link = employeeUnits.get(unitIndex).documentLinkValue();
					// Unit links of input employees are read without access control. A datastore
					// failure is logged and an access failure ignored; either way that unit is not
					// added.
					link.setAccessControl(false);

					try {

						unitDoc = application.getDocument(link);
					} catch (DatastoreException ex) {
						application.log(ex);
					} catch (AccessException ex) {
					}

					if (unitDoc != null) {
						// Adds to the caller's collection, so the unit list built in evaluate is
						// modified here as well.
						units.addDocument(unitDoc, (byte) 1);
					}
				}
			}
		}

		/**
		 * Applied in fill line: Remember projects that have been seen for calculation
		 * of PProjectsAmount: project key, sum(tracked and remaining time)
		 * 
		 */

		Map<String, Double> projectTimesMap = new HashMap<String, Double>();

		/**
		 * 
		 * For each unit: List employees - an employee assigned to several units is
		 * only listed once.
		 * 
		 */

		if (units != null) {
			// Only top units are iterated directly; their sub-units are reached through each top
			// unit below.
			CollectionDocument topUnits = Unit.getTopUnits(units, application);

			// Formerly visited employees

			Set<String> employeeSet = new HashSet<String>();

			for (int topUnitIndex = 0; topUnitIndex < topUnits.getDocumentCount(); topUnitIndex++) {
				Document unit = topUnits.getDocument(topUnitIndex);

				DocumentLink unitLink = topUnits.getDocumentLink(topUnitIndex);

				Unit unitUtil = new Unit(unit);

				CollectionDocument unitMembers = unitUtil.getMembers(false, false);

				// Counts only lines actually produced, so the unit link goes onto the first
				// employee line that appears for this unit, even if earlier members were skipped.
				int lineIndex = 0;

				for (int i = 0; i < unitMembers.getDocumentCount(); i++) {

					Document employeeDoc = unitMembers.getDocument(i);

					Document lineDocument = fillLine(employeeDoc, lineIndex, unitLink, employeeSet, recalculateCache,
							projectTimesMap);

					if (lineDocument != null) {
						result.addDocument(lineDocument);
						lineIndex++;
					}

				}

				CollectionDocument subUnits = unitUtil.getSubUnits(true);

				// Sub-units are processed from last to first, and each gets its own line counter
				// for its first-line unit link.
				for (int subUnitIndex = subUnits.getDocumentCount() - 1; subUnitIndex >= 0; subUnitIndex--) {

					Document subUnit = subUnits.getDocument(subUnitIndex);

					DocumentLink subUnitLink = subUnits.getDocumentLink(subUnitIndex);

					Unit subUnitUtil = new Unit(subUnit);

					CollectionDocument subUnitMembers = subUnitUtil.getMembers(false, false);

					int subLineIndex = 0;
					for (int i = 0; i < subUnitMembers.getDocumentCount(); i++) {

						Document employeeDoc = subUnitMembers.getDocument(i);

						Document lineDocument = fillLine(employeeDoc, subLineIndex, subUnitLink, employeeSet,
								recalculateCache, projectTimesMap);

						if (lineDocument != null) {
							result.addDocument(lineDocument);
							subLineIndex++;
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Returns null for an employee already seen, one not active in the span, or one with zero
	 * estimated working time; otherwise it returns a filled line document.
	 */
	private Document fillLine(Document employeeDoc, int index, DocumentLink unitLink, Set<String> employeeSet,
			ComputationCache recalculateCache, Map<String, Double> projectTimesMap) {

		DocumentLink employeeLink = new DocumentLink(employeeDoc);
		Employee employeeUtil = new Employee(employeeDoc);

		String employeeKey = employeeDoc.stringValue("Employee");

		// Memorized employees

		if (employeeSet.contains(employeeKey)) {
			return null;
		} else {
			// The key is recorded before the date check, so an inactive employee is also never
			// reconsidered under a later unit.
			employeeSet.add(employeeKey);
		}

		if (!Employee.checkEmployeeDates(employeeDoc, chartBegin, chartEnd)) {
			return null;
		}

		/**
		 * Estimated working time (in hours) of this employee within chart time span
		 */

		double workingTime = 0;

		/*
		 * Internal hourly price
		 */

		double internalPrice = 0;

		double pProjectsAmount = 0;
		double iProjectsAmount = 0;
		double vProjectsAmount = 0;

		// Without contracts, limit the period to the employment dates

		DateTime plannedTimeBegin = new DateTime(chartBegin);
		// Copies are taken so that clipping to employment dates never changes the shared
		// chartBegin and chartEnd.
		DateTime plannedTimeEnd = new DateTime(chartEnd);

		ValueList contracts = employeeDoc.collectionValue("Contracts");

		// Only employees without contracts are clipped. For example, if the hire date lies after
		// the chart begin, the planned span starts at the hire date, and a leaving date before the
		// chart end ends it there.
		if (contracts.size() < 1) {

			DateTime entryDate = null;

			if (!employeeDoc.getValue("DateHired").isNull()) {

				entryDate = employeeDoc.dateTimeValue("DateHired");

				if (plannedTimeBegin.compare(entryDate) < 0) {
					plannedTimeBegin = new DateTime(entryDate);
				}
			}

			DateTime leavingDate = null;

			if (!employeeDoc.getValue("Extradate").isNull()) {

				leavingDate = employeeDoc.dateTimeValue("Extradate");

				if (leavingDate.compare(plannedTimeEnd) < 0) {
					plannedTimeEnd = new DateTime(leavingDate);
				}
			}
		}

		try {
			// If this fails, workingTime stays 0 and the employee gets no line.
			workingTime = employeeUtil.getEstimatedWorkingTime(plannedTimeBegin, plannedTimeEnd, null, null);
		} catch (DatastoreException ex) {
			application.log(ex);
		}
		DateTime today = application.now();
		today.setMidnight(false);

		// An employee without tracked jobs gets an empty collection, so every amount stays 0.
		CollectionDocument employeeJobs = new CollectionDocumentImpl(application, false);
		if (jobsForEmployee.containsKey(employeeLink)) {
			employeeJobs = jobsForEmployee.get(employeeLink);
		}

		for (int jobID = 0; jobID < employeeJobs.getDocumentCount(); jobID++) {

			Document job = employeeJobs.getDocument(jobID);

			Job jobUtil = new Job(job);

			Document topProject = null;

			double actualTime = 0;
			actualTime = jobUtil.getWorkingTime(this.chartBegin, true, this.chartEnd, true, new Hashtable<>(), false);

			/*
			 * Internal costs are considered for every job.
			 */

			try {
				// Priced at the current time, not the chart span. It is overwritten on each pass,
				// so the line shows the price of the last job, or 0 when there are no jobs, which
				// also makes billing costs 0.
				internalPrice = JobPricing.getHourlySalary(application, job, new DateTime(), recalculateCache, false)
						.doubleValue();
			} catch (DatastoreException ex) {
				application.log(ex);
			}

			double externalCost = 0;

			try {
				// External cost of the actual time in the span; it is only used for effort-billed
				// P projects.
				externalCost = ExternalJobPricing.getExternalCost(job, projectile.getSettings(), chartBegin, chartEnd,
						recalculateCache, false, ExternalJobPricing.PricingMode.ACTUAL_TIME);
			} catch (DatastoreException ex) {
				application.log(ex);
			}

			/**
			 * Remaining hours not yet tracked; counted as 'future hours' for V and I
			 * projects.
			 */
			double remainingHours = 0;

			// Covers the whole job, not only the chart span.
			remainingHours = getRemainingHours(job);

			if (job != null) {

				String jobKey = job.stringValue("Job");

				if (projectForJob.containsKey(jobKey)) {
					topProject = projectForJob.get(jobKey);
				}
			}

			/**
			 * AllProjectsAmount
			 */

			String projectCategory = null;
			String projectKey = "";

			// Jobs whose top project is unknown or has no Category5 add to none of the three
			// amounts.
			if (topProject != null && !topProject.getValue("Category5").isNull()) {

				projectKey = topProject.stringValue("Project");
				projectCategory = topProject.stringValue("Category5");

				// An empty TypeCommision counts as effort-based billing.
				String typeCommission = "Aufwand";

				if (!topProject.getValue("TypeCommision").isNull()) {
					typeCommission = topProject.stringValue("TypeCommision");
				}

				if (projectCategory.equals("P")) {

					/**
					 * Projects billed by effort use the external cost of the actual time.
					 */

					if (typeCommission.equals("Aufwand")) {

						pProjectsAmount += externalCost;

					} else {

						/**
						 * Otherwise the project budget is divided by all tracked and remaining
						 * time of the project.
						 */

						double projectFixedPrice = topProject.doubleValue("Budget");

						// Calculate all time remaining and tracked per project

						double allTrackedAndRest = 0;

						// Totals are cached per project key across all lines of this report, so
						// each top project's jobs are summed only once.
						if (projectTimesMap.containsKey(projectKey)) {

							allTrackedAndRest = projectTimesMap.get(projectKey).doubleValue();

						} else {

							double allTrackedTime = 0;
							double allRestTime = 0;

							ProjectDocument projectEntity = new ProjectDocument(topProject);

							EntityList jobList = projectEntity.getJobs();

							for (int j = 0; j < jobList.size(); j++) {

								de.norvovex.pmkernel.Job jobEntity = (de.norvovex.pmkernel.Job) jobList.getEntity(j);

								allTrackedTime += jobEntity.getActualTime();
								allRestTime += jobEntity.getDocument().doubleValue("TimeToCompletion");
							}

							allTrackedAndRest = allTrackedTime + allRestTime;

							projectTimesMap.put(projectKey, new Double(allTrackedAndRest));
						}

						double averagePrice = 0;

						// A project with no tracked or remaining hours contributes 0 instead of
						// dividing by zero.
						if (allTrackedAndRest > 0) {
							averagePrice = projectFixedPrice / allTrackedAndRest;
						}

						pProjectsAmount += actualTime * averagePrice;
					}

				} else if (projectCategory.equals("I")) {

					// Internal and V projects are valued at the internal price for actual plus
					// remaining hours. For example, 10 actual plus 5 remaining hours at 60 add
					// 900.
					iProjectsAmount += (actualTime + remainingHours) * internalPrice;

				} else if (projectCategory.equals("V")) {

					vProjectsAmount += (actualTime + remainingHours) * internalPrice;
				}
			}
		}

		/**
		 * Now fill in values
		 */

		Document lineDocument = null;

		// A line is produced only for a non-zero target; a zero target drops the employee even if
		// the employee earned amounts.
		if (workingTime != 0) {

			lineDocument = application.create("UtilizationCostsChart");

			// Only the first line per unit carries the unit link, which groups the following lines
			// under it.
			if (index == 0) {
				lineDocument.setValue("Unit", unitLink);
			}

			lineDocument.setValue("Employee", employeeLink);

			lineDocument.setValue("HourlyPriceInternal", internalPrice);

			lineDocument.setValue("TargetHours", workingTime);

			// For example, 160 target hours at an internal price of 50 give billing costs of 8000.
			double billingCosts = workingTime * internalPrice;

			lineDocument.setValue("BillingCosts", billingCosts);

			lineDocument.setValue("PProjectsAmount", pProjectsAmount);

			lineDocument.setValue("IProjectsAmount", iProjectsAmount);

			lineDocument.setValue("VProjectsAmount", vProjectsAmount);

			double allProjectsAmount = pProjectsAmount + iProjectsAmount + vProjectsAmount;

			lineDocument.setValue("AllProjectsAmount", allProjectsAmount);

			double profitMarginTotal = allProjectsAmount - billingCosts;

			lineDocument.setValue("ProfitMarginTotal", profitMarginTotal);

			double profitMarginPerc = 0;

			// The percentage is taken relative to the P amount only and floored at 0. For example,
			// P 6000, I 1000 and billing 5000 give a margin of 2000 and about 33.3 percent; with
			// no P amount it stays 0.
			if (pProjectsAmount != 0) {
				profitMarginPerc = (profitMarginTotal / pProjectsAmount) * 100;
			}

			if (profitMarginPerc < 0) {
				profitMarginPerc = 0;
			}

			lineDocument.setValue("ProfitMarginPerc", profitMarginPerc);
		}

		return lineDocument;
	}

	/**
	 * Get completed time trackings with non-zero time inside the selected time
	 * span.
	 * 
	 * @param application
	 * @param parameters
	 * @param inputEmployees
	 * @return collectionDocument containing TimeTracking documents
	 */
	public static CollectionDocument getTimeTrackings(Application application, Document parameters,
			CollectionDocument inputEmployees) {

		Query q = new Query();
		// Reads completed time trackings across all users, since access control is off, and loads
		// all results at once.
		q.setDocumentType(DocumentType.TIME_TRACKING_DONE);
		q.setAccessControl(false);

		/**
		 * Load all results at once
		 */

		q.setSpecialProperty("SQL_LoadAll", new Value(true));

		// Time trackings inside the selected time span

		if (parameters.dateTimeValue("Start") != null) {
			q.add("Date", ">=", parameters.getValue("Start"));
		}

		if (parameters.dateTimeValue("End") != null) {
			q.add("Date", "<=", parameters.getValue("End"));
		}

		// Trackings with zero time are excluded.
		q.add(Query.exp("Time", "!=", new Value(0.0)));

		return application.perform(q);
	}

	/**
	 * Remaining hours of a job: for jobs in state 0 that are not closed the
	 * estimated minus the actual time, otherwise the time left computed from the
	 * job states.
	 * 
	 * @param job
	 * @return remaining work for a job.
	 */
	public static double getRemainingHours(Document job) {

		double remainingHours = 0;

		// In state 0 with no Closed value, the remainder is estimated minus actual time, floored
		// at 0; for example, 40 estimated and 45 actual gives 0. A closed state-0 job has nothing
		// remaining.
		if (job.doubleValue("State") == 0) {

			// There is still time to complete this job

			if (job.getValue("Closed").isNull()) {

				double totalEstimatedTime = job.doubleValue("EstimatedTime");

				double totalActualTime = job.doubleValue("ActualTime");

				remainingHours = totalEstimatedTime - totalActualTime;

				if (remainingHours < 0) {
					remainingHours = 0;
				}
			}

		} else {

			// Established when calculating the states

			Vector<Document> vector = new Vector<Document>();
			vector.addElement(job);
			// The state computation returns arrays keyed by the job link's string form; the third
			// element is used as time left, and a missing key or null value leaves 0.
			Hashtable result = Job.getOverallStateAndTimeLeft(vector);
			String key = new DocumentLink(job).toString();

			if (result.containsKey(key)) {

				Double[] array = (Double[]) result.get(key);

				if (array[2] != null) {
					remainingHours = array[2].doubleValue();
				}
			}
		}

		return remainingHours;
	}

	/**
	 * Returns the employees belonging to the units or the employees specified as
	 * input data, restricted to those active within the chart time span.
	 * 
	 * @param application
	 * @param parameters
	 * @param units
	 * @param filterCostCenter
	 * @return collection of employee documents
	 */
	private CollectionDocument getEmployees(Application application, Document parameters, CollectionDocument units,
			boolean filterCostCenter) {

		CollectionDocument employees = new CollectionDocumentImpl(application, false);

		// Get employees specified in edit box

		ValueList parameterDocs = parameters.collectionValue("Inputdata");
		for (int i = 0; i < parameterDocs.size(); i++) {

			DocumentLink link = parameterDocs.get(i).documentLinkValue();

			// Only Employee links from the input data are loaded. A datastore failure is logged
			// and an access failure ignored; both skip that employee.
			if (link.getType().equals("Employee")) {

				try {
					employees.addDocument(application.getDocument(link));
				} catch (DatastoreException ex) {
					application.log(ex);
				} catch (AccessException ex) {
				}
			}
		}

		// Get employees from all selected departments/employee groups

		if (units != null) {
			for (int unitID = 0; unitID < units.getDocumentCount(); unitID++) {

				Document unit = units.getDocument(unitID);
				Unit unitUtil = new Unit(unit);

				CollectionDocument unitMembers = unitUtil.getMembers(true, false);

				for (int e = 0; e < unitMembers.getDocumentCount(); e++) {

					Document employeeDoc = unitMembers.getDocument(e);

					// Only employees with status "Fixed"

					if (employeeDoc.stringValue("Status").equals("Fixed")) {

						employees.addDocument(employeeDoc, (byte) 1);
					}
				}
			}
		}

		// Particularly filter employees that are only active within the selected time
		// frame

		CollectionDocument relevantEmployees = new CollectionDocumentImpl(application, false);

		for (int empIndex = 0; empIndex < employees.getDocumentCount(); empIndex++) {

			Document employeeDoc = employees.getDocument(empIndex);

			// Uses the chart span fields, so evaluate must set Start and End before calling this.
			if (Employee.checkEmployeeDates(employeeDoc, chartBegin, chartEnd)) {

				relevantEmployees.addDocument(employeeDoc);
			}
		}

		return relevantEmployees;
	}

	@Override
	public void registerChart() {
		// Registers this class under the employee chart group with its perform action name.
		ChartRegistry.registerChart("EmployeeChart", "PerformUtilizationCostsChart", getClass());
	}

	public String getTemplateName() {
		return "UtilizationCostsChart";
	}

	public byte getType() {
		return 2;
	}

	@Override
	public DocumentTemplate[] createReportSamples() {
		DocumentTemplate[] samples = new DocumentTemplate[1];
		// The single sample is the session template built in createSessionTemplates, or null if it
		// was never created.
		samples[0] = application.getTemplate(chartDocumentType);
		return samples;
	}

	@Override
	public boolean isDesigneableReport() {
		return true;
	}

	@Override
	public void createSessionTemplates(Application application) {

		// The template is built only once per session; later calls find it and do nothing.
		if (application.getTemplate(chartDocumentType) == null) {

			try {

				DocumentHelper dh = new DocumentHelper();

				dh.put("DocumentType=" + chartDocumentType);

				dh.put("FieldName=Unit IsKey=0 Type=DOCUMENT_LINK Descriptive=0");

				// Employee is the only key field of a line; Unit is set only on the first line of
				// each unit.
				dh.put("FieldName=Employee IsKey=1 Type=DOCUMENT_LINK Descriptive=0");

				dh.put("FieldName=HourlyPriceInternal IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");

				dh.put("FieldName=TargetHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");

				dh.put("FieldName=BillingCosts IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");

				dh.put("FieldName=PProjectsAmount IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");

				dh.put("FieldName=IProjectsAmount IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");

				dh.put("FieldName=VProjectsAmount IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");

				dh.put("FieldName=AllProjectsAmount IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");

				dh.put("FieldName=ProfitMarginTotal IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");

				dh.put("FieldName=ProfitMarginPerc IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");

				Document template = dh.getDocument(application);
				// The raw field description is turned into a chart template before it is stored as
				// the session's "Default" template.
				Templates.addSessionTemplate(application, "Default", createChartTemplate(template));
			} catch (DuplicateValueException ex) {
				// On a duplicate value the error is logged and no template is added, so later
				// lookups of the template may still find none.
				application.log(ex);
			}
		}
	}

	@Override
	public void createGlobalTemplates() {
	}
}
