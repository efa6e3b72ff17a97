/*
 * Builds a per-employee utilization report for a date range. For each selected employee it
 * compares estimated working time with time booked on projects of top category P, I, A and V, and
 * with holiday and sickness absences, then groups the rows by unit and adds sum and percentage
 * lines. evaluate drives the flow: it resolves projects, units, employees, jobs, time trackings
 * and absences from the parameter document, builds a template whose A and V columns come from the
 * project sub-categories it finds, and fills and groups the row documents before Report writes the
 * files. Row filling reads the instance maps projectForJob, jobForTimeTracking and
 * timeTrackingsForEmployee, so evaluate clears and refills them before calling
 * fillReportDocuments. Columns are addressed by index, so the field order in createTemplate, the
 * offset field and the index arithmetic in fillReportDocuments and groupAccordingToUnit must
 * change together.
 */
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
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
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
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.CostCenterChart;
import de.norvovex.project.Employee;
import de.norvovex.project.Project;
import de.norvovex.project.Unit;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

public class UtilizationTimesChart extends AbstractReportBasedChart {

	/**
	 * Type of the employee rows; in this type Employee is a document link.
	 */
	private static final String chartDocumentType = "UtilizationTimesChart";
	/**
	 * Type of the sum and percentage rows; here Employee is a plain string, so those rows can hold
	 * labels such as "Absolut".
	 */
	private static final String chartDocumentTypeSum = "UtilizationTimesChartSum";

	/**
	 * Index of the first A column. Unit is 0, Employee 1, EstimatedTime 2, PProjectsTime 3 and
	 * IProjectsTime 4, so A columns start at 5 and V columns follow them.
	 */
	protected final int offset = 5;
	/**
	 * Set only when the Start or End parameter is present, so a missing parameter keeps the value
	 * stored by an earlier evaluate call on this instance.
	 */
	private DateTime chartBegin;
	private DateTime chartEnd;
	/**
	 * Maps the first key of a time tracking's Job link to the loaded job document.
	 */
	protected Hashtable<String, Document> jobForTimeTracking = new Hashtable<String, Document>();
	/**
	 * Maps a job's "Job" string value to the project whose categories decide where that job's time
	 * is counted.
	 */
	protected Hashtable<String, Document> projectForJob = new Hashtable<String, Document>();
	/**
	 * Groups the time trackings under the Employee link of their job, not of the time tracking
	 * itself.
	 */
	protected Hashtable<DocumentLink, CollectionDocument> timeTrackingsForEmployee = new Hashtable<DocumentLink, CollectionDocument>();
	/**
	 * Must match the literal "no category" used in groupProjectsToCategory and
	 * fillReportDocuments, because column maps are keyed by that string.
	 */
	protected static final String NO_CATEGORY = "no category";

	public UtilizationTimesChart() {
	}

	public UtilizationTimesChart( Application application ) {

		super( application, chartDocumentType );

	}

	/**
	 * Returns true in every case. Report generation failures are signalled only through
	 * result.setValid(false) and an error message, and lookup failures earlier on are only logged.
	 */
	public boolean evaluate( Document parameters, ChartResult result ) {

		Projectile projectile = application.getComponentOfType( Projectile.class );
		if( !parameters.getValue( "Start" ).isNull() ) {

			chartBegin = parameters.dateValue( "Start" );

		}

		if( !parameters.getValue( "End" ).isNull() ) {

			chartEnd = parameters.dateValue( "End" );
			// getEmployees applies the same setMidnight step to End, so the employee date filter
			// and this method use the same end value.
			chartEnd.setMidnight( true );

		}

		// getProjects returns null when the Inputdata list names no project and no customer.
		// Otherwise the selection is widened to whole project trees through their top projects and
		// all sub-projects.
		CollectionDocument projects = getProjects( application, parameters );
		if( projects != null ) {

			projects = projectile.getTopProjects( projects );
			projects = projectile.addSubProjects( projects );

		}

		CollectionDocument units = CostCenterChart.getUnits( application, parameters );
		CollectionDocument employees = getEmployees( application, parameters, units, projects );
		CollectionDocument jobs = CostCenterChart.getJobs( application, parameters, projects, employees );
		// Without a project filter, projects are taken from the jobs' Project links, so the A/V
		// classification below still has input. Projects the user may not read are skipped
		// silently; projects that are not found are logged.
		if( projects == null && jobs != null ) {

			projects = new CollectionDocument( application, false );
			for( int jobID = 0; jobID < jobs.getDocumentCount(); jobID++ ) {

				Document job = jobs.getDocument( jobID );
				if( !job.getValue( "Project" ).isNull() ) {

					try {
						Document project = application.getDocument( job.documentLinkValue( "Project" ) );
						projects.addDocument( project, (byte) 1 );

					} catch( AccessException ex ) {

						// Project dont be used in Report, if the noAccessUser has no access to project //
					} catch( DataNotFoundException ex ) {

						application.log( ex );

					}

				}

			}

		}

		CollectionDocument timeTrackings = CostCenterChart.getTimeTrackings( application, parameters, jobs );
		CollectionDocument allAbsenceTimes = getAbsenceTimes( application, parameters, employees );
		// Collect the projects that define the A and V columns: the project's own Category5 counts
		// if it is A or V, otherwise its top project's Category5 is used.
		CollectionDocument aProjects = new CollectionDocument( application, false );
		CollectionDocument vProjects = new CollectionDocument( application, false );

		// Add empty projects of category A or V to A and V category columns //
		projects.add( getEmptyProjects( application ), false, (byte) 1 );

		if( projects != null ) {

			for( int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++ ) {

				Document project = projects.getDocument( projectIndex );
				if( !project.getValue( "Category5" ).isNull()
						&& (project.stringValue( "Category5" ).equals( "A" ) || project.stringValue( "Category5" ).equals( "V" )) ) {

					if( project.stringValue( "Category5" ).equals( "A" ) ) {

						aProjects.addDocument( project, (byte) 1 );

					} else {

						vProjects.addDocument( project, (byte) 1 );

					}

				} else {

					Project projectUtil = new Project( project );
					Document topProject = projectUtil.getTopProject( false );
					if( !topProject.getValue( "Category5" ).isNull() ) {

						if( topProject.stringValue( "Category5" ).equals( "A" ) ) {

							aProjects.addDocument( topProject, (byte) 1 );

						} else if( topProject.stringValue( "Category5" ).equals( "V" ) ) {

							vProjects.addDocument( topProject, (byte) 1 );

						}

					}

				}

			}

		}

		// The maps are instance fields and persist between calls, so they are emptied before each
		// refill. Otherwise a previous run's jobs and time trackings would leak into this report.
		projectForJob.clear();
		jobForTimeTracking.clear();
		timeTrackingsForEmployee.clear();
		fillProjectForJobMapping( application, jobs, projectForJob );
		fillJobForTTAndTTForEmployeeMappings( application, timeTrackings, jobForTimeTracking, timeTrackingsForEmployee );

		SortedMap<String, Integer> aProjectColumnMap = new TreeMap<String, Integer>();
		SortedMap<String, Integer> vProjectColumnMap = new TreeMap<String, Integer>();
		// Both the row template and the sum-row template are built and registered. Both calls put
		// the same categories at the same indices into the column maps, so the second call leaves
		// the maps unchanged.
		DocumentTemplate chartDocumentDoc = createTemplate( aProjects, vProjects, aProjectColumnMap, vProjectColumnMap, false, application );
		createTemplate( aProjects, vProjects, aProjectColumnMap, vProjectColumnMap, true, application );

		ReportDefinition reportDefinition = new StandardReport( application, chartDocumentType, chartDocumentDoc );
		int aProjectsSize = aProjectColumnMap.size();
		// Captions are set by column index. With A categories "Dev" and "no category", columns 5
		// and 6 become "A Dev Time" and "A <No project category set> Time", and V columns start at
		// 7.
		int j = offset;
		Iterator<String> iterator = aProjectColumnMap.keySet().iterator();
		while( iterator.hasNext() ) {

			String category = iterator.next();
			if( category.equals( NO_CATEGORY ) ) {

				category = application.getCaption( "Chart", "No project category set" );

			}

			ReportColumn rcTime = reportDefinition.get( j );

			String projectNameTime = "A " + category + " " + application.getCaption( "Document", "Time" );

			rcTime.setCaption( projectNameTime );
			j++;

		}

		// V columns start right after the last A column, whatever count the A loop reached.
		j = offset + aProjectsSize;

		iterator = vProjectColumnMap.keySet().iterator();
		while( iterator.hasNext() ) {

			String category = iterator.next();
			if( category.equals( NO_CATEGORY ) ) {

				category = application.getCaption( "Chart", "No project category set" );

			}

			ReportColumn rcTime = reportDefinition.get( j );
			String projectNameTime = "V " + category + " " + application.getCaption( "Document", "Time" );

			rcTime.setCaption( projectNameTime );

			j++;

		}

		CollectionDocument reportData = fillReportDocuments( timeTrackings,
				employees,
				allAbsenceTimes,
				chartBegin,
				chartEnd,
				aProjectColumnMap,
				vProjectColumnMap );

		CollectionDocument groupedReportData = groupAccordingToUnit( reportData );

		// groupAccordingToUnit appends at least the sum, percentage and empty lines, so this
		// branch runs even when no employee row was produced. The first line's template replaces
		// the definition's template, or one is built from that line if it has none.
		if( groupedReportData.getDocumentCount() > 0 ) {

			Document line = groupedReportData.getDocument( 0 );

			DocumentTemplate template = line.getTemplate();
			if( template == null ) {

				template = createChartTemplate( line );

			}

			reportDefinition.setTemplate( template );

		}

		// Built-in totals are switched off because groupAccordingToUnit already inserts its own
		// sum and percentage lines.
		reportDefinition.setShowTotals( ShowSums.NONE );

		OutputFormat format = OutputFormat.DEFAULT;

		try {

			if( !parameters.getValue( "Display" ).isNull() ) {

				format = OutputFormat.forName( parameters.stringValue( "Display" ) );

				// A chart output format is replaced by the default table format. An unknown
				// Display name also falls back to default after being logged.
				if( format == OutputFormat.CHART ) {

					format = OutputFormat.DEFAULT;

				}

			}

		} catch( ClassNotFoundException ex ) {

			application.log( ex );
			format = OutputFormat.DEFAULT;

		}

		String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
		// Files go to the first directory returned for the "./charts" download location.
		String outputDirectory = fileNames[0];
		String urlBase = null;

		// Links in the report are based on the servlet URL when running as a servlet application,
		// otherwise on the ApplicationURL system property.
		if( application instanceof ServletApplication ) {

			urlBase = ((ServletApplication) application).getServletURL();

		} else {

			urlBase = "" + application.getSystemProperty( "ApplicationURL" );

		}

		try {

			Report report = Report.createReport( reportDefinition, groupedReportData, format, urlBase, parameters );

			// The new footer starts with the default parameter description, and any footer defined
			// by the report is evaluated and appended after it.
			TokenStream parameterInfo = new TokenStream();
			ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );

			Block reportFooter = report.getReportFooter();
			if( reportFooter != null ) {

				reportFooter.evaluate( null ).flush( parameterInfo );

			}

			report.setReportFooter( parameterInfo );
			result.addFiles( report.generate( outputDirectory ) );

		} catch( ParseException ex ) {

			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );

		} catch( ApplicationException ex ) {

			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );

		} catch( IOException ex ) {

			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );

		} catch( BaseException ex ) {

			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );

		}

		return true;

	}

	/**
	 * Defines the fields of a row document in a fixed order: Unit, Employee, EstimatedTime,
	 * PProjectsTime, IProjectsTime, one A column per A category, one V column per V category, then
	 * HolidayTime, SicknessTime and Total. It fills the two column maps with category-to-index
	 * entries and registers the template as session template "Default".
	 */
	public DocumentTemplate createTemplate(
			CollectionDocument aProjects,
			CollectionDocument vProjects,
			Map<String, Integer> aProjectColumnMap,
			Map<String, Integer> vProjectColumnMap,
			boolean createSumLine,
			Application application ) {

		DocumentHelper dh = new DocumentHelper();

		if( createSumLine ) {

			dh.put( "DocumentType=" + chartDocumentTypeSum );

		} else {

			dh.put( "DocumentType=" + chartDocumentType );

		}

		dh.put( "FieldName=Unit IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Unit Descriptive=1" );

		// The sum variant stores Employee as a string so sum rows can carry text labels instead of
		// an employee link.
		if( createSumLine ) {

			dh.put( "FieldName=Employee IsKey=0 Type=STRING Descriptive=1" );

		} else {

			dh.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=1" );

		}

		dh.put( "FieldName=EstimatedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
		dh.put( "FieldName=PProjectsTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
		dh.put( "FieldName=IProjectsTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );

		Document d = dh.getDocument( application );

		// Categories come from a TreeMap, so columns follow alphabetical order. For categories
		// "Support" and "Dev", "Dev" gets AProject0Time (index 0) and "Support" gets AProject1Time
		// (index 1).
		TreeMap<String, String> aProjectCategories = groupProjectsToCategory( aProjects );
		int columnIndex = 0;
		Iterator<String> iterator = aProjectCategories.keySet().iterator();
		while( iterator.hasNext() ) {

			String category = iterator.next();
			String projectColumnTime = "AProject" + columnIndex + "Time";

			d.addValue( projectColumnTime, new Value( Value.TYPE_DOUBLE ), false );
			d.setProperty( projectColumnTime, "SubType", new Value( "DURATION" ) );
			d.setValue( projectColumnTime, new Value( Value.TYPE_DOUBLE ) );
			aProjectColumnMap.put( category, new Integer( columnIndex ) );
			columnIndex++;

		}

		TreeMap<String, String> vProjectCategories = groupProjectsToCategory( vProjects );
		columnIndex = 0;
		Iterator<String> iterator1 = vProjectCategories.keySet().iterator();
		while( iterator1.hasNext() ) {

			String category = iterator1.next();
			String projectColumnTime = "VProject" + columnIndex + "Time";

			d.addValue( projectColumnTime, new Value( Value.TYPE_DOUBLE ), false );
			d.setProperty( projectColumnTime, "SubType", new Value( "DURATION" ) );
			d.setValue( projectColumnTime, new Value( 0.0 ) );
			vProjectColumnMap.put( category, new Integer( columnIndex ) );
			columnIndex++;

		}

		d.addValue( "HolidayTime", new Value( Value.TYPE_DOUBLE ), false );
		d.setProperty( "HolidayTime", "SubType", new Value( "DURATION" ) );

		d.addValue( "SicknessTime", new Value( Value.TYPE_DOUBLE ), false );
		d.setProperty( "SicknessTime", "SubType", new Value( "DURATION" ) );

		d.addValue( "Total", new Value( Value.TYPE_DOUBLE ), false );
		d.setProperty( "Total", "SubType", new Value( "DURATION" ) );

		// The template is built from this sample document, so the order of the addValue calls
		// above fixes the column indices used elsewhere.
		DocumentTemplate template = createChartTemplate( d );

		Templates.addSessionTemplate( application, "Default", template );
		return template;

	}

	/**
	 * Collects the distinct sub-categories from field "Category", not Category5. Projects without
	 * one fall under "no category", and duplicates collapse into one key, so each category yields
	 * one column.
	 */
	protected TreeMap<String, String> groupProjectsToCategory( CollectionDocument projects ) {

		TreeMap<String, String> categoryMap = new TreeMap<String, String>();
		for( int index = 0; index < projects.getDocumentCount(); index++ ) {

			Document projectDoc = projects.getDocument( index );
			String category = "no category";
			if( !projectDoc.getValue( "Category" ).isNull() ) {

				category = projectDoc.stringValue( "Category" );

			}

			categoryMap.put( category, category );

		}

		return categoryMap;

	}

	/**
	 * Produces one row per employee with a non-zero estimated working time. Rows are filled by
	 * index from offset on, so the column maps passed in must come from the same createTemplate
	 * call that defined the row type.
	 */
	protected CollectionDocument fillReportDocuments(
			CollectionDocument timeTrackings,
			CollectionDocument employees,
			CollectionDocument allAbsenceTimes,
			DateTime chartBegin,
			DateTime chartEnd,
			Map<String, Integer> aProjectColumnMap,
			Map<String, Integer> vProjectColumnMap ) {

		CollectionDocument result = new CollectionDocument( application, false );
		for( int index = 0; index < employees.getDocumentCount(); index++ ) {

			Document employeeDoc = employees.getDocument( index );
			DocumentLink employeeLink = new DocumentLink( employeeDoc );
			// An employee without units keeps an empty link. With several units only the first is
			// used for grouping.
			DocumentLink unitLink = new Value( Value.TYPE_DOCUMENT_LINK ).documentLinkValue();

			if( employeeDoc.collectionValue( "Unit" ).size() > 0 ) {

				unitLink = employeeDoc.collectionValue( "Unit" ).get( 0 ).documentLinkValue();

			}

			Employee employeeUtil = new Employee( employeeDoc );
			double workingTime = 0.0;

			// To get the position in the list, increment the size. //
			int aProjectColumns = aProjectColumnMap.size() + 1;
			int vProjectColumns = vProjectColumnMap.size() + 1;
			double timePProjects = 0.0;
			double timeIProjects = 0.0;
			// The arrays have one slot more than there are columns. Map indices stay below the map
			// size, so the last slot always stays 0.0.
			double[] timeAProjects = new double[aProjectColumns];
			double[] timeVProjects = new double[vProjectColumns];

			DateTime plannedTimeBegin = new DateTime( chartBegin );
			DateTime plannedTimeEnd = new DateTime( chartEnd );
			ValueList contracts = employeeDoc.collectionValue( "Contracts" );
			// Entry and leaving dates narrow the planned period only for employees without
			// contracts. With contracts, the full chart range is passed on.
			if( contracts.size() < 1 ) {

				DateTime entryDate = null;
				if( !employeeDoc.getValue( "DateHired" ).isNull() ) {

					entryDate = employeeDoc.dateTimeValue( "DateHired" );

					if( plannedTimeBegin.compare( entryDate ) < 0 ) {

						plannedTimeBegin = new DateTime( entryDate );

					}

				}

				DateTime leavingDate = null;
				if( !employeeDoc.getValue( "Extradate" ).isNull() ) {

					leavingDate = employeeDoc.dateTimeValue( "Extradate" );

					if( leavingDate.compare( plannedTimeEnd ) < 0 ) {

						plannedTimeEnd = new DateTime( leavingDate );

					}

				}

			}

			try {

				// If the estimate fails, workingTime stays 0.0 and the employee is dropped by the
				// check further down.
				workingTime = employeeUtil.getEstimatedWorkingTime( plannedTimeBegin, plannedTimeEnd, null, null );

			} catch( DatastoreException ex ) {

				application.log( ex );

			}

			CollectionDocument employeeTTs = new CollectionDocument( application, false );
			if( timeTrackingsForEmployee.containsKey( employeeLink ) ) {

				employeeTTs = timeTrackingsForEmployee.get( employeeLink );

			}

			for( int ttID = 0; ttID < employeeTTs.getDocumentCount(); ttID++ ) {

				Document timeTracking = employeeTTs.getDocument( ttID );
				Document job = null;
				Document topProject = null;

				// The job is found through the first key of the Job link, the same key
				// fillJobForTTAndTTForEmployeeMappings stored it under.
				if( !timeTracking.getValue( "Job" ).isNull() ) {

					String jobKey = null;
					try {
						jobKey = Links.getFirstKey( application, timeTracking.documentLinkValue( "Job" ) );

					} catch( DataNotFoundException ex ) {

						application.log( ex );

					}

					if( jobForTimeTracking.containsKey( jobKey ) ) {

						job = jobForTimeTracking.get( jobKey );

					}

				}

				if( job != null ) {

					String jobKey = job.stringValue( "Job" );
					if( projectForJob.containsKey( jobKey ) ) {

						topProject = projectForJob.get( jobKey );

					}

				}

				// Bookings whose job has no mapped project, or whose project has no Category5,
				// count nowhere. For A and V the project's own "Category" picks the column, using
				// the same "no category" fallback as groupProjectsToCategory.
				if( topProject != null && !topProject.getValue( "Category5" ).isNull() ) {

					String projectTopCategory = topProject.stringValue( "Category5" );
					String projectSubCategory = "no category";
					if( !topProject.getValue( "Category" ).isNull() ) {

						projectSubCategory = topProject.stringValue( "Category" );

					}

					if( projectTopCategory.equals( "P" ) ) {

						timePProjects += timeTracking.doubleValue( "Time" );

					} else if( projectTopCategory.equals( "I" ) ) {

						timeIProjects += timeTracking.doubleValue( "Time" );

					} else if( projectTopCategory.equals( "A" ) ) {

						Integer aIndex = aProjectColumnMap.get( projectSubCategory );
						timeAProjects[aIndex.intValue()] += timeTracking.doubleValue( "Time" );

					} else if( projectTopCategory.equals( "V" ) ) {

						Integer vIndex = vProjectColumnMap.get( projectSubCategory );
						timeVProjects[vIndex.intValue()] += timeTracking.doubleValue( "Time" );

					}

				}

			}

			double holidayTime = 0.0;
			double sicknessTime = 0.0;
			// Every absence is checked against every employee. An absence without an Employee
			// counts for all employees. Only the Presence values "Holyday" and "Sickness" add
			// time; other values are ignored.
			for( int wtIndex = 0; wtIndex < allAbsenceTimes.getDocumentCount(); wtIndex++ ) {

				Document absenceTime = allAbsenceTimes.getDocument( wtIndex );
				if( (absenceTime.getValue( "Employee" ).isNull() || absenceTime.documentLinkValue( "Employee" ).equals( employeeLink ))
						&& !absenceTime.getValue( "Presence" ).isNull() ) {

					if( absenceTime.stringValue( "Presence" ).equals( "Holyday" ) ) {

						holidayTime += absenceTime.doubleValue( "Duration" );

					} else if( absenceTime.stringValue( "Presence" ).equals( "Sickness" ) ) {

						sicknessTime += absenceTime.doubleValue( "Duration" );

					}

				}

			}

			if( workingTime != 0.0 ) {

				Document lineDocument = application.create( chartDocumentType );

				lineDocument.setValue( "Unit", unitLink );
				lineDocument.setValue( "Employee", employeeLink );
				lineDocument.setValue( "EstimatedTime", workingTime );
				lineDocument.setValue( "PProjectsTime", timePProjects );
				lineDocument.setValue( "IProjectsTime", timeIProjects );

				// With 2 A and 1 V column, aProjectColumns is 3 and writes indices 5, 6 and 7.
				// vOffset is then 7 and writes 7 and 8. So the spare A slot is overwritten by
				// VProject0Time, and the spare V slot lands on HolidayTime, which is set by name
				// right below.
				int aOffset = offset;
				for( int aProjectColumn = 0; aProjectColumn < aProjectColumns; aProjectColumn++ ) {

					lineDocument.setValue( aOffset, timeAProjects[aProjectColumn] );
					aOffset++;

				}

				int vOffset = offset + (aProjectColumns - 1);
				for( int vProjectColumn = 0; vProjectColumn < vProjectColumns; vProjectColumn++ ) {

					lineDocument.setValue( vOffset, timeVProjects[vProjectColumn] );
					vOffset++;

				}

				lineDocument.setValue( "HolidayTime", holidayTime );
				lineDocument.setValue( "SicknessTime", sicknessTime );

				result.addDocument( lineDocument );

			}

		}

		return result;

	}

	/**
	 * Reads Project and Customer links from the Inputdata list. Other link types are ignored.
	 */
	public static CollectionDocument getProjects( Application application, Document parameters ) {

		CollectionDocument projects = new CollectionDocument( application, false );
		ValueList customers = new ValueListImpl( application );

		ValueList parameterDocs = parameters.collectionValue( "Inputdata" );
		for( int i = 0; i < parameterDocs.size(); i++ ) {

			DocumentLink link = parameterDocs.get( i ).documentLinkValue();
			if( link.getType().equals( "Project" ) ) {

				projects.addDocumentLink( link );

			}

			if( link.getType().equals( "Customer" ) ) {

				customers.add( new Value( link ), (byte) 1 );

			}

		}

		// The query loads all projects of the listed customers and is only run in the branches
		// where customers were given.
		Query q = new Query();
		q.setDocumentType( "Project" );
		q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

		if( customers.size() > 0 ) {

			CostCenterChart.addExpression( q, "Customer", (byte) 0, customers );

		}

		// No projects and no customers yields null, which callers treat as no project filter.
		// Customers only yields their projects, projects only yields the list as given, and both
		// yields customer projects merged with the listed ones.
		if( projects.getDocumentCount() < 1 && customers.size() < 1 ) {

			return null;

		} else if( projects.getDocumentCount() < 1 && customers.size() > 0 ) {

			return application.perform( q );

		} else if( projects.getDocumentCount() > 0 && customers.size() < 1 ) {

			return projects;

		} else {

			CollectionDocument filteredDocuments = application.perform( q );
			filteredDocuments.add( projects, false, (byte) 1 );

			return filteredDocuments;

		}

	}

	/**
	 * Loads projects with Category5 A or V and no planned project time, so their categories get
	 * columns even without bookings in the chosen jobs.
	 */
	private CollectionDocument getEmptyProjects( Application application ) {

		Query qEmpty = new Query();
		qEmpty.setDocumentType( "Project" );
		qEmpty.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

		qEmpty.add( Query.exp( "ParentProject", "=", new Value( "" ) ) );

		QueryExpression[] subExp1 = new QueryExpression[2];
		subExp1[0] = Query.exp( "Category5", "=", new Value( "A" ) );
		subExp1[1] = Query.exp( "Category5", "=", new Value( "V" ) );
		qEmpty.addQueryExpression( new QueryExpression( false, subExp1 ) );

		QueryExpression[] subExp2 = new QueryExpression[2];
		// ProjectTimePlanning either holds an empty double value or is 0.0.
		subExp2[0] = Query.exp( "ProjectTimePlanning", "=", new Value( Value.TYPE_DOUBLE ) );
		subExp2[1] = Query.exp( "ProjectTimePlanning", "=", new Value( 0.0 ) );
		qEmpty.addQueryExpression( new QueryExpression( false, subExp2 ) );

		return application.performQuery( qEmpty );

	}

	/**
	 * Gathers employees from explicit Inputdata links, from the managers and team of the given
	 * projects, and from the members of the given units. It returns only those for whom
	 * Employee.checkEmployeeDates accepts the Start/End range.
	 */
	public static CollectionDocument getEmployees( Application application, Document parameters, CollectionDocument units,
			CollectionDocument projects ) {

		DateTime begin = null, end = null;

		if( !parameters.getValue( "Start" ).isNull() ) {

			begin = parameters.dateValue( "Start" );

		}

		if( !parameters.getValue( "End" ).isNull() ) {

			end = parameters.dateValue( "End" );
			end.setMidnight( true );

		}

		CollectionDocument employees = new CollectionDocument( application, false );

		ValueList parameterDocs = parameters.collectionValue( "Inputdata" );
		for( int i = 0; i < parameterDocs.size(); i++ ) {

			DocumentLink link = parameterDocs.get( i ).documentLinkValue();
			if( link.getType().equals( "Employee" ) ) {

				try {

					employees.addDocument( application.getDocument( link ) );

				} catch( DatastoreException ex ) {

					application.log( ex );

				} catch( AccessException ex ) {

					// Employee dont be used in Report, if the noAccessUser has no access to employee //
				}

			}

		}

		// Managers and team members are added regardless of their Status; only unit members and
		// the fallback query are limited to "Fixed".
		if( projects != null && projects.getDocumentCount() > 0 ) {

			for( int projectID = 0; projectID < projects.getDocumentCount(); projectID++ ) {

				Document project = projects.getDocument( projectID );

				if( project.collectionValue( "ProjectManagers" ).size() > 0 ) {

					ValueList projectManagers = project.collectionValue( "ProjectManagers" );
					for( int managerID = 0; managerID < projectManagers.size(); managerID++ ) {

						DocumentLink employeeLink = projectManagers.get( managerID ).documentLinkValue();

						try {

							employees.addDocument( application.getDocument( employeeLink ), (byte) 1 );

						} catch( AccessException ex ) {

							// Employee dont be used in Report, if the noAccessUser has no access to employee //
						} catch( DataNotFoundException ex ) {

							application.log( ex );

						}

					}

				}

				if( project.collectionValue( "ProjectTeam" ).size() > 0 ) {

					ValueList projectTeam = project.collectionValue( "ProjectTeam" );
					for( int teamID = 0; teamID < projectTeam.size(); teamID++ ) {

						DocumentLink employeeLink = projectTeam.get( teamID ).documentLinkValue();
						try {

							employees.addDocument( application.getDocument( employeeLink ), (byte) 1 );

						} catch( AccessException ex ) {

							// Employee dont be used in Report, if the noAccessUser has no access to employee //
						} catch( DataNotFoundException ex ) {

							application.log( ex );

						}

					}

				}

			}

		}

		Query q = new Query();
		q.add( Query.exp( "Status", "=", new Value( "Fixed" ) ) );
		CollectionDocument relevantEmployees = new CollectionDocument( application, false );

		// With neither units nor collected employees, all employees with Status "Fixed" are loaded
		// instead.
		if( units.getDocumentCount() < 1 && employees.getDocumentCount() < 1 ) {

			q.setDocumentType( "Employee" );
			q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
			employees = application.perform( q );

		} else {

			for( int unitID = 0; unitID < units.getDocumentCount(); unitID++ ) {

				Document unit = units.getDocument( unitID, true, false );
				Unit unitUtil = new Unit( unit );

				CollectionDocument unitMembers = unitUtil.getMembers( true, false );
				for( int e = 0; e < unitMembers.getDocumentCount(); e++ ) {

					Document employeeDoc = unitMembers.getDocument( e, true, false );
					if( employeeDoc.stringValue( "Status" ).equals( "Fixed" ) ) {

						employees.addDocument( employeeDoc, (byte) 1 );

					}

				}

			}

		}

		// The date check runs on every collected employee, whichever branch supplied it.
		for( int empIndex = 0; empIndex < employees.getDocumentCount(); empIndex++ ) {

			Document employeeDoc = employees.getDocument( empIndex );
			if( Employee.checkEmployeeDates( employeeDoc, begin, end ) ) {

				relevantEmployees.addDocument( employeeDoc );

			}

		}

		return relevantEmployees;

	}

	/**
	 * For each job with a Project link, stores the project itself if its Category5 is A or V,
	 * otherwise its top project. The first entry for a job key wins, and projects that cannot be
	 * accessed are left out.
	 */
	public static void fillProjectForJobMapping( Application application, CollectionDocument jobs,
			Hashtable<String, Document> projectForJob ) {

		if( jobs != null ) {

			for( int jobID = 0; jobID < jobs.getDocumentCount(); jobID++ ) {

				Document job = jobs.getDocument( jobID );
				String jobKey = job.stringValue( "Job" );

				if( !job.getValue( "Project" ).isNull() ) {

					try {

						Document project = application.getDocument( job.documentLinkValue( "Project" ) );

						if( !project.getValue( "Category5" ).isNull()
								&& (project.stringValue( "Category5" ).equals( "A" ) || project.stringValue( "Category5" ).equals( "V" )) ) {

							if( !projectForJob.containsKey( jobKey ) ) {

								projectForJob.put( jobKey, project );

							}

						} else {

							Project projectUtil = new Project( project );
							Document topProject = projectUtil.getTopProject( false );

							if( !projectForJob.containsKey( jobKey ) ) {

								projectForJob.put( jobKey, topProject );

							}

						}

					} catch( AccessException ex ) {

						// Project dont be used in Report, because the noAccessUser has no access to project //
					} catch( DataNotFoundException ex ) {

						application.log( ex );

					}

				}

			}

		}

	}

	/**
	 * For each time tracking, records its job under the first key of the Job link, and appends the
	 * time tracking to the list of the job's Employee. Time trackings whose job cannot be followed
	 * or has no Employee are not grouped at all.
	 */
	public static void fillJobForTTAndTTForEmployeeMappings( Application application, CollectionDocument timeTrackings,
			Hashtable<String, Document> jobForTimeTracking, Hashtable<DocumentLink, CollectionDocument> timeTrackingsForEmployee ) {

		if( timeTrackings != null ) {

			for( int ttID = 0; ttID < timeTrackings.getDocumentCount(); ttID++ ) {

				Document timeTracking = timeTrackings.getDocument( ttID );
				Document job = null;

				String jobKey = null;
				if( !timeTracking.getValue( "Job" ).isNull() ) {

					try {

						jobKey = Links.getFirstKey( application, timeTracking.documentLinkValue( "Job" ) );

					} catch( DataNotFoundException ex ) {

						application.log( ex );

					}

				}

				try {

					job = timeTracking.followLink( "Job", false );

				} catch( Exception ex ) {

					application.log( ex );

				}

				// The first job seen for a key is kept. A job is stored only when both the key and
				// the followed document are available.
				if( !jobForTimeTracking.containsKey( jobKey ) && job != null && jobKey != null ) {

					jobForTimeTracking.put( jobKey, job );

				}

				DocumentLink employeeLink = null;
				if( job != null && !job.getValue( "Employee" ).isNull() ) {

					employeeLink = job.documentLinkValue( "Employee" );

				}

				if( employeeLink != null ) {

					if( !timeTrackingsForEmployee.containsKey( employeeLink ) ) {

						CollectionDocument ttsColl = new CollectionDocument( application, false );
						ttsColl.addDocument( timeTracking, (byte) 1 );

						timeTrackingsForEmployee.put( employeeLink, ttsColl );

					} else {

						CollectionDocument ttsColl = timeTrackingsForEmployee.get( employeeLink );
						ttsColl.addDocument( timeTracking, (byte) 1 );

						timeTrackingsForEmployee.put( employeeLink, ttsColl );

					}

				}

			}

		}

	}

	/**
	 * Loads absence entries of type WorkingTime within Start and End that have a positive
	 * Duration. Present, planned-present and every preliminary presence type are excluded.
	 */
	public static CollectionDocument getAbsenceTimes( Application application, Document parameters, CollectionDocument employees ) {

		Query q = new Query();
		q.setDocumentType( "WorkingTime" );
		q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

		if( parameters.dateTimeValue( "Start" ) != null ) {

			q.add( "Date", ">=", parameters.getValue( "Start" ) );

		}

		if( parameters.dateTimeValue( "End" ) != null ) {

			q.add( "Date", "<=", parameters.getValue( "End" ) );

		}

		q.add( Query.exp( "Presence", "!=", new Value( WorkingTimeType.PRESENT.toString() ) ) );
		q.add( Query.exp( "Presence", "!=", new Value( WorkingTimeType.PRESENT_PLANNED.toString() ) ) );
		q.add( Query.exp( "Duration", ">", new Value( 0.0 ) ) );

		// Exclude preliminary absences //
		List<WorkingTimeType> preliminaryAbsences = WorkingTimeType.getAllPreliminary();
		Iterator<WorkingTimeType> iterator = preliminaryAbsences.iterator();
		while( iterator.hasNext() ) {

			WorkingTimeType type = iterator.next();
			q.add( Query.exp( "Presence", "!=", new Value( type.toString() ) ) );

		}

		// With an employee list, the load is split into query packages over Employee links and run
		// through bulkLoad. Without one, the single query covers all employees.
		if( employees != null ) {

			Vector<DocumentLink> employeeVector = new Vector<DocumentLink>();

			for( int i = 0; i < employees.getDocumentCount(); i++ ) {

				employeeVector.addElement( employees.getDocumentLink( i ) );

			}

			Projectile projectile = application.getComponentOfType( Projectile.class );
			return projectile.bulkLoad( q, projectile.getQueryPackages( "Employee", "=", employeeVector ) );

		}

		return application.performQuery( q );

	}

	/**
	 * Sorts the rows and inserts, after each group of rows with the same unit, an "Absolut" sum
	 * line, a percentage line and an empty line. It also fills each row's Total.
	 */
	private CollectionDocument groupAccordingToUnit( CollectionDocument reportData ) {

		CollectionDocument groupReportData = new CollectionDocument( application, false );
		// Grouping detects a group only where the unit changes between neighbours, so rows of one
		// unit must be adjacent after this sort.
		reportData.getCollection().sort( application );

		Value lastUnitLink = new Value( Value.TYPE_DOCUMENT_LINK );
		// Created as the sum type, so Employee accepts text, then retyped to the row type so it
		// can sit in the same report as the employee rows.
		Document sumLineDoc = application.create( chartDocumentTypeSum );
		sumLineDoc.setType( chartDocumentType );
		Document percentLineDoc = application.create( chartDocumentTypeSum );
		percentLineDoc.setType( chartDocumentType );
		Document emptyLine = application.create( chartDocumentType );
		int docSize = sumLineDoc.size();
		// Index 2 is EstimatedTime, the base for the percentages.
		int offSet = 2;
		for( int lineIndex = 0; lineIndex < reportData.getDocumentCount(); lineIndex++ ) {

			Document lineDoc = reportData.getDocument( lineIndex );
			// Total at index docSize - 1 adds up indices 3 to docSize - 2, that is P, I, all A and
			// V columns, holiday and sickness, but not EstimatedTime.
			for( int docIndex = offSet + 1; docIndex < docSize - 1; docIndex++ ) {

				// Get Total //
				lineDoc.setValue( docSize - 1, lineDoc.doubleValue( docSize - 1 ) + lineDoc.doubleValue( docIndex ) );

			}

			Value currentUnitLink = lineDoc.getValue( "Unit" );
			// On a unit change, copies of the finished sum and percentage lines close the previous
			// group, and fresh accumulators are started for the new unit.
			if( lineIndex > 0 && currentUnitLink.compareTo( (byte) 1, lastUnitLink ) ) {

				Document copy = application.create( chartDocumentType );
				copy.cloneFrom( sumLineDoc, true, false, false );
				groupReportData.addDocument( copy );

				sumLineDoc = application.createDocument( chartDocumentTypeSum );
				sumLineDoc.setType( chartDocumentType );

				Document copy2 = application.create( chartDocumentType );
				copy2.cloneFrom( percentLineDoc, true, false, false );
				groupReportData.addDocument( copy2 );

				percentLineDoc = application.createDocument( chartDocumentTypeSum );
				percentLineDoc.setType( chartDocumentType );

				// The same emptyLine document is added after every group.
				groupReportData.addDocument( emptyLine );

			}

			sumLineDoc.setValue( "Employee", new Value( "Absolut" ) );
			percentLineDoc.setValue( "Employee", application.getCaption( "Chart", "Percentage" ) );
			percentLineDoc.setValue( offSet, 100.00 );
			// Each column is summed over the group. Its percentage is 100 times its sum divided by
			// the summed EstimatedTime, or 0 when that sum is not positive. For example, 160 hours
			// estimated and 80 hours P time give 50.
			for( int docIndex = offSet; docIndex < docSize; docIndex++ ) {

				sumLineDoc.setValue( docIndex, sumLineDoc.doubleValue( docIndex ) + lineDoc.doubleValue( docIndex ) );

				double sumProjectTime = sumLineDoc.doubleValue( offSet );
				if( docIndex > offSet ) {

					double percentColumn = 0.0;

					double sumColumn = sumLineDoc.doubleValue( docIndex );
					if( sumProjectTime > 0.0 ) {

						percentColumn = 100 * sumColumn / sumProjectTime;

					}

					percentLineDoc.setValue( docIndex, percentColumn );

				}

			}

			groupReportData.addDocument( lineDoc );
			lastUnitLink = currentUnitLink;

		}

		// Closes the last group; this also runs when there are no rows, which leaves just these
		// three lines.
		sumLineDoc.setValue( "Employee", new Value( "Absolut" ) );
		percentLineDoc.setValue( "Employee", application.getCaption( "Chart", "Percentage" ) );
		percentLineDoc.setValue( offSet, 100.00 );
		groupReportData.addDocument( sumLineDoc );
		groupReportData.addDocument( percentLineDoc );
		groupReportData.addDocument( emptyLine );

		return groupReportData;

	}

	@Override
	public void registerChart() {

		// Makes the chart available under the "EmployeeChart" group with the name
		// "PerformUtilizationTimesChart".
		ChartRegistry.registerChart( "EmployeeChart", "PerformUtilizationTimesChart", this.getClass() );

	}

	@Override
	public void createGlobalTemplates() {

	}

	public byte getType() {

		return 2;

	}

	@Override
	public DocumentTemplate[] createReportSamples() {

		DocumentTemplate[] samples = new DocumentTemplate[1];
		samples[0] = application.getTemplate( chartDocumentType );
		return samples;

	}

	@Override
	public boolean isDesigneableReport() {

		return false;

	}

	/**
	 * Registers a row template without any A or V columns, since both project collections are
	 * empty.
	 */
	@Override
	public void createSessionTemplates( Application application ) {

		createTemplate( new CollectionDocument( application, false ), new CollectionDocument( application, false ), new TreeMap<String, Integer>(), new TreeMap<String, Integer>(), false,
				application );

	}

}
