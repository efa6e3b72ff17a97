/*
 * Builds a per-job effort report. For each top-level project in the filtered input, every job with
 * positive tracked working time between Start and End becomes one row. Each row holds links to the
 * top project, project and job, plus hours, hourly prices and cost volumes. Both evaluate and
 * createReport read the parameters into begin and end, call fillReportDocuments, take the layout
 * from the first row, sort, and keep the built Report in the report field. evaluate also writes
 * the output files into the first downloadable charts directory.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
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
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.project.pricing.PricingInformation;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Report_EffortJobs extends AbstractReportBasedChart {
	/**
	 * Used as the document type of every row, as the name of the session template, and as the
	 * template name passed to getReportDefinition.
	 */
	private static final String chartDocumentType="EffortJobsChart";	

	private Application application;

	/**
	 * Set from the parameters before fillReportDocuments runs, because that method reads them for
	 * every working-time and resource-time lookup.
	 */
	private DateTime begin;
	private DateTime end;
	/**
	 * Running sum of VolumeTotal over all priced rows; it is set to zero only in the constructor,
	 * so repeated fillReportDocuments calls keep adding to it.
	 */
	private double   sumTable;
	
	/**
	 * Once set, evaluate skips the whole build step and only regenerates files from this report.
	 */
	private Report    report;

	public Report_EffortJobs() {
		super();
	}
	
	
	/**
	 * Registers the row template up front, so application.create(chartDocumentType) in
	 * fillReportDocuments has a type to create.
	 */
	public Report_EffortJobs(Application application) {
		super (application, "Report_EffortJobs");
		this.application=application;
		createSessionTemplates(application);
		sumTable=0;
	}

	/**
	 * Builds the report only while report is null. Returns false only when no row was produced;
	 * parse, application and IO errors mark the result invalid but still return true.
	 */
	public boolean evaluate(Document parameters, ChartResult result) {
		String[] fileNames=application.getDownloadableDirectories("./charts", "$charts", true);
		// Only the first directory returned is used as the output target.
		String outputDirectory=fileNames[0];
		try {
			if (report==null) {
				Projectile projectile=application.getComponentOfType(Projectile.class);
				ComputationCache recalculateCache=projectile.getComputationCache();
				ChartInputDataFilter filter=new ChartInputDataFilter (application, new OrderChartFilter(application), Fullname.fullname("./config/charts/ProjectChart.xml"));
				Map<String, CollectionDocument> data=filter.getSourceData(parameters);
				
				begin=parameters.dateValue("Start");
				end=parameters.dateValue("End");
				
				// Without a Project collection from the filter, the query takes every project
				// whose ParentProject is empty; otherwise the given projects are passed through
				// getTopProjects.
				CollectionDocument projects=data.get ("Project");
				if (projects==null) {
					Query q=new Query();
					q.setDocumentType("Project");
					q.add(Query.exp("ParentProject", "=", new Value("")));
					projects=application.performQuery(q);
				}
				else {
					projects=projectile.getTopProjects(projects);
				}
	
				CollectionDocument units=data.get("Unit");
				ValueList unitsList=new ValueListImpl(application);
				if (units!=null) {
					unitsList=units.getCollection();
				}
				CollectionDocument reportData=fillReportDocuments(projects, unitsList, recalculateCache);
	
				// Link to the report definition
				try {
					DocumentLink defiLink = new DocumentLink("Reports", "Report", new Value ("EffortJobsChart"));
					defiLink.setAccessControl(false);
				}
				catch (Exception ex) {
					application.log (ex.toString());
				}
				
				ReportDefinition reportDefinition = getReportDefinition(
						getTemplateName(), 
						parameters);
				// Checked before getDocument(0) below, which needs at least one row.
				if (reportData.getDocumentCount()<=0) {
					result.setValid(false);
					result.setErrorMessage(new LocalizedString ("System", "No data found"));
					return false;
				}
				
				// Set the document layout
				Document line = reportData.getDocument(0);
				// Every row is created from chartDocumentType, so the first row's template stands
				// for all of them.
				DocumentTemplate template = line.getTemplate();
				if (template==null) template=createChartTemplate(line);
				reportDefinition.setTemplate (template);
				
				sort (parameters, reportData);
	
				reportDefinition.setShowAutoringInformation(false);
	
				// fill document
				byte format = Report.outputFormat(parameters.stringValue("Display"));
				// Non-servlet applications use the ApplicationURL property; string concatenation
				// turns a missing property into the text "null".
				String urlBase=null;
				if (application instanceof ServletApplication) {
					urlBase=((ServletApplication)application).getServletURL();
				}
				else {
					urlBase=""+application.getSystemProperty("ApplicationURL");
				}
				report = Report.createReport(
						reportDefinition, 
						reportData, 
						format, 
						urlBase,
						parameters);
			}
			
			// Runs on every call, so later evaluations write files from the report built on the
			// first successful call.
			result.addFiles(report.generate(outputDirectory));
			
		} catch (ParseException ex) {
			application.log(ex);
			result.setValid(false);
			result.setErrorMessage(new LocalizedString (null, ex.getMessage()));
		} catch (ApplicationException ex) {
			application.log (ex);
			result.setValid(false);
			result.setErrorMessage(new LocalizedString (null, ex.getMessage()));
		} catch (IOException ex) {
			application.log(ex);
			result.setValid(false);
			result.setErrorMessage(new LocalizedString (null, ex.getMessage()));
			
		}
		return true;
	}

	/**
	 * @return sum of the table
	 */
	public double getEffortTableSum() {
		return sumTable;
	}

	/**
	 * Produces one row per job with tracked time in [begin, end]. For example, 7.5 hours at a work
	 * price of 80 gives VolumeMan 600. Adding 2 resource hours at 30 gives VolumeHW 60 and
	 * VolumeTotal 660, which is added to sumTable. Rows are added even when pricing fails, but
	 * then carry only links and hours.
	 */
	protected CollectionDocument fillReportDocuments (CollectionDocument projects, ValueList units, ComputationCache recalculateCache) {
		CollectionDocument result         = new CollectionDocumentImpl (application, false);
		Document           line           = application.create (chartDocumentType);

		// create structured set by project
		Map<Document, CollectionDocument> projectMap=new HashMap<Document, CollectionDocument>();
		
		for (int projectIndex=0; projectIndex<projects.getDocumentCount(); projectIndex++) {
			Document project= projects.getDocument(projectIndex);
			Project projectUtil=new Project(project);
			
			CollectionDocument allJobs=projectUtil.getJobs(true, true);

			// Jobs
			for (int jobIndex=0; jobIndex<allJobs.getDocumentCount(); jobIndex++) {
				Document job=allJobs.getDocument(jobIndex);
				
				Job jobUtil=new Job(job);
				double trackedTime=jobUtil.getWorkingTime(begin, true, end, true, null, false);
				// Jobs with zero or negative tracked time get no row at all.
				if (trackedTime <=0) continue;
				
				line=application.create(chartDocumentType);

				// top project
				Document topProject=projectUtil.getTopProject();
				DocumentLink topProjectLink=new DocumentLink (topProject);
				topProjectLink.setCaption(topProject.getDisplayName(false));
				line.setValue("TopProject", topProjectLink);
				
				// project
				DocumentLink projectLink=job.documentLinkValue("Project");
				if (projectLink!=null) {
					projectLink.setCaption(null);
					projectLink.setCaption(application.getCaption(projectLink, false));
					line.setValue("Project", projectLink);
				}

				// job
				DocumentLink jobLink=new DocumentLink (job);
				jobLink.setCaption(job.getDisplayName(false));
				line.setValue("Job", jobLink);

				// Number of hours:
				line.setValue("NumberHours", trackedTime);
				
				DocumentLink resourceItemLink=null;
				double employeePrice=0;
				double resourcePrice=0;
				// The resource link stays null unless the field exists and is non-null; in that
				// case null is passed to the pricing call and the resource columns are left unset.
				if (job.hasValue("ResourceItem")&&!job.getValue("ResourceItem").isNull()) {
					resourceItemLink=job.documentLinkValue("ResourceItem");
				}
				
				try {
					List<PricingInformation> pricings = ExternalJobPricing.getHourlyPricesExternal (application, projectile.getSettings(), 
							job,
							job.documentLinkValue("Project"),
							job.documentLinkValue("Occupation"), 
							job.documentLinkValue("Employee"), 
							resourceItemLink,
							null,
							null, null, null, recalculateCache);
					
					// Only the first pricing entry is used for both the work price and the
					// resource price.
					PricingInformation pricing=pricings.get(0);
	
					// hourly price
					line.setValue("HourlyPriceMan", pricing.getWorkPrice());
			
					// Volume 
					employeePrice=trackedTime*pricing.getWorkPrice();
					line.setValue("VolumeMan", employeePrice);
	
					// tracked resource item duration
					if (resourceItemLink!=null) {
						// Resource hours are taken over the same begin–end window as the working
						// time.
						double trackedResourceTime=Job.getTrackedResourceTime(job, begin, end);
						// Number of resource hours
						line.setValue("NumberHoursHW", trackedResourceTime);
	
						line.setValue("HourlyPriceRes", pricing.getResourcePrice());
						resourcePrice=trackedResourceTime*pricing.getResourcePrice();
						line.setValue("VolumeHW", resourcePrice);
					}
	
					// resourcePrice stays 0 for jobs without a resource item, so the total is then
					// the employee volume alone.
					double total=(employeePrice+resourcePrice);
					sumTable+=total;
					line.setValue("VolumeTotal", total);
				}
				catch (DatastoreException ex) {
					application.log(ex);
					// do not add pricing if there is an error
				}
				
				result.addDocument(line);
			}
		}
		
		return result;
	}

	@Override
	public void registerChart() {
		// Registers this class under the OrderChart group with the name PerformReport_EffortJobs.
		ChartRegistry.registerChart("OrderChart", "PerformReport_EffortJobs", getClass());
	}

	public byte getType() {
		return 4;
	}

	public String getTemplateName() {
		return chartDocumentType;
	}
	
	/**
	 * Report
	 */
	public Report getReport() {
		return report;
	}

	@Override
	public DocumentTemplate[] createReportSamples() {
		// The single sample is the session template registered in createSessionTemplates; it is
		// null if that method has not run, matching the null check used there.
		DocumentTemplate[] samples=new DocumentTemplate[1];

		samples[0]=application.getTemplate(chartDocumentType);
		return samples;
	}
	
	/**
	 * Create the report
	 */
	public void createReport(Document parameters) throws ParseException {
		Projectile projectile=application.getComponentOfType(Projectile.class);
		ComputationCache recalculateCache=projectile.getComputationCache();
		ChartInputDataFilter filter=new ChartInputDataFilter (application, new OrderChartFilter(application), Fullname.fullname("./config/charts/ProjectChart.xml"));
		Map<String, CollectionDocument> data=filter.getSourceData(parameters);

		begin=parameters.dateValue("Start");
		end=parameters.dateValue("End");
		
		CollectionDocument projects=data.get("Project");
		if (projects==null) {
			Query q=new Query();
			q.setDocumentType("Project");
			q.add(Query.exp("ParentProject", "=", new Value("")));
			projects=application.performQuery(q);
		}
		else {
			projects=projectile.getTopProjects(projects);
		}

		CollectionDocument units=data.get("Unit");
		ValueList unitsList=new ValueListImpl(application);
		if (units!=null) unitsList=units.getCollection();
		
		CollectionDocument reportData=fillReportDocuments(projects, unitsList, recalculateCache);

		// Link to the report definition
		try {
			DocumentLink defiLink=new DocumentLink("Reports", "Report", new Value ("EffortJobsChart"));
			defiLink.setAccessControl(false);
		}
		catch (Exception ex) {
			application.log (ex.toString());
		}
		
		ReportDefinition reportDefinition=getReportDefinition(
				getTemplateName(), 
				parameters);

		// Set the document layout
		if (reportData.getDocumentCount()>0) {
			Document line=reportData.getDocument(0);
			DocumentTemplate template=line.getTemplate();
			if (template==null) template=createChartTemplate(line);
			reportDefinition.setTemplate (template);
		
			sort (parameters, reportData);
		}

		reportDefinition.setShowAutoringInformation(false);

		// fill document
		byte format=Report.outputFormat(parameters.stringValue("Display"));
		String urlBase=null;
		if (application instanceof ServletApplication) {
			urlBase=((ServletApplication)application).getServletURL();
		}
		else {
			urlBase=""+application.getSystemProperty("ApplicationURL");
		}
		report=Report.createReport(
				reportDefinition, 
				reportData, 
				format, 
				urlBase,
				parameters);
	}
	
	@Override
	public boolean isDesigneableReport() {
		return true;
	}
	
	@Override
	public void createSessionTemplates(Application application) {

		// Creates the template only when the application has none yet, so repeated construction
		// does not register it twice; a DuplicateValueException is only logged.
		if (application.getTemplate (chartDocumentType)==null) {
			try {
				DocumentHelper dh=new DocumentHelper();
				dh.put("DocumentType="+chartDocumentType);
				// Name is the only key field, with a default value; the other field names match
				// the setValue keys used in fillReportDocuments.
				dh.put("FieldName=Name Type=STRING IsKey=1 FieldValue=Default");
				dh.put("FieldName=TopProject IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Size=50 Descriptive=0");
				dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Size=50 Descriptive=0");
				dh.put("FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job Size=50 Descriptive=0");
				// Hour columns use the DURATION subtype and price or volume columns use MONEY,
				// which sets how the report formats each value.
				dh.put("FieldName=NumberHours IsKey=0 Type=FLOAT Size=0 SubType=DURATION Descriptive=0");
				dh.put("FieldName=HourlyPriceMan IsKey=0 Type=FLOAT Size=0 SubType=MONEY Descriptive=0");
				dh.put("FieldName=NumberHoursHW IsKey=0 Type=FLOAT Size=0 SubType=DURATION Descriptive=0");
				dh.put("FieldName=HourlyPriceRes IsKey=0 Type=FLOAT Size=0 SubType=MONEY Descriptive=0");
				dh.put("FieldName=VolumeMan IsKey=0 Type=FLOAT Size=0 SubType=MONEY Descriptive=0");
				dh.put("FieldName=VolumeHW IsKey=0 Type=FLOAT Size=0 SubType=MONEY Descriptive=0");
				dh.put("FieldName=VolumeTotal IsKey=0 Type=FLOAT Size=0 SubType=MONEY Descriptive=0");

				Document template=dh.getDocument(application);
				// The template is registered under the name Default after createChartTemplate has
				// turned the helper document into a template.
				Templates.addSessionTemplate(application, "Default", createChartTemplate(template));
			}
			catch (DuplicateValueException ex) {
				application.log(ex);				
			}
		}
	}
	
	@Override
	public void createGlobalTemplates() {
	}
}
