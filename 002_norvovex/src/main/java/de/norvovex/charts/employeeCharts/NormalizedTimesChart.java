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
import com.cyteto.v20.document.Value;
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
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.project.CapacityChart;
import de.norvovex.project.CostCenterChart;
import de.norvovex.project.Job;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

public class NormalizedTimesChart extends AbstractReportBasedChart {

	private static final String chartDocumentType = "NormalizedTime";

	private DateTime chartBegin = null;
	private DateTime chartEnd = null;

	private DateTime projectsBegin = null;
	private DateTime projectsEnd = null;


	public NormalizedTimesChart() {
	}


	/**
	 *  constructor
	 */
	public NormalizedTimesChart(Application application)
	{
		super(application, "ProjectOverview");

		createSessionTemplates(application);

	}


	/**
	 * This method evaluates the parameters of the report-dialog and creates the report-object.
	 */
	public boolean evaluate (Document parameters, ChartResult result)
	{
		if ( !parameters.getValue("Start").isNull() ) {
			chartBegin = parameters.dateValue("Start");
		}
		if ( !parameters.getValue("End").isNull() ) {
			chartEnd = parameters.dateValue("End");
		}

		Projectile projectile = application.getComponentOfType(Projectile.class);
		// get dates => first and last Project Deadline
		// read all projects or read projects given in parameters, and read sub-projects
		CollectionDocument projects = CostCenterChart.getProjects(application, parameters, false);
		if (projects != null)
		{
			projects = projectile.getTopProjects(projects);
			projects = projectile.addSubProjects(projects);
		}
			
		CollectionDocument units = CostCenterChart.getUnits(application,parameters);
		// get employees
        CollectionDocument employees = CostCenterChart.getEmployees(application,parameters, units,true);
		// get jobs
		CollectionDocument jobs = CostCenterChart.getJobs(application, parameters, projects, employees);
		
		
		if (projects != null)
		{
			CollectionDocument topProjects = projectile.getTopProjects(projects);

			for ( int p = 0; p < topProjects.getDocumentCount(); p++ )
			{
				Document topProjectDoc = topProjects.getDocument(p);
				DateTime localBegin = topProjectDoc.dateValue ( "ProjectBeginDatePlanning" );
				DateTime localEnd = topProjectDoc.dateValue ( "ProjectEndDatePlanning" );
				
				// The earliest planned begin and latest planned end over all top projects form the
				// project interval used for the main results.
				if ( projectsBegin == null && localBegin != null ) {
					projectsBegin = new DateTime ( localBegin );
				} else if ( localBegin != null && localBegin.compare( projectsBegin ) < 0 )
				{
					projectsBegin = new DateTime ( localBegin );					
				}
				if ( projectsEnd == null && localEnd != null ) {
					projectsEnd = new DateTime ( localEnd );
				} else if ( localEnd != null && projectsEnd.compare( localEnd ) < 0 ) {
					projectsEnd = new DateTime (localEnd);
				}
			}

		}
		// With neither projects nor jobs selected, all jobs are read without access control.
		if (projects == null && jobs == null )
		{
			Query query = new Query();
			query.setAccessControl(false);
			query.setDocumentType("Job");
			jobs = application.performQuery(query);
		}
		
		// insert the jobs' employees
		if (jobs.getDocumentCount() > 0 && employees == null) employees = new CollectionDocumentImpl(application);
		for (int i = 0; i < jobs.getDocumentCount(); i++)
		{
			Document jobDoc = jobs.getDocument(i);
			if (!jobDoc.getValue("Employee").isNull())
			{
				DocumentLink empLink = jobDoc.documentLinkValue("Employee");
				empLink.setAccessControl(false); // read the job's employee without access control
				// An employee the user may not read is skipped silently; other datastore errors
				// are logged.
				try {
					Document empDoc = application.getDocument(empLink);
					employees.addDocument(empDoc, (byte)1);
				} catch (AccessException e) {
				} catch (DatastoreException e) {
					application.log(e);
				}
			}
		}

		// no employees known yet: use all active employees
		if (employees == null) // employees were not selected
		{
			Query q = new Query();
			q.setDocumentType("Employee");
			q.add(Query.exp("Active","=", new Value(true)));
			employees = application.performQuery(q);
		}

		// get all time-trackings
		String period = parameters.stringValue("Period");
		CollectionDocument timeTrackings = CostCenterChart.getTimeTrackings(application, parameters, jobs);

		// now create intervals for this person and jobs
		CollectionDocument detailedLines = new CollectionDocumentImpl(application);
		CollectionDocument projectIntervalLines = new CollectionDocumentImpl(application);
		CollectionDocument chartIntervalLines = new CollectionDocumentImpl(application);
		
		// When projects give an interval, it drives the detailed lines; a second, non-detailed run
		// over Start..End only adds employee subtotals.
		if ( projectsBegin != null && projectsEnd != null ) {
			CollectionDocumentImpl [] projectResults = fillReportDocuments(timeTrackings, employees, jobs, 
					period,projectsBegin, projectsEnd, true);
			
			detailedLines = projectResults[0];
			projectIntervalLines = projectResults[1];
			
			// also provide subtotals for the begin and end given in the parameters
			if (chartBegin != null && chartEnd != null ) {
				CollectionDocumentImpl[] chartResults = fillReportDocuments(timeTrackings, employees, jobs, 
						period, chartBegin, chartEnd, false);

				// and add the employee subtotals of the chart interval
				chartIntervalLines = chartResults[1];
			}

		} else {
			CollectionDocumentImpl[] chartResults = fillReportDocuments(timeTrackings, 
					employees, jobs, period,chartBegin, chartEnd, true);

			// now the detailed information MUST be provided
			detailedLines = chartResults[0];

			// and add the employee subtotals
			projectIntervalLines = chartResults[1];
		}
		

		CollectionDocument reportData = new CollectionDocumentImpl(application);
		// The same empty document is added several times as a separator between the blocks.
		Document emptyLine = application.create ( chartDocumentType );

		// deliver detailed lines
		reportData.add ( detailedLines, true , ( byte ) 3 );
		// add an empty line (subtotal)
		reportData.addDocument( emptyLine );
		// add employee subtotal lines for the time between start and end of the report
		if (chartIntervalLines.getDocumentCount() > 0) {
			reportData.add ( chartIntervalLines, true , ( byte ) 3 );
			// add an empty line (subtotal)
			reportData.addDocument( emptyLine );
		}
		// add employee subtotal lines for the time between start and end of all contained projects
		reportData.add ( projectIntervalLines, true , ( byte ) 3 );
		// add an empty line (subtotal)
		reportData.addDocument( emptyLine );



		ReportDefinition reportDefinition = getReportDefinition(chartDocumentType, parameters);
		// Built-in totals are turned off since subtotal lines are added as data above.
		reportDefinition.setShowTotals(ShowSums.NONE);

		// Always true here, since separator lines are added unconditionally.
		if (reportData.getDocumentCount() > 0)
		{
			// The template of the first line is used for the whole report; lines created here have
			// the chart type's template.
			Document line = reportData.getDocument(0);
			DocumentTemplate template = line.getTemplate();
			if (template == null) {
				template = createChartTemplate(line);

			}
			reportDefinition.setTemplate(template);
			byte format = Report.outputFormat(parameters.stringValue("Display"));
			String[] fileNames = application.getDownloadableDirectories ( "./charts", "$charts", true );
			String outputDirectory = fileNames [ 0 ];

			String urlBase = null;
			if ( application instanceof ServletApplication )
				urlBase = ((ServletApplication)application).getServletURL();
			else
				urlBase = ""+application.getSystemProperty("ApplicationURL");

			try
			{
				Report report =  Report.createReport (reportDefinition, reportData, format, urlBase,parameters );

				// for generic report footer
				TokenStream parameterInfo = new TokenStream();
				ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);
				// eventually, columns added to totals
				Block reportFooter = report.getReportFooter();
				if (reportFooter != null)
					reportFooter.evaluate(null).flush(parameterInfo);
				report.setReportFooter(parameterInfo);
				result.addFiles(report.generate(outputDirectory));
			}
			catch (ParseException ex)
			{
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
			}
			catch (ApplicationException ex)
			{
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
			}
			catch (IOException ex)
			{
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
			}
			catch ( BaseException ex )
			{
				application.log ( ex );
				result.setValid ( false );
				result.setErrorMessage ( new LocalizedString ( null, ex.getMessage() ) );
			}
		}
		else
		{
			result.setValid(false);
			result.setErrorMessage(new LocalizedString("System", "No data found"));
			return false;
		}
		return true;
	}


	/**
	 * 
	 * @param timeTrackings
	 * @param employees
	 * @param jobs
	 * @param period
	 * @param begin
	 * @param end
	 * @param detailed		: in case of employee-reports-over-all-project we can leave out the details
	 * @return
	 */
	protected CollectionDocumentImpl [] fillReportDocuments(CollectionDocument timeTrackings, 
															CollectionDocument employees,
															CollectionDocument jobs,
															String period,
															DateTime begin, DateTime end, boolean detailed)
	{
		CollectionDocumentImpl [] result = new CollectionDocumentImpl [2];
		result[0] =  new CollectionDocumentImpl(application);// detailed lines
		result[1] =  new CollectionDocumentImpl(application);// short summary lines

		Projectile projectile = application.getComponentOfType(Projectile.class);
		// get job for the time tracking
		Map jobForTimeTracking = new HashMap();		// caches jobs by job key
		Map employeeForTimeTracking = new HashMap(); // caches employees by job key
		// One TimePeriod per period step between begin and end; the non-detailed branch below
		// reads the first and last entry, so this list must not be empty there.
		Vector periodIntervals = ProjectileImpl.createPeriodIntervals(begin, end, CapacityChart.periodString2Constant(period), CapacityChart.periodString2Factor(period) );

		//get the estimated to employee-interval-dependent times (key : SimpleCompundKey[EmployeeKey, IntervalStart])
		Map employeeEstimatedTimes = getEstimatedJobTimeInInterval(projectile, employees, jobs, periodIntervals, begin, end);
		// time trackings per interval and employee, sorted by
		// key: interval start, interval name, employee link
		SortedMap subIntervalEmployeeMap = new TreeMap();
		// sum line per employee link
		Map employeeSumLineMap = new HashMap();
		for (int empIndex = 0; empIndex < employees.getDocumentCount(); empIndex++)
		{
			Document employeeDoc = employees.getDocument(empIndex);
			DocumentLink link = new DocumentLink(employeeDoc);
			Document empSumLine = application.create(chartDocumentType);
			// detailed: "Total sum", otherwise the range of the first and last interval
			if (detailed) {
				empSumLine.setValue("PeriodName", application.getCaption("Application", "Total sum"));				
			}
			else {
				TimePeriod firstInterval = (TimePeriod)periodIntervals.get(0);
				String firstIntervalName = CapacityChart.getPeriodStatement(period, firstInterval.getStart(), firstInterval.getEnd(), true);
				TimePeriod lastInterval = (TimePeriod)periodIntervals.get(periodIntervals.size()-1);
				String lastIntervalName = CapacityChart.getPeriodStatement(period, lastInterval.getStart(), lastInterval.getEnd(), true);
				empSumLine.setValue("PeriodName", firstIntervalName + " - " + lastIntervalName);
			}
			empSumLine.setValue("Employee", new Value(link));
			employeeSumLineMap.put(link,empSumLine);
			// Pre-seeding empty lists gives a line with zero actual time for every employee and
			// interval, even without any time tracking.
			for (int periodIndex = 0; periodIndex < periodIntervals.size(); periodIndex++)
			{
				TimePeriod interval = (TimePeriod)periodIntervals.get(periodIndex);
				String intervalName = CapacityChart.getPeriodStatement(period, interval.getStart(), interval.getEnd(), true);
				SimpleCompoundComparable key = new SimpleCompoundComparable(interval.getStart(), intervalName, new Value(link));
				subIntervalEmployeeMap.put(key, new ArrayList());
			}
		}		
		for (int ttIndex = 0; ttIndex < timeTrackings.getDocumentCount(); ttIndex++)
		{
			Document ttDoc = timeTrackings.getDocument(ttIndex);
			Document employeeDoc = getEmployee(ttDoc, employeeForTimeTracking, jobForTimeTracking);
			DateTime ttDate = ttDoc.dateValue("Date");
			// key = Employee und Start
			SimpleCompoundComparable key = null;
			// durch alle Periods schauen, ob das entsprechende Zeit-Interwall drin liegt ...
			for (int periodIndex = 0; periodIndex < periodIntervals.size(); periodIndex++)
			{
				TimePeriod ttInterval = 
					(TimePeriod)periodIntervals.get(periodIndex);
				if (employeeDoc != null) // time trackings without an employee are skipped
				{
					// "Intervalname - Jahr" ...
					DateTime subBegin = ttInterval.getStart();
					DateTime subEnd = ttInterval.getEnd();
					String ttIntervalName = CapacityChart.getPeriodStatement(period,subBegin,subEnd,true);
					key = new SimpleCompoundComparable(ttInterval.getStart(), ttIntervalName, new Value(new DocumentLink(employeeDoc)));
					if (ttInterval.isInside(ttDate))
					{
						List subIntervalTTList = new ArrayList(); // List of Timetrackings
						// Keys were pre-seeded for every selected employee and interval; an
						// employee reached only through a job's link gets a new key here, and then
						// has no entry in employeeSumLineMap.
						if (subIntervalEmployeeMap.containsKey(key)) {
							subIntervalTTList = (List)subIntervalEmployeeMap.get(key);
						}
						subIntervalTTList.add(ttDoc);
						subIntervalEmployeeMap.put(key, subIntervalTTList);
					}
				}
			}
		}
		
		Document line  = application.create(chartDocumentType);

		Iterator iterator = subIntervalEmployeeMap.keySet().iterator();
		while (iterator.hasNext())
		{
			SimpleCompoundComparable key = (SimpleCompoundComparable)iterator.next();
			line = application.create( chartDocumentType );
			DateTime intervalBegin = (DateTime)key.getComparable(0);
			String intervalName = (String)key.getComparable(1);
			Value employeeLink = (Value)key.getComparable(2);
			line.setValue("PeriodName", intervalName);
			// Employee set here!
			line.setValue("Employee", new Value(employeeLink));

			double actualTimeSum = 0.0;
			double normTimeSum = 0.0;

			List ttList = (List)subIntervalEmployeeMap.get(key);
			for (int ttIndex = 0; ttIndex < ttList.size(); ttIndex++)
			{
				Document ttDoc = (Document)ttList.get(ttIndex);
				actualTimeSum += ttDoc.doubleValue("Time");				
				normTimeSum += ttDoc.doubleValue("NormalizedTime");
			}

			// Built from the employee key and the interval start's date string, the same shape
			// getEstimatedJobTimeInInterval uses; if the key lookup fails keyEst stays null and no
			// estimate is found.
			SimpleCompoundKey keyEst = null;
			try {
				keyEst = new SimpleCompoundKey(
						Links.getFirstKey(application, employeeLink.documentLinkValue()),
						intervalBegin.getDateString()
				);
			} catch (DataNotFoundException ex) {
				application.log(ex);
			}
			double estimatedTime = 0.0;
			if (employeeEstimatedTimes.containsKey(keyEst)){
				estimatedTime = ((Double)employeeEstimatedTimes.get(keyEst)).doubleValue();
				line.setValue("EstimatedTime", estimatedTime);
			}
			line.setValue("ActualTime", actualTimeSum);		
			line.setValue("NormalizedTime", normTimeSum);
			// Deviation = normalized minus estimated; when no estimate exists EstimatedTime stays
			// unset, so with 7.5 normalized hours the deviation equals the full 7.5.
			line.setValue("Deviation", line.doubleValue("NormalizedTime") - line.doubleValue("EstimatedTime"));
			
			// The sum line is looked up by the employee link from the key; a tracking whose
			// employee was not in the employees list creates a key with no sum line here, so this
			// lookup would be null.
			Document empSubTotalLine = (Document)employeeSumLineMap.get(employeeLink.documentLinkValue());
			if (empSubTotalLine != null) {
			empSubTotalLine.setValue("EstimatedTime", empSubTotalLine.doubleValue("EstimatedTime") + estimatedTime);
			empSubTotalLine.setValue("ActualTime", empSubTotalLine.doubleValue("ActualTime") + actualTimeSum);
			empSubTotalLine.setValue("NormalizedTime", empSubTotalLine.doubleValue("NormalizedTime") + normTimeSum);
			// Recomputed from the running sums, not added up, so after intervals with 8/6 and 4/5
			// normalized/estimated hours the deviation is 12 - 11 = 1.
			empSubTotalLine.setValue("Deviation", empSubTotalLine.doubleValue("NormalizedTime") - empSubTotalLine.doubleValue("EstimatedTime"));
			}
			
			// only detailed runs deliver the interval lines
			if (detailed) {
				// Sums are still added to the employee totals above when not detailed; only the
				// per-interval lines are left out.
				result[0].addDocument(line);
				
			}
		}
		
		// one subtotal line per employee
		Iterator iterator1 = employeeSumLineMap.keySet().iterator();
		while (iterator1.hasNext())
		{
			DocumentLink key = (DocumentLink)iterator1.next();
			Document empSubTotalLine = (Document)employeeSumLineMap.get(key);
			result[1].addDocument(empSubTotalLine);
		}
		return result;
	}



	/**
	 * Retrieves the employee for a time tracking, cached by job key
	 * @param timeTracking
	 * @param employeeForTimeTracking
	 * @param jobForTimeTracking
	 * @return
	 */
	protected Document getEmployee(Document timeTracking, Map employeeForTimeTracking, Map jobForTimeTracking)
	{
		Document employee = null;
		
		String jobKey = null;
		try {
			jobKey = Links.getFirstKey(application, timeTracking.documentLinkValue("Job"));
		} catch (DataNotFoundException ex) {
			application.log(ex);
		}
		// The employee is cached per job key, since all trackings of a job share its employee; a
		// failed lookup is not cached and is retried for the next tracking.
		if (employeeForTimeTracking.containsKey(jobKey))
		{
			employee = (Document)employeeForTimeTracking.get(jobKey);
		}
		else
		{
			Value temp = null;
			Document job = getJob(timeTracking, jobForTimeTracking);
			if (job != null) {
				temp = job.getValue("Employee");
			}
			if (temp != null && !temp.isNull())
			{
				try {
					employee = application.getDocument(temp.documentLinkValue());
				} catch (AccessException ex) {
					application.handleException(ex);
				} catch (DataNotFoundException ex) {
					application.handleException(ex);
				}
				if (employee != null) {
					employeeForTimeTracking.put(jobKey, employee);
				}
			}
		}
		return employee;
	}



	/**
	 * Retrievs the job for a time tracking
	 * @param timeTracking
	 * @param jobForTimeTracking Map with key job key and value Document
	 * @return Dokument of type job
	 */
	protected Document getJob(Document timeTracking, Map jobForTimeTracking)
	{
		Document job = null;
		String jobKey = null;
		if ( !timeTracking.getValue("Job").isNull() ) {
			try {
				jobKey = Links.getFirstKey(
						application, 
						timeTracking.documentLinkValue("Job")
						);
			} catch (DataNotFoundException ex) {
				application.log(ex);
			}	
		}
	
		// A null job key is never stored, so trackings without a readable job link always follow
		// the link again.
		if (jobForTimeTracking.containsKey(jobKey))
		{
			job = (Document)jobForTimeTracking.get(jobKey);
		}
		else
		{	
			try	{
				// Follows the link with the flag set to false; any failure is only logged and
				// leaves job null.
				job = timeTracking.followLink("Job",false);
			} catch (Exception ex) {
				application.log(ex);
			}
			if (job != null && jobKey != null)
			{
				jobForTimeTracking.put(jobKey, job);
			}
		}
		return job;

	}

	/**
	 * This methods returns the estimated times for given employees and jobs in a given interval. 
	 * @param projectile
	 * @param employees
	 * @param jobs
	 * @param periodIntervals
	 * @param begin
	 * @param end
	 * @return employeeEstimatedTimes : Key-employee key und IntervalStart
	 */
	private HashMap getEstimatedJobTimeInInterval(
			Projectile projectile, 
			CollectionDocument employees, 
			CollectionDocument jobs, 
			Vector periodIntervals, 
			DateTime begin, 
			DateTime end) {
		HashMap employeeEstimatedTimes = new HashMap();
		
		// get all available employees of the selected employees
		Vector employeeLinks = new Vector();
		for (int i = 0; i < employees.getDocumentCount(); i++) {
			DocumentLink empLink = employees.getCollection().get(i).documentLinkValue();
			employeeLinks.add( empLink );
		}
		
		// iterate over the intervals in the reference period
		for (int periodIndex = 0; periodIndex < periodIntervals.size(); periodIndex++)
		{
			TimePeriod ttInterval = 
				(TimePeriod)periodIntervals.get(periodIndex);

			// now sum up the estimated hours for all jobs!
			for (int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++) {
			
				Document currentJob = jobs.getDocument(jobIndex);
				
				// estimated working time of the job inside the interval
				Job jobUtil = new Job(currentJob);
				try {
					double estimatedWorkingTime = jobUtil.getEstimatedWorkingTime(ttInterval.getStart(), ttInterval.getEnd());

					double sum = 0;
					// Estimates are summed per employee of the job and per interval start, so two
					// jobs of one employee with 10 and 6 hours in one month give 16 for that
					// month.
					SimpleCompoundKey key = new SimpleCompoundKey(
							Links.getFirstKey(application, currentJob.documentLinkValue("Employee")),
							ttInterval.getStart().getDateString()
					);
					if (employeeEstimatedTimes.containsKey(key)) {
						sum = ( (Double)employeeEstimatedTimes.get(key) ).doubleValue();
					}
					sum += estimatedWorkingTime;
					employeeEstimatedTimes.put(key, new Double(sum));

				} catch (DatastoreException ex) {
					application.log(ex);
				}
			} // for all jobs

		} // for all intervals

		return employeeEstimatedTimes;
	}


	public void registerChart()
	{
		// Registers this chart under the employee charts.
		ChartRegistry.registerChart("EmployeeChart", "PerformNormalizedTimeChart", getClass());
	}


	/**
	 * returns the type of this chart.
	 * @return Returns byte
	 */
	public byte getType() {
		return 2;
	}


	/**
	 * This method creates samples of reports of this type
	 * @return Returns DocumentTemplate[]
	 */
	public DocumentTemplate[] createReportSamples() {

		DocumentTemplate[] samples = new DocumentTemplate[1];
		samples[0] = application.getTemplate(chartDocumentType);

		return samples;
	}


	public boolean isDesigneableReport()
	{
		return true;
	}

	
	/**
	 * Creates session templates if not given in data base
	 */
	public void createSessionTemplates(Application application)
	{
		// The session template is built only when the datastore has no template for this document
		// type.
		if (application.getTemplate(chartDocumentType) == null)
		{
			DocumentHelper dh = new DocumentHelper();
			dh.put("DocumentType="+chartDocumentType);
			
			dh.put("FieldName=PeriodName IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK Descriptive=0");
			dh.put("FieldName=ActualTime IsKey=0 Type=FLOAT Descriptive=0 SubType=DURATION");
			dh.put("FieldName=EstimatedTime IsKey=0 Type=FLOAT Descriptive=0 SubType=DURATION");
			dh.put("FieldName=NormalizedTime IsKey=0 Type=FLOAT Descriptive=0 SubType=DURATION");
			dh.put("FieldName=Deviation IsKey=0 Type=FLOAT Descriptive=0 SubType=DURATION");

			Document template = dh.getDocument(application);
			Templates.addSessionTemplate(application, "Default", createChartTemplate(template));
		}
	}


	/**
	 * This method creates global templates of this type, if necessary
	 */
	public void createGlobalTemplates() {
	}

}
