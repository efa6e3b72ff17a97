/*
 * Builds a monthly effort report per employee. evaluate resolves the projects, units, employees,
 * jobs and time trackings selected by the chart parameters. fillReportDocuments then sums tracked
 * hours per job, year and month and turns each employee's job-months into priced line documents of
 * the chart document type. Those lines are sorted and rendered through a report definition into
 * files in the downloadable charts directory, and the files are added to the ChartResult. The
 * Start and End dates are kept in instance fields, so evaluate must set them before
 * fillReportDocuments runs.
 */
package de.norvovex.charts;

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
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.link.Links;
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

import de.norvovex.charts.orderCharts.OrderChartsUtils;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.CostCenterChart;
import de.norvovex.project.Project;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.project.pricing.PricingInformation;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Registered as an order chart; its output is a designable report whose line layout is the
 * template built in createSessionTemplates.
 */
public class Report_EffortEmployees extends AbstractReportBasedChart {

	/**
	 * Names the document type of each report line, the template name returned by getTemplateName
	 * and the session template's document type, whose DocumentType string in
	 * createSessionTemplates has the same text.
	 */
	private static final	String				chartDocumentType		= "EffortEmployeesChart";
	/**
	 * Set only by the one-argument constructor; the no-argument constructor leaves it null, so
	 * evaluate and the template methods need an instance built with an application.
	 */
	private 				Application 		application;
	/**
	 * Report period read from the Start and End parameters in evaluate and read again by
	 * fillReportDocuments to step through months; these fields carry state between the two calls.
	 */
	private 				DateTime 			begin,
												end;

	public Report_EffortEmployees() {
	}

	/**
	 * Registers the chart under the name Report_EffortEmployees in the superclass and makes sure
	 * the line template exists before any evaluation.
	 */
	public Report_EffortEmployees(Application application) {
		super(application, "Report_EffortEmployees");
		this.application 		= application;
		createSessionTemplates(application);
	}

	/**
	 * Returns false only when no line documents were produced. When report generation throws, the
	 * error is logged and the result is marked invalid with the exception message, but true is
	 * still returned, so callers must also check the result's validity.
	 */
	public boolean evaluate(Document parameters, ChartResult result) {

		Projectile projectile =application.getComponentOfType(Projectile.class);
		ComputationCache recalculateCache = projectile.getComputationCache();
		//Parameters konkretisieren
		CollectionDocument	projects 		= CostCenterChart.getProjects(application, parameters, false);
			
		// Selected projects are widened first to their top projects and then to the subprojects of
		// those.
		if(projects != null) {
			projects			= projectile.getTopProjects(projects);
			projects			= projectile.addSubProjects(projects);
		}
		else {
			Query q = new Query();
			q.setDocumentType("Project");				
		}
		CollectionDocument	units			= CostCenterChart.getUnits(application, parameters);
		ValueList			unitsList		= new ValueListImpl(application);
		// Without a unit filter, an empty list is passed on rather than null.
		if(units != null) {
			unitsList = units.getCollection();
		}
			
		CollectionDocument	employees		= CostCenterChart.getEmployees(application, parameters, new CollectionDocumentImpl(application, false), true);
		
		// Runs before the fallback below, so jobs are selected with the employees exactly as the
		// parameters gave them, possibly null.
		CollectionDocument 	jobs 			= CostCenterChart.getJobs(application, parameters, projects, employees);

		// With no employee selection, every employee whose Active flag is true gets lines; this
		// does not change which time trackings were loaded.
		if(employees == null) {
			Query q = new Query();
			q.setDocumentType("Employee");
			q.add(Query.exp("Active", "=", new Value(true)));
			employees	= application.performQuery(q);
		}

		CollectionDocument 	timeTrackings 	= CostCenterChart.getTimeTrackings(application, parameters, jobs, false) ;

		// Must be set before fillReportDocuments, which iterates month by month from begin to end.
		begin 								= parameters.dateValue("Start");
		end									= parameters.dateValue("End");

		if(projects == null) {
			Query q = new Query();
			q.setDocumentType("Project");				
			projects	= application.performQuery(q);
		}

		CollectionDocument reportData		= fillReportDocuments(timeTrackings, employees, unitsList, recalculateCache);

		ReportDefinition reportDefinition 	= getReportDefinition(getTemplateName(), parameters);

		if (reportData.getDocumentCount() > 0) {

			// All lines share the chart document type, so the template of the first line serves
			// the whole report; one is built from that line only if it has none.
			Document line 		= reportData.getDocument(0);
			
			DocumentTemplate template = line.getTemplate();
			if (template == null) {
				template 				= createChartTemplate(line);
			}
			reportDefinition.setTemplate   	(template);
			sort(parameters, reportData);

			reportDefinition.setShowAutoringInformation(false);
			

			// in welchem Format sollen die Daten ausgegeben werden?
			OutputFormat format = OutputFormat.DEFAULT;
			try {
				// A missing Display parameter keeps the default format, CHART is also mapped to
				// the default, and an unknown format name falls back to the default after logging.
				if (!parameters.getValue("Display").isNull()) {
					format = OutputFormat.forName(parameters.stringValue("Display"));
					if (format == OutputFormat.CHART) {
						format = OutputFormat.DEFAULT;
					}
				}
			} catch (ClassNotFoundException ex) {
				application.log(ex);
				format = OutputFormat.DEFAULT;
			}

			String[] fileNames =
				application.getDownloadableDirectories("./charts", "$charts", true);

			// The files are written to the first returned directory.
			String outputDirectory = fileNames[0];

			String urlBase = null;

			// Report links are based on the servlet URL when running as a servlet, otherwise on
			// the ApplicationURL system property.
			if (application instanceof ServletApplication) {
				urlBase = ((ServletApplication) application).getServletURL();
			} else {
				urlBase = "" + application.getSystemProperty("ApplicationURL");
			}

			try {
				Report report =
					Report.createReport(
						reportDefinition,
						reportData,
						format,
						urlBase,
						parameters);

				// The footer is rebuilt so that the default parameter description comes first,
				// followed by the output of any footer defined in the report definition.
				TokenStream parameterInfo = new TokenStream();
				ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);

				//Hack for parameter info
				Block reportFooter = report.getReportFooter();
				if(reportFooter != null) {
					// The existing footer is evaluated with no document, and its output is
					// appended to parameterInfo.
					reportFooter.evaluate(null).flush(parameterInfo);
				}

				report.setReportFooter(parameterInfo);

				// Bericht erstellen
				result.addFiles(
					report.generate(outputDirectory));

			} catch (ParseException ex) {
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(
					new LocalizedString(null, ex.getMessage()));
			} catch (ApplicationException ex) {
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(
					new LocalizedString(null, ex.getMessage()));
			} catch (IOException ex) {
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(
					new LocalizedString(null, ex.getMessage()));
			} catch (BaseException ex) {
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(
					new LocalizedString(null, ex.getMessage()));
			}
		} else { // keine Daten -> Bedienungsfehler des Anwenders
			// No lines means the selection matched nothing; this is reported as a user error and
			// no report is generated.
			result.setValid(false);
			result.setErrorMessage(
					new LocalizedString(
						"System", "No data found"));
			return false;
		}

		return true;
	}
	
	/**
	 * Works in two passes. First, the time trackings are grouped into a table keyed by job key,
	 * then year, then 0-based month, where each cell is a double[3] of time, assessable time and
	 * resource time. Second, for every employee, every job of that employee and every month from
	 * begin to end, each cell that exists becomes one line document. Cells are read only for jobs
	 * found by the per-employee query, so trackings of jobs not assigned to a listed employee
	 * produce no lines.
	 */
	protected CollectionDocument fillReportDocuments(CollectionDocument timeTrackings, CollectionDocument employees, ValueList units, ComputationCache recalculateCache) {
		
		//die timeTrackings sortieren nach Auftrag, dann nach Jahr, dann nach Monat, dann die Zeiten aufaddieren
		Hashtable 	jobTimesSorted		= new Hashtable();
		// Passed to every getActualTimeForUnit call of this run, so whatever it stores persists
		// from one tracking to the next.
		Map 		contractsCache    	= new HashMap();
		
		CollectionDocument	result		= new CollectionDocumentImpl(application);

		for(int ttIndex=0;ttIndex<timeTrackings.getDocumentCount();ttIndex++) {
			Document timeTracking 	= timeTrackings.getDocument(ttIndex);

			String jobKey0 = null;
			try {
				jobKey0 = Links.getFirstKey(application, timeTracking.documentLinkValue("Job"));
			} catch (DataNotFoundException ex1) {
				application.log(ex1);
			}
			// jobKey0 is null when the link lookup failed. Hashtable rejects null keys, so such
			// trackings are skipped.
			if (jobKey0 == null) {
				continue;
			}
			Hashtable 			jobTable 			= (Hashtable)jobTimesSorted.get(jobKey0);

			if (jobTable == null) {
				jobTable			= new Hashtable();

				// The key is computed the same way as jobKey0, so the new table is stored under
				// the key just tested.
				String jobKey = null;
				try {
					jobKey = Links.getFirstKey(application, timeTracking.documentLinkValue("Job"));
				} catch (DataNotFoundException ex2) {
					application.log(ex2);
				}
				jobTimesSorted.put(jobKey, jobTable);
			}

			// the month is 0-based
			String	year		= "" + timeTracking.dateTimeValue("Date").get(Calendar.YEAR);
			String	month		= "" + timeTracking.dateTimeValue("Date").get(Calendar.MONTH);

			Hashtable yearTable 	= (Hashtable)jobTable.get(year);
			if(yearTable == null) {
				yearTable = new Hashtable();
				jobTable.put(year, yearTable);
			}

			Document jobDoc = null;

			try {
				jobDoc = timeTracking.followLink("Job", false);
			} catch(Exception ex) {
				application.log(ex); 				
			}


			if (jobDoc != null){
				// Yields the time for this tracking as element 0 and the resource time as element
				// 1, computed against the unit filter.
				double[] temp = OrderChartsUtils.getActualTimeForUnit(timeTracking, jobDoc, units, contractsCache);
				double time = temp[0];
				double resourceTime= temp [1];

				// Trackings with zero or negative time add nothing, so they create no cell and
				// contribute no resource time.
				if (time > 0) {
					double[] times = (double[])yearTable.get(month);
					if(times == null) {
						times = new double[3];
						times[0] = time;
						times[1] = timeTracking.doubleValue("AssessableTime");
						//tracked resource time
						times[2] = resourceTime;
						yearTable.put(month, times);
					} else {
						times[0] = times[0] + time; times[1] = timeTracking.doubleValue("AssessableTime"); times[2] = times[2] + resourceTime;
					}
				}
			}
		}

		// One job query is run per employee; a job-month produces a line under each employee whose
		// jobs include that job.
		for (int empIndex=0;empIndex<employees.getDocumentCount();empIndex++) {
			Document employee 		= employees.getDocument(empIndex);

			Query q = new Query();
			q.setDocumentType("Job");
			q.add(Query.exp("Employee", "->", new Value(new DocumentLink(employee))));
		
			CollectionDocument 	jobs 			= application.performQuery(q);

			DateTime currentDate	= new DateTime(begin);
			// Compares the year first and then the month, so the end month is included whatever
			// the days are: begin 2023-11-15 and end 2024-01-03 give November, December and
			// January. If end lies before begin's month, no months run.
			while(currentDate.get(Calendar.YEAR) < end.get(Calendar.YEAR) || (currentDate.get(Calendar.YEAR) == end.get(Calendar.YEAR) && currentDate.get(Calendar.MONTH) <= end.get(Calendar.MONTH))) {

				double unproductiveTime = 0.0;

				for(int jobIndex=0;jobIndex<jobs.getDocumentCount();jobIndex++) {

					Document job 		= jobs.getDocument(jobIndex);
				
					// Job documents are matched by their Job field, which must equal the key taken
					// from the trackings' Job links; a mismatch yields no lines for that job.
					Hashtable jobTimes 	= (Hashtable)jobTimesSorted.get(job.stringValue("Job"));

					if(jobTimes != null) {
						String	year		= "" + currentDate.get(Calendar.YEAR);
						String	month		= "" + currentDate.get(Calendar.MONTH);

						Hashtable yearTable = (Hashtable)(jobTimes.get(year));

						if(yearTable != null) {

							double[] values	= (double[])yearTable.get(month);
							if(values != null) {
								double time 			= values[0];
								double assessableTime 	= values[1];
								double trackedResourceTime 	= values[2];

								unproductiveTime += (time - assessableTime);
							
								//Stundenlohn laden

								DocumentLink resourceItemLink = null;

								// A job without a ResourceItem value passes a null resource link
								// to the pricing call.
								if (job.hasValue("ResourceItem") && !job.getValue("ResourceItem").isNull()) {
									resourceItemLink = job.documentLinkValue("ResourceItem");	
								}

								try {
									// Prices are looked up from the job, its project, occupation,
									// employee and resource item; the computation cache is passed
									// through.
									List<PricingInformation> detailedPrices = ExternalJobPricing.getHourlyPricesExternal(application, projectile.getSettings(), job, job.documentLinkValue("Project"), job.documentLinkValue("Occupation"), job.documentLinkValue("Employee"), resourceItemLink, null, null, null, null, recalculateCache);

									// Achtung! Es wird nur der erste Satz genommen. Ggf müssen hier an dieser Stelle jetzt mehrere Zeilen
									// für jeden der Sätze im Bericht erzeugt werden! 

									PricingInformation detailedPrice = detailedPrices.get(0);

									Document line 		= application.create(chartDocumentType);
									line.setValue("Year", currentDate.get(Calendar.YEAR));
									// Month is stored 1-based, while MonthName is chosen from the
									// 0-based calendar value below.
									line.setValue("Month", currentDate.get(Calendar.MONTH) + 1);
						
									switch (currentDate.get(Calendar.MONTH)) {
										case 0 : line.setValue("MonthName", "January"); break;
										case 1 : line.setValue("MonthName", "February"); break;
										case 2 : line.setValue("MonthName", "March"); break;
										case 3 : line.setValue("MonthName", "April"); break;
										case 4 : line.setValue("MonthName", "May"); break;
										case 5 : line.setValue("MonthName", "June"); break;
										case 6 : line.setValue("MonthName", "July"); break;
										case 7 : line.setValue("MonthName", "August"); break;
										case 8 : line.setValue("MonthName", "September"); break;
										case 9 : line.setValue("MonthName", "October"); break;
										case 10 : line.setValue("MonthName", "November"); break;
										case 11 : line.setValue("MonthName", "December"); break;
										default: line.setValue("MonthName", "???"); break;
									}
									DocumentLink empLink = new DocumentLink(employee);
									empLink.setCaption(employee.getDisplayName(false));
									line.setValue("Employee", empLink);

									// Built as "Name, FirstName"; with no Name it starts with the
									// comma, and with no FirstName it is just the name.
									String employeeName = "";
									if (!employee.getValue("Name").isNull())
										employeeName += employee.stringValue("Name");
									if (!employee.getValue("FirstName").isNull())
										employeeName += ", " + employee.stringValue("FirstName");
									line.setValue("EmployeeName", employeeName);

									DocumentLink jobLink = new DocumentLink(job);
									jobLink.setCaption(job.getDisplayName(false));
									line.setValue("Job", jobLink);

									if (job.documentLinkValue("Project") != null) {
										DocumentLink projectLink = job.documentLinkValue("Project");
										if (projectLink != null) {
											projectLink.setCaption(null);
											projectLink.setCaption(application.getCaption(projectLink, false));
											line.setValue("Project", projectLink);

										}
										Document project = null;
										try {
											// A project that cannot be read because of access
											// rights simply gets no TopProject; a project that is
											// not found is also logged.
											project = application.getDocument(projectLink);
										} catch (DataNotFoundException ex3) {
											application.log(ex3);
										} catch (AccessException ex4) {
											project = null;
										}
										if (project != null) {
											Project projectUtil = new Project(project);
											Document topProject = projectUtil.getTopProject();
											DocumentLink topProjectLink = new DocumentLink(topProject);
											topProjectLink.setCaption(topProject.getDisplayName(false));
											line.setValue("TopProject", topProjectLink);
										}
									}

									line.setValue("HoursMan", time);
									
									// Example: 10 hours at a work price of 80 give an Effort of
									// 800.
									double manEffort = time * detailedPrice.getWorkPrice();
									line.setValue("Effort", manEffort);

									double resEffort = 0;

									// Resource hours and effort are set whenever the job has the
									// ResourceItem field, even when its value is null. For
									// example, 4 resource hours at 25 give EffortRes 100, making
									// EffortSum 900 with the 800 above. Without the field,
									// EffortRes stays unset and EffortSum equals Effort.
									if (job.hasValue("ResourceItem")){
										
										line.setValue("HoursRes", trackedResourceTime);

										resEffort = trackedResourceTime * detailedPrice.getResourcePrice();
										line.setValue("EffortRes", resEffort);
										
										if(!job.getValue("ResourceItem").isNull()) {
											line.setValue("HoursRes", trackedResourceTime);
											resEffort = trackedResourceTime * detailedPrice.getResourcePrice();
											line.setValue("EffortRes", resEffort);
										}
									}
										
									line.setValue("EffortSum", manEffort + resEffort);

									line.setValue("WorkPrice", detailedPrice.getWorkPrice());
									line.setValue("ResPrice", detailedPrice.getResourcePrice());
									line.setValue("WorkType", "manHW");
							
									result.addDocument(line);

								} catch (DatastoreException ex5) {
									// A pricing failure skips only this job-month line.
									application.log(ex5);
								}
							}						
						}
					}					
				}
				// Advances one month. This terminates because end is fixed.
				currentDate.add(Calendar.MONTH, 1);
			}
		}
		return result;
	}	
	/**
	 * Registers this class in the OrderChart group under the name PerformReport_EffortEmployees.
	 */
	public void registerChart() {
		ChartRegistry.registerChart("OrderChart", "PerformReport_EffortEmployees", this.getClass());
	}

	public byte getType() {
		return (byte)2;
	}

	/**
	 * The same name serves as the report definition name in evaluate and as the sample template
	 * name.
	 */
	public String getTemplateName() {
		return chartDocumentType;
	}

	/**
	 * Holds a single entry, which is null if the template was never registered.
	 */
	public DocumentTemplate[] createReportSamples() {
		DocumentTemplate samples[] 	= new DocumentTemplate[1];
		samples[0] 					= application.getTemplate(chartDocumentType);

		return samples;
	}

	public boolean isDesigneableReport() {
		return true;
	}

	/**
	 * Does nothing when the application already has the template, so repeated construction
	 * registers it only once. Otherwise the field list defines one report line: Name is the key
	 * with value Default, and the other fields match the values set in fillReportDocuments. The
	 * document is turned into a chart template and added as the session template named Default; a
	 * DuplicateValueException is only logged.
	 */
	public void createSessionTemplates(Application application) {
		if (application.getTemplate(chartDocumentType) == null) {
			try {
				DocumentHelper dh = new DocumentHelper();
				dh.put("DocumentType=EffortEmployeesChart");
				dh.put("FieldName=Name Type=STRING IsKey=1 FieldValue=Default");
				dh.put("FieldName=Year IsKey=0 Type=INTEGER Size=0 Descriptive=0");
				dh.put("FieldName=Month IsKey=0 Type=INTEGER Size=0 Descriptive=0");
				dh.put("FieldName=MonthName IsKey=0 Type=STRING Size=0 Descriptive=20");
				dh.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Size=50 Descriptive=0");
				dh.put("FieldName=EmployeeName IsKey=0 Type=STRING Size=50 Descriptive=0");
				dh.put("FieldName=TopProject IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Size=50 Descriptive=0");
				dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Size=50 Descriptive=0");
				dh.put("FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job Size=50 Descriptive=0");
				dh.put("FieldName=WorkType IsKey=0 Type=STRING Size=50 Descriptive=0");
				dh.put("FieldName=WorkPrice IsKey=0 Type=FLOAT Size=0 SubType=MONEY Descriptive=0");
				dh.put("FieldName=HoursMan IsKey=0 Type=FLOAT Size=0 SubType=DURATION Descriptive=0");
				dh.put("FieldName=ResPrice IsKey=0 Type=FLOAT Size=0 SubType=MONEY Descriptive=0");
				dh.put("FieldName=HoursRes IsKey=0 Type=FLOAT Size=0 SubType=DURATION Descriptive=0");
				dh.put("FieldName=Effort IsKey=0 Type=FLOAT Size=0 SubType=MONEY Descriptive=0");
				dh.put("FieldName=EffortRes IsKey=0 Type=FLOAT Size=0 SubType=MONEY Descriptive=0");
				dh.put("FieldName=EffortSum IsKey=0 Type=FLOAT Size=0 SubType=MONEY Descriptive=0");

				Document template =
					dh.getDocument(application);

				Templates.addSessionTemplate(
					application,
					"Default",
					createChartTemplate(template));

			} catch (DuplicateValueException ex) {
				application.log(ex);
			}
		}
	}

	/**
	 * Creates no global templates; only the session template from createSessionTemplates is used.
	 */
	public void createGlobalTemplates() {
	}
}
