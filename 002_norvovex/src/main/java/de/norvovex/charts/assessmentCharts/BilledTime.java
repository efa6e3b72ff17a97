/*
 * Produces the billed-time assessment report by gathering jobs, totalling their planned, actual,
 * assessable, billed and confirmation hours into report lines, and rendering those lines through a
 * report definition into downloadable files. evaluate reads the selections through
 * ChartInputDataFilter with a BilledTimeFilter, optionally adds jobs of employees in the selected
 * units, and keeps only jobs of the chosen customers through filterJobsForCustomers. When both
 * Start and End are set, it also asks the consolidator for tracked times in that range, then
 * passes everything to fillReportDocuments. Every line is a "Report_BilledTime" document whose
 * template the constructor with an application registers through createSessionTemplates.
 */
package de.norvovex.charts.assessmentCharts;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.consolidator.Manager;
import com.cyteto.v20.consolidator.base.SimpleRequest;
import com.cyteto.v20.consolidator.optimizer.OptimizedIterator;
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
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.TimeoutException;
import com.cyteto.v20.util.range.SimpleRange;
import com.cyteto.v20.util.range.SimpleRanges;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.consolidation.timeTrackingTotals.ConsolidatorTTT;
import de.norvovex.pmkernel.consolidation.timeTrackingTotals.ResultTTT;
import de.norvovex.project.Job;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

public class BilledTime extends AbstractReportBasedChart {

	/**
	 * Document type name shared by the session template, by each report line created in
	 * fillReportDocuments and by createReportSamples, so all three must use the same value.
	 */
	private static final String chartDocumentType = "Report_BilledTime";
	/**
	 * This constructor does not call createSessionTemplates, so the report template is only
	 * registered through the constructor that takes an application.
	 */
	public BilledTime() {
	}

	/**
	 * Registers the session template right after the superclass setup, so the
	 * application.create(chartDocumentType) calls in fillReportDocuments find the line type.
	 */
	public BilledTime(Application application) {
		super(application, "BilledTime");
		createSessionTemplates(application);
	}

	@Override
	public boolean evaluate(Document parameters, ChartResult result) {

		Projectile projectile = application.getComponentOfType(Projectile.class);

		// parameter:
		boolean jobDetail = parameters.booleanValue("JobDetail");
		// Optional parameter that defaults to false. When it is true, BilledTimeFilter leaves out
		// the unit criterion on projects, and the selected units are used below to add the jobs of
		// their employees instead.
		boolean takeEmployeeUnit = false;
		if(parameters.hasValue("TakeEmployeeUnit"))
			takeEmployeeUnit = parameters.booleanValue("TakeEmployeeUnit");

		// get data:
		ChartInputDataFilter filter = new ChartInputDataFilter(application, new BilledTimeFilter(application, takeEmployeeUnit),
				application.fullname("./config/charts/EmployeeCapacityChart.xml"));


		// Source documents keyed by document type; the "Job", "Customer" and "Unit" entries are
		// null when the filter yields nothing for that type, and each case is handled below.
		Map<String, CollectionDocument> data = filter.getSourceData(parameters);

		// Either bound may stay null. Consolidation below needs both, and fillReportDocuments
		// reads the jobs' stored totals only when both are null.
		DateTime begin = null;
		if (!parameters.getValue("Start").isNull())
			begin = parameters.dateValue("Start");

		DateTime end = null;
		if (!parameters.getValue("End").isNull())
			end = parameters.dateValue("End");

		CollectionDocument jobs = data.get("Job");

		CollectionDocument customers = data.get("Customer");

		CollectionDocument units = data.get("Unit");

		// Resolves unit links to the employees whose Unit contains them, then to the jobs of those
		// employees. The resulting jobs replace a missing job list or are merged into the existing
		// one.
		if(units!=null && takeEmployeeUnit){
			Vector unitLinks=new Vector();
			for(int e=0;e<units.getCollection().size();e++){
				DocumentLink empLink = units.getCollection().get(e).documentLinkValue();
				unitLinks.add(empLink);
			}

			Query query = new Query();
			query.setDocumentType("Employee");
			CollectionDocument employees = projectile.bulkLoad(query,
					projectile.getQueryPackages("Unit", "contains", unitLinks));

			Vector employeeLinks=new Vector();
			for(int e=0;e<employees.getCollection().size();e++){
				DocumentLink empLink = employees.getCollection().get(e).documentLinkValue();
				employeeLinks.add(empLink);
			}

			query = new Query();
			query.setDocumentType("Job");
			CollectionDocument addJobs = projectile.bulkLoad(query,
					projectile.getQueryPackages("Employee", "=", employeeLinks));

			if(jobs==null)
				jobs=addJobs;
			else
				jobs.add(addJobs, false, (byte) 1);
		}

		// With no job selection at all, every Job document from the query becomes the input.
		if(jobs==null){
			Query	 q = new Query();
			q.setDocumentType("Job");
			jobs = application.performQuery(q);
		}

		// The customer restriction runs after the unit expansion, so it also applies to the jobs
		// added through employees.
		jobs = filterJobsForCustomers(application, jobs, customers);

		ResultTTT consolidatedTimes = null;
		// The consolidator runs only with a closed range; otherwise consolidatedTimes stays null
		// and the per-job calculations in fillReportDocuments are used.
		if (begin != null && end != null) {
			try {
				Manager manager = application.getComponentOfType(Manager.class);
				long timeout = 3600000; //one hour in ms

				Date startDate = begin.getTime();
				Date endDate = end.getTime();

				// Limits the consolidator's iteration to Date values from begin to end, with both
				// ends included.
				OptimizedIterator optimization = new OptimizedIterator();
				SimpleRanges ranges = new SimpleRanges();
				ranges.add(new SimpleRange(begin == null ? null : new Value(begin), true, end == null ? null : new Value(end), true));
				optimization.addRanges("Date", ranges);

				ConsolidatorTTT consolidatorTTT = new ConsolidatorTTT(application.getDefaultDatastore(), startDate, endDate);
				SimpleRequest request = new SimpleRequest(consolidatorTTT, application);
				request.setOptimization(optimization);

				// Blocks until the consolidator delivers or the timeout passes. On a timeout the
				// exception is only logged and consolidatedTimes remains null, so the fallback
				// computation takes over.
				consolidatedTimes = (ResultTTT) Manager.waitForResult(request, 0, timeout);
			} catch (TimeoutException ex) {
				application.log(ex);
			}
		}


		CollectionDocument reportData = fillReportDocuments(jobs, jobDetail, begin, end, consolidatedTimes);

		// get report definition:
		ReportDefinition reportDefinition = getReportDefinition("Report_BilledTime", parameters);

		// The template of the first line serves the whole report; if that line carries none, one
		// is derived from the line through createChartTemplate.
		if (reportData.getDocumentCount() > 0) {
			Document line = reportData.getDocument(0);
			DocumentTemplate template = line.getTemplate();
			if (template == null)
				template = createChartTemplate(line);
			reportDefinition.setTemplate(template);


			// The Display parameter selects the output format, and files go to the first
			// downloadable directory under ./charts.
			byte format = Report.outputFormat(parameters.stringValue("Display"));
			String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
			String outputDirectory = fileNames[0];

			// Links in the report are based on the servlet URL when running as a servlet, and on
			// the ApplicationURL system property otherwise.
			String urlBase = null;
			if (application instanceof ServletApplication)
				urlBase = ((ServletApplication) application).getServletURL();
			else
				urlBase = application.getSystemProperty("ApplicationURL") + "";

			try {
				Report report = Report.createReport(reportDefinition, reportData, format, urlBase, parameters);

				// The default parameter description is written first and the report's own footer
				// is appended after it, so the new footer shows the parameters above the original
				// footer content.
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
	 * Builds one line per job, or with jobDetail off one line per process, summing the five hour
	 * values of all jobs that share a line. Lines come out sorted by their map key.
	 */
	protected CollectionDocument fillReportDocuments(CollectionDocument jobs, boolean jobDetail, DateTime begin, DateTime end, ResultTTT consolidatedTimes) {
		CollectionDocument result = new CollectionDocumentImpl(application);
		// The TreeMap orders lines by display name, then id. Because the compound key includes the
		// id, two jobs with the same caption still stay on separate lines.
		SortedMap documentMap = new TreeMap();

		for (int i = 0; i < jobs.getDocumentCount(); i++) {
			Document job = null;
			try {
				job = application.getDocument(jobs.getDocumentLink(i));
			} catch (AccessException ex) {
				application.handleException(ex);
			} catch (DataNotFoundException ex) {
				application.handleException(ex);
			}
			// Jobs that fail to load or have no Project link are skipped without producing a line.
			if (job != null && job.documentLinkValue("Project") != null) {
				Document project = null;
				DocumentLink projectLink = job.documentLinkValue("Project");

				try {
					// Access control is switched off on the link before loading. Any datastore or
					// access failure leaves project null, and the job is then skipped.
					projectLink.setAccessControl(false);
					project = application.getDocument(projectLink);
				} catch (DatastoreException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				}

				if (project != null) {
					Document process = null;
					try {
						// The process is optional; a missing process or a failed load leaves
						// process null, and that job is then keyed by itself even when jobDetail
						// is off.
						if (J.notNull(job.getValue("Process"))) {
							DocumentLink processLink = job.documentLinkValue("Process");
							processLink.setAccessControl(false);
							process = application.getDocument(processLink);
						}
					} catch (DatastoreException ex) {
						application.log(ex);
					} catch (AccessException ex) {
					}

					//Map key:							
					SimpleCompoundComparable mapKey = new SimpleCompoundComparable(job.getDisplayName(false), job.stringValue("Job"));
					if (!jobDetail && process != null)
						mapKey = new SimpleCompoundComparable(process.getDisplayName(false), job.stringValue("ProcessId"));
					de.norvovex.project.Job jobUtil = new de.norvovex.project.Job(job);

					//Important links:
					DocumentLink jobLink = new DocumentLink(job);
					DocumentLink occupationLink = job.documentLinkValue("Occupation");

					//Report data:				
					double plannedTime = 0;
					double actualTime = 0;
					double assessableTime = 0;
					double billedTime = 0;
					double confirmationTime = 0;

					try {
						// With no range, the totals stored on the job are used. Otherwise planned
						// and billed time are computed for the range. Confirmation time is always
						// computed through Job, even with null bounds.
						if (begin == null && end == null) {
							plannedTime = job.doubleValue("EstimatedTime");
							actualTime = job.doubleValue("ActualTime");
							assessableTime = job.doubleValue("AssessableTime");
							billedTime = job.doubleValue("BilledTime");
						} else {
							plannedTime = jobUtil.getEstimatedWorkingTime(begin, end);
							// Consolidated actual and assessable times are preferred; the per-job
							// working and assessable time calculations are used only when
							// consolidation was skipped or timed out.
							if (consolidatedTimes != null) {
								actualTime = consolidatedTimes.getTime(job.stringValue("Job"));
								assessableTime = consolidatedTimes.getAssessableTime(job.stringValue("Job"));
							} else {
								actualTime = jobUtil.getWorkingTime(begin, true, end, true, new Hashtable(), false);
								assessableTime = jobUtil.getAssessableTime(begin, end);
							}
							billedTime = jobUtil.getBilledTime(begin, end);
						}
						confirmationTime = jobUtil.getConfirmationTime(begin, end);

					} catch (DatastoreException ex) {
						application.log(ex);
					}
					String costCenter = (project != null ? project.stringValue("CostCenter") : "");

					//fill Document:
					Value plannedBegin = job.get("BeginDatePlanning");
					Value plannedEnd = job.get("EndDatePlanning");

					// A fresh document is created every time, but it is discarded in favour of the
					// existing line when the key was seen before. Only the first job of a key sets
					// Job, Project and the planned dates.
					Document line = application.create(chartDocumentType);

					if (documentMap.containsKey(mapKey))
						line = (Document) documentMap.get(mapKey);
					else {
						if (jobDetail)
							line.setValue("Job", new Value(jobLink));
						else
							line.setValue("Job", job.getValue("Process"));
						line.setValue("Project", new Value(projectLink));
						line.setValue("PlannedBegin", plannedBegin);
						line.setValue("PlannedEnd", plannedEnd);
					}

					//multivalue fields:					
					ValueList employees = line.collectionValue("Employee");
					ValueList employeeNames = line.collectionValue("EmployeeNames");
					employees.add(job.get("Employee"));
					employeeNames.add(new Value(application.getCaption(job.documentLinkValue("Employee"), false)));
					line.setValue("Employee", new Value(employees));
					line.setValue("EmployeeNames", new Value(employeeNames));

					// Occupation and CostCenter are overwritten by each merged job, so a shared
					// line shows the values of the last job processed.
					line.setValue("Occupation", new Value(occupationLink));
					line.setValue("CostCenter", new Value(costCenter));

					//Times:					

					line.setValue("PlannedTime[h]", line.doubleValue("PlannedTime[h]") + plannedTime);
					line.setValue("ActualTime[h]", line.doubleValue("ActualTime[h]") + actualTime);
					line.setValue("AssessableTime[h]", line.doubleValue("AssessableTime[h]") + assessableTime);
					line.setValue("BilledTime[h]", line.doubleValue("BilledTime[h]") + billedTime);
					line.setValue("ConfirmationTime[h]", line.doubleValue("ConfirmationTime[h]") + confirmationTime);

					documentMap.put(mapKey, line);
				}

			}
		}

		// Keys come out in ascending order, which fixes the row order of the report.
		Iterator iterator = documentMap.keySet().iterator();
		while (iterator.hasNext()) {
			Document lineDoc = (Document) documentMap.get(iterator.next());
			result.addDocument(lineDoc);
		}

		return result;
	}

	/**
	 * Keeps jobs whose project's Customer link is among the selected customers and whose customer
	 * document loads. A null customer selection returns the input unchanged. Any load failure is
	 * handled and drops that job.
	 */
	protected CollectionDocument filterJobsForCustomers(Application application, CollectionDocument jobs, CollectionDocument customers) {
		if (customers == null)
			return jobs;

		CollectionDocument filteredJobs = new CollectionDocumentImpl(application, " ");

		for (int i = 0; i < jobs.getDocumentCount(); i++) {
			DocumentLink jobLink = jobs.getDocumentLink(i);
			Document job = null;
			try {
				job = application.getDocument(jobLink);
			} catch (Exception ex) {
				application.handleException(ex);
			}
			if (job != null && job.getValue("Project") != null && !job.getValue("Project").isNull()) {
				DocumentLink projectLink = job.documentLinkValue("Project");
				Document project = null;
				try {
					project = application.getDocument(projectLink);
				} catch (Exception ex) {
					application.handleException(ex);
				}
				if (project != null) {
					if (project.getValue("Customer") != null && !project.getValue("Customer").isNull()) {
						DocumentLink customerLink = project.documentLinkValue("Customer");
						// Membership is tested by wrapping the customer link in a Value and
						// comparing it with the collection's values.
						if (customers.getCollection().contains(new Value(customerLink))) {
							Document customer = null;
							try {
								customer = application.getDocument(customerLink);
							} catch (Exception ex) {
								application.handleException(ex);
							}
							if (customer != null)
								filteredJobs.addDocument(job);
						}
					}
				}
			}
		}

		return filteredJobs;
	}

	@Override
	public void registerChart() {
		// Makes this class reachable under the "AssessmentChart" group through the
		// "PerformBilledTime" command.
		ChartRegistry.registerChart("AssessmentChart", "PerformBilledTime", getClass());
	}

	@Override
	public byte getType() {
		return 2;
	}

	/**
	 * The single sample is the session template, or null if it was never registered.
	 */
	public DocumentTemplate[] createReportSamples() {
		DocumentTemplate[] samples = new DocumentTemplate[1];
		samples[0] = application.getTemplate(chartDocumentType);
		return samples;
	}
	@Override
	public boolean isDesigneableReport() {
		return true;
	}
	@Override
	public void createSessionTemplates(Application application) {

		// session templates:
		if (application.getTemplate(chartDocumentType) == null) {
			try {
				DocumentHelper dh = new DocumentHelper();

				// These field names must match those written in fillReportDocuments and any report
				// definition; the hour fields are floats with a duration subtype.
				dh.put("DocumentType=" + chartDocumentType);
				dh.put("FieldName=Job Type=DOCUMENT_LINK AllowedDocumentType=Job");
				dh.put("FieldName=Project Type=DOCUMENT_LINK AllowedDocumentType=Project");
				dh.put("FieldName=Employee Type=COLLECTION DefaultType=DOCUMENT_LINK AllowedDocumentType=Employee");
				dh.put("FieldName=EmployeeNames Type=COLLECTION DefaultType=STRING");
				dh.put("FieldName=Occupation Type=DOCUMENT_LINK AllowedDocumentType=Occupation");
				dh.put("FieldName=CostCenter Type=STRING");
				dh.put("FieldName=PlannedTime[h] Type=FLOAT SubType=DURATION");
				dh.put("FieldName=ActualTime[h] Type=FLOAT SubType=DURATION");
				dh.put("FieldName=AssessableTime[h] Type=FLOAT SubType=DURATION");
				dh.put("FieldName=BilledTime[h] Type=FLOAT SubType=DURATION");
				dh.put("FieldName=ConfirmationTime[h] Type=FLOAT SubType=DURATION");
				dh.put("FieldName=PlannedBegin Type=DATE");
				dh.put("FieldName=PlannedEnd Type=DATE");

				Document template = dh.getDocument(application);
				// Passed through createChartTemplate and stored as the "Default" session template;
				// a DuplicateValueException from the helper is only logged.
				Templates.addSessionTemplate(application, "Default", createChartTemplate(template));
			} catch (DuplicateValueException ex) {
				application.log(ex);
			}
		}
	}

	/**
	 * Creates nothing; this chart relies only on the session template.
	 */
	@Override
	public void createGlobalTemplates() {
	}
}
