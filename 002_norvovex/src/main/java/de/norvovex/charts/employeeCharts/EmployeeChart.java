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
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.DescriptiveSorting;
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
import com.cyteto.v20.util.StringList;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.EmployeeChartFilter;
import de.norvovex.project.Job;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Creates an employee based chart.
 */
public class EmployeeChart
	extends AbstractReportBasedChart {

	/** whether user needs view access to employee documents */
	private boolean requireEmployeeAccess;
	
	// ////////////////////////////////////////////////////////////

	private static final String chartDocumentType =
		"EmployeeOverview";
	
	// ////////////////////////////////////////////////////////////

	/**
	 * Default constructor.
	 */
	public EmployeeChart() {
	}

	/**
	 * Creates the chart.
	 * 
	 * @param app the current application
	 */
	public EmployeeChart( Application app ) {
		super(app, chartDocumentType);
		requireEmployeeAccess = true;
		
		// create session template for a new employee based overview
		createSessionTemplates(app);
	}



	/*
	 * (non-Javadoc)
	 * @see com.cyteto.v20.chart.Chart#setPerformingSource(java.lang.String)
	 */
	public void setPerformingSource(String performingSource) {
		// Only the exact source "TimeTracker" drops the employee access requirement; any other
		// value, including null, leaves the current setting unchanged.
		if (performingSource != null && performingSource.equals("TimeTracker")) {
			requireEmployeeAccess = false;
		}
	}

	
	/**
	 * Evaluates the chart based on the parameters contained in the specified
	 * filter document.
	 * 
	 * @param doc filter document
	 * @param result the chart result object
	 * @return true if report data was found and the report was processed,
	 * false if there was no data.
	 **/
	public boolean evaluate( Document doc, ChartResult result ) {
		ChartInputDataFilter filter =
			new ChartInputDataFilter(application, new EmployeeChartFilter(application),
					application.fullname("./config/charts/EmployeeChart.xml"));

		// get source data from original data filter method, and check whether
		// employees shall not be shown due to current timetracker session
		Map sd = filter.getSourceData(doc, !requireEmployeeAccess);

		CollectionDocument jobs = (CollectionDocument)sd.get("Job");
		// Without a job collection from the filter, every Job is queried with descriptive sorting;
		// otherwise the given collection is sorted again the same way.
		if ( jobs == null ) {
			Query q = new Query();
			q.setDocumentType("Job");
			q.setSorting(new DescriptiveSorting());
			// The query's access control follows the negated requirement, so a TimeTracker source
			// has it switched on.
			q.setAccessControl(!requireEmployeeAccess);
			jobs = application.performQuery(q);
		} else {
			// resorting
			jobs.getCollection().sort(application.getDescriptiveSorting());
		}
		
		// fill report documents with aggregated data
		CollectionDocument reportData = fillReportDocuments(jobs);

		// create the report from the report definition in the chart.xml and
		// add the report data.
		ReportDefinition reportDefinition = getReportDefinition(chartDocumentType, doc);

		// set the format for the data section, which can be overwritten by
		// the columns in the report result
    if (reportData.getDocumentCount() > 0) {
      Document firstReportDoc =  reportData.getDocument(0);

      DocumentTemplate template = firstReportDoc.getTemplate();
      if (template == null) {
	  template = createChartTemplate(firstReportDoc);
      }

      reportDefinition.setTemplate(template);
	
	
	byte outputFormat =
	    Report.outputFormat(doc.stringValue("Display"));

	// get the directory where to create the new file
	String[] downloadDirs =
	    application.getDownloadableDirectories("./charts", "$charts", true);
	// Files are written to the first downloadable charts directory.
	String outputDir = downloadDirs[0];
	String servletURL = null;
	if (application instanceof ServletApplication) {
	    servletURL = ((ServletApplication)application).getServletURL();
	} else {
	    // Outside a servlet the URL comes from the ApplicationURL property; a missing property
	    // becomes the string "null" here.
	    servletURL = "" + application.getSystemProperty("ApplicationURL");
	}

	// generate the report based on the data
	try {
	    Report r =	Report.createReport(reportDefinition, reportData,
					outputFormat, servletURL, doc);

	    // update chart report footer
	    TokenStream chartFooter = new TokenStream();
	    ChartUtils.createDefaultParameterInfo(this).format(application, chartFooter);

	    Block reportFooter = r.getReportFooter();
	    if (reportFooter != null) {
		reportFooter.evaluate(null).flush(chartFooter);
	    }
	    r.setReportFooter(chartFooter);

	    // generate output and collect generated files
	    result.addFiles(r.generate(outputDir));

	} catch ( ParseException ex ) {
	    application.log(ex);
	    result.setValid(false);
	    result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
	} catch (ApplicationException ex) {
	    application.log(ex);
	    result.setValid(false);
	    result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
	}
	catch (IOException ex) {
	    application.log(ex);
	    result.setValid(false);
	    result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
	}
	catch (BaseException ex) {
	    application.log(ex);
	    result.setValid(false);
	    result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
	}
    } else {
	result.setValid(false);
	result.setErrorMessage(new LocalizedString("System",
						   "No data found"));
    	return false;
    }

		// report data existed; generation errors are reported via the result
		return true;
	}	

	/**
	 * Aggregates the job data into report documents, grouped by employee.
	 * <p>Can be overriden to implement your own
	 * aggregation (example: calculation of some total...)
	 * @param jobs the matching jobs.
	 * @return the report document
	 */
	protected CollectionDocument fillReportDocuments( CollectionDocument jobs ) {

		// calculate the data here
		TreeMap map = new TreeMap();
		
		for ( int i=0; i<jobs.getDocumentCount(); i++ ) {
			Document reportDocument =
				application.create("EmployeeOverview");


			try {
				DocumentLink jobDocumentLink = jobs.getDocumentLink(i);
				// the job itself must have view rights if this method is
				// called from timetracker. Since the job documentlink's
				// access control might have been set previously to false in
				// other parts of the code, we overrite the setting here.
				jobDocumentLink.setAccessControl(!requireEmployeeAccess);
				Document job = application.getDocument(jobDocumentLink);
				// With employee access required, a job below access level 2 is kept only if its
				// linked employee reaches level 2 when read without access control; an
				// AccessException skips the job, while a datastore error is logged and the job is
				// still shown.
				if (requireEmployeeAccess && job.getAccess() < 2) {
					// job might have no caption or name which is assigned to a specific user,
					// but is assigned to a employee document. if user has access to employee
					// in question, we should show the job in 'read' mode, since we read values
					// from the employee side, not from the job side.
					DocumentLink employeeLink = job.documentLinkValue("Employee");
					if (employeeLink == null) {
						continue;
					}
					// Access control is switched off on this link so the employee's own access
					// level can be read instead of the read failing.
					employeeLink.setAccessControl(false); // ignore rights for a while
					try {
						Document employeeDoc = application.getDocument(employeeLink);
						if (employeeDoc.getAccess() < 2) {
							continue;
						}
					} catch (DatastoreException de) {
						application.log(de);
					} catch (AccessException ae) {
						// no access to the employee; the job is skipped
						continue;
					}
				}
				
				Job jobWrapper = new Job(job);


				// get the value of the desired fields for this job
				Document employee = jobWrapper.getEmployee(false);
				// Jobs without an employee produce no report row, although a report document was
				// already created for them.
				if ( employee != null ) {
					Document project = jobWrapper.getProject(false);
					Document occupation = jobWrapper.getOccupation(false);

					String employeeName = employee.getDisplayName(false);

					reportDocument.setValue("Job", new Value(job.getDisplayName(false)));
	      			reportDocument.setValue("JobLink", job.createDocumentLink());
					reportDocument.setValue("EmployeeLink", employee.createDocumentLink());
					if ( project != null ) {
						reportDocument.setValue("Project", new Value(project.getDisplayName(false)));
						reportDocument.setValue("ProjectLink",  project.createDocumentLink());
						reportDocument.setValue("CategoryProject", new Value(project.stringValue("Category")));
					}
					if ( occupation != null ) {
						reportDocument.setValue("Occupation", new Value(occupation.getDisplayName(false)));
					} else {
                        reportDocument.setValue("Occupation", new Value(application.getCaption("not found")));
                	}
					reportDocument.setValue("CostCenter", new Value(application.getCaption("Value.CostCenter", employee.stringValue("CostCenter"))));
					// Planned begin and end dates are stored as strings built with format byte 4.
					reportDocument.setValue("JobBegin", new Value(job.dateTimeValue("BeginDatePlanning"), Value.TYPE_DATE).stringValue());
					reportDocument.setValue("JobEnd", new Value(job.dateTimeValue("EndDatePlanning"), Value.TYPE_DATE).stringValue());

					
					Projectile projectileInstance =
						application.getComponentOfType(Projectile.class);

					// The Unit column is written only when the Projectile customization has Unit
					// set to true; createSessionTemplates checks the same flag so the template and
					// data agree.
					Document config = projectileInstance.getCustomization("Projectile");	// if configured, then show employee's unit
					if ( config != null && config.hasValue("Unit") && config.booleanValue("Unit")) {
						StringList unitNames = new StringList("; ");
						ValueList c = employee.collectionValue("Unit");
						
						for (int j=0;  j<c.size(); j++ ) {
							// A unit link may not hold a loaded document, so it is fetched; units
							// that are missing or not accessible are left out of the joined list.
							Document unit = c.get(j).documentLinkValue().getDocument();
							if ( unit == null ) {
                try {
							    unit = application.getDocument(c.get(j).documentLinkValue());
                } catch (DataNotFoundException e) {
                  application.handleException(e);
                  continue;
                } catch (AccessException e) {
                  application.handleException(e);
                  continue;
                }
							}
							
							
							unitNames.add(unit.getDisplayName());
						}
						
						// Unit names are joined with "; ", so two units give "A; B"; no units give
						// an empty value.
						reportDocument.setValue("Unit", new Value(unitNames.toString()));
					}



					// we gather the document in a map to sort it by employee.
					CollectionDocument t = new CollectionDocumentImpl(application);
					// Jobs are grouped per employee display name, so two employees with the same
					// display name end up in one group under one header row.
					if ( map.containsKey(employeeName)) {
						t = (CollectionDocument)map.get(employeeName);
					}
					
					t.addDocument(reportDocument);
					map.put(employeeName, t);
				}
			} catch ( AccessException ex ) {
				application.handleException(ex);
			} catch ( DataNotFoundException ex ) {
				application.handleException(ex);
			}
		}
		
		// Output order is one header document per employee, holding only the name and link,
		// followed by that employee's job documents; the TreeMap gives ascending order by name.
		CollectionDocument collDoc = new CollectionDocumentImpl(application);
		// now we aggregate the employees in order of their keys.
		Iterator it = map.keySet().iterator();
		while ( it.hasNext() ) {
			String key = (String)it.next();
			Document otherReportDocument =
				application.create("EmployeeOverview");

			CollectionDocument tmpDocColl = (CollectionDocument)map.get(key);
			
			// add employee name
			otherReportDocument.setValue("Employee", new Value(key));
			
			if ( tmpDocColl.getDocumentCount() > 0 ) {
				// The header borrows the employee link from the first job row; every group holds
				// at least one row, since a group is only created when a row is added.
				otherReportDocument.setValue("EmployeeLink", tmpDocColl.getDocument(0).getValue("EmployeeLink"));
			}
			
			collDoc.addDocument(otherReportDocument);

			for ( int d=0; d<tmpDocColl.getDocumentCount(); d++ ) {
				otherReportDocument = tmpDocColl.getDocument(d);
				collDoc.addDocument(otherReportDocument);
			}
			
		}
		
		return collDoc;
	}

	/**
	 * Registers the chart with the chart registry.
	 */
	public void registerChart() {
		ChartRegistry.registerChart("EmployeeChart", "PerformEmployeeChart",
				this.getClass());
	}



	/**
	 * Returns the chart type.
	 * 
	 * @return the report based chart type
	 */
	public byte getType() {
		return 2;
	}





	public DocumentTemplate[] createReportSamples() {
		return new DocumentTemplate[] { application.getTemplate("EmployeeOverview") };
	}





	public boolean isDesigneableReport() {
		return true;
	}
	
	
	public void createGlobalTemplates() {
	}
	
	/**
	 * Builds the session template named "Default" for the EmployeeOverview document; the Unit
	 * field is present only when the customization enables it.
	 */
	public void createSessionTemplates(Application application) {
		Projectile projectileInstance =
			application.getComponentOfType(Projectile.class);

		Document config = projectileInstance.getCustomization("Projectile");	// if configured, then show employee's unit
		try {
			DocumentHelper dh = new DocumentHelper();
			dh.put("DocumentType="+chartDocumentType);
			dh.put("FieldName=Employee IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Job IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Project IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=CategoryProject IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Occupation IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=CostCenter IsKey=0 Type=STRING Descriptive=0");
			
			if ( config != null && config.hasValue("Unit") && config.booleanValue("Unit") ) {
				dh.put("FieldName=Unit IsKey=0 Type=STRING Descriptive=0");
			}
			
			dh.put("FieldName=JobBegin IsKey=0 Type=DATE Descriptive=0");
			dh.put("FieldName=JobEnd IsKey=0 Type=DATE Descriptive=0");
			dh.put("FieldName=EmployeeLink IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0");
			dh.put("FieldName=JobLink IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job Descriptive=0");
			dh.put("FieldName=ProjectLink IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0");
			Document tpl = dh.getDocument(application);
			
			// A DuplicateValueException from the field definitions is logged, and no template is
			// registered in that case.
			Templates.addSessionTemplate(application, "Default", createChartTemplate(tpl));

		} catch ( DuplicateValueException ex ) {
			application.log(ex);
		}
	}


}
