/*
 * Builds a profit contribution report in which each line sums figures for one employee, one top
 * project or one project category. evaluate picks projects, jobs and employees from the parameters
 * and the input data filter, and passes them to fillReportDocuments. That method adds up estimated
 * revenue, estimated effort, tracked time cost, billed invoice lines and employee shares per job
 * into category lines. It then appends foreign invoice, sub-total, travel cost and total lines,
 * and evaluate renders all lines as a Report into downloadable files. The chartCategory chosen at
 * construction decides the grouping, the way projects are selected, and which extra lines appear.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.util.JobUtils;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.project.pricing.JobPricing;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Grouping is fixed per instance by chartCategory. Grouping by project manager also switches
 * evaluate to a query over top projects managed by the given employees, instead of the projects
 * selected in the input data.
 */
public class ProfitContributionChart extends AbstractReportBasedChart {

	/**
	 * The four values chartCategory is compared with. A category string outside these still takes
	 * the project-selection path in evaluate, but every job then gets the caption "" and all
	 * figures merge into one line.
	 */
	public static final String SORT_EMPLOYEE = "SORT_EMPLOYEE";
	public static final String SORT_PROJECT = "SORT_PROJECT";
	public static final String SORT_PROJECT_CATEGORY = "SORT_PROJECT_CATEGORY";
	public static final String SORT_PROJECT_MANAGER = "SORT_PROJECT_MANAGER";
	/**
	 * Set by the two constructors that take an Application. With the no-argument constructor it
	 * stays null, and evaluate and fillReportDocuments call equals on it.
	 */
	private String chartCategory;
	/**
	 * Passed to the superclass and used as the document type of every report line created in
	 * fillReportDocuments and of the session template.
	 */
	private static final String chartDocumentType = "ProfitContributionChart";

	
	/**
	 * Leaves application and chartCategory unset and registers no session template, so this
	 * instance cannot evaluate on its own.
	 */
	public ProfitContributionChart() {
	}
	
	/**
	 * Defaults to per-employee grouping. Registers the line layout as a session template before
	 * any evaluation can run.
	 */
	public ProfitContributionChart(Application application) {
		super(application, chartDocumentType);
		chartCategory = SORT_EMPLOYEE;
		createSessionTemplates(application);
	}
	
	/**
	 * category should be one of the SORT_ constants; see the note on them for other strings.
	 */
	public ProfitContributionChart(Application application, String category) {
		super(application, chartDocumentType);
		chartCategory = category;
		createSessionTemplates(application);
	}
	
	
	/**
	 * Accepts and ignores the source; no state of this chart changes.
	 */
	@Override
	public void setPerformingSource(String source) {
	}
	
	
	/**
	 * Returns true once report generation has been attempted, even when it failed. In that case
	 * the failure is logged and result is marked invalid with the exception's message. It returns
	 * false only on the no-data branch, after setting the "No data found" message.
	 */
	public boolean evaluate( Document parameters, ChartResult result ) {

		// Get all data
		Projectile projectile =
			application.getComponentOfType(Projectile.class);
		
		// Both stay null until filled. A null jobs value after the branches below triggers the
		// query for all jobs.
		CollectionDocument projects = null;
		CollectionDocument jobs = null;
		
		// Get jobs and employees from the input data filter
		ChartInputDataFilter filter = new ChartInputDataFilter(application, new ProfitContributionFilter(application), application.fullname("./config/charts/ProfitContributionChart.xml"));
			
		// Intention: Fetch projects with 'Internal/External'.
		ValueList externalValues = parameters.collectionValue("External");
		
		// Keyed by document type. A type the filter did not deliver is absent, so get returns
		// null, and later code handles a null "Job" and a null "Employee" separately.
		Map<String,CollectionDocument> data = filter.getSourceData(parameters, false);
		CollectionDocument employees = null;

		// Every grouping except project manager: the projects come from the selected input links,
		// and the jobs and employees come from the filter.
		if( !chartCategory.equals(SORT_PROJECT_MANAGER) ) {
			
			// Each entry is a document link. Only links of type "Project" are used in this loop.
			ValueList inputData = parameters.collectionValue("Inputdata");
			
			// Collect the selected projects
			for (int i = 0; i < inputData.size(); i++) {

				DocumentLink link = inputData.get(i).documentLinkValue();
				
				// Links of any other type are ignored here.
				if (link.getType().equals("Project")) {
					// Created lazily, so projects stays null when no Project link is present at
					// all, and the fallback query below can detect that.
					if (projects == null)
						projects = new CollectionDocumentImpl(application, false);
				
					try {
						// Do we have an intern / extern Project selection?
						if( externalValues.size() != 1 ) { 
							projects.addDocument(application.getDocument(link));
						}
						else {
						    Document project = application.getDocument(link);
						    // A project that fails to load as null is skipped. Otherwise its
						    // External value is checked against the single selection with
						    // compareTo.
						    if(  project != null && project.getValue("External").compareTo((byte)0, externalValues.get(0)) ) {
						    	projects.addDocument(project);
						    }
				        }
					} catch (AccessException ex) {
						
					} catch (DatastoreException ex) {
						// Datastore failures are logged and that project is skipped. An
						// AccessException above skips it without logging.
						application.log(ex);
					}
				}				
			}
			
			// projects empty? Fill with all available projects
			if (projects == null) {
				// Runs only when no Project link was present. If links were present but all were
				// filtered out by External, projects is an empty, non-null collection and this
				// query is skipped. Access control is off, so all Project documents qualify,
				// narrowed only by a single External value.
				Query query = new Query();
				query.setAccessControl(false);
				query.setDocumentType("Project");
				if( externalValues.size() == 1 ) { 
					query.add(Query.exp("External", "=", externalValues.get(0)));
				}
				projects = application.perform(query);
			}
			
			// Just the top projects
			projects = projectile.getTopProjects(projects);			
			
			// Either value may be null. A null jobs leads to the all-jobs query after the
			// branches, and a null employees disables the employee filter on shares.
			jobs = data.get("Job");
			employees = data.get("Employee");

		} 
		else {
			// Project manager grouping: the filter's employees are read as managers, and the
			// projects and jobs are derived from them instead of from the input links.
			employees = data.get("Employee");			
			// Get all projects with all ProjectManagers expressed by the employees.
			Query query = new Query();
			// Access control is off, and the ParentProject condition against an empty Value limits
			// the result to top projects, per the comment below.
			query.setAccessControl(false);
			query.setDocumentType("Project");

			// top projects only
			query.add(Query.exp("ParentProject", "=", new Value("")));
			
			// Analyze a set of Projectmanagers OR a single Projectmanager
			int empCount = 0;
			// With no employee data, empCount stays 0 and no manager condition is added, so top
			// projects of all managers qualify.
			if(employees != null) {
			    empCount = employees.getDocumentCount();
			}

			// Size one -> just use it
			if( empCount == 1 ) {
			    // The collection entries are document link values; the single link becomes one
			    // "contains" condition on ProjectManagers.
			    DocumentLink empLink = employees.getCollection().get(0).documentLinkValue();
			    query.add(Query.exp("ProjectManagers", "contains", new Value(empLink)));
			}
			else if(empCount > 1) {	
				// One "contains" condition per employee, bundled into a single compound expression
				// built with the false flag and added through addQueryExpression.
				QueryExpression[] subExp = new QueryExpression[empCount];
				for(int i = 0; i < empCount; i++) {
				    DocumentLink empLink = employees.getCollection().get(i).documentLinkValue();
					subExp[i] = Query.exp("ProjectManagers", "contains", new Value(empLink));
				}
				query.addQueryExpression(new QueryExpression(false, subExp));
			}

			// Add the begin/end date filter (if available)
			DateTime begin = null;
			// A null Start or End is checked before dateValue is called, so an absent bound stays
			// null and simply adds no condition.
			if(!parameters.getValue("Start").isNull()) {
				begin = parameters.dateValue("Start");
			}
			DateTime end = null;
			if(!parameters.getValue("End").isNull()) {
				end = parameters.dateValue("End");
			}
			
			// With both bounds, three two-condition groups on ProjectBeginDatePlanning and
			// ProjectEndDatePlanning are each built with the true flag. They are then joined under
			// one expression with the false flag. With one bound, a single condition is added;
			// with none, the planning dates are not restricted.
			if(begin != null && end != null) {
				QueryExpression[] qes1 = new QueryExpression[2];
				QueryExpression[] qes2 = new QueryExpression[2];
				QueryExpression[] qes3 = new QueryExpression[2];
				QueryExpression[] qesCompound = new QueryExpression[3];
				
				// First group: both planning-date conditions compare against begin.
				qes1[0] = new QueryExpression("ProjectEndDatePlanning", (byte)5, new Value(begin));
				qes1[1] = new QueryExpression("ProjectBeginDatePlanning", (byte)3, new Value(begin));				
				qesCompound[0] = new QueryExpression( true, qes1 );
				
				// Second group: the same two conditions, compared against end.
				qes2[0] = new QueryExpression("ProjectEndDatePlanning", (byte)5, new Value(end));
				qes2[1] = new QueryExpression("ProjectBeginDatePlanning", (byte)3, new Value(end));				
				qesCompound[1] = new QueryExpression( true, qes2 );
				
				// Third group: the end date is compared with end and the begin date with begin.
				qes3[0] = new QueryExpression("ProjectEndDatePlanning", (byte)3, new Value(end));
				qes3[1] = new QueryExpression("ProjectBeginDatePlanning", (byte)5, new Value(begin));				
				qesCompound[2] = new QueryExpression( true, qes3 );
				
				query.add( new QueryExpression( false, qesCompound ) );
			}
			else {
			    // Only begin given: the single planning end date condition against begin.
			    if(begin != null) {
			    	QueryExpression queryExpression = new QueryExpression("ProjectEndDatePlanning", (byte)5, new Value(begin));
			    	query.add(queryExpression);
			    }
			    else {
				    if(end != null) {
				    	// Only end given: the single planning begin date condition against end.
				    	QueryExpression queryExpression = new QueryExpression("ProjectBeginDatePlanning", (byte)3, new Value(end));
				    	query.add(queryExpression);
				    }
			    }
			}
			
			// Add the intern / extern filter (if available and reasonable)
			if( externalValues.size() == 1 ) { 
				// Same single-value rule for External as in the other branch.
				query.add(Query.exp("External", "=", externalValues.get(0)));
			}
			
			// The top projects found here are also handed to fillReportDocuments for the share,
			// foreign invoice and travel calculations.
			projects = application.performQuery(query);
			
			// Build a Collection of all possible 'Jobs' and do the calculations with them, not the projects
			jobs = new CollectionDocumentImpl(application, false);
			for (int p = 0; p < projects.getDocumentCount(); p++) {
			    Document topProjectDoc = projects.getDocument(p);
			    Project projectUtil = new Project(topProjectDoc);
			    jobs.add(projectUtil.getJobs(true,false), false, (byte)1);
			}
		}
		
		// Reached only in the non-manager branch when the filter delivered no "Job" entry; all Job
		// documents are then loaded without access control.
		if(jobs == null) {
			// Get all jobs
			Query query = new Query();
			query.setAccessControl(false);
			query.setDocumentType("Job");
			jobs = application.perform(query);
		}
		
		// Create data for the report
		CollectionDocument reportData = fillReportDocuments(projects, jobs, employees);
		
		// Loaded before the data check, so the definition exists even when no line is produced.
		ReportDefinition reportDefinition = getReportDefinition("ProfitContributionChart", parameters);

		// The first line supplies the template for the whole report. If it carries none, one is
		// built from that line with createChartTemplate.
		if (reportData.getDocumentCount() > 0) {
			Document line = reportData.getDocument(0);
			DocumentTemplate template = line.getTemplate();
			if (template == null) {
				template = createChartTemplate(line);
			}
			
			reportDefinition.setTemplate(template);
			// Sub-total and total rows are already part of reportData as separate lines, and the
			// report's own sums are switched off.
			reportDefinition.setShowTotals(ShowSums.NONE);

			// The Display parameter selects the output format passed to createReport.
			byte format =
				Report.outputFormat(parameters.stringValue("Display"));
			// Only the first directory returned is used as the output target for generated files.
			String[] fileNames =
				application.getDownloadableDirectories("./charts", "$charts", true);
			String outputDirectory = fileNames[0];

			String urlBase = null;
			// Servlet applications use their servlet URL. Otherwise the ApplicationURL system
			// property is used, and the string concatenation turns a missing property into the
			// text "null".
			if (application instanceof ServletApplication) {
				urlBase = ((ServletApplication)application).getServletURL();
			}
			else
				urlBase = "" + application.getSystemProperty("ApplicationURL");
			
			try {
				Report report =
					Report.createReport(
						reportDefinition,
						reportData,
						format,
						urlBase,
						parameters);

				// The footer becomes a fresh token stream that starts with the default parameter
				// info. Any existing report footer is evaluated with a null argument and flushed
				// into the same stream after it, and the stream replaces the footer.
				TokenStream parameterInfo = new TokenStream();
				ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);
				Block reportFooter = report.getReportFooter();
				if( reportFooter != null )
					reportFooter.evaluate( null ).flush( parameterInfo );
				report.setReportFooter(parameterInfo);
								
				// All files written by generate into the output directory are attached to the
				// result.
				result.addFiles(report.generate(outputDirectory));
			} catch (ParseException ex) {
				// Each failure type is handled the same way: logged, result marked invalid, and
				// the exception message stored without a resource key. The method still returns
				// true afterwards.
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
		}
		else {
			// No report is generated; the message uses the "System" resource group.
			result.setValid(false);
			result.setErrorMessage(new LocalizedString("System", "No data found"));
			return false;
		}
		
	}

	
	/**
	 * Creates Document objects for the ProfitContributionChart report.
	 * 
	 * @param projects CollectionDocument which contains all projects to select from. May be empty.
	 * @param jobs CollectionDocument which contains all jobs to evaluate.
	 * @param employees CollectionDocument which contains the employees to select from. May be null.
	 * @return A CollectionDocument containing all ProfitContributionChart objects. May be empty.
	 */
	protected CollectionDocument fillReportDocuments(CollectionDocument projects, CollectionDocument jobs, CollectionDocument employees) {
		// The result holds, in order: each category line in caption order, each followed by an
		// empty spacer; the foreign invoice line if shown; the sub-total; the travel cost line if
		// shown; and the total. Spacers after the extra lines share one empty document.
		CollectionDocument result = new CollectionDocumentImpl(application, false);

		// Read from parameters() rather than from evaluate's argument. A null bound means that
		// side of every date filter in this method is open.
		DateTime begin = null;
		if(!parameters().getValue("Start").isNull()) 
			begin = parameters().dateValue("Start");
		DateTime end = null;
		if(!parameters().getValue("End").isNull()) 
			end = parameters().dateValue("End");
		
		// Keyed by display caption, so lines come out sorted by caption. Two employees or projects
		// with the same display name merge into one line.
		SortedMap<String, Document> chartFiguresMap = new TreeMap<String, Document>();

		// What are the relevant support stati?
        ValueList supportEmployeeStates = new ValueListImpl(application);
        Document defaultConfig = projectile.getCustomization("Projectile");
        if (defaultConfig.hasValue("EmployeeStatusSupport")) 
        	supportEmployeeStates = defaultConfig.collectionValue("EmployeeStatusSupport");

        // Summed over all jobs of support-status employees. It appears only on the total line and
        // never in a category line or the sub-total.
        double supportCosts = 0;
		
		// One cache instance is passed to every pricing and cost call for the whole run.
		ComputationCache recalculateCache = projectile.getComputationCache();
		
		for (int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++) {
			Document jobDoc = jobs.getDocument(jobIndex);
			Job jobUtil = new Job(jobDoc);

			// Which employee?
			Document employeeDoc = jobUtil.getEmployee(false);
			// Jobs without an assigned employee contribute nothing, neither to category lines nor
			// to support costs.
			if(employeeDoc != null ) { 
				// Is a support issue?
				boolean regardAsSupport = false;
				Value employeeState = employeeDoc.getValue("Status");

                // An employee whose Status value is in the support list has their job costed only
                // into supportCosts, and the job gets no report line.
                if(supportEmployeeStates.contains(employeeState))
                    regardAsSupport = true;
                
                // Calculate ...
                if(!regardAsSupport) {
                
                	// Get the contractual hours
                	double workingHoursDay = 8;
                	// The branch's calendar gives the hours per person day. If there is no
                	// calendar, or it reports zero or fewer hours, 8 is used, which also keeps the
                	// person-day divisions from dividing by zero. Example: 20 estimated hours at 8
                	// hours a day add 2.5 to EstEffortPT.
                	Calendar calendar = projectile.getCalendar(employeeDoc.stringValue("Filiale"));
                	if(calendar != null) {
                		workingHoursDay = calendar.getWorkingHoursDay();
                		if( workingHoursDay <= 0 )
                			workingHoursDay = 8;
                	}
                	
            		// Estimated revenue from the job's external pricing
            		double estimatedExternalCost = 0;
            		try {
            			// Only the first element of the returned array is used, and it becomes the
            			// job's estimated revenue. A DatastoreException is logged and leaves it at
            			// 0.
            			estimatedExternalCost = ExternalJobPricing.getEstimatedExternalCost(jobDoc, projectile.getSettings(), begin, end, recalculateCache, false)[0];
            		} 
            		catch(DatastoreException ex) {
            			application.log(ex);
            		}
            		
            		// Estimated working time and cost of the job
            		double estimatedTime = 0.0;
            		double estimatedEffort = 0.0;
            		try {
            			// A failure is logged and the estimate stays 0.0. The estimated cost below
            			// is then computed from that zero time.
            			estimatedTime = jobUtil.getEstimatedWorkingTime(begin, end);
            		}
    				catch(DatastoreException ex) {
    					application.log(ex);
    				}
            				
            		// The estimated cost uses the estimated time just computed, the same date
            		// range and the shared cache.
            		estimatedEffort = JobUtils.getEstimatedCost(jobDoc, begin, end, estimatedTime, true, recalculateCache);

            		// The real effort
            		CollectionDocument trackedTimes = getTrackedTimes(jobDoc, begin, end);
            		// normalizedTime sums the tracked NormalizedTime. actualEffort prices each
            		// entry at the hourly salary valid on its own date. Example: 3 h at 50 plus 2
            		// h at 60 gives 5 h and 270. If a salary lookup fails, it is logged and that
            		// entry adds its hours but no cost.
            		double normalizedTime = 0;
            		double actualEffort = 0;
            		for (int i = 0; i < trackedTimes.getDocumentCount(); i++) {
            			Document ttDoc = trackedTimes.getDocument(i);
            			double time = ttDoc.doubleValue("NormalizedTime");
            			normalizedTime += time;
            			DateTime ttDate = ttDoc.dateValue("Date");
            			double priceInt = 0.0;
            			try {
            				priceInt = JobPricing.getHourlySalary(application,jobDoc,ttDate,recalculateCache,false).doubleValue();
            			} catch (DatastoreException ex) { application.log( ex ); } 
            			actualEffort += priceInt * time;
            		}

            		// Revenue that has really been billed for the job
            		double actualRevenue = getBilledAmount(jobDoc, begin, end);
            		
            		// Summarize over projects or employees - but calculations are done by job only
            		double estimatedRevenue  = estimatedExternalCost;

            		// Chooses the line this job adds to. An unknown chartCategory leaves the
            		// caption as "".
            		String categoryCaption = "";
            		if (chartCategory.equals(SORT_EMPLOYEE)) {
            			categoryCaption = employeeDoc.getDisplayName(false); 
            		}
            		else if (chartCategory.equals(SORT_PROJECT) || chartCategory.equals(SORT_PROJECT_MANAGER)) {
            			// Project and manager grouping both use the display name of the job's top
            			// project, so all jobs of subprojects share one line.
            			Document projectDoc = jobUtil.getProject(false);
            			if (projectDoc != null) {
            				Project projectUtil = new Project(projectDoc);
            				Document topProjectDoc = projectUtil.getTopProject(false);
            				categoryCaption = topProjectDoc.getDisplayName(false);
            			}
            			else 
            				categoryCaption = application.getCaption("Chart", "No project associated");
            		}
            		else if (chartCategory.equals(SORT_PROJECT_CATEGORY)) {
            			// Category grouping uses the job's own project's Category text, not the
            			// top project's. Missing values fall back to localized captions.
            			Document projectDoc = jobUtil.getProject(false);
            			if (projectDoc != null) {
            				if(projectDoc.getValue("Category").isNull()) 
            					categoryCaption = application.getCaption("Chart", "No project category set");
            				else
            					categoryCaption = projectDoc.stringValue("Category");

            			}
            			else 
            				categoryCaption = application.getCaption("Chart", "No project associated");
            		}

            		// A fresh line is created on every pass, but it is discarded in favour of the
            		// map entry when the caption already exists. Figures therefore accumulate on
            		// the first document stored for each caption.
            		Document lineDoc = application.create("ProfitContributionChart");
            		lineDoc.setValue("Category", categoryCaption);
            		
            		if (chartFiguresMap.containsKey(categoryCaption)) {
            			lineDoc = chartFiguresMap.get(categoryCaption);
            		}

            		// Summarize by category (employee or project)
            		lineDoc.setValue("EstRevenue", lineDoc.doubleValue("EstRevenue") + estimatedRevenue);
            		lineDoc.setValue("ActRevenue", lineDoc.doubleValue("ActRevenue") + actualRevenue);
            		// Each difference is recomputed from the running totals after every job, so it
            		// always matches the line's current sums. Example: jobs with estimated revenue
            		// 100 and 200 and actual revenue 150 and 100 give 300, 250 and a DiffRevenue
            		// of -50.
            		lineDoc.setValue("DiffRevenue", lineDoc.doubleValue("ActRevenue") - lineDoc.doubleValue("EstRevenue"));
            		lineDoc.setValue("EstEffortPT", lineDoc.doubleValue("EstEffortPT") + (estimatedTime / workingHoursDay));
            		lineDoc.setValue("ActEffortPT", lineDoc.doubleValue("ActEffortPT") + (normalizedTime / workingHoursDay));
            		lineDoc.setValue("DiffEffortPT", lineDoc.doubleValue("ActEffortPT") - lineDoc.doubleValue("EstEffortPT"));
            		lineDoc.setValue("EstEffort", lineDoc.doubleValue("EstEffort") + estimatedEffort);
            		lineDoc.setValue("ActEffort", lineDoc.doubleValue("ActEffort") + actualEffort);
            		lineDoc.setValue("DiffEffort", lineDoc.doubleValue("ActEffort") - lineDoc.doubleValue("EstEffort"));
            		chartFiguresMap.put(categoryCaption, lineDoc);		
                }
                else {
            		// Support jobs add only the salary cost of their tracked times. Revenue,
            		// estimates and hours are ignored.
            		CollectionDocument trackedTimes = getTrackedTimes(jobDoc, begin, end);
            		for (int i = 0; i < trackedTimes.getDocumentCount(); i++) {
            			Document ttDoc = trackedTimes.getDocument(i);
            			double time = ttDoc.doubleValue("NormalizedTime");
            			DateTime ttDate = ttDoc.dateValue("Date");
            			double priceInt = 0.0;
            			try {
            				priceInt = JobPricing.getHourlySalary(application, jobDoc, ttDate, recalculateCache, false).doubleValue();
            			} catch (DatastoreException ex) { application.log( ex ); } 
            			supportCosts += priceInt * time;
            		}                				
                }
			}			
		}
		
		// Revenue billed via employee shares
		for(int projIndex = 0; projIndex < projects.getDocumentCount(); projIndex++) {
			// Employee share revenue is gathered per project passed in. Only shares on billed
			// invoices of that project are taken, with booking dates inside the range.
			Document projectDoc = projects.getDocument(projIndex);
			Query empShareQuery = new Query();
			empShareQuery.setDocumentType("EmployeeShare");
			empShareQuery.setAccessControl(false);

			// Only shares of BILLED invoices
			empShareQuery.add(Query.exp("EmployeeShare.Invoice", "->", "InvoiceHeader"));
			// The BILLED status name is compared as a string through the InvoiceHeader join set up
			// on the line above.
			empShareQuery.add(Query.exp("InvoiceHeader.InvoiceStatus", "=", new Value(InvoiceStatus.BILLED.toString())));
			
			empShareQuery.add(Query.exp("InvoiceHeader.Project", "=", new Value(new DocumentLink(projectDoc))));
			if(begin != null)
				empShareQuery.add(Query.exp("InvoiceHeader.BookingDate", ">=", new Value(begin)));
			if(end != null)
				empShareQuery.add(Query.exp("InvoiceHeader.BookingDate", "<=", new Value(end)));

			CollectionDocument shares = application.perform(empShareQuery);
			for (int shareIndex = 0; shareIndex < shares.getDocumentCount(); shareIndex++) {
				Document shareDoc = shares.getDocument(shareIndex);

				// When not dealing with Projectmanagers - only take the selected employees into account
				if( !chartCategory.equals(SORT_PROJECT_MANAGER) && employees != null) {
					DocumentLink employeeLink = shareDoc.documentLinkValue("Employee");
				    // Membership is tested by comparing a Value wrapping the share's employee link
				    // with the entries of the employees collection.
				    if(!employees.getCollection().contains(new Value(employeeLink))) {
				    	continue;
				    }
				}
				
				// The share amount adds only to ActRevenue. The difference and profit fields of
				// the line are brought up to date later by calculateLine.
				double amount = shareDoc.doubleValue("AmountShare");
				DocumentLink empLink = shareDoc.documentLinkValue("Employee");
				Document employeeDoc = null;
				try {
				    // Access control is switched off on the link before loading. Either failure
				    // leaves employeeDoc null, and under employee grouping the share then goes to
				    // the "" line.
				    empLink.setAccessControl(false);
				    employeeDoc = application.getDocument(empLink);
				} catch (AccessException ex) {
					
				} catch (DatastoreException ex) {
					application.log(ex);
				}
				
				String categoryCaption = "";
				if (chartCategory.equals(SORT_EMPLOYEE)) {
					if (employeeDoc != null) {
						categoryCaption = employeeDoc.getDisplayName(false);
					}
				}
				else if (chartCategory.equals(SORT_PROJECT) || chartCategory.equals(SORT_PROJECT_MANAGER)) {
					// For shares, the caption comes from the project being iterated, not from a
					// job. The result matches the job captions only when both resolve to the same
					// top project or category text.
					if (projectDoc != null) {
						Project projectUtil = new Project(projectDoc);
						Document topProjectDoc = projectUtil.getTopProject(false);
						categoryCaption = topProjectDoc.getDisplayName(false);
					}
					else 
						categoryCaption = application.getCaption("Chart", "No project associated");
				}
				else if (chartCategory.equals(SORT_PROJECT_CATEGORY)) {
					if (projectDoc != null) {
						if(projectDoc.getValue("Category").isNull()) 
							categoryCaption = application.getCaption("Chart", "No project category set");
						else
							categoryCaption = projectDoc.stringValue("Category");
					}
					else 
						categoryCaption = application.getCaption("Chart", "No project associated");
				}				

				// Same get-or-create step as for jobs, so share revenue lands on an existing
				// employee or project line when the captions agree.
				Document lineDoc = application.create("ProfitContributionChart");
				lineDoc.setValue("Category", categoryCaption);
				if (chartFiguresMap.containsKey(categoryCaption)) {
					lineDoc = chartFiguresMap.get(categoryCaption);
				}
				lineDoc.setValue("ActRevenue" , lineDoc.doubleValue("ActRevenue") + amount);
				chartFiguresMap.put(categoryCaption, lineDoc);

			}
		}
		
		// The sub-total is built only from the category lines in the map; support costs and travel
		// costs are not part of it.
		Document subTotalLine = application.create("ProfitContributionChart");
		subTotalLine.setValue("Category", application.getCaption("Document", "SubTotal"));
		
		// Iterates in the TreeMap's sorted caption order, which fixes the order of the category
		// lines in the report.
		for (Iterator iterator = chartFiguresMap.keySet().iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			Document lineDoc = chartFiguresMap.get(key);
			double estimatedRevenue = lineDoc.doubleValue("EstRevenue");
			double actualRevenue = lineDoc.doubleValue("ActRevenue");
			double estimatedEffort = lineDoc.doubleValue("EstEffort");
			double actualEffort = lineDoc.doubleValue("ActEffort");
			double estimatedEffortPT = lineDoc.doubleValue("EstEffortPT");
			double actualEffortPT = lineDoc.doubleValue("ActEffortPT");
			
			subTotalLine.setValue("EstRevenue", subTotalLine.doubleValue("EstRevenue") + estimatedRevenue);
			subTotalLine.setValue("ActRevenue", subTotalLine.doubleValue("ActRevenue") + actualRevenue);
			subTotalLine.setValue("EstEffort", subTotalLine.doubleValue("EstEffort") + estimatedEffort);
			subTotalLine.setValue("ActEffort", subTotalLine.doubleValue("ActEffort") + actualEffort);
			subTotalLine.setValue("EstEffortPT", subTotalLine.doubleValue("EstEffortPT") + estimatedEffortPT);
			subTotalLine.setValue("ActEffortPT", subTotalLine.doubleValue("ActEffortPT") + actualEffortPT);
			// With all set to true, every difference and profit field of the category line is
			// recomputed from its final totals.
			calculateLine(lineDoc, true);
			result.addDocument(lineDoc);

			// Each category line is followed by its own empty document, which acts as a spacer
			// row.
			Document tempLine = application.create("ProfitContributionChart");
			result.addDocument(tempLine);
		}
		
		// One empty spacer document, added after each of the remaining sections.
		Document tempLine = application.create("ProfitContributionChart");

		
		// All Foreign Invoices lines
		double[] travelCosts = { 0.0, 0.0 };
		// Stays {0, 0} when the line is not shown, so the sub-total additions below add nothing.
		double[] foreignInvoiceCost = { 0.0, 0.0 };
		// Shown for employee and project manager grouping, and for any unknown category, but not
		// for project or project category grouping.
		if (!chartCategory.equals(SORT_PROJECT) && !chartCategory.equals(SORT_PROJECT_CATEGORY)) {
			foreignInvoiceCost = getForeignInvoiceCost(projects);
			Document foreignInvoiceCostLine = application.create("ProfitContributionChart");
			foreignInvoiceCostLine.setValue("Category", application.getCaption("Document", "FMA"));
			// ActEffort carries the internal amounts of foreign invoice lines, as cost, and
			// ActRevenue carries the billed external amounts linked to them.
			foreignInvoiceCostLine.setValue("ActEffort", foreignInvoiceCost[0]);
			foreignInvoiceCostLine.setValue("ActRevenue", foreignInvoiceCost[1]);
			// With all set to false, this line gets only the actual profit contribution and its
			// percentage.
			calculateLine(foreignInvoiceCostLine, false);
			result.addDocument(foreignInvoiceCostLine);
			result.addDocument(tempLine);
		}
		
		// The foreign invoice figures are added to the sub-total after the category lines, so its
		// difference fields are recomputed by the calculateLine call that follows.
		subTotalLine.setValue("ActEffort", subTotalLine.doubleValue("ActEffort") + foreignInvoiceCost[0]);
		subTotalLine.setValue("ActRevenue", subTotalLine.doubleValue("ActRevenue") + foreignInvoiceCost[1]);
		calculateLine(subTotalLine, true);
		result.addDocument(subTotalLine);

		result.addDocument(tempLine);

		// Travel costs
		if (!chartCategory.equals(SORT_PROJECT)) {
			// Computed for every grouping except SORT_PROJECT. The array stays {0, 0} otherwise,
			// so the total is unaffected.
			travelCosts = getTravelCosts(projects);
			Document travelCostLine = application.create("ProfitContributionChart");
			travelCostLine.setValue("Category", application.getCaption("Document", "TravelCosts"));
			travelCostLine.setValue("ActEffort", travelCosts[0]);
			travelCostLine.setValue("ActRevenue", travelCosts[1]);
			calculateLine(travelCostLine, false);
			result.addDocument(travelCostLine);
			result.addDocument(tempLine);
		}

		// Built from subTotalLine through the DocumentImpl constructor. The caption and the actual
		// figures are then overwritten with the travel costs added.
		Document finalLine = new DocumentImpl(subTotalLine);
		finalLine.setValue("Category", application.getCaption("Chart", "Total"));
		finalLine.setValue("ActEffort", finalLine.doubleValue("ActEffort") + travelCosts[0]);
		finalLine.setValue("ActRevenue", finalLine.doubleValue("ActRevenue") + travelCosts[1]);
		// Profit after support: actual revenue minus actual effort minus support costs. Example:
		// 10000 - 7000 - 1500 = 1500.
		finalLine.setValue("SupportCost", supportCosts);
		finalLine.setValue("ProfitContributionMisc", finalLine.doubleValue("ActRevenue") - finalLine.doubleValue("ActEffort") - supportCosts);
		// Recomputes the differences and profit values from the total's own figures, with travel
		// costs now included.
		calculateLine( finalLine, true);
		result.addDocument( finalLine );
		
		return result;
	}
	
	// Computes the difference and profit contribution values of a report line.
	private void calculateLine(Document lineDoc, boolean all) {
		// Example with all set to true: EstRevenue 1000 and EstEffort 600 give 400 and 40%.
		// ActRevenue 800 and ActEffort 700 give 100 and 12.5%. The difference of the two
		// contributions is 100 - 400 = -300.
		double estimatedRevenue = lineDoc.doubleValue("EstRevenue");
		double actualRevenue = lineDoc.doubleValue("ActRevenue");
		double estimatedEffort = lineDoc.doubleValue("EstEffort");
		double actualEffort = lineDoc.doubleValue("ActEffort");
		
		// With all set to false, the difference fields, the estimated contribution and its
		// percentage are left untouched. The foreign invoice and travel lines use this because
		// they hold only actual figures.
		if(all) {
    		lineDoc.setValue("DiffEffortPT", lineDoc.doubleValue("ActEffortPT") - lineDoc.doubleValue("EstEffortPT"));
    		lineDoc.setValue("DiffEffort", lineDoc.doubleValue("ActEffort") - lineDoc.doubleValue("EstEffort"));
    		lineDoc.setValue("DiffRevenue", lineDoc.doubleValue("ActRevenue") - lineDoc.doubleValue("EstRevenue"));
		}
		
		double estProfitContribution = 0;
		double estProfitContributionPercent = 0;
		double actProfitContribution = 0;
		double actProfitContributionPercent = 0;
		double diffProfitContribution = 0;

		// ProfitContribution as amount and percent
		estProfitContribution = estimatedRevenue - estimatedEffort;
		// The percentage stays 0 when revenue is zero or negative, which avoids a division by
		// zero.
		if (estimatedRevenue > 0)
			estProfitContributionPercent = (estProfitContribution / estimatedRevenue) * 100;

		actProfitContribution = actualRevenue - actualEffort;
		if (actualRevenue > 0)
			actProfitContributionPercent = (actProfitContribution / actualRevenue) * 100;
		
		// Actual minus estimated contribution. It is written only when all is true.
		diffProfitContribution = actProfitContribution	- estProfitContribution;

		if(all) {
    		lineDoc.setValue("EstimatedProfitContribution", estProfitContribution);
    		lineDoc.setValue("PercentProfitContribution1", estProfitContributionPercent);
		}
		lineDoc.setValue("ActualProfitContribution", actProfitContribution);
		lineDoc.setValue("PercentProfitContribution2", actProfitContributionPercent);
		if(all)
			lineDoc.setValue("DifferenceProfitContribution1", diffProfitContribution);
	}	
	


	/**
	 * Returns {internal cost of foreign invoice lines, billed external amount of invoice lines
	 * sourced from them} for the top projects of the given projects. The dates come from
	 * parameters().
	 */
	private double[] getForeignInvoiceCost(CollectionDocument projects) {
	
		double[] foreignInvoiceCost = {0.0, 0.0};
	
		DateTime begin = null;
		if(!parameters().getValue("Start").isNull()) 
			begin = parameters().dateValue("Start");
		
		DateTime end = null;
		if(!parameters().getValue("End").isNull()) 
			end = parameters().dateValue("End");

		Vector costDocumentLinks = new Vector();
		CollectionDocument foreignInvoiceLines = new CollectionDocumentImpl(application, false);

		CollectionDocument topProjects = new CollectionDocumentImpl(application, false);
		
		// Each given project is replaced by its top project, and projects whose top project is
		// null are dropped. Later work runs per top project.
		for (int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++) {
			// Collect the top projects of all given project documents.
			Project projectUtil = new Project(projects.getDocument(projectIndex));
			Document topProject = projectUtil.getTopProject();
			if (topProject != null) {
				topProjects.addDocument(topProject,(byte)1);
			}
		}

		for (int projectIndex = 0; projectIndex < topProjects.getDocumentCount(); projectIndex++) {
			Document project = topProjects.getDocument(projectIndex);
			Project projectUtil = new Project(project);
			
			// Select all foreignInvoiceLines for the current top project, regarding the specified time range.
			Vector queryExpressions = new Vector();
			// The empty query expression vector means foreign invoice lines are not date-filtered
			// here; dates are checked below against each invoice.
			foreignInvoiceLines = projectUtil.getActualOfType(true, false, "ForeignInvoiceLine", new Vector(),
					queryExpressions);

			boolean useExpense = false;
			// Costs are filtered on the foreign invoice's InvoiceDate, inclusive at both ends. The
			// revenue query below filters on BookingDate instead.
			for (int foIndex = 0; foIndex < foreignInvoiceLines.getDocumentCount(); foIndex++) {
				Document foDoc = foreignInvoiceLines.getDocument(foIndex);
				Document foreignInvoice = null;
				try {
					DocumentLink link = foDoc.documentLinkValue("Invoice");
					link.setAccessControl(false);
					foreignInvoice = application.getDocument(link);

				} catch (AccessException ex) {

				} catch (DatastoreException ex) {
					application.log(ex);
				}
				// A line whose invoice cannot be loaded adds no cost. Its link is still collected
				// below.
				if (foreignInvoice != null) {
					DateTime foDate = foreignInvoice.dateValue("InvoiceDate");
					useExpense = false;
					if(begin != null && end != null) {
						if(foDate.compare(begin) >= 0 && foDate.compare(end) <= 0)
							useExpense = true;
					}
					else if(begin != null) {
						if(foDate.compare(begin) >= 0)
							useExpense = true;
					}
					else if(end != null) {
						if(foDate.compare(end) <= 0)
							useExpense = true;
					}
					else
						useExpense = true;
					
					if (useExpense)
						foreignInvoiceCost[0] += foDoc.doubleValue("AmountInternal");

				}
				// Every line's link is collected, whether or not its date matched, so revenue
				// lookups cover all lines of these top projects.
				costDocumentLinks.add(new DocumentLink(foDoc));
			}
		}

		// Finds billed invoice lines whose Source is one of the collected links, within the
		// booking date range. bulkLoad runs the query against the link list that getQueryPackages
		// prepares.
		Query query = new Query();
		query.setAccessControl(false);
		query.setDocumentType("InvoiceLine");

		// get all billed invoices lines ...
		query.add(Query.exp("InvoiceLine.Invoice", "->", "InvoiceHeader"));
		query.add(Query.exp("InvoiceHeader.InvoiceStatus", "=", new Value(
				InvoiceStatus.BILLED.toString())));

		if (begin != null)
			query.add(Query.exp("InvoiceHeader.BookingDate", ">=", new Value(
					begin)));
		if (end != null)
			query.add(Query.exp("InvoiceHeader.BookingDate", "<=", new Value(
					end)));

		// ...which are related to the foreign invoice lines.
		CollectionDocument invoiceLines = projectile
				.bulkLoad(query, projectile.getQueryPackages("Source", "=",
						costDocumentLinks));

		for (int lineIndex = 0; lineIndex < invoiceLines.getDocumentCount(); lineIndex++) {
			Document lineDoc = invoiceLines.getDocument(lineIndex);
			// A line's AmountExternal adds to the revenue side regardless of which top project it
			// came from.
			foreignInvoiceCost[1] += lineDoc.doubleValue("AmountExternal");
		}
		
		return foreignInvoiceCost;

	}

	/**
	 * Returns {travel, drive and receipt cost, billed external amount of invoice lines sourced
	 * from those documents}. Both are summed over the top projects of the given projects.
	 */
	private double[] getTravelCosts(CollectionDocument projects) {

		double[] travelCosts = { 0.0, 0.0 };

		DateTime begin = null;
		if(!parameters().getValue("Start").isNull()) 
			begin = parameters().dateValue("Start");
		
		DateTime end = null;
		if(!parameters().getValue("End").isNull()) 
			end = parameters().dateValue("End");

		CollectionDocument travels = new CollectionDocumentImpl(application, false);
		CollectionDocument drives = new CollectionDocumentImpl(application, false);
		CollectionDocument receipts = new CollectionDocumentImpl(application, false);
		
		// The configured TravelCost entries decide which receipts count as travel costs; see the
		// cost condition below.
		Document defaultConfig = projectile.getCustomization("Projectile");
		ValueList travelCostLinks = new ValueListImpl(application);
		if (defaultConfig.hasValue("TravelCost")) {
			travelCostLinks = defaultConfig.collectionValue("TravelCost");
		}
		
		CollectionDocument topProjects = new CollectionDocumentImpl(application, false);
		
		for (int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++) {
		    // Collect the top projects of all given project documents.
			Project projectUtil = new Project(projects.getDocument(projectIndex));
			Document topProject = projectUtil.getTopProject();
			if (topProject != null) {
				topProjects.addDocument(topProject,(byte)1);
			}
		}
		
		for (int projectIndex = 0; projectIndex < topProjects.getDocumentCount(); projectIndex++) {
			// The link list is rebuilt per top project, so each invoice line query covers only the
			// cost documents of that project's tree.
			Vector<DocumentLink> costDocumentLinks = new Vector<DocumentLink>();
			Document project = topProjects.getDocument(projectIndex);
			Project projectUtil = new Project(project);
			
			// Select all travels for the current top project, including those referenced by travel project parts.
			Vector<QueryExpression> queryExpressions = new Vector<QueryExpression>();
			// Travels booked on the project tree are combined with travels reached through
			// TravelProjectPart documents, each loaded with access control off. A part whose
			// travel fails to load is skipped.
			travels = projectUtil.getActualOfType(true, false, "Travel", new Vector(), queryExpressions);
			CollectionDocument travelParts = projectUtil.getActualOfType(true, false, "TravelProjectPart", new Vector(), queryExpressions);
			for(int tp = 0; tp < travelParts.getDocumentCount(); tp++) {
				Document partDoc = travelParts.getDocument(tp);
				Document partTravelDoc = null;
				try {
					DocumentLink link = partDoc.documentLinkValue("Travel");
					link.setAccessControl(false);
					partTravelDoc = application.getDocument(link);
				} catch (AccessException ex) { } catch (DatastoreException ex) { application.log( ex ); }
				if(partTravelDoc != null) {
					travels.addDocument(partTravelDoc, (byte)1);
				}
			}
			
			queryExpressions = new Vector<QueryExpression>();
			// Drives and receipts are filtered on their Travel field against a link-typed Value.
			QueryExpression queryExpression1 = Query.exp("Travel", "=", new Value(Value.TYPE_DOCUMENT_LINK));
			queryExpressions.addElement(queryExpression1);
			drives = projectUtil.getActualOfType(true, false, "Drive", new Vector(), queryExpressions);
			
			queryExpressions = new Vector<QueryExpression>();
			queryExpression1 = Query.exp("Travel", "=", new Value(Value.TYPE_DOCUMENT_LINK));
			queryExpressions.addElement(queryExpression1);
			
			QueryExpression queryExpression2 = null;
			// No configured types: the Cost field is matched against the literal with the "~"
			// operator. One type: a single equality. Several types: one equality per type, bundled
			// into a compound expression built with the false flag.
			if (travelCostLinks.size() < 1) { // No travel cost types configured
				queryExpression2 = Query.exp("Cost", "~", new Value(
						"Reisekosten"));
			} else if (travelCostLinks.size() == 1) {
				queryExpression2 = Query.exp("Cost", "=", travelCostLinks
						.get(0));
			} else {
				int size = travelCostLinks.size();
				QueryExpression subExp[] = new QueryExpression[size];
				for (int linkIndex = 0; linkIndex < travelCostLinks.size(); linkIndex++) {
					subExp[linkIndex] = Query.exp("Cost", "=", travelCostLinks.get(linkIndex));
				}
				queryExpression2 = new QueryExpression(false, subExp);
			}
			
			queryExpressions.addElement(queryExpression2);
			receipts = projectUtil.getActualOfType(true, false, "Receipt", new Vector(), queryExpressions);
			
			boolean useExpense = false;
			for (int travelIndex = 0; travelIndex < travels.getDocumentCount(); travelIndex++) {
				Document travelDoc = travels.getDocument(travelIndex);
				DateTime travelBegin = travelDoc.dateValue("TimeBegin");
				DateTime travelEnd = travelDoc.dateValue("TimeEnd");
				useExpense = false;
				
				// With both bounds, a travel counts if it spans begin, spans end, or lies within
				// the range. Example: a range of 1–31 March includes a travel from 28 Feb to 2 Mar
				// through the first case. With one bound, the travel needs to end after begin or
				// start before end.
				if(begin != null && end != null) {
					if((travelEnd.compare(begin) >= 0 && travelBegin.compare(begin) <= 0) ||
							(travelEnd.compare(end) >= 0 && travelBegin.compare(end) <= 0) ||
							(travelEnd.compare(end) <= 0 && travelBegin.compare(begin) >= 0)) {
						useExpense = true;
					}
				}
				else if(begin != null) {
					if(travelEnd.compare(begin) >= 0)
						useExpense = true;
				}
				else if(end != null) {
					if(travelBegin.compare(end) <= 0)
						useExpense = true;
				}
				else
					useExpense = true;

				if (useExpense) {
					double travelAmount = travelDoc.doubleValue("Sum");
					// Linked meal amounts are added to the travel sum. A meal that fails to load
					// is skipped; a datastore failure is also logged.
					ValueList meals = travelDoc.collectionValue("Foods");
					for(int mealIndex = 0; mealIndex < meals.size(); mealIndex++) {
					    DocumentLink mealLink = meals.get(mealIndex).documentLinkValue();
					    mealLink.setAccessControl(false);
						try {
							Document mealDoc = application.getDocument(mealLink);
							travelAmount += mealDoc.doubleValue("Amount");
						} catch (AccessException ex) { } catch (DatastoreException ex) { application.log(ex); }
					}
					
                    // Only travels with project parts are scaled. If none of the parts matches the
                    // current project, the full amount is kept.
                    if (travelDoc.hasValue("TravelProjectParts")) {
                        ValueList parts = travelDoc.collectionValue("TravelProjectParts");
						double percent = 0;
						boolean matched = false;
                        for(int l = 0; l < parts.size(); l++) {
                            DocumentLink link = parts.get(l).documentLinkValue();
                            // Fetch project keys ...
                            String projectKey = "";
                            String topProjectKey = "";
                			// The part link yields a key from which the project link is built.
                			// That project's first key, and its top project's first key when
                			// TopProject is set, are compared with the current top project's
                			// Project value.
                			try {
                			    // The project to this parts
                			    String key1 = Links.getKey(application, application.getClientId(), link,1);
                			    DocumentLink projectLink = new DocumentLink(key1);
                			    projectKey = Links.getFirstKey(application, projectLink);
                			    // The belonging top project (if available)
                			    projectLink.setAccessControl(false);
                			    Document currentProject = application.getDocument(projectLink);
                			    if(currentProject != null && !currentProject.getValue("TopProject").isNull())
                			        topProjectKey = Links.getFirstKey(application, currentProject.documentLinkValue("TopProject"));
                			} 
                			catch (DataNotFoundException ex){ application.log( ex ); } 
                			catch (MalformedDocumentLinkException ex) { }
            				catch (AccessException ex) { }
            				catch (DatastoreException ex) { application.log( ex ); }
                			// ... and compare
            				if(projectKey.equals(project.stringValue("Project")) || topProjectKey.equals(project.stringValue("Project"))) {
            					// its our project or leaf project in the tree, get the percentage
            				    Document partDoc = null;
                				try {
                				    link.setAccessControl(false);
                					partDoc = application.getDocument(link);
                				} 
                				catch (AccessException ex) { }
                				catch (DatastoreException ex) { application.log( ex ); }
                				if(partDoc != null) {
                				    percent += partDoc.doubleValue("Percentage");
                				    matched = true;
                				    // The travel amount, meals included, is scaled by the sum of
                				    // the matching parts' percentages. Two matching parts of 50
                				    // and 40 reduce 1000 to 900.
                				}
            				}
                        }
                        if (matched)
                            travelAmount *= (percent / 100.0);
                    }
					travelCosts[0] += travelAmount;				
				}
				// Collected whether or not the date matched, so billed invoice lines for
				// out-of-range travels still reach the revenue sum.
				costDocumentLinks.add(new DocumentLink(travelDoc));
			}

			// Drives use the same overlap test on DriveBegin and DriveEnd, and add their Amount
			// without any percentage scaling.
			for (int driveIndex = 0; driveIndex < drives.getDocumentCount(); driveIndex++) {
				Document driveDoc = drives.getDocument(driveIndex);
				DateTime driveBegin = driveDoc.dateValue("DriveBegin");
				DateTime driveEnd = driveDoc.dateValue("DriveEnd");
				useExpense = false;

				if(begin != null && end != null) {
					if((driveEnd.compare(begin) >= 0 && driveBegin.compare(begin) <= 0) ||
							(driveEnd.compare(end) >= 0 && driveBegin.compare(end) <= 0) ||
							(driveEnd.compare(end) <= 0 && driveBegin.compare(begin) >= 0)) {
						useExpense = true;
					}
				}
				else if(begin != null) {
					if(driveEnd.compare(begin) >= 0)
						useExpense = true;
				}
				else if(end != null) {
					if(driveBegin.compare(end) <= 0)
						useExpense = true;
				}
				else
					useExpense = true;

				if (useExpense)
					travelCosts[0] += driveDoc.doubleValue("Amount");
				
				costDocumentLinks.add(new DocumentLink(driveDoc));
			}
			
			for (int receiptIndex = 0; receiptIndex < receipts.getDocumentCount(); receiptIndex++) {
				Document receiptDoc = receipts.getDocument(receiptIndex);
				// Receipts have a single Date that is checked against the inclusive bounds.
				DateTime receiptDate = receiptDoc.dateValue("Date");
				useExpense = false;

				if(begin != null && end != null) {
					if(receiptDate.compare(begin) >= 0 && receiptDate.compare(end) <= 0)
						useExpense = true;
				}
				else if(begin != null) {
					if(receiptDate.compare(begin) >= 0)
						useExpense = true;
				}
				else if(end != null) {
					if(receiptDate.compare(end) <= 0)
						useExpense = true;
				}
				else
					useExpense = true;

				if (useExpense)
					travelCosts[0] += receiptDoc.doubleValue("Amount");
				
				costDocumentLinks.add(new DocumentLink(receiptDoc));
			}


			
			// Revenue counts only billed invoice lines whose header project has this top project
			// as TopProject, which are in the booking range, and whose Source is one of this
			// project's travel cost documents.
			Query query = new Query();
			query.setAccessControl(false);
			query.setDocumentType("InvoiceLine");
			
			// get all billed invoices lines ...
			query.add(Query.exp("InvoiceLine.Invoice", "->", "InvoiceHeader"));
			query.add(Query.exp("InvoiceHeader.InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString())));
			
			// ... of invoices whose project belongs to the current top project ...
			query.add(Query.exp("InvoiceHeader.Project", "->", "Project"));
			query.add(Query.exp("Project.TopProject", "=", new Value( new DocumentLink( project) )  ));
			// and dates
			if (begin != null)			
				query.add(Query.exp("InvoiceHeader.BookingDate", ">=", new Value( begin )));
			if (end != null)
				query.add(Query.exp("InvoiceHeader.BookingDate", "<=", new Value( end )));

			// ...which are related to the travel cost documents.
			CollectionDocument invoiceLines = projectile.bulkLoad( query,
			projectile.getQueryPackages("Source", "=", costDocumentLinks));
			
			// Finally, we have the (external) invoice lines for the top projects of this tree 
			for (int lineIndex = 0; lineIndex < invoiceLines.getDocumentCount(); lineIndex++) {
				Document lineDoc = invoiceLines.getDocument(lineIndex);
				travelCosts[1] += lineDoc.doubleValue("AmountExternal");
			}
		}
		
		return travelCosts;
	}
	
	/**
	 * Sums AmountExternal of billed invoice lines whose Source is this job, within the booking
	 * date range. A null job returns 0.
	 */
	private double getBilledAmount(Document job, DateTime begin, DateTime end) {
		double billedAmount = 0.0;
		
		if( job == null )
			return billedAmount;
		
		Application application = job.getApplication();

		Query query = new Query();
		query.setAccessControl(false);
		query.setDocumentType("InvoiceLine");
		// Uses addQueryExpression with an explicit QueryExpression for the Source link, while the
		// remaining conditions use Query.exp.
		query.addQueryExpression(new QueryExpression("Source", (byte)0, new Value(new DocumentLink(job))));
		query.add(Query.exp("InvoiceLine.Invoice", "->", "InvoiceHeader"));
		query.add(Query.exp("InvoiceHeader.InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString())));

		if (begin != null) 
			query.add(Query.exp("InvoiceHeader.BookingDate", ">=", new Value(begin)));
		if (end != null) 
			query.add(Query.exp("InvoiceHeader.BookingDate", "<=", new Value(end)));

		CollectionDocument jobLines = application.performQuery(query);
		for ( int lineIndex = 0; lineIndex < jobLines.getDocumentCount(); lineIndex++ ) {
			Document lineDoc = jobLines.getDocument(lineIndex);
		
			Document invoice = null;
			double amount = 0.0;
			// A null AmountExternal counts as 0, so the line still passes the checks below without
			// adding anything.
			if ( !lineDoc.getValue("AmountExternal").isNull() ) 
				amount = lineDoc.doubleValue("AmountExternal");
			
			try {
				// Invoices with employee shares are counted via the shares
				if ( !lineDoc.getValue("Invoice").isNull() ) {
					DocumentLink invoiceLink =	lineDoc.documentLinkValue("Invoice");
					invoiceLink.setAccessControl(false);
					// Access control is switched off for the invoice load. An AccessException
					// leaves the line counted. A DatastoreException goes to handleException, and
					// the line is also counted.
					invoice = application.getDocument(invoiceLink);
					// Lines of invoices that carry employee shares are skipped because
					// fillReportDocuments adds those invoices through their shares. Counting them
					// here too would count the same revenue twice.
					if (invoice.hasValue("EmployeeShare") && invoice.collectionValue("EmployeeShare").size() > 0)
						continue;
				}
			} catch (AccessException ex) {
				
			} catch (DatastoreException ex) {
				application.handleException(ex);
			}
			billedAmount += amount; 
		}
		
		return billedAmount;
	}
	
	/**
	 * Collects the collection of loadable tracked times for the given 'JobDoc' within the given begin and end dates.
	 *
	 * @param jobDoc the job whose tracked times are loaded
	 * @param begin begin date for time range to analyze. Null if all loadable data should be fetched.
	 * @param end end date for time range to analyze. Null if all loadable data should be fetched.
	 * @return the collection of tracked times for the given job
	 */
	private CollectionDocument getTrackedTimes(Document jobDoc, DateTime begin, DateTime end) {
		// Loads TIME_TRACKING_DONE documents of this job without access control, with the
		// SQL_LoadAll special property set. Null bounds leave that side of the Date range open;
		// given bounds are inclusive.
		CollectionDocument tts = new CollectionDocumentImpl(application, false);
		Query q = new Query();
		q.setAccessControl(false);
		q.setSpecialProperty("SQL_LoadAll", new Value(true));
		q.setDocumentType(DocumentType.TIME_TRACKING_DONE);
		q.add(Query.exp("Job", "=", new Value(jobDoc.createDocumentLink())));
		if( begin != null )
		    q.add(Query.exp("Date", ">=", new Value(begin)));
		if( end != null )
		    q.add(Query.exp("Date", "<=", new Value(end)));

		tts = application.performQuery(q);
		
		return tts;
	}	
	
	
	@Override
	public void registerChart() {
		// Registers this class under the "EmployeeChart" group with the
		// "PerformProfitContributionChart" name.
		ChartRegistry.registerChart(
			"EmployeeChart",
			"PerformProfitContributionChart",
			getClass());
	}

	public byte getType() {
		return 2;
	}
	
	
	@Override
	public DocumentTemplate[] createReportSamples() {
		// A single sample, the application's ProfitContributionChart template, is offered for
		// report design.
		DocumentTemplate[] samples = new DocumentTemplate[1];
        samples[0] = application.getTemplate("ProfitContributionChart");
        return samples;
	}

	
	@Override
	public boolean isDesigneableReport() {
		return true;
	}
	
	@Override
	public void createSessionTemplates(Application application) {
		// Defines the line layout: a text Category, then estimated, actual and difference triples
		// for revenue, person days and effort. These are followed by the profit contribution
		// values with their percentages, and SupportCost and ProfitContributionMisc, which only
		// the total line sets. Every field name written in fillReportDocuments and calculateLine
		// has to appear here.
		try {
			DocumentHelper dh = new DocumentHelper();
			dh.put("DocumentType=ProfitContributionChart");
			dh.put("FieldName=Category IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=EstRevenue IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=ActRevenue IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=DiffRevenue IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=EstEffortPT IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			dh.put("FieldName=ActEffortPT IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			dh.put("FieldName=DiffEffortPT IsKey=0 Type=FLOAT Precision=2 " + " Descriptive=0");
			dh.put("FieldName=EstEffort IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=ActEffort IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=DiffEffort IsKey=0 Type=FLOAT SubType=MONEY Precision=2 Descriptive=0");
			dh.put("FieldName=EstimatedProfitContribution IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			dh.put("FieldName=PercentProfitContribution1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			dh.put("FieldName=ActualProfitContribution IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			dh.put("FieldName=PercentProfitContribution2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			dh.put("FieldName=DifferenceProfitContribution1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			dh.put("FieldName=SupportCost IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=ProfitContributionMisc IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			Document template = dh.getDocument(application);
			
			// The converted template is stored as a session template named "Default". A
			// DuplicateValueException anywhere above is only logged.
			Templates.addSessionTemplate(application, "Default", createChartTemplate(template));
        } catch (DuplicateValueException ex) {
            application.log(ex);
        }

	}

	@Override
	public void createGlobalTemplates() {
	}
	
}
