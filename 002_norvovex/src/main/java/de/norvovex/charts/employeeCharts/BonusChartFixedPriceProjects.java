/*
 * Produces a report of bonus amounts for "Festpreis" projects from booked time entries. evaluate
 * narrows the filter's employee and project selection to top-level "Festpreis" projects,
 * optionally restricted to the chosen External values, and hands both to fillReportDocuments. That
 * method collects the matching jobs, sums their time entries per job and calendar month into
 * documents of the chart's own type, and has fillData derive a travel factor and calculated bonus
 * for each line. evaluate then binds those lines to a report definition, picks the output format,
 * puts a parameter legend into the footer and adds the written files to the result.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.figures.FigureAgeDefinition;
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
import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.Project;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Chart for a single fixed price bonus amount into the TimeTracking_done-Documents,
 * based on the booked times 
 * 
 */
public class BonusChartFixedPriceProjects extends AbstractReportBasedChart{

	/**
	 * Type name for the session template built in createSessionTemplates and for each summary line
	 * created in fillReportDocuments.
	 */
	private static final String chartDocumentType = "BonusChartFixedPriceProjects";




	/**
	 * Does not call createSessionTemplates, so no session template is registered through this
	 * path.
	 */
	public BonusChartFixedPriceProjects(){
		// For reflection
	}

	/**
	 * @param	application				Application
	 */
	public BonusChartFixedPriceProjects(Application application){
		super(application, chartDocumentType);
		// Registers the session template on construction, before any evaluate call.
		createSessionTemplates(application);
	}

	/**
	 * Returns false only when no summary lines were produced; report generation errors mark result
	 * invalid but the method still returns true.
	 */
	public boolean evaluate(
		Document	parameters,
		ChartResult	result){

		ChartInputDataFilter	filter=new ChartInputDataFilter(application, new BonusChartFilter(application), Fullname.fullname("./config/charts/Empty.xml"));
		Map<String, CollectionDocument> data=filter.getSourceData(parameters);

		CollectionDocument	employees=data.get("Employee");
		CollectionDocument	projects=data.get("Project");

		// Keeps projects with an empty ParentProject and commission type "Festpreis"; the same
		// query serves both the database lookup and the in-memory filter below.
		Query query=new Query();
		query.setDocumentType("Project");
		query.add(Query.exp("ParentProject", "=", new Value("")));
		query.add(Query.exp("TypeCommision", "=", new Value("Festpreis")));

		// Each selected External value becomes one equality test, combined with OR: for values A
		// and B a project passes if Project.External equals A or B. The same array is passed on,
		// so the job query gets the same restriction.
		ValueList externalProjects = parameters.collectionValue("External");
        QueryExpression[] externalExp = null;
        if (J.notNull(externalProjects)) {
            externalExp = new QueryExpression[externalProjects.size()];

            for (int i = 0; i < externalProjects.size(); i++) {
                externalExp[i] = Query.exp("Project.External", "=", externalProjects.get(i));
            }
            query.add(Query.or(externalExp));
        }

		// With neither collection selected, all matching projects are loaded; otherwise only a
		// given project collection is narrowed, and employees stay as selected.
		if(projects==null && employees==null){
			projects=application.performQuery(query);
		} else {
			if(projects!=null){
				projects=projects.filterDocuments(query);
			}  // we don't need no employees
		}

		// A null bound leaves that side of the date range open; the time entry query then adds no
		// condition for it.
		DateTime	begin = null;

		if(!parameters.getValue("Start").isNull()){
			begin=parameters.dateValue("Start");
		}

		DateTime	end = null;

		if(!parameters.getValue("End").isNull()){
			end=parameters.dateValue("End");
		}

		CollectionDocument reportData = fillReportDocuments(begin, end, projects, employees, externalExp);

		ReportDefinition reportDefinition = getReportDefinition("BonusChartFixedPriceProjects",parameters);

		// An empty result skips report creation and reports "No data found" instead.
		if (reportData.getDocumentCount()>0) {

			Document line = reportData.getDocument(0);
			DocumentTemplate	template=line.getTemplate();

			// All lines are created as the same document type, so the first line's template
			// describes every line; a missing one is built from that line.
			if(template==null){
				template=createChartTemplate(line);
			}

			reportDefinition.setTemplate(template);

			OutputFormat	format=OutputFormat.DEFAULT;

			// An unknown Display name throws ClassNotFoundException and falls back to DEFAULT;
			// CHART is also replaced by DEFAULT.
			try{
				if(!parameters.getValue("Display").isNull()){
					format=OutputFormat.forName(parameters.stringValue("Display"));

					if(format==OutputFormat.CHART){
						format=OutputFormat.DEFAULT;
					}
				}

			}catch(ClassNotFoundException ex){
				application.log(ex);
				format=OutputFormat.DEFAULT;
			}

			// The report files are written to the first directory returned.
			String[]	fileNames=application.getDownloadableDirectories(	"./charts" , "$charts" , true);
			String	outputDirectory=fileNames[0];

			String	urlBase=null;

			// Servlet deployments use the servlet URL as link base; otherwise the ApplicationURL
			// system property is used.
			if(application instanceof ServletApplication){
				urlBase=((ServletApplication) application).getServletURL();
			} else {
				urlBase=application.getSystemProperty("ApplicationURL")+"";
			}

			try{
				Report	report=Report.createReport(reportDefinition, reportData, format, urlBase, parameters);
			// Append Legend
			TokenStream		parameterInfo=new TokenStream();
				// The parameter legend is written first and the existing footer's output is
				// flushed after it, so the new footer shows the legend above the original footer
				// content.
				ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);
				Block	reportFooter=report.getReportFooter();
			if (reportFooter != null)
				{
					reportFooter.evaluate(null).flush(parameterInfo);
			}
			report.setReportFooter(parameterInfo);
				result.addFiles(report.generate(outputDirectory));


			}catch(ParseException ex){
				// All four handlers act alike: log the exception, mark the result invalid and
				// carry the exception message as error text.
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
		} else {
			result.setValid(false);
			result.setErrorMessage(new LocalizedString("System","No data found"));
			return false;
		}

	  return true;
	}

	/**
	 * Fill temporary Documents with summarized TimeTracking Values (grouped by Employee*Job*EffortMonth)
	 */
	protected CollectionDocument fillReportDocuments(DateTime begin, DateTime end, CollectionDocument projects,
			CollectionDocument employees, QueryExpression[] externalExp){
		// Access rights are not applied to the job and time entry queries below.
		boolean useAccessRights = false;

		CollectionDocument result=new CollectionDocument(application);

		CollectionDocument jobs=new CollectionDocument(application);

		// Jobs are joined to their Project so the "Festpreis" and External conditions can test
		// project fields.
		Query q = Query.create(useAccessRights, "Job");
		q.add("Job.Project", "->", "Project");
		q.add(Query.exp("Project.TypeCommision", "=", new Value("Festpreis")));

		if (externalExp != null){
		  q.add(Query.or(externalExp));
		}

		// A selected employee collection takes precedence over projects; if neither yields
		// anything, jobs stays empty and evaluate reports no data.
		if(employees!=null){
			// Jobs for selected employees
			Vector<DocumentLink> employeeLinks=new Vector<DocumentLink>();

			for(int empIndex=0;empIndex<employees.getDocumentCount();empIndex++){
				Document	empDoc=employees.getDocument(empIndex);
				employeeLinks.addElement(new DocumentLink(empDoc));
			}

			jobs = projectile.bulkLoad(q, projectile.getQueryPackages("Employee", "=", employeeLinks));

		} else if((projects!=null)&&(projects.getDocumentCount()>0)){

			// Jobs of every selected project are gathered first and filtered afterwards, so only
			// jobs meeting q remain.
			for(int p=0;p<projects.getDocumentCount();p++){
				Document	project=projects.getDocument(p);

				Project	pu=new Project(project);

				jobs.add(pu.getJobs(true, useAccessRights), false);
			}

			// keep only the jobs of the selected projects matching the selection query
			jobs=jobs.filterDocuments(q);
		}

		// grouping months*job*employee
		// all stuff for one month and job
		Map<SimpleCompoundKey,Document> monthJobTimeMap = new HashMap<SimpleCompoundKey,Document>();

		// create special query for joined querying with job
		for(int j=0;j<jobs.getDocumentCount();j++){
			Document	job=jobs.getDocument(j);
			String key = job.stringValue("Job");

			// One time entry query per job, limited to positive Time and the optional date range.
			Query query = Query.create(useAccessRights, DocumentType.TIME_TRACKING_DONE);
			query.add("Time", ">", new Value(0.0));
			query.add("Job", "=", new Value(job.createDocumentLink()));

			if (begin!=null) {
				query.add("Date", ">=", new Value(begin));
			}

			if (end!=null) {
				query.add("Date", "<=", new Value(end));
			}

			CollectionDocument times = application.performQuery( query );
			for(int t=0;t<times.getDocumentCount();t++){
				Document ttDoc = times.getDocument(t);
				// collecting and summarizing hours for every month and job
				DateTime date=ttDoc.dateValue("Date");
				// Copying the date before setting day 1 leaves the entry's own date unchanged;
				// entries on the 3rd and the 27th of one month share one group date.
				DateTime groupDate=new DateTime(date);
				groupDate.set(Calendar.DAY_OF_MONTH, 1);

				// The key pairs the job's Job value with the month, so each job gets one summary
				// line per month.
				SimpleCompoundKey sck=new SimpleCompoundKey(key, groupDate);

				Document	line=application.create(chartDocumentType);

				double hourlyPriceBonus = 0;
				if (job.hasValue("HourlyPriceBonus")) {
					hourlyPriceBonus = job.doubleValue("HourlyPriceBonus");
				}

				// The first entry for a key fills the descriptive fields and the bonus rate; later
				// entries reuse the stored line and only add to its sums.
				if(monthJobTimeMap.containsKey(sck)){
					line=monthJobTimeMap.get(sck);
				} else {
					line.setValue("EffortMonth",groupDate);
					line.setValue("Employee",job.getValue("Employee"));
					line.setValue("Project",job.getValue("Project"));
					line.setValue("Job",job.createDocumentLink());
					line.setValue("HourlyPriceBonusJob", hourlyPriceBonus);
					monthJobTimeMap.put(sck, line);
				}

				double actualTime = ttDoc.doubleValue("Time");
				line.setValue("ActualTime",line.doubleValue("ActualTime")+actualTime );

				double assessableTime = ttDoc.doubleValue("AssessableTime");
				line.setValue("AssessableTime",line.doubleValue("AssessableTime")+ assessableTime );

				// BonusRevenue grows by Time times the job's hourly bonus: 2.5 hours at a rate of
				// 40 add 100.
				double amountBonus = actualTime * hourlyPriceBonus;

				line.setValue("BonusRevenue",line.doubleValue("BonusRevenue")+ amountBonus );

			}
		}

		// fill used documents
		for (SimpleCompoundKey sck:monthJobTimeMap.keySet()) {

			// Derived values are computed once per line, after all its hours have been summed.
			Document	line=monthJobTimeMap.get(sck);

			fillData(line);

			result.addDocument(line);
		}

		return result;
	}

	/**
	 * Computes TravelFactor from the linked project's revenue figures and BonusRevenueCalculated
	 * from the line's summed hours.
	 */
	private void fillData(Document line) {

		Document	project = null;
		try{
			// A link that cannot be followed leaves project null, which keeps the factor at 0.
			project=line.followLink("Project", false);
		}catch(Exception ex){
			// Ignore
		}

		double travelExpensesBudgetInternal = 0;
		double revenueTotal = 0;
		double revenuePrim = 0;
		double factor = 0;

		if (project != null) {
			// The travel budget figure is recalculated before it is read, so the factor uses a
			// current value.
			project.recalculateFigure("TravelExpensesBudgetInternal", new FigureAgeDefinition(0.0), false, true, true);

			travelExpensesBudgetInternal=project.doubleValue("TravelExpensesBudgetInternal");
			revenueTotal=project.doubleValue("RevenueTotal");
			revenuePrim=project.doubleValue("RevenuePrim");
		}

		// Checking RevenuePrim keeps the factor at 0 instead of dividing by zero. Example:
		// RevenueTotal 11000, travel budget 1000 and RevenuePrim 10000 give (11000-1000)/10000 =
		// 1.0.
		if (revenuePrim != 0)
			factor = (revenueTotal-travelExpensesBudgetInternal) / revenuePrim;

		line.setValue("TravelFactor", factor);

		double	bonus=line.doubleValue("HourlyPriceBonusJob");
		double	actualTime=line.doubleValue("ActualTime");
		// Example: 20 hours at a bonus rate of 50 with factor 1.0 give 20*50*0.9*1.0 = 900.
		double bonusCalculated = (actualTime*bonus) * 0.9 * factor;

		line.setValue("BonusRevenueCalculated",bonusCalculated);
	}

	/**
	 * @see com.cyteto.v20.chart.Chart#registerChart()
	 */
	@Override
	public void registerChart(){
		// Makes the chart available in the EmployeeChart group under the name
		// PerformBonusChartFixedPriceProjects.
		ChartRegistry.registerChart(	"EmployeeChart" , "PerformBonusChartFixedPriceProjects" , getClass());

	}

	public byte getType(){
		return 2;
	}

	@Override
	public DocumentTemplate[] createReportSamples() {

		DocumentTemplate[]	samples=new DocumentTemplate[1];

		// The sample is looked up under the same name as the document type defined in
		// createSessionTemplates.
		samples[0]=application.getTemplate("BonusChartFixedPriceProjects");

		return samples;
	}

	@Override
	public boolean isDesigneableReport(){
		return true;
	}


	@Override
	public void createSessionTemplates(Application application) {
		try {
			DocumentHelper	dh=new DocumentHelper();
			dh.put("DocumentType=BonusChartFixedPriceProjects");

			// Each put defines one field of the line documents; every float field declares 0.0 as
			// its value.
			dh.put("FieldName=EffortMonth IsKey=0 Type=DATE Descriptive=0");

			dh.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0");
			dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0");
			dh.put("FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job Descriptive=0");

			dh.put("FieldName=HourlyPriceBonusJob IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 FieldValue=0.0");

			dh.put("FieldName=ActualTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 FieldValue=0.0");
			dh.put("FieldName=AssessableTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 FieldValue=0.0");

			dh.put("FieldName=BonusRevenue IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 FieldValue=0.0");

			dh.put("FieldName=TravelFactor IsKey=0 Type=FLOAT Precision=2 Descriptive=0 FieldValue=0.0");

			dh.put("FieldName=BonusRevenueCalculated IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 FieldValue=0.0");

			Document	template = dh.getDocument(application);

			// The template is registered as "Default" for the session; a DuplicateValueException
			// is only logged, and then no template is added.
			Templates.addSessionTemplate(
				application, "Default", createChartTemplate(template));
		} catch (DuplicateValueException ex) {
			application.log(ex);
		}
	}

	@Override
	public void createGlobalTemplates() {
		// ignore
	}

}
