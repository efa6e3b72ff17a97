package de.norvovex.charts.capacityCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DescriptiveSorting;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.calendar.Calendar;
import de.norvovex.charts.AbstractProjectileChart;
import de.norvovex.pmkernel.CapacityDisplayMode;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.CapacityChart;
import de.norvovex.project.PeriodicEmployeeCapacity;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.ProjectileImpl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Capacity Chart.
 */
public class UnitPeriodicCapacityChart extends AbstractProjectileChart {

	/** Colors */
	private static final String COLOR_HEADER = "#99ccff";

	private static final String COLOR_EMPLOYEE = "#ccffcc";

	private static final String COLOR_TOTAL = "#ffff99";

	private static final String COLOR_OVER = "#ff0000";

	private static final String COLOR_BLACK = "#000000";

	private static final String COLOR_GREY = "#cccccc";

	/** Precision */
	private static final String PRECISION = "2";

	/** Specifies, whether the top project is used for project grouping */
	private boolean useTopProject = true;

	/** Start column */
	private int startX;

	/** Cache for top projects */
	private Hashtable topProjectCache;

	/** Relevant project activities */
	private ValueList relevantProjectActivities;


	/**
	 * Constructor
	 */
	public UnitPeriodicCapacityChart() {
		super();
	}


	/**
	 * Constructor
	 * @param application Application
	 */
	public UnitPeriodicCapacityChart( final Application application ) {
		super( application, "UnitPeriodicCapacityChart" );
	}


	/**
	 * Add columns to the spread sheet
	 */
	protected void addColumns() {
		// startX is reset on every evaluate run. After the two label columns it is 2, so period p
		// is written to column p + 2.
		startX = 0;
		addColumn( "default", startX++, "CostCenter", new TemplateBasedValueFormat() );
		addColumn( "default", startX++, "TopProject", new TemplateBasedValueFormat() );
	}


	/**
	 * Perform evaluation and store result in this chart
	 *
	 * @param parameters Parameters
	 * @param result Empty ChartResult object
	 *
	 * @return boolean True, if evaluation successful
	 */
	public boolean evaluate( final Document parameters, final ChartResult result ) {

		ComputationCache computationCache = ComputationCache.getInstance( application );

		addColumns();

		// Get input data
		ValueList inputData = parameters.collectionValue( "Inputdata" );

		// Create chache for top projects
		topProjectCache = new Hashtable();

		// Determine relevant project activities. 
		relevantProjectActivities = null;
		if ( parameters.hasValue( "RelevantProjectActivities" ) ) {
			relevantProjectActivities = parameters.collectionValue( "RelevantProjectActivities" );
		}
		if ( ( relevantProjectActivities == null ) || ( relevantProjectActivities.size() == 0 ) ) {
			relevantProjectActivities = new ValueListImpl( application );
			ProjectWorkflowConfig projectWorkflowConfig =
					application.getComponentOfType( ProjectWorkflowConfig.class );
			// Add passive, design and active states to relevant states
			Collection col = projectWorkflowConfig.getPassiveStates();
			Collection designCol = projectWorkflowConfig.getDesignStates();
			Collection col2 = projectWorkflowConfig.getActiveStates();
			
			Iterator i = col.iterator();
			while ( i.hasNext() ) {
				relevantProjectActivities.add( (Value) i.next() );
			}
			i = designCol.iterator();
			while ( i.hasNext() ) {
				relevantProjectActivities.add( (Value) i.next() );
			}

			i = col2.iterator();
			while ( i.hasNext() ) {
				relevantProjectActivities.add( (Value) i.next() );
			}
		}

		Boolean external = null;
		if ( parameters.hasValue( "External" ) ) {
			ValueList v = parameters.collectionValue( "External" );
			boolean requireExternal = v.contains( new Value( "1" ) );
			boolean requireInternal = v.contains( new Value( "0" ) );
			// The flag is set only when exactly one of "1" and "0" is selected. If both or neither
			// is selected, external stays null.
			if ( requireExternal ^ requireInternal ) {
				// If XOR condition is met (not both true or both false) then set value
				external = new Boolean( requireExternal );
			}
		}

		// Compute employees
		ValueList employees = null;
		if ( inputData != null ) {
			for ( int i = 0; i < inputData.size(); i++ ) {
				Value value = inputData.get( i );
				// Only input values of type 8 are inspected, and documentLinkValue() is called on
				// them. Among those, only links of document type "Employee" are kept.
				if ( value.getType() == 8 ) {
					if ( value.documentLinkValue().getType().equals( "Employee" ) ) {
						if ( employees == null ) {
							employees = new ValueListImpl( application );
							// The sorting is set when the list is created, before any employee is
							// added.
							employees.sort( application.getDescriptiveSorting() );
						}
						employees.add( value, (byte) 1 );
					}
				}
			}
		}

		// Add all employees
		ValueList costCenters = parameters.collectionValue( "CostCenter" );
		// Employees of the selected cost centers are added to any employees given directly as
		// input data. The list is created here if the input gave none.
		if ( costCenters.size() > 0 ) {
			if ( employees == null ) {
				employees = new ValueListImpl( application );
				employees.sort( application.getDescriptiveSorting() );
			}

			int max = costCenters.size();
			QueryExpression[] expCC = new QueryExpression[max];
			for ( int i = 0; i < max; i++ ) {
				// One equality expression is built per selected cost center, and all of them are
				// combined into one query.
				expCC[i] = Query.exp( "CostCenter", "=", costCenters.get( i ) );
			}

			Query q = Query.create( false, "Employee" );
			q.add( new QueryExpression( false, expCC ) );
			employees.addAll( application.performQuery( q ).getCollection() );
		}

		// No input of employees ?
		if ( employees == null ) {
			// Include all employees
			Query q = new Query();
			q.setDocumentType( "Employee" );
			q.setSorting( new DescriptiveSorting( application ) );
			employees = application.performQuery( q ).getCollection();
		}

		// Set border
		SpreadSheet s = spreadSheet;
		s.setWorksheetProperty( "BORDER", "1" );

		// Get parameters
		boolean topProjectsOnly = false;
		if ( parameters.hasValue( "TopProjectsOnly" ) ) {
			topProjectsOnly = parameters.booleanValue( "TopProjectsOnly" );
		}
		boolean useProjectProbability = false;
		if ( parameters.hasValue( "UseProjectProbability" ) ) {
			useProjectProbability = parameters.booleanValue( "UseProjectProbability" );
		}

		ValueList units = null;

		DateTime start = parameters.dateTimeValue( "Start" );
		DateTime end = parameters.dateTimeValue( "End" );
		String period = parameters.stringValue( "Period" );
		if ( period == null ) {
			// Choose default period
			period = "Weekly";
		}
		int periodConstant = CapacityChart.periodString2Constant( period );
		int periodFactor = CapacityChart.periodString2Factor( period );
		Vector<TimePeriod> periodIntervals =
				ProjectileImpl.createPeriodIntervals( start, end, periodConstant, periodFactor );

		// Set column headers
		Cell cell = new Cell( application.getCaption( "Document", "Employee" ) );
		cell.setProperty( "FONT.STYLE", "BOLD" );
		s.set( 0, 1, cell );

		// Set period headers
		Cell temp = null;
		for ( int p = 0; p < periodIntervals.size(); p++ ) {
			TimePeriod tp = periodIntervals.get( p );
			DateTime tps = tp.getStart();
			DateTime tpe = tp.getEnd();

			// Add number of working days
			temp = new Cell( getWorkDays( tps, tpe ) );
			temp.setProperty( "BGCOLOR", COLOR_HEADER );
			s.set( p + startX, 0, temp );

			String columnName = CapacityChart.getPeriodStatement( period, tps, tpe );
			// Add period name
			temp = new Cell( columnName );
			temp.setProperty( "BGCOLOR", COLOR_HEADER );
			s.set( p + startX, 1, temp );

			String year = "" + tps.get( java.util.Calendar.YEAR );

			// Add year
			temp = new Cell( year );
			temp.setProperty( "BGCOLOR", COLOR_HEADER );
			s.set( p + startX, 2, temp );
		}

		// Get employee data
		SortedMap sortEmployeeMap = new TreeMap();

		for ( int i = 0; i < employees.size(); i++ ) {
			DocumentLink employeeLink = employees.get( i ).documentLinkValue();

			try {
				// Note: we use no access control here.
				employeeLink.setAccessControl( false );
				// Access control is turned off so that every listed employee is loaded regardless
				// of the current user's rights.
				Document employee = application.getDocument( employeeLink );

				if ( employee != null ) {
					// Compute employees name
					String empName = employee.stringValue( "Name" );

					// Employees without a cost center are left out of the chart entirely. The key
					// is (cost center, name), so a later employee with the same cost center and
					// name replaces the earlier map entry.
					if ( !employee.getValue( "CostCenter" ).isNull() ) {
						// Costcenter is used as first sorting criteria
						String costCenter = employee.stringValue( "CostCenter" );
						SimpleCompoundComparable scc = new SimpleCompoundComparable( costCenter, empName );
						// The TreeMap keeps employees grouped by cost center and ordered by name
						// within it. The unit-change checks below depend on this order.
						sortEmployeeMap.put( scc, employee );
					}
				}
			} catch (Exception ex ) {
				application.log( ex );
			}
		}
		String previousUnitName = null;
		Map<String,Double[]> freeCapacities = new HashMap<String, Double[]>();

		for ( Iterator iter = sortEmployeeMap.keySet().iterator(); iter.hasNext(); ) {
			SimpleCompoundComparable scc = (SimpleCompoundComparable) iter.next();

			String costCenter = (String) scc.get( 0 );
			String currentUnit = null;
			// currentUnit is non-null only for the first employee of each cost center. That is how
			// evaluate() writes the unit header once per unit.
			if ( previousUnitName == null ) {
				//There is no previous employee
				previousUnitName = costCenter;
				currentUnit = costCenter;
			} else {
				// There has been a previous employee
				if ( !previousUnitName.equals( costCenter ) ) {
					// Ok, a new unit is started here
					previousUnitName = costCenter;
					currentUnit = costCenter;
				}
			}

			Document employee = (Document) sortEmployeeMap.get( scc );

			// Evaluate employee data
			evaluate( employee, s, start, end, period, topProjectsOnly, units, currentUnit, computationCache,
					useProjectProbability, freeCapacities, external );
			if ( currentUnit != null && !employee.booleanValue( "Active" ) ) {
				// The unit header was not written, so the next employee starts the unit
				previousUnitName = null;
			}
		}

		// Display cumulated free capacity
		int max = periodIntervals.size(); // Periodenanzahl
		// Temp unit sum
		double[] unitFreeCapa = new double[max];

		// Compute row number
		int row = s.getMaxY() + 2;

		cell = new Cell( application.getCaption( "Chart", "Free capacities" ) );
		cell.setProperty( "FONT.STYLE", "BOLD" );
		s.set( 0, row, cell );

		// In this step, just set the table headers
		for ( int p = 0; p < max; p++ ) {
			TimePeriod tp = periodIntervals.get( p );
			DateTime tps = tp.getStart();
			DateTime tpe = tp.getEnd();

			// Add number of working days
			temp = new Cell( getWorkDays( tps, tpe ) );
			temp.setProperty( "BGCOLOR", COLOR_HEADER );
			s.set( p + startX, row, temp );

			String columnName = CapacityChart.getPeriodStatement( period, tps, tpe );
			// Add period name
			temp = new Cell( columnName );
			temp.setProperty( "BGCOLOR", COLOR_HEADER );
			s.set( p + startX, row + 1, temp );

			String year = "" + tps.get( java.util.Calendar.YEAR );

			// Add year
			temp = new Cell( year );
			temp.setProperty( "BGCOLOR", COLOR_HEADER );
			s.set( p + startX, row + 2, temp );
		}

		// Unit and employee rows of the free-capacity section start directly below its three
		// header rows.
		row = s.getMaxY() + 1;
		previousUnitName = null;

		// In this step, traverse over units
		for ( Iterator iter = sortEmployeeMap.keySet().iterator(); iter.hasNext(); ) {
			SimpleCompoundComparable scc = (SimpleCompoundComparable) iter.next();

			String unitName = (String) scc.get( 0 );
			if ( previousUnitName == null ) {
				previousUnitName = unitName;
			}

			// Data for previous unit
			if ( !previousUnitName.equals( unitName ) ) {

				temp = new Cell( previousUnitName );
				temp.setProperty( "FONT.STYLE", "BOLD" );
				s.set( 0, row, temp );

				for ( int sumIndex = 0; sumIndex < max; sumIndex++ ) {
					// Get cell double factor
					double factor = unitFreeCapa[sumIndex];

					// Round factor with 2 Digits after decimal point
					factor = Value.round( factor, new Value( PRECISION ).intValue() );

					unitFreeCapa[sumIndex] += factor;

					temp = new Cell( factor );
					temp.setProperty( "PRECISION", PRECISION );
					temp.setProperty( "FONT.STYLE", "BOLD" );
					temp.setProperty( "FONT.COLOR", COLOR_BLACK );

					// Set grey or red cell background
					if ( factor < 0 ) {
						// Color is red, negative sum of capacities
						temp.setProperty( "BGCOLOR", COLOR_OVER );
					} else {
						// Color is grey, positive sum of capacities
						temp.setProperty( "BGCOLOR", COLOR_GREY );
					}

					// Add data to spread sheet
					s.set( sumIndex + startX, row, temp );
				}
				// Adding 2 leaves an empty row after each unit total.
				row += 2;
				previousUnitName = unitName;
				unitFreeCapa = new double[max];
			}

			Document employee = (Document) sortEmployeeMap.get( scc );

			String employeeName = employee.stringValue( "Name" );

			// Compute employee name 
			if ( employee.hasValue( "ShortName" ) ) {
				if ( !employee.getValue( "ShortName" ).isNull() ) {
					employeeName = employeeName + " (" + employee.stringValue( "ShortName" ) + ")";
				}
			}

			cell = new Cell( employeeName );
			cell.setProperty( "BGCOLOR", COLOR_EMPLOYEE );
			setFieldValue( "CostCenter", row, cell );

			// Get the free Capacities
			String empKey = employee.stringValue( "Employee" );
			// Employees that evaluate() returned early for have no entry in the map. Their row
			// shows only the name, with no values, and adds nothing to the unit sum.
			if ( freeCapacities.containsKey( empKey ) ) {
				Double[] freeCapa = freeCapacities.get( empKey );
				int m = freeCapa.length;

				for ( int sumIndex = 0; sumIndex < m; sumIndex++ ) {
					// Get cell double factor
					double factor = freeCapa[sumIndex].doubleValue();

					// Round factor with 2 Digits after decimal point
					factor = Value.round( factor, new Value( PRECISION ).intValue() );

					// Each unit sum is built from the per-employee values after they have been
					// rounded.
					unitFreeCapa[sumIndex] += factor;

					temp = new Cell( factor );
					temp.setProperty( "PRECISION", PRECISION );
					temp.setProperty( "FONT.COLOR", COLOR_BLACK );

					// Set red cell background for negative values
					if ( factor < 0 ) {
						// Color is red, negative sum of capacities
						temp.setProperty( "BGCOLOR", COLOR_OVER );
					}

					// Add data to spread sheet
					s.set( sumIndex + startX, row, temp );
				}
			}
			row++;
		}

		// The last unit is never followed by a cost-center change, so its total is written here.
		// This step is skipped when no employee had a cost center.
		if ( previousUnitName != null ) {
			// Data for previous unit

			temp = new Cell( previousUnitName );
			temp.setProperty( "FONT.STYLE", "BOLD" );
			s.set( 0, row, temp );

			for ( int sumIndex = 0; sumIndex < max; sumIndex++ ) {
				// Get cell double factor
				double factor = unitFreeCapa[sumIndex];

				// Round factor with 2 Digits after decimal point
				factor = Value.round( factor, new Value( PRECISION ).intValue() );

				unitFreeCapa[sumIndex] += factor;

				temp = new Cell( factor );
				temp.setProperty( "PRECISION", PRECISION );
				temp.setProperty( "FONT.STYLE", "BOLD" );
				temp.setProperty( "FONT.COLOR", COLOR_BLACK );

				// Set grey or red cell background
				if ( factor < 0 ) {
					// Color is red, negative sum of capacities
					temp.setProperty( "BGCOLOR", COLOR_OVER );
				} else {
					// Color is grey, positive sum of capacities
					temp.setProperty( "BGCOLOR", COLOR_GREY );
				}

				// Add data to spread sheet
				s.set( sumIndex + startX, row, temp );
			}
			row++;
		}

		// Final steps
		finish( s );

		return true;
	}


	/**
	 * If configured this way, determines the top project of a given project.
	 *
	 * @param projectLink DocumentLink
	 */
	protected DocumentLink getTopProject( final DocumentLink projectLink ) {

		// The cache lives for one evaluate run. Each project's parent chain is walked at most once
		// per run.
		if ( useTopProject ) {
			// Get cached result of this method
			DocumentLink topProjectLink = (DocumentLink) topProjectCache.get( projectLink );

			if ( topProjectLink != null ) {
				// No computation required
				return topProjectLink;
			}

			// Compute top project
			topProjectLink = new DocumentLink( projectLink );
			Document topProject = null;

			while ( topProjectLink != null ) {
				// We want the top project, not the superproject of this particular user
				topProjectLink.setAccessControl( false );

				try {
					topProject = application.getDocument( topProjectLink );
					topProjectLink = topProject.documentLinkValue( "ParentProject" );
				} catch (Exception ex ) {
					application.handleException( ex );
					break;
				}
			}

			if ( topProject != null ) {
				// At this point topProjectLink is null, because the loop ran to the end or broke
				// off. It is rebuilt from the last loaded document, which is the root of the
				// chain.
				topProjectLink = new DocumentLink( topProject );
			}

			// Cache computed result
			topProjectCache.put( projectLink, topProjectLink );

			return topProjectLink;
		} else {
			// Project link shall not be used
			return null;
		}
	}


	/**
	 * @param employee Employee
	 * @param sheet SpreadSheet to fill
	 * @param begin DateTime
	 * @param end DateTime
	 * @param period String
	 * @param topProjectsOnly boolean
	 * @param units ValueList
	 * @param unitName Unit name
	 * @param computationCache Computation cache object
	 */
	protected void evaluate( final Document employee, final SpreadSheet sheet, final DateTime begin,
			final DateTime end, final String period, final boolean topProjectsOnly, final ValueList units,
			final String unitName, final ComputationCache computationCache, final boolean useProjectProbability,
			final Map<String, Double[]> freeCapacities, final Boolean external ) {
		if ( units != null ) {
			if ( employee.collectionValue( "Unit" ) == null || !employee.collectionValue( "Unit" ).containsAny(units) ) {
				return;
			}
		}

		if ( employee == null ) {
			return;
		}

		if ( !employee.booleanValue( "Active" ) ) {
			return;
		}

		// The row is taken after getMaxY() + 1 and then incremented once more, which leaves one
		// empty row above each employee block.
		int row = sheet.getMaxY() + 1;

		// Periode
		int periodConstant = CapacityChart.periodString2Constant( period );
		int periodFactor = CapacityChart.periodString2Factor( period );

		// Employee capacity
		PeriodicEmployeeCapacity result = null;
		PeriodicEmployeeCapacity capacity = null;
		boolean z = false;
		try {
			result =
					new PeriodicEmployeeCapacity( employee, begin, end, periodConstant, periodFactor,
							relevantProjectActivities, computationCache, useProjectProbability, external );
			capacity = result;
			// z is true when sub-projects should be listed as well, that is, when topProjectsOnly
			// is off.
			z = !topProjectsOnly;

		} catch (DataNotFoundException ex ) {
			// A missing employee document produces no rows and no free-capacity entry.
			application.handleException( ex );
			// Employee was deleted, ignore him
			return;
		}

		// Get all projects
		ValueList projects = capacity.getProjects( z );

		// Projects are listed in descriptive order under the employee.
		projects.sort( application.getDescriptiveSorting() );
		row++;

		// The unit header is written only for the first employee of each cost center.
		if ( unitName != null ) {
			// Set unit name
			Cell cell = new Cell( unitName );
			cell.setProperty( "FONT.STYLE", "BOLD" );
			cell.setProperty( "BGCOLOR", COLOR_EMPLOYEE );
			setFieldValue( "CostCenter", row, cell );

			// Inkrement row for employee
			row++;
		}

		// Compute employee name 
		String employeeName = employee.stringValue( "Name" );
		if ( employee.hasValue( "ShortName" ) ) {
			if ( !employee.getValue( "ShortName" ).isNull() ) {
				employeeName = employeeName + " (" + employee.stringValue( "ShortName" ) + ")";
			}
		}

		// Set employee name
		Cell cell = new Cell( employeeName );
		cell.setProperty( "FONT.STYLE", "BOLD" );
		cell.setProperty( "BGCOLOR", COLOR_EMPLOYEE );
		setFieldValue( "CostCenter", row, cell );

		cell = new Cell( application.getCaption( "Chart", "Project work time" ) );
		setFieldValue( "TopProject", row, cell );

		// Get employee capacity for this period
		double[] allCapacities = result.getAvailableCapacity( CapacityDisplayMode.PERSON_DAYS );

		int max = allCapacities.length; // Periodenanzahl
		Double[] freeCapa = new Double[max];
		double[] periodSums = new double[max];
		// MaxCapability is read as a percentage of the available capacity.
		int maxCapa = employee.intValue( "MaxCapability" );

		for ( int sumIndex = 0; sumIndex < max; sumIndex++ ) {
			// Get cell double factor
			double factor = allCapacities[sumIndex] * ( maxCapa / 100.0 );
			// Round factor with 2 Digits after decimal point
			factor = Value.round( factor, new Value( PRECISION ).intValue() );

			// periodSums starts as the scaled availability. The total utilization is subtracted
			// from it below, which leaves the free capacity per period.
			periodSums[sumIndex] += factor;

			// Cell object
			Cell temp = new Cell( factor );
			temp.setProperty( "PRECISION", PRECISION );
			temp.setProperty( "BGCOLOR", COLOR_EMPLOYEE );
			temp.setProperty( "FONT.STYLE", "BOLD" );
			// add value to table at (sumIndex,row)
			sheet.set( sumIndex + startX, row, temp );
		}

		row++;

		// The total-utilization row is remembered so that its cells can be turned red once the
		// free capacity is known.
		int utilRow = row;

		// Show total
		double[] sumCapacities = result.getTotalCapacity( CapacityDisplayMode.PERSON_DAYS );

		for ( int sumIndex = 0; sumIndex < sumCapacities.length; sumIndex++ ) {
			if ( sumIndex == 0 ) {
				setFieldValue( "TopProject", row, application.getCaption( "Chart", "Total utilization" ) );
			}

			// Get cell double factor
			double factor = sumCapacities[sumIndex];
			// For example, 4.0 available minus 3.5 utilized gives 0.5 free. 4.0 minus 4.5 gives
			// −0.5, and that cell is then marked red.
			periodSums[sumIndex] -= factor;

			// Cell object
			Cell temp = new Cell( factor );
			temp.setProperty( "PRECISION", PRECISION );
			temp.setProperty( "BGCOLOR", COLOR_TOTAL );
			// add value to table at (sumIndex,row)
			sheet.set( sumIndex + startX, row, temp );
		}

		row++;

		// Display absences
		double[] absenceCapacities = result.getAbsenceCapacity( CapacityDisplayMode.PERSON_DAYS );

		// Check whether absences are used at all
		boolean absenceFound = false;

		// The absence row is shown only if at least one period has a nonzero absence.
		for ( int capaIndex = 0; capaIndex < absenceCapacities.length; capaIndex++ ) {
			// Get cell double factor
			double factor = absenceCapacities[capaIndex];

			if ( factor != 0.0 ) {
				absenceFound = true;
			}
		}

		// Display only if absences have been found
		if ( absenceFound ) {
			for ( int sumIndex = 0; sumIndex < absenceCapacities.length; sumIndex++ ) {
				if ( sumIndex == 0 ) {
					setFieldValue( "TopProject", row, application.getCaption( "Chart", "Absences" ) );
				}

				// Get cell double factor
				double factor = absenceCapacities[sumIndex];

				// Cell object
				Cell temp = new Cell( factor );
				temp.setProperty( "PRECISION", PRECISION );
				// add value to table at (sumIndex,row)
				sheet.set( sumIndex + startX, row, temp );
			}

			row++;
		}

		ProjectWorkflowConfig projectWorkflowConfig =
				application.getComponentOfType( ProjectWorkflowConfig.class );

		// Projects whose "Active" state is null or one of the closed states get no row.
		Collection closedStates = projectWorkflowConfig.getClosedStates();

		// Iterate all projects
		for ( int projectIndex = 0; projectIndex < projects.size(); projectIndex++ ) {
			// Get project
			DocumentLink projectLink = projects.get( projectIndex ).documentLinkValue();

			// Note: No need to evaluate authorities
			projectLink.setAccessControl( false );
			Document projectDoc = null;

			try {
				// A project that cannot be loaded is logged and skipped. The employee's other
				// projects are still shown.
				projectDoc = application.getDocument( projectLink );
			} catch (AccessException ex ) {
				application.handleException( ex );
			} catch (DataNotFoundException ex ) {
				application.handleException( ex );
			}

			if ( projectDoc != null ) {
				if ( !projectDoc.getValue( "Active" ).isNull() ) {
					Value active = projectDoc.getValue( "Active" );
					if ( !closedStates.contains( active ) ) {

						// Add project data and get the next row
						row = addProjectData( result, projectLink, topProjectsOnly, row, sheet, period );

					}
				}
			}
		}

		for ( int sumIndex = 0; sumIndex < max; sumIndex++ ) {
			// Get cell double factor
			double cellSum = periodSums[sumIndex];

			// Round factor with 2 Digits after decimal point
			cellSum = Value.round( cellSum, new Value( PRECISION ).intValue() );

			// The rounded free capacity per period is stored for the free-capacity section in the
			// caller.
			freeCapa[sumIndex] = new Double( cellSum );

			// Consider negative parts
			if ( cellSum < 0 ) {
				// Set color for negative values
				Cell c = sheet.get( sumIndex + startX, utilRow );
				c.setProperty( "BGCOLOR", COLOR_OVER );
			}
		}
		// Add vertical spacing
		row++;
		row += 2;

		// The key must match the key looked up in the free-capacity section, which is
		// employee.stringValue("Employee").
		freeCapacities.put( employee.stringValue( "Employee" ), freeCapa );
	}


	/**
	 * Add project data per project
	 *
	 * @param result PeriodicEmployeeCapacity
	 * @param projectLink DocumentLink
	 * @param topProjectsOnly boolean
	 * @param row int
	 * @param period String
	 * @param sheet SpreadSheet
	 * @return int
	 */
	private int addProjectData( final PeriodicEmployeeCapacity result, final DocumentLink projectLink,
			final boolean topProjectsOnly, int row, final SpreadSheet sheet, final String period ) {
		// Get the time line for the project
		double[] projectCapacities = result.getCapacity( projectLink, topProjectsOnly, CapacityDisplayMode.PERSON_DAYS );

		// Check, whether any data has been found at all
		boolean capacityUsed = false;

		// A project whose capacity is 0.0 in every period produces no row.
		for ( int capaIndex = 0; capaIndex < projectCapacities.length; capaIndex++ ) {
			double factor = projectCapacities[capaIndex];
			if ( factor != 0.0 ) {
				capacityUsed = true;
			}
		}

		// Display will be only done, if data found
		if ( !capacityUsed ) {
			return row;
		}

		for ( int capaIndex = 0; capaIndex < projectCapacities.length; capaIndex++ ) {
			// The top project is served from the per-run cache after the first lookup.
			DocumentLink topProjectLink = getTopProject( projectLink );

			if ( projectLink == null ) {
				setFieldValue( "Project", row, application.getCaption( "Chart", "N/A" ) );
				setFieldValue( "TopProject", row, application.getCaption( "Chart", "N/A" ) );
			} else {
				setFieldValue( "Project", row, application.getCaption( projectLink, false ) );
				setFieldValue( "TopProject", row, application.getCaption( topProjectLink, false ) );
			}

			double factor = projectCapacities[capaIndex];

			Cell temp = new Cell( factor );
			temp.setProperty( "PRECISION", PRECISION );
			// All periods of one project are written into the same row, one column per period.
			sheet.set( capaIndex + startX, row, temp );
		}
		row++;
		return row;
	}


	/**
	 * Sort jobs of an employee.
	 *
	 * @param jobs CollectionDocument
	 *
	 * @return Hashtable
	 */
	protected Hashtable sort( final CollectionDocument jobs ) {
		// The jobs are grouped into one collection per value of the job's "Employee" field.
		Hashtable sorted = new Hashtable();

		// Iterate jobs
		for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {

			// Get job document link
			DocumentLink jobLink = jobs.getDocumentLink( i );
			Document job = null;

			try {
				job = application.getDocument( jobLink );
			} catch (AccessException e ) {
				// Skip jobs without access
				continue;
			} catch (DatastoreException e ) {
				application.handleException( e );
				continue;
			}

			String employee = job.stringValue( "Employee" );

			// Get existing employee job collection
			CollectionDocument employeeJob = (CollectionDocument) sorted.get( employee );

			if ( employeeJob == null ) {
				// Create an employee job collection
				employeeJob = new CollectionDocument( application, "" );
				sorted.put( employee, employeeJob );
			}

			// Add job to job collection
			employeeJob.addDocument( job, (byte) 1 );
		}

		return sorted;
	}


	/**
	 * Post processing of a spread sheet.
	 *
	 * @param spreadSheet Spread sheet to update
	 */
	public void finish( final SpreadSheet spreadSheet ) {
		// Generate column headers
		generateColumnHeaders();
	}


	/**
	 * Formats the chart result to a DocumentWriter.
	 *
	 * @param output Writer
	 */
	public void format( final DocumentWriter output ) {
		String titleString = getTitle();
		Text title = new Text( titleString );
		title.setBold( true );

		output.add( title );

		// Empty line
		output.add( new DocumentWriter.Space() );

		ChartUtils.addWorksheet( this, output, "", "default" );
		ChartUtils.addDefaultParameterInfo( this, output );
	}


	/**
	 * Returns working days
	 * @param dts start date
	 * @param dte end date
	 *
	 * @return workdays
	 */
	private double getWorkDays( final DateTime dts, final DateTime dte ) {
		// Stays 0.0 when there is no configuration or no calendar for the branch.
		double wds = 0.0;

		// Get an input document
		ConfigDocument configDoc = projectile.getConfig();

		final byte NO_HOLIDAY = 0;
		final byte HALF_HOLIDAY = 1;

		if ( configDoc != null ) {
			String branch = configDoc.getFiliale();
			Calendar calendar = projectile.getCalendar( branch );

			if ( calendar != null ) {
				DateTime rangeDate = new DateTime( dts );

				// Both the start and the end day are counted. For example, Monday to Friday with
				// one half holiday gives 4.5.
				while ( rangeDate.compareTo( dte ) <= 0 ) {
					byte mode = calendar.isWorkingDay( application, new PureDate( rangeDate ) );

					// Any mode other than these two adds nothing for that day.
					if ( mode == NO_HOLIDAY ) {
						wds++;
					} else if ( mode == HALF_HOLIDAY ) {
						wds += 0.5;
					}

					// Advance by one day
					rangeDate.add( java.util.Calendar.DAY_OF_MONTH, 1 );
				}
			}
		}

		return wds;
	}


	/**
	 * Registers the chart class.
	 */
	@Override
	public void registerChart() {
		// This registers the chart under "CapacityChart" with the action name
		// "PerformUnitPeriodicCapacityChart".
		ChartRegistry.registerChart( "CapacityChart", "PerformUnitPeriodicCapacityChart", this.getClass() );
	}
}
