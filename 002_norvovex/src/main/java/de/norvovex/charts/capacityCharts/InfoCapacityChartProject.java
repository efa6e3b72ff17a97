/*
 * Builds a project-by-employee capacity report: for each chosen employee it computes per-period
 * capacity values on every project that is not closed, then writes a worksheet grouped by project
 * with one row per employee and a totals row per project, plus an optional bar chart image. The
 * main evaluate gathers ProjectEmployeeData entries through the per-employee evaluate and
 * addProjectData. Alongside, it fills an "ImageData" worksheet with each employee's per-period
 * sum, which createImage draws later. Entries are then sorted by project and employee and written
 * out. format must run after evaluate, since it reads the parameters and display mode stored
 * there.
 */
package de.norvovex.charts.capacityCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.ImageMaker;
import com.cyteto.v20.chart.NiceColors;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.DescriptiveSorting;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.cgi.html.Image;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.AbstractProjectileChart;
import de.norvovex.pmkernel.CapacityDisplayMode;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.CapacityChart;
import de.norvovex.project.Employee;
import de.norvovex.project.PeriodicEmployeeCapacity;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class InfoCapacityChartProject extends AbstractProjectileChart {
	/**
	 * Set only by the application constructor, from the Projectile customization flag
	 * ShowTopProjectInChart; when false the TopProject column is not added and getTopProject
	 * returns null.
	 */
	boolean useTopProject;
	/**
	 * After addColumns it holds the number of descriptive columns (5, or 6 with TopProject), so
	 * period value i is written to column i + startX.
	 */
	int startX;
	/**
	 * Maps a project link to its resolved top project link; a new table is created at each
	 * evaluate, so entries live for one run only.
	 */
	Hashtable topProjectCache;
	/**
	 * Kept because format and createImage read Start, End, WithImage, Width and LineHeight from it
	 * after evaluate has returned.
	 */
	Document parameters;
	private ValueList relevantProjectActivities;
	/**
	 * Period index to column title, filled lazily in addProjectData; its size also sets the length
	 * of the per-project total arrays in evaluate.
	 */
	private Map<Integer, String> indexColumnMap;

	/**
	 * Replaced per employee in evaluate when DisplayCapacity is given; addProjectData multiplies
	 * by 100 only in PERCENT mode, and format picks its unit note from it.
	 */
	CapacityDisplayMode capacityDisplayMode = CapacityDisplayMode.PERCENT;

	/**
	 * Empty standard constructor.
	 */
	public InfoCapacityChartProject() {
	}

	/**
	 * Constructor.
	 */
	public InfoCapacityChartProject( Application application ) {
		super( application,
				"InfoCapacityChartProject" );

		Projectile projectile = application.getComponentOfType(
				Projectile.class );
		Document config = projectile.getCustomization( "Projectile" );
		// A missing customization or a missing flag both leave useTopProject at false.
		if ( config != null && config.hasValue( "ShowTopProjectInChart" ) &&
				config.booleanValue( "ShowTopProjectInChart" ) ) {
			useTopProject = true;
		}

		// Created once per instance; entries are only ever added, never removed.
		indexColumnMap = new HashMap<Integer, String>();
	}

	/**
	 * Columns get indices from 0 in this order, TopProject only when useTopProject is set; with it
	 * Department lands at 5 and startX ends at 6, without it Department is at 4 and startX is 5.
	 */
	protected void addColumns() {
		startX = 0;
		if ( useTopProject ) {
			addColumn( "default", startX++, "TopProject",
					new TemplateBasedValueFormat() );
		}
		addColumn( "default", startX++, "Project",
				new TemplateBasedValueFormat() );
		addColumn( "default", startX++, "ProjectStatus",
				new TemplateBasedValueFormat() );
		addColumn( "default", startX++, "CategoryProject",
				new TemplateBasedValueFormat() );
		addColumn( "default", startX++, "Employee",
				new TemplateBasedValueFormat() );
		addColumn( "default", startX++, "Department",
				new TemplateBasedValueFormat() );
	}

    /**
     *  Perform chart.
     */
	@SuppressWarnings("deprecation")
    public boolean evaluate( Document parameters, ChartResult result ) {
		// Stored first because the per-employee evaluate reads DisplayCapacity from this field.
		this.parameters = parameters;

		// shared computation cache, reused by the capacity computation
		// of all employees
    	ComputationCache computationCache =
    		ComputationCache.getInstance( this.application );

		// Runs before any row is written, since the setFieldValue calls below address these named
		// columns.
		addColumns();

		ValueList inputData = parameters.collectionValue( "Inputdata" );

		topProjectCache = new Hashtable();

        // Relevant projectActivities
		if ( parameters.hasValue( "RelevantProjectActivities" ) )
			relevantProjectActivities = parameters.
				collectionValue( "RelevantProjectActivities" );

		// When no activity list is passed, or it is empty, the default is every passive, design
		// and active workflow state, added in that order.
		if ( relevantProjectActivities == null ||
			 relevantProjectActivities.size() == 0  ) {

			relevantProjectActivities = new ValueListImpl( application );
			ProjectWorkflowConfig projectWorkflowConfig =
				application.getComponentOfType( ProjectWorkflowConfig.class );

			Collection passiveStates = projectWorkflowConfig.getPassiveStates();
			Collection designedStates = projectWorkflowConfig.getDesignStates();
			Collection activeStates = projectWorkflowConfig.getActiveStates();

			Iterator passiveIterator = passiveStates.iterator();
			while ( passiveIterator.hasNext() )
				relevantProjectActivities.add( (Value)passiveIterator.next() );

			Iterator designedIterator = designedStates.iterator();
			while ( designedIterator.hasNext() )
				relevantProjectActivities.add( (Value)designedIterator.next() );

			Iterator activeIterator = activeStates.iterator();
			while ( activeIterator.hasNext() )
				relevantProjectActivities.add( (Value)activeIterator.next() );
		}

		ValueList employees = null;

		// get the employees from input data (type 8: document link)
		if ( inputData != null ) {
			for ( int i = 0; i < inputData.size(); i++ ) {
				Value value = inputData.get( i );
				// Only document-link values (type 8) pointing to Employee documents count here;
				// Unit links in the same input list are picked up by the second scan below.
				if ( value.getType() == 8
						&& value.documentLinkValue().
						getType().equals( "Employee" ) ) {

					if ( employees == null ) {
						employees = new ValueListImpl( application );
						employees.sort( application.getDescriptiveSorting() );
					}

					employees.add( value,
							(byte)1 );
				}
			}
		}

		// no employees in input data: load all employees
		if ( employees == null ) {
			Query query = new Query();
			query.setDocumentType( "Employee" );
			query.setSpecialProperty( "SQL_LoadAll",
					new Value( true ) );
			query.setSorting( new DescriptiveSorting( application ) );
			employees = application.performQuery( query ).
				getCollection();
		}

		// Sorting here puts both the input-data list and the query result into descriptive order
		// before the per-employee pass.
		employees.sort( application.getDescriptiveSorting() );

		SpreadSheet sheet = spreadSheet;
		sheet.setWorksheetProperty( "BORDER",
				"1" );

		// TopProjectsOnly and UseProjectProbability both default to false when the parameter is
		// absent.
		boolean topProjectsOnly = false;
		if ( parameters.hasValue( "TopProjectsOnly" ) )
			topProjectsOnly = parameters.booleanValue( "TopProjectsOnly" );

		boolean useProjectProbability = false;
		if ( parameters.hasValue( "UseProjectProbability" ) )
			useProjectProbability = parameters.
				booleanValue( "UseProjectProbability" );

		ValueList units = null;

		// get the units from input data
		if ( inputData != null ) {
			// Same type-8 scan as for employees, collecting Unit links; units stays null when none
			// are given, and a null list turns off the unit filter in the per-employee evaluate.
			for ( int i = 0; i < inputData.size(); i++ ) {
				Value value = inputData.get( i );
				if ( value.getType() == 8
						&& value.documentLinkValue().
						getType().equals( "Unit" ) ) {

					if ( units == null ) {
						units = new ValueListImpl( application );
					}

					units.add( value,
							(byte)1 );
				}
			}

		}

		DateTime start = parameters.dateTimeValue( "Start" );
		DateTime end = parameters.dateTimeValue( "End" );

		// Receives one entry per employee and project that has at least one non-zero period value.
		List<ProjectEmployeeData> projectEmployeeData = new ArrayList<ProjectEmployeeData>();

		// loop over all employees
		for ( int i = 0; i < employees.size(); i++ ) {
			DocumentLink employeeLink = employees.get( i ).
			documentLinkValue();

			evaluate( employeeLink,
					sheet,
					start,
					end,
					parameters.stringValue( "Period" ),
					topProjectsOnly,
					units,
					computationCache,
					projectEmployeeData,
					useProjectProbability );
		}

		// Keys order by project key (display name plus Project field) first and employee key
		// second, so each project's employees sit together; a later entry with an equal key
		// replaces the earlier one.
		SortedMap<SimpleCompoundComparable, ProjectEmployeeData> sortMap = new TreeMap<SimpleCompoundComparable, ProjectEmployeeData>();
		for ( int i=0; i<projectEmployeeData.size(); i++ ) {
			ProjectEmployeeData data = projectEmployeeData.get( i );
			Document project = data.getProject();
			Document employee = data.getEmployee();
			String pk = project.getDisplayName() + " - " + project.stringValue( "Project" );
			String ek = employee.getDisplayName() + " - " + employee.stringValue( "Employee" );
			SimpleCompoundComparable scc = new SimpleCompoundComparable( pk, ek );
			sortMap.put( scc, data );
		}

		// Leaves one blank row below what the sheet already holds; row 0 gets the period titles.
		int row = sheet.getMaxY() + 2;

		Document previousProject = null;
		// Running per-period totals of the current project group.
		double[] sumCapa = new double[ indexColumnMap.size() ];

		Iterator<SimpleCompoundComparable> iterator = sortMap.keySet().iterator();

		while ( iterator.hasNext() ) {
			SimpleCompoundComparable scc = iterator.next();
			ProjectEmployeeData data = sortMap.get( scc );
			Document currentProject = data.getProject();
			Document currentEmployee = data.getEmployee();

			boolean subTotal = false;

			// A change of project closes the previous group: its totals row is written first, and
			// the new project's header cells follow on the next row.
			if ( previousProject != null &&
					! previousProject.equalKeys( currentProject ) ) {

				subTotal = true;
			}

			if ( subTotal ) {
				Cell temp = new Cell( application.getCaption( "Chart", "Total" ) );
				temp.setProperty( "BGCOLOR", "#e5e5e5" );
				// The Total label goes into column 3, while the sums go under the period columns.
				sheet.set( 3, row, temp );

				for ( int i=0; i<sumCapa.length; i++ ) {
					double capa = sumCapa[ i ];
					// get column title
					Integer index = new Integer( i );
					String columnName = indexColumnMap.get( index );

					// set column title
					temp = new Cell( columnName );
					// Period titles are written into row 0 again on each pass; the same index
					// always yields the same title from indexColumnMap, so the header does not
					// change.
					sheet.set( i + startX,
							0,
							temp );
					temp = new Cell( capa );
					temp.setProperty( "PRECISION",
							"2" );
					temp.setProperty( "BGCOLOR", "#e5e5e5" );

					sheet.set( i + startX,
							row,
							temp );
				}

				// Totals restart for the next project, and the row step of two leaves a blank line
				// after the totals row.
				sumCapa = new double[ indexColumnMap.size() ];
				row+=2;
			}

			// Project, status, top project and category are written only on the first row of each
			// group, so later employee rows of the same project leave those cells empty.
			if ( previousProject == null ||
					! previousProject.equalKeys( currentProject ) ) {

				setFieldValue( "Project",
						row,
						application.getCaption( currentProject.createDocumentLink(),
								false ) );

				setFieldValue( "ProjectStatus",
						row,
						application.getCaption( "Value.Active",
								currentProject.stringValue( "Active" ) ) );

				setFieldValue( "TopProject",
						row,
						application.getCaption( currentProject.
								documentLinkValue( "TopProject" ), false ) );

				setFieldValue( "CategoryProject",
						row,
						currentProject.getValue( "Category" ) );
			}

			// set employee
			Cell cell = new Cell( currentEmployee.getDisplayName( false ) );
			setFieldValue( "Employee",
					row,
					cell );

			ValueList empUnits = currentEmployee.collectionValue( "Unit" );

			// Department shows only the employee's first Unit; with no units the cell stays empty.
			if ( empUnits != null && empUnits.size() > 0 ) {
				cell = new Cell( application.getCaption( empUnits.get( 0 ).
						documentLinkValue(), false ) );

				setFieldValue( "Department",
						row,
						cell );
			}
			double[] capacities = data.getCapacities();

			for ( int i=0; i<capacities.length; i++ ) {
				double capa = capacities[ i ];
				// Example: two employees at 40 and 30 in period 0 of the same project give a group
				// total of 70 in that column.
				sumCapa[ i ] += capa;

				// get column title
				Integer index = new Integer( i );
				String columnName = indexColumnMap.get( index );

				// set column title
				Cell temp = new Cell( columnName );
				sheet.set( i + startX,
						0,
						temp );

				temp = new Cell( capa );
				temp.setProperty( "PRECISION",
						"2" );

				sheet.set( i + startX,
						row,
						temp );

			}

			previousProject = currentProject;
			row++;
		}

		// The last project group has no following project to trigger its totals, so they are
		// written here; with no entries at all, the label is still written, followed by one zero
		// cell per known period column.
		Cell temp = new Cell( application.getCaption( "Chart", "Total" ) );
		temp.setProperty( "BGCOLOR", "#e5e5e5" );
		sheet.set( 3, row, temp );

		for ( int i=0; i<sumCapa.length; i++ ) {
			double capa = sumCapa[ i ];
			// get column title
			Integer index = new Integer( i );
			String columnName = indexColumnMap.get( index );

			// set column title
			temp = new Cell( columnName );
			sheet.set( i + startX,
					0,
					temp );
			temp = new Cell( capa );
			temp.setProperty( "PRECISION",
					"2" );
			temp.setProperty( "BGCOLOR", "#e5e5e5" );

			sheet.set( i + startX,
					row,
					temp );
		}

		// finish only generates the column headers; the cell contents are already complete.
		finish( sheet );
		return true;
	}

	/**
	 * gets the top project for a given project
	 * @param projectLink
	 * @return DocumentLink topProjectLink
	 */
	protected DocumentLink getTopProject( DocumentLink projectLink ) {
		if ( useTopProject ) {
			// A cached result is returned directly; Hashtable get yields null for a link not yet
			// resolved.
			DocumentLink topProjectLink = (DocumentLink)topProjectCache.
			get( projectLink );

			if ( topProjectLink != null ) {
				return topProjectLink;
			}

			// setAccessControl below acts on this new link, not on the caller's projectLink.
			topProjectLink = new DocumentLink( projectLink );

			Document topProject = null;
			// Walks ParentProject links upward with access control off until a project has no
			// parent; for A whose parent is B, whose parent is C with none, the result is C's
			// link.
			while ( topProjectLink != null ) {
				topProjectLink.setAccessControl( false );
				try {
					topProject = application.
					getDocument( topProjectLink );

					topProjectLink = topProject.
					documentLinkValue( "ParentProject" );
				} catch ( Exception ex ) {
					application.handleException( ex );
					break;
				}
			}

			if ( topProject != null ) {
				topProjectLink = new DocumentLink( topProject );
			}

			topProjectCache.put( projectLink,
					topProjectLink );

			return topProjectLink;
		} else {
			return null;
		}
	}

	/**
	 * fills sheet for given employee
	 */
	protected void evaluate( DocumentLink employeeLink,
			SpreadSheet sheet,
			DateTime begin,
			DateTime end,
			String period,
			boolean topProjectsOnly,
			ValueList units,
			ComputationCache computationCache,
			List<ProjectEmployeeData> datas,
			boolean useProjectProbability ) {

		Document employee = null;

		// An AccessException skips the employee without a report, other datastore errors are
		// reported first, and in both cases the employee adds no row.
		try {
			employee = application.getDocument( employeeLink );
		} catch ( AccessException e ) {
			return;
		} catch ( DatastoreException e ) {
			application.handleException( e );
			return;
		}

		// With a unit filter, employees with no units or sharing none with the filter are skipped.
		if ( units != null ) {
			if ( employee.collectionValue( "Unit" ) == null ||
					!employee.collectionValue( "Unit" ).containsAny( units ) ) {
				return;
			}
		}

		if ( employee == null )
			return;

		// Inactive employees appear only when the customization sets
		// ShowInactiveEmployeesInCapacityCharts to true.
		if ( ! employee.booleanValue( "Active" ) ) {
			Document config = projectile.getCustomization( "Projectile" );
			if ( config == null ||
					! config.hasValue( "ShowInactiveEmployeesInCapacityCharts" ) ||
					! config.booleanValue( "ShowInactiveEmployeesInCapacityCharts" ) ) {

				return;
			}
		}

		int row = sheet.getMaxY() + 2;

		// The period string is turned into the constant and factor that PeriodicEmployeeCapacity
		// expects.
		int periodConstant = CapacityChart.periodString2Constant( period );
		int periodFactor = CapacityChart.periodString2Factor( period );

		PeriodicEmployeeCapacity result = null;

		try {
			result = new PeriodicEmployeeCapacity( employee,
					begin,
					end,
					periodConstant,
					periodFactor,
					relevantProjectActivities,
					computationCache,
					useProjectProbability );
		} catch ( DataNotFoundException ex ) {
			application.handleException( ex );
			return;
		}

		// getProjects receives the negation of topProjectsOnly.
		ValueList projects = result.getProjects( !topProjectsOnly );

		// sort projects
		projects.sort( application.getDescriptiveSorting() );

		// If forName throws for the given name, the mode falls back to PERCENT.
		if ( parameters.hasValue( "DisplayCapacity" ) ) {
			try {
				capacityDisplayMode = CapacityDisplayMode.forName( parameters.
						stringValue( "DisplayCapacity" ) );
			} catch ( Exception ex ) {
				capacityDisplayMode = CapacityDisplayMode.PERCENT;
			}
		}

		// Marks where this employee's entries begin, so the image sums below cover only the
		// projects added for this employee.
		int firstData = datas.size();

		// collect the capacity data of each project that is not closed
		for ( int projectIndex=0; projectIndex<projects.size(); projectIndex++ ) {
			DocumentLink projectLink = projects.get( projectIndex ).
			documentLinkValue();
			projectLink.setAccessControl( false );

			Document projectDoc = null;

			try {
				// A failed load is reported and leaves projectDoc null, and the project is then
				// skipped.
				projectDoc = application.getDocument( projectLink );
			} catch ( AccessException ex ) {
				application.handleException( ex );
			} catch ( DataNotFoundException ex ) {
				application.handleException( ex );
			}

			// ignore projects which are without state
			if ( projectDoc != null &&
					! projectDoc.getValue( "Active" ).isNull() ) {

				Value active = projectDoc.getValue( "Active" );

				ProjectWorkflowConfig projectWorkflowConfig =
					application.getComponentOfType( ProjectWorkflowConfig.class );

				Collection closedStates = projectWorkflowConfig.getClosedStates();

				// Projects whose Active state is among the workflow's closed states are left out.
				if ( ! closedStates.contains( active ) ) {
					ProjectEmployeeData data = this.addProjectData( result,
							projectDoc,
							topProjectsOnly,
							row,
							sheet,
							period,
							capacityDisplayMode );

					if ( data != null ) {
						datas.add( data );
					}
				}
			}
		}

		// switch to Image data worksheet
		sheet.selectWorksheet("ImageData");
		// row 0 holds the period titles, the employees follow from row 1
		int employeeIndex = Math.max( sheet.getMaxY(), 0 ) + 1;

		// Column 0 of the employee's ImageData row holds the display name, which createImage uses
		// for the legend.
		sheet.set( 0,
				employeeIndex,
				new Cell( employee.
				     getDisplayName( false ) ) );

		// per period: the begin and end on two lines in row 0, the employee's sum of the projects
		for ( int i=0; i<result.periodCount(); i++ ) {
			TimePeriod interval = result.getPeriodInterval( i );
			// Each employee rewrites the row 0 titles; createImage splits each one at the newline
			// into begin and end text.
			sheet.set( i + 1,
					0,
					new Cell( interval.getStart().getDateString() + "\n" + interval.getEnd().getDateString() ) );

			// Sums this employee's projects for period i; entries of 40 and 70 give 110, which
			// createImage draws above the 100 line, and an employee with no entries gets zeros.
			double sum = 0;
			for ( int j=firstData; j<datas.size(); j++ )
				sum += datas.get( j ).getCapacities()[ i ];

			sheet.set( i + 1,
					employeeIndex,
					new Cell( sum ) );
		}

		// switch back
		sheet.selectWorksheet("default");
	}

	/**
	 * Returns null when every period value is 0, so projects without used capacity get no row.
	 */
	private ProjectEmployeeData addProjectData( PeriodicEmployeeCapacity result,
			Document projectDoc,
			boolean topProjectsOnly,
			int row,
			SpreadSheet sheet,
			String period,
			CapacityDisplayMode capaDisplayMode ) {

		DocumentLink projectLink = null;

		if ( projectDoc != null )
			projectLink = projectDoc.createDocumentLink();

		// Raw per-period values come from the result in the requested display mode.
		double[] projectCapacities =
			result.getCapacity( projectLink,
					topProjectsOnly, capaDisplayMode );

		boolean capacityUsed = false;

		// find out if capacity is used
		for ( int capaIndex=0; capaIndex<projectCapacities.length; capaIndex++ ) {
			double factor = projectCapacities[ capaIndex ];

			if ( factor != 0 )
				capacityUsed = true;
		}

		if ( ! capacityUsed )
			return null;

		Document employee = result.getEmployee();

		int max = projectCapacities.length;
		double[] capacities = new double[ max ];

		for ( int capaIndex=0; capaIndex<max; capaIndex++ ) {
			TimePeriod interval = result.getPeriodInterval( capaIndex );
			DateTime start = interval.getStart();

			// create column title
			Integer index = new Integer( capaIndex );
			// A title is built only for an index not yet in the map, so the first project to reach
			// an index fixes its title.
			if ( ! indexColumnMap.containsKey( index ) ) {
				String columnName = "";
				DateTime end = interval.getEnd();
				columnName =
					CapacityChart.getPeriodStatement( period,
							start,
							end );

				indexColumnMap.put( index, columnName );
			}

			// Example: a raw 0.4 in PERCENT mode becomes 40, and a contract MaxCapability of 80
			// gives divisor 0.8 and a final 50; other modes skip the multiply but still divide.
			double factor = projectCapacities[ capaIndex ];

			// convert to percent
			if ( capacityDisplayMode == CapacityDisplayMode.PERCENT )
				factor *= 100;

			Employee employeeUtil = new Employee( employee );

			// get employee max capacity
			double maxEmployeeCapacity = 1;
			// The contract valid at the period start is preferred, else the employee's own
			// MaxCapability; a MaxCapability of 0 makes the divisor 0, and the double division
			// then yields infinity or NaN.
			Document contractDoc =
				employeeUtil.getContract( start );

			if ( contractDoc != null ) {
				maxEmployeeCapacity =
					contractDoc.doubleValue( "MaxCapability" ) / 100;
			} else {
				maxEmployeeCapacity = employee.
				doubleValue( "MaxCapability" ) / 100;
			}

			factor = factor / maxEmployeeCapacity;

			capacities[ capaIndex ] = factor;
		}

		ProjectEmployeeData data =
			new ProjectEmployeeData( projectDoc, employee, capacities );

		return data;
	}

	/**
	 * The sheet argument is not used; headers are generated from the columns set up in addColumns.
	 */
	public void finish( SpreadSheet sheet ) {
		generateColumnHeaders();
	}

	public void format( DocumentWriter output ) {
		// Reads Start and End from the parameters stored by evaluate, so it must be called after
		// evaluate.
		String titleString = getTitle();

		titleString += ":  " + parameters.dateValue( "Start" ).getDateString() +
		               " - " + parameters.dateValue( "End" ).getDateString();

		Text title = new Text( titleString );
		title.setBold( true );

		output.add( title );
		output.add( new DocumentWriter.Space() );

		// PERCENT, HOURS and PERSON_DAYS each get a unit note; any other mode gets none.
		if ( capacityDisplayMode == CapacityDisplayMode.PERCENT ) {
			output.add( new Text( "(" +
					application.getCaption( "Chart", "All values in " ) + " " +
					application.getCaption( "Value.Unit", "%" ) + ")" ) );
		} else if ( capacityDisplayMode == CapacityDisplayMode.HOURS ) {
			output.add( new Text( "(" +
					application.getCaption( "Chart", "All values in " ) + " " +
					application.getCaption( "Value.Unit", "h" ) + ")" ) );
		} else if ( capacityDisplayMode == CapacityDisplayMode.PERSON_DAYS ) {
			output.add( new Text( "(" +
					application.getCaption( "Chart", "All values in " ) + " " +
					application.getCaption( "Value.Unit", "Pd" ) + ")" ) );
		}

		output.add( new DocumentWriter.Space() );

		ChartUtils.addWorksheet( this,
				output,
				"",
				"default" );

		ChartUtils.addDefaultParameterInfo( this,
				output );

		// The image is made only when WithImage is true; its file name comes from the default
		// chart image naming.
		if ( parameters.hasValue( "WithImage" ) &&
				parameters.booleanValue( "WithImage" ) ) {
			String filename = ChartUtils.getDefaultImageFileName( application,
					chartParameters );
			setImage( createImage( filename ) );
			output.add( new Image( filename ) );
		}
	}

	/**
	 * Reads the ImageData worksheet filled by evaluate, taking the highest used row as the
	 * employee count and the highest used column as the period count, since row 0 and column 0
	 * hold titles.
	 */
	public File createImage( String filename ) {
    	// image dimensions
    	int width = this.parameters.intValue( "Width" );
    	int rowHeight = 2*this.parameters.intValue( "LineHeight" );
    	int textHeight = this.parameters.intValue( "LineHeight" );

    	SpreadSheet sheet = this.spreadSheet;

    	// get image data
    	this.spreadSheet.selectWorksheet("ImageData");
    	int employees = sheet.getMaxY();
    	int periods = sheet.getMaxX();

    	ImageMaker maker = new ImageMaker();

    	/*
    	 * no employees found
    	 * print only a line
    	 */
    	if ( periods == 0 ||
    		 employees == 0 ) {
    		// With no period or no employee, a three-line-high image with the NoImageData caption
    		// is saved instead of a chart.
    		maker.createImage( width,
					 3 * textHeight,
					 filename );
    		// set color
    		maker.setColor( Color.black );
    		maker.drawString(this.application.getCaption( "Chart", "NoImageData" ),
    				0,
    				2 * textHeight);

    		try {
    			maker.save();
    		}
    		catch ( IOException ex ) {
    			this.application.log( ex );
    		}
    		return new File( filename );
    	}

    	// Half the Width parameter becomes the vertical extent of the chart area, clamped below to
    	// 200..1000; Width 600 gives 300.
    	width = width / 2;

    	// get nice colors
    	NiceColors colors= new NiceColors();

    	// textHeight is clamped to 6..24; rowHeight was taken from the raw LineHeight before this
    	// and is clamped to the same range on its own.
    	if (textHeight < 6) {
    		textHeight = 6;
    	}

    	if (textHeight > 24) {
    		textHeight = 24;
    	}

    	if (width <  200) {
    		width = 200;
    	}

    	if (width > 1000) {
    		width = 1000;
    	}

    	if (rowHeight < 6) {
    		rowHeight = 6;
    	}

    	if (rowHeight > 24) {
    		rowHeight = 24;
    	}

    	/* image width =
    	 *            one bar per employee and one gap for each period +
    	 *            one more gap +
    	 *            3*textHeight for the legends
    	 *  image height =
    	 *            width for height of employee graph +
    	 *            4*textHeight for the legends +
    	 *            2 text lines per employee
    	 */
    	int maxX = periods * (employees+1) * rowHeight +
    			1*rowHeight +
    			3 * textHeight;
    	// Example: 2 periods, 3 employees, rowHeight 20 and textHeight 10 give maxX = 2*4*20 + 20
    	// + 30 = 210; with width 300, maxY = 300 + 40 + 60 = 400.
    	int maxY = width +
    			4 * textHeight +
    			2 * employees * textHeight;
    	maker.createImage( maxX,
    			maxY,
    			filename );

    	// set color
    	maker.setColor( Color.black );

    	// If no size fits, the maker keeps its current font.
    	FontMetrics metrics = createFontForHeight( textHeight );
    	if ( metrics != null ) {
    		maker.setFont( metrics.getFont() );
    	}
    	// avoid the scale legend
    	int chartStartX = (int)( 1.5*textHeight );
     	// The baseline lies at textHeight + width, so the chart area runs from y = textHeight down
     	// to it.
     	int chartStartY = textHeight+width;
     	int maxPercent = 120;
    	// 120 fills the full chart height, so 100 sits at width*100/120 pixels; width 300 gives
    	// 250.
    	int hundredPercent = width * 100 / maxPercent;

		// set color
    	maker.setColor( Color.black );

    	// draw axes
    	maker.fillRect( chartStartX,
				    	 chartStartY,
				    	 (int)(maxX - chartStartX - 1.5 * textHeight),
				    	 1 );

    	// Vertical axis, one pixel wide, spanning the chart height.
    	maker.fillRect( chartStartX,
				    	 textHeight,
				    	 1,
				    	 width );

    	maker.drawString("%",
					   textHeight,
					   textHeight );

		maker.drawString("t",
					  maxX - textHeight,
					  (int)( chartStartY + 0.5*textHeight ) );

		maker.drawString( this.application.getCaption( "Charts", "Begin" ),
						0,
						chartStartY + textHeight );

		maker.drawString( this.application.getCaption( "Charts", "End" ),
						0,
						chartStartY + 2*textHeight );

		// draw time legend
		for ( int i=1; i<=periods; i++ ) {
			// Each period block spans employees+1 slots of rowHeight, and its labels start at the
			// block's first bar; with 3 employees and rowHeight 20, period 2 labels start 100
			// pixels right of the axis.
			int startX = ( (i-1)*(employees+1) + 1 ) *rowHeight;

			String period = sheet.get(i,0).getString();

			// Relies on the begin and end dates evaluate joined with a newline.
			String begin = period.substring(0,period.indexOf("\n"));
			String end = period.substring(period.indexOf("\n")+1);

			maker.drawString( begin,
		                    chartStartX + startX,
		                    chartStartY + textHeight);

			maker.drawString( end,
		                    chartStartX + startX,
		                    chartStartY + 2*textHeight);
		}

		// draw scale vertical
		for ( int i=1; i<10; i++ ) {
			// Nine short ticks mark 10% steps up to the 100 line.
			maker.fillRect( chartStartX - 5,
					 		 chartStartY - (hundredPercent*i/10),
							 10,
							 1 );
		}

		// 100 line
		maker.fillRect( chartStartX,
				 		 chartStartY - hundredPercent,
						 (int)(maxX - chartStartX - 1.5 * textHeight),
						 1 );

    	// print values for coordinates
    	maker.drawString( "100",
    			        0,
    			        chartStartY-hundredPercent+textHeight/2 );
    	maker.drawString( "50",
    			        0,
    			        chartStartY-hundredPercent/2+textHeight/2 );

    	// paint bars using nice colors
		for ( int i=1; i<=periods; i++ ) {
			for ( int j=1; j<=employees; j++ ) {
				// Slot 0 of each period block is left empty as the gap, and employee j uses slot
				// j.
				int startX = ( (i-1)*(employees+1) + j ) *rowHeight;
				double percent = sheet.get(i,j).getNumber();

				// Height scales so that 120 fills the chart; 60 with width 300 gives 150 pixels.
				int height = (int)( percent / maxPercent * width );

				// Above 100 the employee's colour fills only up to the 100 line, and red marks the
				// part above it, capped at the chart top when over 120.
				if ( percent > 100 ) {
					maker.setColor( colors.getColor( j ) );
					maker.fillRect( chartStartX + startX,
							 		 chartStartY-hundredPercent,
									 rowHeight,
									 hundredPercent );

					maker.setColor( Color.black );
					maker.drawRect( chartStartX + startX,
							 		 chartStartY-hundredPercent,
									 rowHeight,
									 hundredPercent );

					// overbooked part in red
					if ( percent > 120 ) {
						maker.setColor( Color.black );
						maker.drawRect( chartStartX + startX,
								 		 chartStartY-width,
										 rowHeight,
										 width-hundredPercent );

						maker.setColor( Color.red );
						maker.fillRect( chartStartX + startX + 1,
								 		 chartStartY-width,
										 rowHeight-1,
										 width-hundredPercent ); // border inside
					} else {
						// For a value between 100 and 120 the red box runs from the bar top down
						// to the 100 line; 110 with width 300 gives height 275 and 25 red pixels.
						maker.setColor( Color.black );
						maker.drawRect( chartStartX + startX,
								 		 chartStartY-height,
										 rowHeight,
										 height-hundredPercent );

						maker.setColor( Color.red );
						maker.fillRect( chartStartX + startX + 1,
									    chartStartY-height + 1,
									    rowHeight-1,
										height-hundredPercent-1 ); // border inside
					}
				} else {
					// Values up to 100 get a plain colour bar with a black outline.
					maker.setColor( colors.getColor( j ) );
					maker.fillRect( chartStartX + startX,
							 		 chartStartY-height,
									 rowHeight,
									 height );

					maker.setColor( Color.black );
					maker.drawRect( chartStartX + startX,
							 		 chartStartY-height,
									 rowHeight,
									 height );
				}
			}
		}

		// draw employee legend, two text lines per employee
		for ( int i=1; i<=employees; i++ ) {
			// Legend lines sit two text lines apart below the Begin and End labels, each with a
			// square in the same NiceColors index as that employee's bars.
			int y = chartStartY+3*textHeight+2*i*textHeight;

			maker.setColor( Color.black );

            String text = sheet.get(0,i).getString();

			maker.drawString( text,
			                  2*textHeight,
			                  y );

			maker.setColor( colors.getColor( i ) );
			maker.fillRect( textHeight,
					 	    y-textHeight,
							textHeight,
							textHeight );
		}

		try {
			maker.save();
		}
		catch ( IOException ex ) {
			this.application.log( ex );
		}

		// Switches back so later calls on the sheet work on the main worksheet.
		sheet.selectWorksheet("default");
		return new File( filename );
	}

	private FontMetrics createFontForHeight( int fontHeight ) {
		// The font name comes from the DefaultGraphicsFont system property, or Dialog when it is
		// unset.
		String fontName =System.getProperty( "DefaultGraphicsFont" );

		if ( fontName == null ) {
			fontName = "Dialog";
		}

		Font font = new Font( fontName,
						  Font.PLAIN,
						  fontHeight );
		int size = fontHeight;

		// shrink the font until it fits into the given height
		while ( size > 0 ) {
			// Tries sizes from fontHeight down to 1, returning the first whose metrics height
			// fits; null when none does.
			FontMetrics fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics( font );
			if ( fontMetrics.getHeight() <= fontHeight ) {
				return fontMetrics;
			}

			size--;
			font = new Font( font.getName(),
						 Font.PLAIN,
						 size );
		}

		return null;
	}

    /**
     * Register chart.
     */
    @Override
    public void registerChart() {
		// The same class is registered under both chart categories with the same action name.
		ChartRegistry.registerChart( "CapacityChart",
                                     "PerformInfoCapacityChartProject",
                                     this.getClass() );
		ChartRegistry.registerChart( "EmployeeChart",
                                     "PerformInfoCapacityChartProject",
                                     this.getClass() );
    }

    /**
     * Data for each project-employee pair
     */
    private class ProjectEmployeeData {
    	private Document project;
    	private Document employee;
    	/**
    	 * One value per period in the result's period order, already scaled and divided by the
    	 * employee's maximum capacity; the array is stored as passed.
    	 */
    	private double[] projectCapacities;

    	private ProjectEmployeeData( Document project,
    			Document employee, double[] array ) {

    		this.project = project;
    		this.employee = employee;
    		this.projectCapacities = array;
    	}

    	private Document getProject() {
    		return this.project;
    	}

    	private Document getEmployee() {
    		return this.employee;
    	}

    	private double[] getCapacities() {
    		return this.projectCapacities;
    	}
    }
}
