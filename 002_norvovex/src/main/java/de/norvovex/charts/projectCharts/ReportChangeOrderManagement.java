/*
 * Builds a change-order report listing the jobs whose forecast effort exceeds their budget.
 * evaluate applies the project chart filter and expands the filtered projects into their
 * subprojects. Without a Project filter it falls back to all active projects. fillReportDocuments
 * then walks the jobs of active abstract employees, adding each job's time tracked up to its
 * latest estimation to that estimation's time to completion. Report lines use the session template
 * declared in createSessionTemplates. evaluate takes the template from the first line, picks the
 * output format and writes the report files, recording failures on the ChartResult.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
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
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Map;

/**
 * Performs the ChangeOrderManagement report based on the project chart filter
 * Using the last estimation and all time tracking entries up to the date of this estimation,
 * the estimation to completion is shown, if the forecast is higher than the budget
 */
public class ReportChangeOrderManagement extends AbstractReportBasedChart {
	
	/**
	 * Document type shared by the template declared in createSessionTemplates and the lines
	 * created in fillReportDocuments.
	 */
	private static final String chartDocumentType="ReportChangeOrderManagement";
	
	/**
	 * Unlike the other constructor, this one registers no session template.
	 */
	public ReportChangeOrderManagement(){
		
	}
	
	/**
	 * Registers the line template at construction, so lines created later in fillReportDocuments
	 * carry the declared fields.
	 */
	public ReportChangeOrderManagement(Application application){
		super(application,"ChangeOrderManagement");
		createSessionTemplates(application);
	}
	
	@Override
	public boolean evaluate(Document parameters, ChartResult result) {
		Projectile projectile=application.getComponentOfType(Projectile.class);
		
		// read the ProjectChart definition file to apply its filter
		ChartInputDataFilter filter=new ChartInputDataFilter(application,new Filter(application),Fullname.fullname("./config/charts/ProjectChart.xml"));
		// Map from document type name to the filtered documents; only the Project entry is read
		// here.
		Map<String,CollectionDocument> data=filter.getSourceData(parameters);
		
		
		CollectionDocument collectionProjects=data.get("Project");
		
		CollectionDocument collectionSubProjects;
		
		// A missing Project entry is treated as no project filter at all.
		if (collectionProjects!=null){
			// collection of all filtered projects
			// we need the subprojects, so they need to be collected
			collectionSubProjects=new CollectionDocumentImpl(application);
			// Merges the subprojects of every filtered project into one collection, whose links
			// fillReportDocuments matches jobs against.
			for (int projectIndex=0;projectIndex<collectionProjects.getDocumentCount();projectIndex++){
				Project project=new Project(collectionProjects.get(projectIndex));
				CollectionDocument subProjects=project.getSubprojects(false);
				collectionSubProjects.add(subProjects,false);
			}
		} else {
			// no filter? take all active projects
	    	Query queryProject=new Query();
	    	queryProject.setDocumentType("Project");
	    	queryProject.add(Query.exp("Active", "=", "Active"));
	    	collectionSubProjects=application.performQuery(queryProject);
		}
		
		// The links of the selected projects; fillReportDocuments tests membership by comparing a
		// job's project link against this list.
		ValueList projects=collectionSubProjects.getCollection();
    	CollectionDocument reportData=fillReportDocuments(projects);
		
		ReportDefinition reportDefinition=getReportDefinition("ReportChangeOrderManagement",parameters);
		// With no qualifying job the result is marked invalid with "No data found" and false is
		// returned.
		if (reportData.getDocumentCount()>0){
			
			// All lines share one document type, so the first line's template stands for every
			// line.
			Document line=reportData.getDocument(0);
			DocumentTemplate template=line.getTemplate();
			if (template==null){
				template=createChartTemplate(line);
			}

			reportDefinition.setTemplate(template);
			
			OutputFormat format=OutputFormat.DEFAULT;
			try {
				// The Display parameter picks the format, and a CHART request is turned into
				// DEFAULT; an unknown name throws ClassNotFoundException, which is logged before
				// falling back to DEFAULT.
				if (!parameters.getValue("Display").isNull()){
					format=OutputFormat.forName(parameters.stringValue("Display"));
					if (format==OutputFormat.CHART){
						format=OutputFormat.DEFAULT;
					}
				}
			} catch (ClassNotFoundException ex){
				application.log(ex);
				format=OutputFormat.DEFAULT;
			}
			
			// The report is written into the first directory returned, so the array must hold at
			// least one entry.
			String[] fileNames=application.getDownloadableDirectories("./charts","$charts",true);
			String outputDirectory=fileNames[0];
			
			String urlBase=null;
			
			// Links inside the report are based on the servlet URL when running as a servlet,
			// otherwise on the ApplicationURL system property.
			if (application instanceof ServletApplication){
				urlBase=((ServletApplication)application).getServletURL();
			} else {
				urlBase=""+application.getSystemProperty("ApplicationURL");
			}
			
			try {
				Report report=Report.createReport(reportDefinition,reportData,format,urlBase,parameters);
				// The footer is rebuilt so that the default parameter info comes first and any
				// existing footer content is appended after it.
				TokenStream parameterInfo=new TokenStream();
				ChartUtils.createDefaultParameterInfo(this).format(application,parameterInfo);
				Block reportFooter=report.getReportFooter();
				if (reportFooter!=null){
					reportFooter.evaluate(null).flush(parameterInfo);
				}
				// The combined stream replaces the original footer before the files are generated.
				report.setReportFooter(parameterInfo);
				result.addFiles(report.generate(outputDirectory));
			} catch (ParseException ex){
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null,ex.getMessage()));
			} catch (ApplicationException ex){
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null,ex.getMessage()));
			} catch (IOException ex){
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null,ex.getMessage()));
			} catch (BaseException ex){
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null,ex.getMessage()));
			}
		} else {
			result.setValid(false);
			result.setErrorMessage(new LocalizedString("System","No data found"));
			return false;
		}
		
		return true;
	}
	
   /**
    * This Method creates the report data
    * @param projects links of the projects to include
    * @return one line per job whose forecast exceeds its budget
    */
   protected CollectionDocument fillReportDocuments(ValueList projects){
     
     // Stays empty when no job's forecast exceeds its budget.
     CollectionDocument result=new CollectionDocumentImpl(application);
   	 //find all abstract employees
   	 Query queryEmployee=new Query();
   	 queryEmployee.setDocumentType("Employee");
   	 queryEmployee.add(Query.exp("Status", "=", new Value("Abstract")));
   	 queryEmployee.add(Query.exp("Active", "=", new Value(true))); 
   	 CollectionDocument employees=application.performQuery(queryEmployee);
   	 
   	 // Jobs are reached through employees, so only jobs assigned to these active abstract
   	 // employees are considered.
   	 for (int employeeIndex=0;employeeIndex<employees.getDocumentCount();employeeIndex++){
   		 Employee employee=new Employee(employees.get(employeeIndex));
   		 CollectionDocument jobs=employee.getJobs(false);
   		 // go through the jobs
   		 for (int jobIndex=0;jobIndex<jobs.getDocumentCount();jobIndex++){
   			 Document jobDoc=jobs.getDocument(jobIndex);
   			 Job job=new Job(jobDoc);
   			 
   			 Document jobProject=job.getProject(false);
   			 // Jobs without a project are skipped, as are jobs whose project is not among the
   			 // selected links.
   			 if (jobProject!=null){
   				 // is the project inside the collection?
   				 if (projects.contains(new Value(jobProject.createDocumentLink()))){
   		   		 
   					 // find the latest estimation of this job
   					 DateTime latestEst=null;
   					 // Defaults used when a job has no estimation: an empty comment and zero time
   					 // to completion, with the estimation date left null.
   					 String lastEstimationcomment="";
   					 double timeToCompletion=0;
   					 Query estimationQuery=Query.create(false,DocumentType.ESTIMATION);
   					 SQLDatastore.earlyLoad(estimationQuery,"Job");
       	   			 SQLDatastore.earlyLoad(estimationQuery,"Date");
       	   			 SQLDatastore.earlyLoad(estimationQuery,"TimeToCompletion");
   					 estimationQuery.add(Query.exp("Job", "=", new Value(jobDoc)));
   					 // only Estimations with time to completion
   					 estimationQuery.add(Query.exp("TimeToCompletion", "!=", new Value(Value.TYPE_DOUBLE))); 
       				 //query for last estimation based on date
   					 estimationQuery.descend("Date");
   					 // Sorted by descending date, so the first document is the latest estimation.
   					 CollectionDocument estimationQueryResult=application.performQuery(estimationQuery);
   					 if (estimationQueryResult.getDocumentCount()>0){
   						 Document lastEstimation=estimationQueryResult.getDocument(0); 
   						 timeToCompletion=lastEstimation.doubleValue("TimeToCompletion");
   						 latestEst=lastEstimation.dateValue("Date");
   						 if (lastEstimation.hasValue("Note")){
   							 lastEstimationcomment=lastEstimation.stringValue("Note");
   						 }
   					 } 
   			   		
   			   		 // find all time tracking entries of this job up to to the latest estimation date
   			   		 double actualTimeByLastEstimation=0.0;
   			   		 Query ttQuery=new Query();
   			   		 ttQuery.setDocumentType(DocumentType.TIME_TRACKING);
   			   		 // Access control is switched off, so the sum is not limited by the entries
   			   		 // the current user may see.
   			   		 ttQuery.setAccessControl(false);
   			   		 ttQuery.setSpecialProperty("SQL_FieldRequired_1",new Value("Job"));
   			   		 ttQuery.setSpecialProperty("SQL_FieldRequired_2",new Value("Date") );
   			   		 ttQuery.add(Query.exp("Job", "=", new Value(jobDoc)));
   			   		 // only those before the estimation date (incl. the same day) to calculate forecast by estimation date
   			   		 ttQuery.add(Query.exp("Date", "<=", new Value(latestEst)));
   			   		 ttQuery.sort("Date", true);
   			   		 CollectionDocument ttQueryResult=application.performQuery(ttQuery);
   			   		 // Sums the Time of every entry up to and including the estimation date.
   			   		 for (int t=0; t<ttQueryResult.getDocumentCount();t++){
   			   			 Document ttDoc=ttQueryResult.getDocument(t);
   			   			 actualTimeByLastEstimation+=ttDoc.doubleValue("Time");
   			   		 }
   			   		
   			   		
   			   		 double estimatedTime=jobDoc.doubleValue("EstimatedTime");
   			   		 // Example: budget 40, tracked 30 and remaining 15 give forecast 45 and
   			   		 // difference -5, so the job is listed.
   			   		 double forecast=actualTimeByLastEstimation+timeToCompletion;
   			   		 // forecast exceeds the budget
   			   		 if ((estimatedTime-forecast)<0){
   			   			 
   			   			 Document line=application.create(chartDocumentType);
   			   			 // Project and employee come from the job's own links, not from the
   			   			 // employee loop.
   			   			 line.setValue("Project", jobDoc.documentLinkValue("Project"));
   			   			 line.setValue("Employee", jobDoc.documentLinkValue("Employee"));
   			   			 line.setValue("Job", jobDoc.createDocumentLink());
   			   			 line.setValue("Budget", estimatedTime);
   			   			 line.setValue("Forecast", forecast);
   			   			 line.setValue("Difference", (estimatedTime-forecast));
   			   			 // Relative to the budget: (40-45)/40*100 gives -12.5; a budget of 0
   			   			 // yields negative infinity under double division.
   			   			 double differencePercent=((estimatedTime-forecast)/estimatedTime)*100;
   			   			 line.setValue("DifferencePercent",differencePercent );
   			   			 // Null when the job has no estimation.
   			   			 line.setValue("DateEstimate", latestEst);
   			   			 line.setValue("Comment", lastEstimationcomment);
   			   		
   			   			 result.addDocument(line);
   			   		 }
   				 }
   			 }
   		 }
   	 }
     return result;
   }

	/**
	 * registers this chart
	 */
	@Override
	public void registerChart() {
		// Registers the chart under ProjectChart with the action name used to perform it.
		ChartRegistry.registerChart("ProjectChart","PerformReportChangeOrderManagement",getClass());
	}

	public byte getType() {
		return 2;
	}

	@Override
	public DocumentTemplate[] createReportSamples() {
		DocumentTemplate[] samples = new DocumentTemplate[1];
		// The only sample is the session template of the line document type.
		samples[0]=application.getTemplate(chartDocumentType);
		return samples;
	}

	@Override
	public boolean isDesigneableReport() {
		return true;
	}
	
	/**
	 * Defines the session template of the report lines
	 */
	@Override
	public void createSessionTemplates(Application application){
		DocumentHelper dh;
		try {
			dh = new DocumentHelper();

			// Each put declares one field; the names must match those set on each line in
			// fillReportDocuments.
			dh.put("DocumentType="+chartDocumentType);
			dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0");
			dh.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0");
			dh.put("FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job Descriptive=0");
			// Budget, Forecast and Difference are durations defaulting to 0.0.
			dh.put("FieldName=Budget IsKey=0 Type=FLOAT SubType=DURATION FieldValue=0.0 Descriptive=0");
			dh.put("FieldName=Forecast IsKey=0 Type=FLOAT SubType=DURATION FieldValue=0.0 Descriptive=0");	
			dh.put("FieldName=Difference IsKey=0 Type=FLOAT SubType=DURATION FieldValue=0.0 Descriptive=0");	
			// Unlike the duration fields, the percentage is a plain float shown with two decimals.
			dh.put("FieldName=DifferencePercent IsKey=0 Type=FLOAT Precision=2 FieldValue=0.0 Descriptive=0");	
			dh.put("FieldName=DateEstimate IsKey=0 Type=DATE Descriptive=0");
			dh.put("FieldName=Comment IsKey=0 Type=STRING Descriptive=0");

			Document template=dh.getDocument(application);
			
			// Registered under the name "Default" after createChartTemplate adapts it; a
			// DuplicateValueException is only logged, so construction continues.
			Templates.addSessionTemplate(application,"Default",createChartTemplate(template));			
		} catch (DuplicateValueException e) {
			application.log(e);
		}
	}

	/**
	 * No global templates; the line template is registered per session instead.
	 */
	@Override
	public void createGlobalTemplates() {
	}
}
