/*
 * Builds a spreadsheet chart of team capacity per unit and period, splitting booked project days
 * into active and passive utilization by the project's workflow state, and can draw stacked bar
 * images from the result. The main evaluate resolves the units and writes the period header cells.
 * For each unit it then calls the per-employee evaluate for the unit's abstract employee, for the
 * abstract employees of sub units and for each team member; that call passes every non-closed
 * project to addProjectData. These calls share state through per-unit period arrays keyed by unit
 * display name: addProjectData adds booked days to the unit's active and passive arrays,
 * non-abstract employees add their available capacity to the unit's plan array, and the unit loop
 * divides the first by the second. Besides the "default" worksheet, ImageData-A/B/C worksheets
 * hold copies of values for createImages, which format calls and which reads the parameters stored
 * by evaluate.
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
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DescriptiveSorting;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.gui.cgi.html.Image;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.AbstractProjectileChart;
import de.norvovex.modules.teamAssignment.TeamAssignmentUtils;
import de.norvovex.pmkernel.CapacityDisplayMode;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.CapacityChart;
import de.norvovex.project.PeriodicEmployeeCapacity;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.ProjectileImpl;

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
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * The one-argument constructor leaves groupedLayout and showOccupationDetails false, giving one
 * row pair per unit and per employee. The named constructor turns both on, giving occupation rows
 * per unit and no employee rows.
 */
public class PeriodicTeamCapacity extends AbstractProjectileChart
{

	// fixed monthly plan hours per employee
	private final Double FIX_PLAN = 140d;

	/**
	 * The *_TOP colors mark unit summary cells and the lighter ones mark employee and abstract
	 * employee cells. createImages turns the BGCOLOR property back into a java.awt.Color with
	 * Color.decode, so these values must stay in a form that method accepts.
	 */
	private static final String COLOR_ACTIVE_TOP = "#00b0f0";
	private static final String COLOR_ACTIVE = "#c6d9f1";
	private static final String COLOR_PASSIVE_TOP = "#953735";
	private static final String COLOR_PASSIVE = "#e6b9b8";

	/**
	 * Set as the PRECISION property only on employee utilization cells; unit rows carry no
	 * precision property.
	 */
	private static final String PRECISION = "2";

	/**
	 * Column of the first period. addColumns puts the Unit label in column 0 and leaves this at 1,
	 * so period p is in column p + 1 on the default sheet, the same column the image sheets use.
	 */
	private int startX;

	/**
	 * Workflow states whose project activity PeriodicEmployeeCapacity counts. When the parameter
	 * is absent or empty, it becomes all passive states followed by all active states.
	 */
	private ValueList relevantProjectActivities;

	/**
	 * Loaded from ProjectWorkflowConfig at the start of evaluate and used by the other methods to
	 * classify a project's "Active" value. Any state that is neither closed nor in activeStates is
	 * handled as passive.
	 */
	Collection passiveStates;

	Collection activeStates;

	Collection closedStates;

	/**
	 * Per-unit arrays of booked person days, one entry per period, keyed by display name, so two
	 * units with the same display name share one set of arrays. addProjectData adds to them during
	 * member evaluation, and the unit loop reads them only after all members are done.
	 */
	private Map<String, double[]> unitActiveUtilizations =
		new HashMap<String, double[]>();

	private Map<String, double[]> unitPassiveUtilizations =
		new HashMap<String, double[]>();

	// planned working time of the unit's team members
	private Map<String, double[]> unitPlanTimes =
		new HashMap<String, double[]>();

	// if set to true then no separate rows are written for the single staff members
	boolean groupedLayout = false;

	/**
	 * When true, each unit gets a pair of rows per occupation, and the unit ratio is split by each
	 * occupation's share of booked job days.
	 */
	boolean showOccupationDetails = false;

	boolean addSumLines = false;

	/**
	 * Period totals across units; they are only accumulated in the occupation-details branch.
	 */
	double[] sumPlannedTime;

	double[] sumActiveUtil;

	double[] sumPassiveUtil;

	/**
	 * Kept from evaluate so that createImages and format can read size, image and display
	 * settings. Both therefore need evaluate to have run first.
	 */
	private Document parameters;

	public PeriodicTeamCapacity()
	{
		super();
	}

	public PeriodicTeamCapacity( Application application )
	{
		super( application, "PeriodicTeamCapacity" );
	}

	/**
	 * Grouped and occupation-detail layout: employees get neither rows nor image sheets, but the
	 * unit image sheet is still filled.
	 */
	public PeriodicTeamCapacity( Application application, String name )
	{
		super( application, name );
		groupedLayout = true;
		showOccupationDetails = true;
	}

	/**
	 * startX is reset on every call, so repeated evaluate runs don't keep shifting the period
	 * columns to the right.
	 */
	protected void addColumns()
	{
		startX = 0;
		addColumn( "default", startX++, "Unit", new TemplateBasedValueFormat() );
	}

	/**
	 * Fills the default sheet row by row, using sheet.getMaxY() + 1 as the next free row, so every
	 * row position depends on what was written before it. Always returns true. A failure inside
	 * one unit is logged, and that unit's remaining output is left out.
	 */
	public boolean evaluate( Document parameters, ChartResult result )
	{
		// Stored before anything else because createImages and format read it later.
		this.parameters = parameters;

		ComputationCache computationCache = ComputationCache.getInstance( application );

		addColumns();

		ValueList inputData = parameters.collectionValue( "Inputdata" );

		ProjectWorkflowConfig projectWorkflowConfig =
			application.getComponentOfType( ProjectWorkflowConfig.class );
		passiveStates = projectWorkflowConfig.getPassiveStates();
		activeStates = projectWorkflowConfig.getActiveStates();
		closedStates = projectWorkflowConfig.getClosedStates();

		if ( parameters.hasValue( "RelevantProjectActivities" ) )
			relevantProjectActivities =
				parameters.collectionValue( "RelevantProjectActivities" );

		// Fallback when no activities are given: passive states first, then active states.
		if ( relevantProjectActivities == null || relevantProjectActivities.size() == 0 )
		{
			relevantProjectActivities = new ValueListImpl( application );
			Iterator iterator = passiveStates.iterator();
			while ( iterator.hasNext() )
			{
				relevantProjectActivities.add( (Value)iterator.next() );
			}
			iterator = activeStates.iterator();
			while ( iterator.hasNext() )
			{
				relevantProjectActivities.add( (Value)iterator.next() );
			}
		}

		ValueList units = null;
		// Only input entries whose value type code is 8 and whose link points at a Unit document
		// are kept; all others are ignored. The list is created lazily, so units stays null when
		// nothing matches, and the query below then runs.
		if ( inputData != null )
		{
			for ( int i = 0; i < inputData.size(); i++ )
			{
				Value value = inputData.get( i );

				if ( value.getType() == 8
					&& value.documentLinkValue().getType().equals( "Unit" ) )
				{
					if ( units == null )
					{
						units = new ValueListImpl( application );
						units.sort( application.getDescriptiveSorting() );
					}
					units.add( value, (byte)1 );
				}
			}
		}

		// With no unit selected, every Unit document with a non-empty TeamEmployee link is queried
		// and sorted descriptively.
		if ( units == null )
		{
			Query query = new Query();
			query.setDocumentType( "Unit" );
			query.add( "TeamEmployee", "!=", new Value( Value.TYPE_DOCUMENT_LINK ) );
			query.setSorting( new DescriptiveSorting( application ) );
			units = application.performQuery( query ).getCollection();
		}
		else
			units.sort( application.getDescriptiveSorting() );

		// team members mapped to their unit
		Map<DocumentLink, Document> employeeUnitMap = new HashMap<DocumentLink, Document>();

		SpreadSheet sheet = spreadSheet;
		sheet.setWorksheetProperty( "BORDER", "1" );

		boolean topProjectsOnly = false;
		if ( parameters.hasValue( "TopProjectsOnly" ) )
		{
			topProjectsOnly =
				parameters.booleanValue( "TopProjectsOnly" );
		}

		// Always true here; it is passed through to PeriodicEmployeeCapacity.
		boolean useProjectProbability = true;

		DateTime start = parameters.dateTimeValue( "Start" );
		DateTime end = parameters.dateTimeValue( "End" );

		String period = parameters.stringValue( "Period" );
		if ( period == null )
			period = "Monthly";

		int periodConstant = CapacityChart.periodString2Constant( period );
		int periodFactor = CapacityChart.periodString2Factor( period );

		Vector<TimePeriod> periodIntervals =
			ProjectileImpl.createPeriodIntervals( start, end, periodConstant, periodFactor );
		// maxColumns sizes every per-unit and total array. Capacity arrays returned per employee
		// are indexed into these arrays, so they must not have more entries than there are period
		// intervals.
		int maxColumns = periodIntervals.size();

		// sums for overall utilization
		sumPlannedTime = new double[maxColumns];
		sumActiveUtil = new double[maxColumns];
		sumPassiveUtil = new double[maxColumns];

		// initialize first row with the column titles
		for ( int p = 0; p < maxColumns; p++ )
		{
			TimePeriod tp = periodIntervals.get( p );
			DateTime tps = tp.getStart();
			DateTime tpe = tp.getEnd();

			String columnName = CapacityChart.getPeriodStatement( period, tps, tpe );
			Cell temp = new Cell( columnName );
			sheet.set( p + startX, 0, temp );
		}

		// if weekly planning multiply the fix plan with 0,25
		double periodMultiply = 1;
		// Converts the monthly FIX_PLAN to the chosen period: Weekly 0.25, Quartal 3, Halfyearly
		// 6, Yearly 12. Monthly and any other period string keep 1.
		if ( period.equals( "Weekly" ) )
		{
			periodMultiply = 0.25d;
		}
		else if ( period.equals( "Quartal" ) )
		{
			periodMultiply = 3;
		}
		else if ( period.equals( "Halfyearly" ) )
		{
			periodMultiply = 6;
		}
		else if ( period.equals( "Yearly" ) )
		{
			periodMultiply = 12;
		}

		for ( int u = 0; u < units.size(); u++ )
		{
			try
			{
				DocumentLink unitLink = units.get( u ).documentLinkValue();
				// Access control is turned off on the link before loading, so the unit is read no
				// matter what the current user is allowed to see.
				unitLink.setAccessControl( false );
				Document unitDoc = application.getDocument( unitLink );

				if ( unitDoc == null )
				{
					continue;
				}

				// A unit without a TeamEmployee link is skipped, even when it was picked
				// explicitly in the input.
				if ( unitDoc.getValue( "TeamEmployee" ).isNull() )
					continue;

				int row = sheet.getMaxY() + 1;

				String unitName = unitDoc.getDisplayName();

				// Arrays are created only the first time a display name is seen; later units with
				// the same name keep adding to the same arrays.
				if ( !unitActiveUtilizations.containsKey( unitName ) )
				{
					double[] activeUtilizations = new double[maxColumns];
					unitActiveUtilizations.put( unitName, activeUtilizations );
				}

				if ( !unitPassiveUtilizations.containsKey( unitName ) )
				{
					double[] passiveUtilizations = new double[maxColumns];
					unitPassiveUtilizations.put( unitName, passiveUtilizations );
				}

				if ( !unitPlanTimes.containsKey( unitName ) )
				{
					double[] plannedTimes = new double[maxColumns];
					unitPlanTimes.put( unitName, plannedTimes );
				}

				// Writes a blank spacer row before every unit except the first in the list, even
				// when the units before it were skipped.
				if ( u > 0 )
				{
					Cell c = new Cell( "  " );
					setFieldValue( "Unit", row, c );
					row++;
				}

				// prepare a sheet for the diagrammer data
				String sheetName = "ImageData-A-" + unitName;
				int imageLineIndex = 0;
				sheet.selectWorksheet( sheetName );
				// First column titles for column headers
				// with space in top left corner
				for ( int p = 0; p < maxColumns; p++ )
				{
					TimePeriod tp = periodIntervals.get( p );
					DateTime tps = tp.getStart();
					DateTime tpe = tp.getEnd();

					String columnName = CapacityChart.getPeriodStatement( period, tps, tpe );
					sheet.set( p + 1, imageLineIndex, new Cell( columnName ) );
				}
				imageLineIndex++;

				int actRowUnit = 0;
				int passRowUnit = 0;
				int actRowAbs = 0;
				int passRowAbs = 0;
				// Default layout: label rows for the unit's active and passive ratios, then
				// actRowAbs and passRowAbs are reserved but left empty. The abstract employee's
				// evaluate starts at getMaxY() + 1, so its rows are expected to fall on these two
				// reserved rows, which the !groupedLayout pass later rewrites.
				if ( !showOccupationDetails )
				{
					// switch to the default sheet to write to
					sheet.selectWorksheet( "default" );

					actRowUnit = row;
					String unitNameActive =
						unitName + " (" + application.getCaption( "Chart", "Utilization active" ) + ")";
					Cell c = new Cell( unitNameActive );
					c.setProperty( "FONT.STYLE", "BOLD" );
					setFieldValue( "Unit", row, c );
					row++;

					sheet.selectWorksheet( sheetName );
					sheet.set( 0, imageLineIndex, new Cell( unitNameActive ) );

					// back to the default sheet again
					sheet.selectWorksheet( "default" );
					imageLineIndex++;
					
					passRowUnit = row;
					String unitNamePassive =
						unitName + " (" + application.getCaption( "Chart", "Utilization passive" ) + ")";
					c = new Cell( unitNamePassive );
					c.setProperty( "FONT.STYLE", "BOLD" );
					setFieldValue( "Unit", row, c );
					row++;

					sheet.selectWorksheet( sheetName );
					sheet.set( 0, imageLineIndex, new Cell( unitNamePassive ) );

					sheet.selectWorksheet( "default" );

					actRowAbs = row;
					row++;
					passRowAbs = row;
					row++;
				}

				// Map with keys of occupations (Berater oder Admin ...) and sums of planned hours
				SortedMap<String, Double> unitOccupationSumsActive =
					new TreeMap<String, Double>();
				// Both maps end up with the same key set, because evaluate adds a zero entry to
				// the other map whenever it adds a key. The TreeMap order then places active and
				// passive rows for the same occupation side by side.
				SortedMap<String, Double> unitOccupationSumsPassive =
					new TreeMap<String, Double>();

				// abstract staff member directly assigned to the unit
				Document abstractEmployee = unitDoc.followLink( "TeamEmployee", false );
				String abstractSheet = "";
				if ( abstractEmployee != null )
					abstractSheet =
						evaluate( abstractEmployee, sheet, start, end, period, unitName, topProjectsOnly,
							computationCache, useProjectProbability, true, false, maxColumns, periodIntervals ,
								unitOccupationSumsActive , unitOccupationSumsPassive );

				// abstract staff members assigned to a sub unit as team members
				CollectionDocument abstractEmployeesFromSubUnits =
					TeamAssignmentUtils.getAbstractEmployeesFromSubUnits( unitDoc, application );
				for ( Document abstractEmployeeSub : abstractEmployeesFromSubUnits )
				{
					evaluate( abstractEmployeeSub, sheet, start, end, period, unitName, topProjectsOnly,
						computationCache, useProjectProbability, true, true, maxColumns, periodIntervals ,
						unitOccupationSumsActive , unitOccupationSumsPassive  );
				}

				// staff members
				// evaluate all the members assigned to the team
				CollectionDocument team = TeamAssignmentUtils.getTeamEmployees( unitDoc, application );
				// Stays 1, so every planTimeUnit[p] / teamMemberSize below equals the unit's
				// summed plan time.
				int teamMemberSize = 1 ;

				for ( int t = 0; t < team.getDocumentCount(); t++ )
				{
					Document teamMember = team.getDocument( t );
					DocumentLink teamLink = teamMember.createDocumentLink();
					employeeUnitMap.put( teamLink, unitDoc );

					// fixed plan time, scaled by the period and the member's max capability
					double maxCapa = teamMember.doubleValue( "MaxCapability" ) * 0.01;
					
					String empKey = teamMember.stringValue( "Employee" );
					application.currentTransaction().put( "FixedEstimatedTime_" + empKey,
							Double.valueOf( FIX_PLAN * periodMultiply * maxCapa ) );

					evaluate( teamMember, sheet, start, end, period, unitName, topProjectsOnly,
						computationCache, useProjectProbability, false, false, maxColumns, periodIntervals ,
							unitOccupationSumsActive , unitOccupationSumsPassive );
				}

				// Writes one active and one passive label row per occupation, alternating. Active
				// rows sit at actRowUnit, +2, +4 and passive rows at passRowUnit = actRowUnit + 1,
				// +2, +4. The placeholder key "" gives a label with only the unit name.
				if ( showOccupationDetails )
				{
					int occIndex = 0;
					Iterator iter = unitOccupationSumsActive.keySet().iterator();
					while ( iter.hasNext() )
					{
						String occupation = (String)iter.next();
						// two rows are needed: for active and passive capacities (works)
						sheet.selectWorksheet( "default" );

						if ( occIndex == 0 )
							actRowUnit = row;
						String unitNameActive =
							unitName + " " + occupation + " ("
								+ application.getCaption( "Chart", "Utilization active" ) + ")";
						Cell c = new Cell( unitNameActive );
						c.setProperty( "FONT.STYLE", "BOLD" );
						setFieldValue( "Unit", row, c );
						row++;

						sheet.selectWorksheet( sheetName );
						sheet.set( 0, imageLineIndex, new Cell( unitNameActive ) );

						sheet.selectWorksheet( "default" );
						
						if ( occIndex == 0 )
						{
							passRowUnit = row;
							imageLineIndex++;
						}
						String unitNamePassive =
							unitName + " " + occupation + " ("
								+ application.getCaption( "Chart", "Utilization passive" ) + ")";
						c = new Cell( unitNamePassive );
						c.setProperty( "FONT.STYLE", "BOLD" );
						setFieldValue( "Unit", row, c );
						row++;

						sheet.selectWorksheet( sheetName );
						sheet.set( 0, imageLineIndex, new Cell( unitNamePassive ) );

						sheet.selectWorksheet( "default" );
						occIndex++;
					}
				}

				// By now these hold the sums from every abstract and regular member of this unit.
				double[] activeUtil = unitActiveUtilizations.get( unitName );
				double[] passiveUtil = unitPassiveUtilizations.get( unitName );
				double[] planTimeUnit = unitPlanTimes.get( unitName );

				// fill defaultSheet with summed active work included in the unit's staff members
				if ( !showOccupationDetails )
				{
					// Unit ratio is booked days divided by summed plan days: 30 active days
					// against 40 planned gives 0.75. A zero plan leaves 0. Copies go to rows 1
					// (active) and 2 (passive) of the unit image sheet.
					for ( int p = 0; p < maxColumns; p++ )
					{
						double utilActive = activeUtil[p];
						double planSum = planTimeUnit[p] / teamMemberSize;
						double util = 0.0d;
						if ( planSum != 0d )
						{
							util = utilActive / planSum;
						}

						Cell temp = new Cell( util );
						temp.setProperty( "BGCOLOR", COLOR_ACTIVE_TOP );
						sheet.set( p + startX, actRowUnit, temp );

						// das gleiche nochmal für das Diagrammauswertungsblatt
						sheet.selectWorksheet( sheetName );
						sheet.set( p + 1, 1, new Cell( temp ) );
						sheet.selectWorksheet( "default" );
					}

					for ( int p = 0; p < maxColumns; p++ )
					{
						double utilPassive = passiveUtil[p];
						double planSum = planTimeUnit[p] / teamMemberSize;
						double util = 0.0d;
						if ( planSum != 0d )
						{
							util = utilPassive / planSum;
						}

						Cell temp = new Cell( util );
						temp.setProperty( "BGCOLOR", COLOR_PASSIVE_TOP );
						sheet.set( p + startX, passRowUnit, temp );

						// das gleiche nochmal für das Diagrammauswertungsblatt
						sheet.selectWorksheet( sheetName );
						sheet.set( p + 1, 2, new Cell( temp ) );
						sheet.selectWorksheet( "default" );
					}
				}
				else
				{
					// Each occupation's share of all booked active or passive job days, summed
					// over the whole range, scales the unit's ratio for every period. Example:
					// Berater 30 and Admin 10 days give shares 0.75 and 0.25, so a unit ratio of
					// 0.8 shows as 0.6 and 0.2. The image sheet gets the unsplit ratio.
					int occIndex = 0;
					double occSumActive = 0;
					Iterator iter = unitOccupationSumsActive.keySet().iterator();
					while ( iter.hasNext() )
					{
						String occupation = (String)iter.next();
						occSumActive += unitOccupationSumsActive.get( occupation ).doubleValue();
					}

					double occSumPassive = 0;
					iter = unitOccupationSumsPassive.keySet().iterator();
					while ( iter.hasNext() )
					{
						String occupation = (String)iter.next();
						occSumPassive += unitOccupationSumsPassive.get( occupation ).doubleValue();
					}

					iter = unitOccupationSumsActive.keySet().iterator();
					while ( iter.hasNext() )
					{
						// full factor, in ratio of all capacity
						String occupation = (String)iter.next();
						double occUtil = unitOccupationSumsActive.get( occupation ).doubleValue();

						// When no job days were summed, every share is 0 and the occupation rows
						// show 0 even if the unit ratio is not.
						double occPart = 0d;
						if ( occSumActive != 0d )
						{
							occPart = occUtil / occSumActive;
						}

						for ( int p = 0; p < maxColumns; p++ )
						{
							double utilActive = activeUtil[p];
							double planSum = planTimeUnit[p] / teamMemberSize;
							double util = 0.0d;
							if ( planSum != 0d )
							{
								util = utilActive / planSum;
							}

							Cell temp = new Cell( util * occPart );
							temp.setProperty( "BGCOLOR", COLOR_ACTIVE_TOP );

							sheet.set( p + startX, actRowUnit + occIndex, temp );
							sheet.selectWorksheet( sheetName );

							Cell utilCell = new Cell( util );
							utilCell.setProperty( "BGCOLOR", COLOR_ACTIVE_TOP );

							// das gleiche, als ganz normales relatives Ergebnis in momentanen DIagrammsheet eintragen
							sheet.set( p + 1, 1, new Cell( utilCell ) );

							sheet.selectWorksheet( "default" );
						}

						// two rows per occupation
						occIndex += 2;
					}

					// Passive values use the same offsets from passRowUnit, which is one row below
					// actRowUnit.
					occIndex = 0;
					iter = unitOccupationSumsPassive.keySet().iterator();
					while ( iter.hasNext() )
					{
						String occupation = (String)iter.next();
						double occUtil = unitOccupationSumsPassive.get( occupation ).doubleValue();

						double occPart = 0d;
						if ( occSumPassive != 0d )
						{
							occPart = occUtil / occSumPassive;
						}

						for ( int p = 0; p < maxColumns; p++ )
						{
							double utilPassive = passiveUtil[p];
							double planSum = planTimeUnit[p] / teamMemberSize;
							double util = 0.0d;
							if ( planSum != 0d )
							{
								util = utilPassive / planSum;
							}

							Cell temp = new Cell( util * occPart );
							temp.setProperty( "BGCOLOR", COLOR_PASSIVE_TOP );
							sheet.set( p + startX, passRowUnit + occIndex, temp );

							// jetzt nochmal für die Abteilung das einfache Ergebnis holen
							sheet.selectWorksheet( sheetName );

							Cell utilCell = new Cell( util );
							utilCell.setProperty( "BGCOLOR", COLOR_PASSIVE_TOP );
							sheet.set( p + 1, 2, new Cell( utilCell ) );

							sheet.selectWorksheet( "default" );
						}

						occIndex += 2;
					}

					for ( int p = 0; p < maxColumns; p++ )
					{
						sumPlannedTime[p] += planTimeUnit[p];
						sumActiveUtil[p] += activeUtil[p];
						sumPassiveUtil[p] += passiveUtil[p];
					}
				}

				// Reads the abstract employee's raw person days from the reserved rows, divides
				// them by the unit's plan and writes the ratio back. Example: 10 booked days
				// against 40 planned gives 0.25. The ratio is also copied to rows 1 and 2 of the
				// abstract employee's image sheet. This pass needs all team members evaluated
				// first, because their plan times are still being added while the abstract
				// employee is evaluated.
				if ( !groupedLayout )
				{
					for ( int p = 0; p < maxColumns; p++ )
					{
						double actTime = sheet.get( p + startX, actRowAbs ).getNumber();
						double planSum = planTimeUnit[p] / teamMemberSize;
						double util = 0d;
						if ( planSum != 0d )
						{
							util = actTime / planSum;
						}

						Cell temp = new Cell( util );
						temp.setProperty( "BGCOLOR", COLOR_ACTIVE );
						sheet.set( p + startX, actRowAbs, temp );

						sheet.selectWorksheet( abstractSheet );
						sheet.set( p + 1, 1, new Cell( temp ) );
						sheet.selectWorksheet( "default" );
					}

					for ( int p = 0; p < maxColumns; p++ )
					{
						double passTime = sheet.get( p + startX, passRowAbs ).getNumber();
						double planSum = planTimeUnit[p] / teamMemberSize;
						double util = 0d;
						if ( planSum != 0d )
						{
							util = passTime / planSum;
						}

						Cell temp = new Cell( util );
						temp.setProperty( "BGCOLOR", COLOR_PASSIVE );
						sheet.set( p + startX, passRowAbs, temp );

						sheet.selectWorksheet( abstractSheet );
						sheet.set( p + 1, 2, new Cell( temp ) );
						sheet.selectWorksheet( "default" );
					}
				}
			}
			catch ( Exception ex )
			{
				application.log( ex );
			}
		}

		// Column headers are generated only after every row exists.
		finish( sheet );

		application.currentTransaction().remove( "FixedEstimatedTime" );

		return true;
	}

	/**
	 * Returns the employee's image sheet name, or null for a null employee or when the capacity
	 * data cannot be loaded. Always adds booked days to the unit arrays through addProjectData. It
	 * writes rows and image data only when the layout is not grouped and skipDisplay is false.
	 */
	protected String evaluate( Document employee, SpreadSheet sheet, DateTime begin, DateTime end,
		String period, String unitName, boolean topProjectsOnly, ComputationCache computationCache,
		boolean useProjectProbability, boolean isAbstract, boolean skipDisplay, int maxColumns, Vector<TimePeriod> periodIntervals , SortedMap<String, Double> unitOccupationSumsActive, SortedMap<String, Double> unitOccupationSumsPassive )
	{
		if ( employee == null )
		{
			return null;
		}

		int periodConstant = CapacityChart.periodString2Constant( period );
		int periodFactor = CapacityChart.periodString2Factor( period );

		PeriodicEmployeeCapacity result = null;
		try
		{
			result =
				new PeriodicEmployeeCapacity( employee, begin, end, periodConstant, periodFactor,
					relevantProjectActivities, computationCache, useProjectProbability, false, true );

			/**
			 * Sum the job capacities per occupation
			 */
			if ( unitOccupationSumsActive != null && unitOccupationSumsPassive != null )
			{
				Hashtable<DocumentLink, double[]> capacities = result.getJobCapacities();
	
				Iterator<DocumentLink> iterator = capacities.keySet().iterator();
	
				while ( iterator.hasNext() )
				{
					DocumentLink jobLink = iterator.next();
					jobLink.setAccessControl( false );
					try
					{
						Document jobDoc = application.getDocument( jobLink );
						// A job counts only if it has an Occupation and a Project and the project
						// is not closed. All periods of its capacity are summed into one number,
						// so the occupation split covers the whole range rather than each period.
						if ( jobDoc != null && ! jobDoc.getValue ( "Occupation" ).isNull() && ! jobDoc.getValue ( "Project" ).isNull() )
						{
							Document projectDoc = jobDoc.followLink( "Project", false );
							if ( projectDoc != null )
							{
								Value projectStatus = projectDoc.getValue( "Active" );
								if ( !closedStates.contains( projectStatus ) )
								{
									boolean active = false;
									if ( activeStates.contains( projectDoc.getValue( "Active" ) ) )
									{
										active = true;
									}
	
									DocumentLink occupationLink = jobDoc.documentLinkValue ( "Occupation" );
									
									double[] capas = capacities.get( jobLink );
									double sum = 0;
									for ( int capaIndex = 0; capaIndex < capas.length; capaIndex++ )
									{
										sum += capas[capaIndex];
									}
	
									// Stays "" when the occupation key cannot be read. Entries
									// under "" are removed after each counted job, so they never
									// turn into rows once real occupations exist.
									String occupation = "";
									try
									{
										occupation = Links.getFirstKey( application, occupationLink );
									}
									catch ( DataNotFoundException ex )
									{
										application.log( ex );
									}
	
									/**
									 * Separate sums for active and passive times
									 */
									Double occSum = new Double( 0.d );
									// When a key is added to one map, the other map gets a zero
									// entry for it, so both maps list the same occupations in the
									// same order.
									if ( active )
									{
										if ( unitOccupationSumsActive.containsKey( occupation ) )
											occSum = unitOccupationSumsActive.get( occupation );
										
										if ( ! unitOccupationSumsPassive.containsKey( occupation ) )
											unitOccupationSumsPassive.put ( occupation, new Double ( 0.d ) );
										occSum = new Double ( occSum  .   doubleValue () +  sum );
										unitOccupationSumsActive.put( occupation, occSum );
									}
									else
									{
										if ( unitOccupationSumsPassive.containsKey( occupation ) )
											occSum = unitOccupationSumsPassive.get( occupation );
										
										if ( ! unitOccupationSumsActive.containsKey( occupation ) )
											unitOccupationSumsActive.put ( occupation , new Double ( 0.d ) );
										occSum = new Double ( occSum.doubleValue() + sum );
										unitOccupationSumsPassive.put( occupation, occSum );
									}
	
									if ( unitOccupationSumsActive.containsKey( "" ) )
									{
										unitOccupationSumsActive.remove( "" );
										unitOccupationSumsPassive.remove( "" );
									}
								}
							}
						}
					}
					catch ( Exception ex )
					{
						application.log( ex );
					}
				}
	
				// placeholder entry when no job capacities exist
				if ( capacities.size() == 0 && unitOccupationSumsActive.size() < 1 )
				{
					unitOccupationSumsActive.put( "", new Double( 0 ) );
					unitOccupationSumsPassive.put( "", new Double( 0 ) );
				}

			}
		}
		catch ( DataNotFoundException ex )
		{
			application.handleException( ex );
			return null;
		}

		// The argument is the inverse of topProjectsOnly; the list is sorted descriptively so rows
		// come out in a stable order.
		ValueList projects = result.getProjects( !topProjectsOnly );
		projects.sort( application.getDescriptiveSorting() );

		// Available person days per period. It is the divisor for regular employees and the plan
		// added to the unit.
		double[] allCapacities = result.getAvailableCapacity( CapacityDisplayMode.PERSON_DAYS );

		int max = allCapacities.length;
		double[] activeProjectSums = new double[max];
		double[] passiveProjectSums = new double[max];

		int row = sheet.getMaxY() + 1;

		String empName = employee.getDisplayName();
		// Prefers "Name, FirstName", then Name alone, and falls back to the display name.
		if ( !employee.getValue( "Name" ).isNull() )
		{
			empName = employee.stringValue( "Name" );
			if ( !employee.getValue( "FirstName" ).isNull() )
			{
				empName = empName + ", " + employee.stringValue( "FirstName" );
			}
		}

		// B for abstract employees, C for team members. createImages draws only A and B sheets, so
		// member sheets are filled but never drawn.
		String sortSuffix = "B";
		if ( !isAbstract )
		{
			sortSuffix = "C";
		}

		String sheetName = "ImageData-" + sortSuffix + "-" + empName;

		int imageLineIndex = 0;
		// First column titles for column headers
		// with space in top left corner
		if ( !groupedLayout && !skipDisplay )
		{
			sheet.selectWorksheet( sheetName );
			for ( int p = 0; p < maxColumns; p++ )
			{
				TimePeriod tp = periodIntervals.get( p );
				DateTime tps = tp.getStart();
				DateTime tpe = tp.getEnd();

				String columnName = CapacityChart.getPeriodStatement( period, tps, tpe );
				sheet.set( p + 1, imageLineIndex, new Cell( columnName ) );
			}
		}

		// Both stay at the first free row unless the row block below runs, and they are used only
		// when it does.
		int actRow = row;
		int passRow = row;
		sheet.selectWorksheet( "default" );
		if ( !groupedLayout && !skipDisplay )
		{
			// active line
			imageLineIndex++;
			actRow = row;
			String empNameActive = empName + " (" + application.getCaption( "Chart", "Utilization active" ) + ")";
			setFieldValue( "Unit", row, empNameActive );
			row++;

			sheet.selectWorksheet( sheetName );
			sheet.set( 0, imageLineIndex, new Cell( empNameActive ) );

			// passive line
			sheet.selectWorksheet( "default" );
			imageLineIndex++;
			passRow = row;
			String empNamePassive =
				empName + " (" + application.getCaption( "Chart", "Utilization passive" ) + ")";
			setFieldValue( "Unit", row, empNamePassive );
			row++;

			sheet.selectWorksheet( sheetName );
			sheet.set( 0, imageLineIndex, new Cell( empNamePassive ) );

			// again to the default sheet
			sheet.selectWorksheet( "default" );
			imageLineIndex++;
		}

		// A project is skipped if it cannot be read, has an empty Active state, or is closed;
		// lookup failures are handled and the loop goes on.
		for ( int projectIndex = 0; projectIndex < projects.size(); projectIndex++ )
		{
			DocumentLink projectLink = projects.get( projectIndex ).documentLinkValue();
			projectLink.setAccessControl( false );
			Document projectDoc = null;
			try
			{
				projectDoc = application.getDocument( projectLink );
			}
			catch ( AccessException ex )
			{
				application.handleException( ex );
			}
			catch ( DataNotFoundException ex )
			{
				application.handleException( ex );
			}

			// no active state: ignore
			if ( projectDoc != null && !projectDoc.getValue( "Active" ).isNull() )
			{
				Value active = projectDoc.getValue( "Active" );
				// ignore closed projects
				if ( !closedStates.contains( active ) )
					addProjectData( result, projectLink, topProjectsOnly, sheet, period, unitName,
						activeProjectSums, passiveProjectSums );
			}
		}

		// This is the same array object stored in the map, so the += below updates the unit's plan
		// in place.
		double[] unitPlannedTime = unitPlanTimes.get( unitName );

		// Abstract employees keep raw booked person days, which the unit loop later divides by the
		// unit plan. Regular employees are divided by their own capacity: 15 active days out of 20
		// available gives 0.75. Zero capacity leaves 0.
		for ( int sumIndex = 0; sumIndex < max; sumIndex++ )
		{
			double plan = allCapacities[sumIndex];
			double factorActive = activeProjectSums[sumIndex];
			double factorPassive = passiveProjectSums[sumIndex];

			double utilizationActive = 0.0d;
			double utilizationPassive = 0.d;
			if ( isAbstract )
			{
				utilizationActive = factorActive;
				utilizationPassive = factorPassive;
			}
			else
			{
				if ( plan != 0d )
				{
					utilizationActive = factorActive / plan;
					utilizationPassive = factorPassive / plan;
				}
			}

			if ( !isAbstract )
				unitPlannedTime[sumIndex] += plan;
			if ( !groupedLayout && !skipDisplay )
			{
				Cell temp = new Cell( utilizationActive );
				temp.setProperty( "PRECISION", PRECISION );
				temp.setProperty( "BGCOLOR", COLOR_ACTIVE );

				sheet.set( sumIndex + startX, actRow, temp );

				sheet.selectWorksheet( sheetName );
				sheet.set( sumIndex + 1, 1, new Cell( temp ) );
				sheet.selectWorksheet( "default" );

				Cell passiveCell = new Cell( utilizationPassive );
				passiveCell.setProperty( "PRECISION", PRECISION );
				passiveCell.setProperty( "BGCOLOR", COLOR_PASSIVE );

				sheet.set( sumIndex + startX, passRow, passiveCell );

				// enter sheet data for the diagram extraction
				sheet.selectWorksheet( sheetName );
				sheet.set( sumIndex + 1, 2, new Cell( passiveCell ) );
				sheet.selectWorksheet( "default" );
			}
		}
		if ( !isAbstract )
			unitPlanTimes.put( unitName, unitPlannedTime );

		return sheetName;
	}

	/**
	 * Adds one project's per-period person days to the unit arrays and to the caller's
	 * per-employee sums, choosing active or passive by the project's state. A project with no
	 * non-zero period adds nothing. If the project lookup throws, the error is logged and the
	 * project counts as passive.
	 */
	private void addProjectData( PeriodicEmployeeCapacity result, DocumentLink projectLink,
		boolean topProjectsOnly, SpreadSheet sheet, String period, String unitName,
		double[] activeProjectSums, double[] passiveProjectSums )
	{
		double[] projectCapacities =
			result.getCapacity( projectLink, topProjectsOnly, CapacityDisplayMode.PERSON_DAYS );

		boolean capacityUsed = false;
		int capaIndex = 0;
		for ( capaIndex = 0; capaIndex < projectCapacities.length; capaIndex++ )
		{
			double factor = projectCapacities[capaIndex];

			if ( factor != 0 )
				capacityUsed = true;
		}
		boolean active = false;

		try
		{
			projectLink.setAccessControl( false );
			Document project = application.getDocument( projectLink );
			if ( activeStates.contains( project.getValue( "Active" ) ) )
			{
				active = true;
			}
		}
		catch ( Exception ex )
		{
			application.log( ex );
		}

		if ( !capacityUsed )
			return;

		double[] passiveUtil = unitPassiveUtilizations.get( unitName );
		double[] activeUtil = unitActiveUtilizations.get( unitName );

		for ( capaIndex = 0; capaIndex < projectCapacities.length; capaIndex++ )
		{
			double factor = projectCapacities[capaIndex];

			// evaluate active vs. passive jobs factors
			if ( !active )
			{
				passiveUtil[capaIndex] += factor;
				passiveProjectSums[capaIndex] += factor;
			}
			else
			{
				activeUtil[capaIndex] += factor;
				activeProjectSums[capaIndex] += factor;
			}
		}

	}

	/**
	 * Only generates column headers; the sheet argument is not used.
	 */
	public void finish( SpreadSheet sheet )
	{
		generateColumnHeaders();

	}

	// creates one bar chart image per unit and abstract staff member sheet
	public List<File> createImages( String filename )
	{
		List<File> images = new ArrayList<File>();

		int height = parameters.intValue( "Height" ) / 2;
		int width = parameters.intValue( "Width" ) / 2;
		int rowHeight = 2 * parameters.intValue( "LineHeight" );
		int textHeight = parameters.intValue( "LineHeight" );

		SpreadSheet sheet = spreadSheet;
		int imageIndex = 0;

		// create a sorted set to be sure to process the sheets in order
		int max = sheet.getWorksheetCount();
		SortedSet<String> imageSheets = new TreeSet<String>();
		int maxSheetLength = 0;
		for ( int i = 0; i < max; i++ )
		{
			String sheetName = sheet.getWorksheetName( i );
			// only collect image relevant sheets
			if ( sheetName.startsWith( "ImageData-A" ) || sheetName.startsWith( "ImageData-B" ) )
			{
				imageSheets.add( sheetName );

				if ( maxSheetLength < sheetName.length() )
					maxSheetLength = sheetName.length();
			}
		}

		Iterator it = imageSheets.iterator();
		while ( it.hasNext() )
		{
			String sheetName = (String)it.next();

			if ( !sheetName.startsWith( "ImageData-" ) )
				continue;

			// now process the next sheet to get the image from

			sheet.selectWorksheet( sheetName );
			// The scale is 140% by default. The stacked total per period is tracked, and if it is
			// larger the scale becomes that total plus 20: rows of 0.9 and 0.6 stack to 150%,
			// giving 170.
			int scaleMax = 140;
			double maxPercent = 0d;
			int lines = sheet.getMaxY();
			int periods = sheet.getMaxX();
			for ( int i = 1; i <= periods; i++ )
			{
				double percent = 0d;
				for ( int j = 1; j <= lines; j++ )
				{
					Cell c = sheet.get( i, j );
					if ( c != null )
					{
						percent += c.getNumber() * 100d;

						if ( maxPercent < percent )
							maxPercent = percent;
					}
				}
			}

			if ( scaleMax < maxPercent )
			{
				scaleMax = new Value( maxPercent ).intValue() + 20;
			}

			// one color per data line
			Color[] colors = new Color[2];

			ImageMaker maker = new ImageMaker();

			if ( periods > 0 && lines > 0 )
			{

				// The clamps change the shared variables, so they also hold for every later sheet.
				if ( textHeight < 6 )
					textHeight = 6;
				if ( textHeight > 24 )
					textHeight = 24;
				if ( height < 200 )
					height = 200;
				if ( height > 1000 )
					height = 1000;
				if ( rowHeight < 6 )
					rowHeight = 6;
				if ( rowHeight > 24 )
					rowHeight = 24;

				// Each period gets lines + 1 slots of rowHeight, plus margins and 6 pixels per
				// name character. Example: 12 periods, 2 lines and rowHeight 24 give 864 before
				// margins. The width parameter sets the minimum.
				int maxX = periods * ( lines + 1 ) * rowHeight + 2 * rowHeight + 3 * textHeight + maxSheetLength * 6;
				if ( maxX < width )
					maxX = width;

				int maxY = height + 5 * textHeight + lines * 2 * textHeight; // x-Achsen-Info und untere und obere Sicherheitszone

				// ensure a unique image name
				int dot = filename.lastIndexOf( "." );
				String imageName = filename.substring( 0, dot );
				imageName += "-" + imageIndex;
				imageName += filename.substring( dot );

				maker.createImage( maxX, maxY, imageName );

				maker.setColor( Color.black );
				// get a font metrics object for the desired text height
				FontMetrics metrics = createFontForHeight( textHeight );
				// - if the height is available, 
				if ( metrics != null )
				{
					// set the font for the image
					maker.setFont( metrics.getFont() );
				}

				int chartStartX = (int)( 1.5 * textHeight );
				// chartStartY is the x-axis baseline; y grows downward, so bars are drawn upward
				// by subtracting from it.
				int chartStartY = textHeight + height;

				// calculating the scale for the cell data
				int scale = height * 100 / scaleMax;

				maker.setColor( Color.black );
				maker.fillRect( chartStartX, chartStartY, (int)( maxX - chartStartX - 1.5 * textHeight ), 1 ); // X-achse
				maker.fillRect( chartStartX, textHeight, 1, height ); // Y-achse

				maker.drawString( "t", maxX - textHeight, (int)( chartStartY + 0.5 * textHeight ) );

				// period labels along the x axis
				for ( int i = 1; i <= periods; i++ )
				{
					// each timeperiod is aligned in a line
					int startX = ( i - 1 ) * ( lines + 1 ) * rowHeight;

					// get the label for the timeperiod
					String period = sheet.get( i, 0 ).getString();
					maker.drawString( period, chartStartX + startX, chartStartY + textHeight );

				}

				// Scale, each 10%
				int sepMax = scaleMax / 10;
				for ( int i = 1; i < sepMax; i++ )
				{
					maker.fillRect( chartStartX - 5, chartStartY - scale * i / 10, 5, 1 ); // Y-Achse Unterteilung

				}
				// die 100%-Linie
				maker.fillRect( chartStartX, chartStartY - scale, (int)( maxX - chartStartX - 1.5 * textHeight ), 1 ); // X-achse

				for ( int i = sepMax; i > 0; i-- )
				{
					int subValue = new Value( scale * ( i / 10.d ) ).intValue();

					// label of the scale tick
					String scaleText = StringUtils.printPrecision( i / 10d, 1 );

					maker.drawString( scaleText + " ", 0, chartStartY - subValue + textHeight / 2 );
				}

				// Balkendarstellung der zeiterfassten Dienste
				for ( int i = 1; i <= periods; i++ )
				{
					// each element is stacked from the bottom of the chart
					chartStartY = textHeight + height;

					// next do for all lines
					for ( int j = 1; j <= lines; j++ )
					{
						int startX = ( i - 1 ) * ( lines + 1 ) * rowHeight;

						Cell c = sheet.get( i, j );
						if ( c != null )
						{
							double percent = c.getNumber() * 100d;
							int heightBar = 0;
							// Truncated to whole pixels, so very small values draw no visible
							// segment.
							heightBar = (int)( percent / scaleMax * height );

							// fetch the color of the single cell
							String cp = sheet.get( i, j ).getProperty( "BGCOLOR" );

							// Each cell's BGCOLOR hex string gives its fill. The color is kept for
							// the legend, so the last period drawn decides the legend color.
							Color color = Color.decode( cp );
							colors[j - 1] = color;
							maker.setColor( color );
							// draw cell as a filled rectangle
							maker.fillRect( chartStartX + startX, chartStartY - heightBar, rowHeight,
								heightBar );

							maker.setColor( Color.black );
							// enclose filled rectangle
							maker.drawRect( chartStartX + startX, chartStartY - heightBar, rowHeight,
								heightBar );

							chartStartY -= heightBar;
						}
					}
				}

				// Kasten mit Legendendarstellung der Eintragspositionen
				chartStartY = textHeight + height;
				for ( int i = 1; i <= lines; i++ )
				{
					int labelY = chartStartY + 3 * textHeight + i * 2 * textHeight;

					maker.setColor( Color.black );
					String text = " " + sheet.get( 0, i ).getString();
					maker.drawString( text, 2 * textHeight, labelY );

					maker.setColor( colors[i - 1] );

					maker.fillRect( textHeight, labelY - textHeight, textHeight, textHeight );
				}

				try
				{
					maker.save();
					imageIndex++;
				}
				catch ( IOException ex )
				{
					application.log( ex );
				}

				// The file is added to the list even when saving failed.
				images.add( new File( imageName ) );
			} // periods > 0 && lines > 0
		}

		// switch back to the default sheet
		sheet.selectWorksheet( "default" );
		return images;
	}

	// produces directly a font-based object which includes all the font info in order to display a
	// string with given height
	private FontMetrics createFontForHeight( int fontHeight )
	{
		// get default font, if none is provided
		String fontName = System.getProperty( "DefaultGraphicsFont" );
		if ( fontName == null )
		{
			fontName = "Dialog";
		}

		Font font = new Font( fontName, Font.PLAIN, fontHeight );
		int i = fontHeight;
		// any size less than 1 is not really useful for drawing
		while ( i > 0 )
		{
			// demand FontMetrics from the AWT state
			FontMetrics fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics( font );
			// return if the desired height is met, else test again
			if ( fontMetrics.getHeight() <= fontHeight )
			{
				return fontMetrics;
			}

			// try the next smaller size
			i--;
			font = new Font( font.getName(), Font.PLAIN, i );
		}

		return null;
	}

	public void format( DocumentWriter output )
	{
		// Falls back to HTML when Display is missing or is not a known format name.
		OutputFormat format = OutputFormat.HTML;
		String display = parameters.stringValue( "Display" );
		try
		{
			format = OutputFormat.forName( display );
		}
		catch ( Exception ex )
		{
			// ignore
		}

		String titleString = getTitle();

		Text title = new Text( titleString );
		title.setBold( true );

		output.add( title );

		output.add( new DocumentWriter.Space() );

		ChartUtils.addWorksheet( this, output, "", "default" );

		ChartUtils.addDefaultParameterInfo( this, output );

		// Images are built only when WithImage is present and true. PDF and RTF output get no HTML
		// line breaks between images.
		if ( parameters.hasValue( "WithImage" ) && parameters.booleanValue( "WithImage" ) )
		{

			String filename = ChartUtils.getDefaultImageFileName( application, chartParameters );
			List<File> images = createImages( filename );

			for ( File image : images )
			{
				addImage( image );

				output.add( new Image( image.getName() ) );

				if ( format != OutputFormat.PDF && format != OutputFormat.RTF )
					output.addFinalHTML( "<br><br><br>" );
			}
		}

	}

	/**
	 * Registers the chart in the capacity chart category.
	 */
	@Override
	public void registerChart()
	{
		// Registers this class under the CapacityChart category with the action name
		// PerformPeriodicTeamCapacity.
		ChartRegistry.registerChart( "CapacityChart",
			"PerformPeriodicTeamCapacity", this.getClass() );
	}
}
