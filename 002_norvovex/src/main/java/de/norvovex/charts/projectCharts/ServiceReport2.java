/*
 * Produces one service report file per project that has assessable tracked time, by filling an
 * OpenOffice template with grouped time and cost rows. evaluate first requires the OpenOffice
 * interface to be enabled, then walks customers (from the input filter, or all unblocked ones),
 * their projects matching the active workflow states, and each project's done time trackings
 * within the optional Start/End range. Periods are summed per date, employee and job in a sorted
 * map, written as table rows plus totals, and rendered through the OpenOffice connection pool into
 * the invoice path. Each rendered file is attached to the ChartResult; registerChart makes the
 * class reachable as "PerformServiceReport2" under "ProjectChart".
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.openoffice.OOFilters;
import com.cyteto.v20.openoffice.pool.OOConnectionPool;
import com.cyteto.v20.openoffice.templating.TemplateProcessor;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;
import com.cyteto.v20.util.file.EasyFile;

import de.norvovex.charts.AbstractProjectileChart;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.project.printing.PrintingSettings;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class ServiceReport2 extends AbstractProjectileChart {
	/**
	 * Used as the template file base name, as the suffix of the registered chart name and as the
	 * localized key for output file names.
	 */
	private final static String chartDocumentType = "ServiceReport2";

	public ServiceReport2() {
	}

	public ServiceReport2(Application application) {
		super(application, chartDocumentType);
	}

	/**
	 * Returns false only when OpenOffice is disabled; otherwise true, even if no project qualified
	 * and no file was added.
	 */
	public boolean evaluate(Document parameters, ChartResult result) {

		Projectile projectile = ProjectileImpl.getInstance(application);
		PrintingSettings printingSettings = projectile.getPrintingSettings();
		
		if (!printingSettings.getEnableOpenOffice()) {
			result.setValid(false);
			result.setErrorMessage(Phrase.mustBeEnabled(Loc.name("OpenOffice interface")));
			return false;
		}
		
		DecimalFormat currencyFormat = printingSettings.createDecimalFormat();
		int printPrecision = 2;

		// A service-report-specific output format, when set, overrides the general print format.
		OOFilters.Format outputFormat = printingSettings.getOutputFormat();
		if (printingSettings.getOutputFormatServiceReport()!=null) {
			outputFormat = printingSettings.getOutputFormatServiceReport();
		}
		// The template is expected at the configured template directory as "ServiceReport2.odt".
		File ooTemplate = new File(
				Fullname.fullname(printingSettings.getOOTemplateDir()
						+ "/" + chartDocumentType + ".odt"));
	
		DateTime start = null;
		DateTime end = null;
		if (!parameters.getValue("Start").isNull()) {
			start = parameters.dateValue("Start");
		}
		if (!parameters.getValue("End").isNull()) {
			end = parameters.dateValue("End");
		}

		// Only the "Customer" entry of the filtered source data is used; other document types in
		// the map are ignored.
		ChartInputDataFilter filter = new ChartInputDataFilter(application, new Filter(
				application), application
				.fullname("./config/charts/Empty.xml"));

		Map<String, CollectionDocument> inputData = filter
				.getSourceData(parameters);

		CollectionDocument customers = inputData.get("Customer");
		// Without a customer selection, every customer whose Blocked flag is false is reported on.
		if (customers == null) {
			Query query = Query.create("Customer");
			QueryExpression queryExp = Query.exp("Blocked", "=", new Value(
					false));
			query.add(queryExp);
			customers = application.perform(query);
		}

		Iterator<Document> customerIt = customers.iterator();
		while (customerIt.hasNext()) {
			Document customer = customerIt.next();
			Query query = Query.create("Project");
			QueryExpression queryExp = Query.exp("Customer", "=", new Value(
					customer));
			query.add(queryExp);
			// Matches ParentProject against a value that carries only the document-link type and
			// no target.
			queryExp = Query.exp("ParentProject", "=", new Value(Value.TYPE_DOCUMENT_LINK));
			query.add(queryExp);

			ProjectWorkflowConfig projectWorkflowConfig = application
					.getComponentOfType(ProjectWorkflowConfig.class);
			Collection activeStates = projectWorkflowConfig.getActiveStates();
			// With no active states configured, no state condition is added and projects are not
			// restricted by state.
			if (activeStates.size() > 0) {
				QueryExpression[] stateExp = new QueryExpression[activeStates
						.size()];
				int index = 0;
				Iterator actit = activeStates.iterator();
				while (actit.hasNext()) {
					stateExp[index++] = Query.exp("Active", "=", (Value) actit
							.next());
				}
				// The per-state expressions are joined into one group with the false flag, the
				// same construction used for the job links below.
				query.add(new QueryExpression(false, stateExp));
			}

			CollectionDocument projects = application.perform(query);

			Iterator<Document> projectIt = projects.iterator();
			while (projectIt.hasNext()) {
				Document project = projectIt.next();
				
				ComputationCache recalculateCache = ComputationCache
				.getInstance(application);

				Project projectUtil = new Project(project);
				CollectionDocument jobs = projectUtil.getJobs(true, false);
				int jobCount = jobs.getDocumentCount();

				// Projects without jobs are skipped, since the job condition of the time tracking
				// query is built from this list.
				if (jobCount > 0) {

					SortedMap<SimpleCompoundComparable, Object> groupedPeriodsMap = new TreeMap<SimpleCompoundComparable, Object>();

					Query ttQuery = Query
							.create(false, DocumentType.TIME_TRACKING_DONE);
					// Besides the optional range, trackings must have a Date greater than 0.
					ttQuery.add(Query.exp("Date", ">", new Value(0)));
					QueryExpression[] exp = new QueryExpression[jobCount];
					for (int jobIndex = 0; jobIndex < jobCount; jobIndex++) {
						Document job = jobs.getDocument(jobIndex);
						exp[jobIndex] = Query.exp("Job", "=", new Value(job
								.createDocumentLink()));
					}
					ttQuery.add(new QueryExpression(false, exp));
					if (start != null) {
						ttQuery.add(Query.exp("Date", ">=", new Value(start)));
					}
					if (end != null) {
						ttQuery.add(Query.exp("Date", "<=", new Value(end)));
					}
					// The query sort does not decide row order, because rows are later taken from
					// the sorted map in key order.
					ttQuery.sort("Date", true);

					CollectionDocument tts = application.performQuery(ttQuery);

					double timeSum = 0;
					Collection<TimeTracking> timeTrackingUtils = TimeTracking.getTimeTrackings(tts);
					for (TimeTracking ttUtil :  timeTrackingUtils) {
						timeSum += ttUtil.getAssessableTime();
					}
					// A file is produced only when the project has trackings and their assessable
					// time adds up to more than zero.
					if (tts.getDocumentCount() > 0 && timeSum > 0) {

						TemplateReplacer templateReplacer = new TemplateReplacer(
								project);
						
						templateReplacer.replace("ProjectDescription", project.getDisplayName(false));

						for (TimeTracking ttUtil :  timeTrackingUtils) {
							// The date of the first time bit is applied to every period of the
							// tracking; a tracking without that date is skipped entirely.
							Document ttDoc =  ttUtil.getTimeBit(0);
							Document jobDoc = ttUtil.getJob();
							DateTime date = ttDoc.dateValue("Date");
							if (date==null) {
								continue;
							}
							int periodCount = ttUtil.getPeriodCount();
							for (int periodIndex = 0; periodIndex < periodCount; periodIndex++) {
								/**
								 * Process all periods belonging to the current time
								 * tracking
								 **/
								double assesstime = ttUtil.getDependentPeriod(periodIndex).getAssessableTime().doubleValue();
								double trackedTime = ttUtil.getDependentPeriod(periodIndex).getHours();

								/** External prices **/
								double externalPrice = 0;
								// If pricing fails the error is logged and the price stays 0, so
								// the period still counts its hours but contributes no cost.
								try {
									externalPrice = ExternalJobPricing
									.getExternalPrice(jobDoc,
									projectile.getSettings(), date,
									recalculateCache, false);
								} catch (DatastoreException ex) {
									application.log(ex);
								}
			
								double assesCost = assesstime
								* externalPrice;
								double trackCost = trackedTime
								* externalPrice;
			
								String datePeriodStr = date.getDateString();
			
								String jobDescription = jobDoc
								.getDisplayName(false);

								String employeeDescription = "";
								// The employee stays empty when the link cannot be followed; a
								// DataNotFoundException is logged, an AccessException is not.
								try {
									employeeDescription = jobDoc.followLink("Employee", false)
									.getDisplayName(false);
								}
								catch (DataNotFoundException e) {
									application.log(e);
								}
								catch (AccessException e) {
									
								}
								// Periods with no assessable time are dropped completely,
								// including their tracked hours and cost.
								if (assesstime>0) {
										SimpleCompoundComparable scc = new SimpleCompoundComparable(
											datePeriodStr,
											employeeDescription,
											jobDescription);
									// Values per key are assessable time, tracked time, assessable
									// cost and tracked cost; an existing array is updated in
									// place. Example: two periods on one day for the same employee
									// and job with 1.5 and 2.0 assessable hours at price 80 give
									// 3.5 hours and 280.
									Double[] groupedPeriodValues = {new Double(assesstime), new Double(trackedTime), new Double(assesCost), new Double(trackCost)};
									if (groupedPeriodsMap.containsKey(scc)) {
										groupedPeriodValues = (Double[]) groupedPeriodsMap.get(scc);
										groupedPeriodValues[0] = new Double (groupedPeriodValues[0].doubleValue() + assesstime);
										groupedPeriodValues[1] = new Double (groupedPeriodValues[1].doubleValue() + trackedTime);
										groupedPeriodValues[2] = new Double (groupedPeriodValues[2].doubleValue() + assesCost);
										groupedPeriodValues[3] = new Double (groupedPeriodValues[3].doubleValue() + trackCost);
									} else {
										groupedPeriodsMap.put(scc, groupedPeriodValues);
									}
								}
							}
						}
						
						double assesstimeSum = 0;
						double trackedTimeSum = 0;
						double assessCostSum = 0;
						double trackCostSum = 0;
						
						// Keys come out in the order defined by SimpleCompoundComparable over date
						// string, employee and job.
						Iterator groupedPeriodIt = groupedPeriodsMap.keySet().iterator();
						while (groupedPeriodIt.hasNext()) {
							SimpleCompoundComparable scc = (SimpleCompoundComparable)groupedPeriodIt.next();

							String datePeriodStr = scc.get(0) != null ? scc.get(0).toString() : "";
							String employeeDescription = scc.get(1) != null ? scc.get(1).toString() : "";
							String jobDescription = scc.get(2) != null ? scc.get(2).toString() : "";
							Double[] groupedPeriodValues = (Double[])groupedPeriodsMap
							.get(scc);
							double assesstime = groupedPeriodValues[0].doubleValue();
							double trackedTime = groupedPeriodValues[1].doubleValue();
							double assesCost = groupedPeriodValues[2].doubleValue();
							double trackCost = groupedPeriodValues[3].doubleValue();

							// Totals are built from the grouped rows, so they cover exactly the
							// rows written.
							assesstimeSum += assesstime;
							trackedTimeSum += trackedTime;
							assessCostSum += assesCost;
							trackCostSum += trackCost;
							
			
							// Hours and costs are both printed with two decimals using the
							// currency format from the print settings.
							String assesstimeStr = StringUtils.printPrecision(
									assesstime, printPrecision, currencyFormat);
							String trackedTimeStr = StringUtils.printPrecision(
									trackedTime, printPrecision, currencyFormat);
							String assesCostStr = StringUtils.printPrecision(
									assesCost, printPrecision, currencyFormat);
							String trackCostStr = StringUtils.printPrecision(
									trackCost, printPrecision, currencyFormat);

							String tableName = "Times";
								
							// The seven replacePosition calls for one key supply the columns of
							// one entry in the Times table.
							templateReplacer.replacePosition(tableName, "Date",
									datePeriodStr);
		
							templateReplacer.replacePosition(tableName,
									"EmployeeDescription", employeeDescription);
		
							templateReplacer.replacePosition(tableName,
									"JobDescription", jobDescription);
			
							templateReplacer.replacePosition(tableName,
									"AssessableTime", assesstimeStr);
			
							templateReplacer.replacePosition(tableName,
									"TrackedTime", trackedTimeStr);
			
							templateReplacer.replacePosition(tableName,
									"AssessableCosts", assesCostStr);
			
							templateReplacer.replacePosition(tableName,
									"TrackedCosts", trackCostStr);
			
						}

						templateReplacer.replace("AssessableTimeSum", StringUtils.printPrecision(assesstimeSum, printPrecision, currencyFormat));
						templateReplacer.replace("AssessableCostsSum", StringUtils.printPrecision(assessCostSum, printPrecision, currencyFormat));
						templateReplacer.replace("TrackedTimeSum", StringUtils.printPrecision(trackedTimeSum, printPrecision, currencyFormat));
						templateReplacer.replace("TrackedCostsSum", StringUtils.printPrecision(trackCostSum, printPrecision, currencyFormat));
						
						// The Start and End placeholders are only filled when the matching
						// parameter was given.
						if (start!=null) {
							templateReplacer.replace("Start", start.getDateString());
						}
						if (end!=null) {
							templateReplacer.replace("End", end.getDateString());
						}
						
						// The name is the localized chart name, the customer's ContactNumber and
						// the project Number joined by underscores, then cleaned and with spaces
						// turned into underscores; for example "Service Report", "K 7" and "42"
						// end as "Service_Report_K_7_42" if cleaning leaves them unchanged.
						String fileName = Loc.name(chartDocumentType)
								.toString(application);
						fileName = fileName + "_"
								+ customer.stringValue("ContactNumber");
						fileName = fileName + "_"
								+ project.stringValue("Number");
						fileName = FileUtils.cleanFileName(fileName);
						fileName = StringUtils.replace(fileName, " ", "_");

						OOConnectionPool connectionPool = application
								.getComponentOfType(OOConnectionPool.class);
						EasyFile printFile = new EasyFile(new File(projectile.getInvoicePath()),
						fileName, OOFilters.getExtension(outputFormat));
						printFile.setDir(new File(projectile.getInvoicePath()));

						TemplateProcessor templateProcessor = new TemplateProcessor();
						// The file is attached only when template processing reports success; a
						// failed render adds nothing and is not reported in the result.
						if (templateProcessor.replace(application,
								connectionPool, templateReplacer, ooTemplate,
								printFile, outputFormat)) {
							result.addFile(printFile.getFile(), true);
						}
					}
				}
			}
		}
		return true;
	}

	@Override
	public void registerChart() {
		ChartRegistry.registerChart("ProjectChart",
				"Perform" + chartDocumentType, this.getClass());
	}

	public byte getType() {
		return 3;
	}
}
