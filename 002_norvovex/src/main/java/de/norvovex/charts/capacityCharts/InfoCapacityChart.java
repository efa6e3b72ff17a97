/*
 * Builds a capacity report that lists, for each employee and reporting period, the capacity booked
 * on each project, on work not tied to any project, on absences and in total, and can also draw a
 * bar image of the totals. evaluate(Document, ChartResult) stores the parameters and lays out the
 * label columns through addColumns. It then resolves the employee set and the relevant project
 * states and calls the per-employee evaluate for each employee. That method appends rows to the
 * "default" worksheet through addProjectData and copies the totals into the "ImageData" worksheet.
 * format and createImage read the stored parameters and the ImageData sheet, so they need evaluate
 * to have run first. The top-project cache, the first period column and the display mode are
 * instance state shared between these steps.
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
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Capacity chart per employee and project.
 * Values shown in percent, hours or person days.
 * 
 * Examples for configuration:
 * ShowTopProjectInChart
 * <Projectile>
 *         <ShowTopProjectInChart>1</ShowTopProjectInChart>
 *     </Projectile>
 */
@SuppressWarnings("all")
public class InfoCapacityChart extends AbstractProjectileChart {

	
	/**
	 * Set only by the application constructor; it adds the TopProject column and makes
	 * getTopProject resolve parents instead of returning null.
	 */
	boolean useTopProject;
	
	/**
	 * After addColumns this equals the number of label columns, 5 or 6 with the top project, and
	 * period values are written from this column index onward.
	 */
	int startX;
	
	/**
	 * Maps a project link to its resolved top-level project link; it is recreated at the start of
	 * each evaluate run.
	 */
	Hashtable topProjectCache;
	
	
	/**
	 * Kept from the last evaluate call; format and createImage read Start, End, Width, LineHeight
	 * and WithImage from it, so they must run after evaluate.
	 */
	Document parameters;

	/**
	 * Project states handed to PeriodicEmployeeCapacity; when the parameters give none, evaluate
	 * fills it from the workflow configuration.
	 */
	private ValueList relevantProjectActivities;
	
	// display mode for the capacity values
	CapacityDisplayMode capacityDisplayMode = CapacityDisplayMode.PERCENT; 

	
	
	/**
	 * Leaves the application and the top-project setting unset.
	 */
	public InfoCapacityChart() {
		
	}

	
	public InfoCapacityChart( Application application ) {
	
		super( application, "InfoCapacityChart" );
		
		// Top-project display is enabled only when the Projectile customization exists, holds
		// ShowTopProjectInChart and that value is true; in every other case useTopProject keeps
		// its default false.
		Projectile projectile = application.getComponentOfType( Projectile.class );
		Document config = projectile.getCustomization( "Projectile" );
		if ( config != null ) {
		    if ( config.hasValue( "ShowTopProjectInChart" ) ) {
		        if ( config.booleanValue( "ShowTopProjectInChart" ) )
		            useTopProject = true;
		    }
		    
		}
	}
	
	
	
	
	// see javadoc in AbstractProjectileChart
	protected void addColumns() {

		// top to down
		startX = 0;

		// Each call takes the current startX as its column index and then advances it, so the
		// order of these calls fixes the column order.
		addColumn( "default", startX++, "Employee",
				   new TemplateBasedValueFormat() );
		
		addColumn( "default", startX++, "Department",
				   new TemplateBasedValueFormat() );

		// The TopProject column exists only when the feature is enabled; the columns after it, and
		// startX, then shift one place to the right.
		if ( useTopProject ) {
		    addColumn( "default", startX++, "TopProject", new TemplateBasedValueFormat() );
		}        
		addColumn( "default", startX++, "Project", new TemplateBasedValueFormat() );
		addColumn( "default", startX++, "ProjectStatus", new TemplateBasedValueFormat() );
		addColumn( "default", startX++, "CategoryProject", new TemplateBasedValueFormat() );
		
	}
	
	
	
	
	/**
	 * Returns true once the employee loop finishes; the errors caught for a single employee only
	 * skip that employee's rows rather than end the run.
	 */
	public boolean evaluate( Document parameters, ChartResult result ) {
		
		this.parameters = parameters;
		
		ComputationCache computationCache = ComputationCache.getInstance( application );
		
		// let super class initialize column/row mapping
		addColumns();

		boolean success = false;
		
		// Input from selected Objects:
		ValueList collection = parameters.collectionValue( "Inputdata" );
		// Cleared per run, so cached parent lookups only reflect this evaluation.
		topProjectCache = new Hashtable();
		
		// with "relevantProjectActivities" one may restrict the states which are taken into account
		if ( parameters.hasValue( "RelevantProjectActivities" ) )
		    this.relevantProjectActivities = parameters.collectionValue( "RelevantProjectActivities" );
		
		// A missing or empty RelevantProjectActivities list means all passive, design and active
		// states are used; closed states are not added here.
		if ( this.relevantProjectActivities == null || this.relevantProjectActivities.size() == 0 ) {
		    
		    this.relevantProjectActivities = new ValueListImpl( application );
		    
		    ProjectWorkflowConfig projectWorkflowConfig = application.getComponentOfType( ProjectWorkflowConfig.class );
		    Collection<Value> passive = projectWorkflowConfig.getPassiveStates();
		    Collection<Value> design  = projectWorkflowConfig.getDesignStates();
		    Collection<Value> active  = projectWorkflowConfig.getActiveStates();
	        
		    
		    for ( Iterator<Value> iter = passive.iterator(); iter.hasNext(); )
		        this.relevantProjectActivities.add( iter.next() );
		    for ( Iterator<Value> iter = design.iterator(); iter.hasNext(); )
		        this.relevantProjectActivities.add( iter.next() );
		    for ( Iterator<Value> iter = active.iterator(); iter.hasNext(); )
		        this.relevantProjectActivities.add( iter.next() );
		}
		
		// find out if Inputdata contains employees
		ValueList employeeList = null;
		if ( collection != null ) {
			// Only values whose type code is 8 and whose link points to an Employee document are
			// collected; units are picked up by the second pass below.
			for ( int i = 0; i < collection.size(); i++ ) {

				Value value = collection.get( i );

				if ( value.getType() == 8 ) {

					if ( value.documentLinkValue().getType().equals( "Employee" ) ) {
						// The list is created lazily, so employeeList stays null when the input
						// holds no employee links, and the query below then selects all employees.
						if ( employeeList == null ) {
							employeeList = new ValueListImpl( application );
							// to get descriptively sorted employee list from start
							employeeList.sort( application.getDescriptiveSorting() );
						}
						employeeList.add( value, (byte) 1 );
					}

				}
			}
		}
		
		// No employees were selected, so every Employee document is loaded in descriptive order.
		if ( employeeList == null ) {

		    // Select all project relevant Employees:
			Query query = new Query();
			query.setDocumentType( "Employee" );
			query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
			query.setSorting(new DescriptiveSorting(application));

			employeeList = application.performQuery( query ).getCollection();

		}

		// Sorting here puts both the selected list and the queried list in the same descriptive
		// order, which becomes the order of the employee blocks in the sheet.
		employeeList.sort( application.getDescriptiveSorting() );

		SpreadSheet sheet = spreadSheet;
		sheet.setWorksheetProperty( "BORDER", "1" );
		boolean topProjectsOnly = false;
		// A missing parameter means false; the value is passed on to getProjects negated and to
		// getCapacity unchanged.
		if ( parameters.hasValue( "TopProjectsOnly" ) )
		    topProjectsOnly = parameters.booleanValue( "TopProjectsOnly" );

		boolean useProjectProbability = false;
		if ( parameters.hasValue( "UseProjectProbability" ) )
		    useProjectProbability = parameters.booleanValue( "UseProjectProbability" );
		
		ValueList units = null;
		// find out if Inputdata contains units
		if ( collection != null ) {
			// Unit links from the input become a filter: with at least one, an employee is shown
			// only if its Unit collection shares one of them; without any, units stays null and
			// nothing is filtered.
			for ( int i = 0; i < collection.size(); i++ ) {

				Value value = collection.get( i );

				if ( value.getType() == 8 ) {

					if ( value.documentLinkValue().getType().equals( "Unit" ) ) {
						if ( units == null )
						    units = new ValueListImpl( application );
						units.add( value, (byte) 1 );
					}
				}
			}
		}

		
		DateTime start = parameters.dateTimeValue( "Start" );
		DateTime end = parameters.dateTimeValue( "End" );
		
		// Each call appends rows below what is already in the sheet, so this loop order is the
		// block order.
		for ( int i = 0; i < employeeList.size(); i++ ) {
			DocumentLink employeeLink = employeeList.get( i ).documentLinkValue();
			evaluate( employeeLink, sheet, start, end, parameters.stringValue( "Period" ), topProjectsOnly, units, computationCache, useProjectProbability );
		}

		// finish only builds the column headers, after all rows exist.
		finish( sheet );

		success = true;

		return success;
	}
	
	
	
	
	
	/**
	 * Returns null when top projects are disabled; otherwise it follows ParentProject links upward
	 * with access control off and caches the highest project that could be read.
	 */
	protected DocumentLink getTopProject( DocumentLink project ) {
		
		
		if ( useTopProject ) {
		
			// A cache hit skips the walk; the key is the link passed in by the caller.
			DocumentLink parent = (DocumentLink)topProjectCache.get( project );
			if ( parent != null )
				return parent;
			
			parent = new DocumentLink( project );
	
			Document document = null;
			// Each pass loads the current link and moves to its ParentProject. For project C with
			// parent B and root A, it loads C, B and A, then parent becomes null and document is
			// A.
			while ( parent != null ) {
	
				parent.setAccessControl( false );
				
				try {
					
					document = application.getDocument( parent );
					parent = document.documentLinkValue( "ParentProject" );
					
				} catch ( Exception x ) {
				    
					// stop at the last readable project, so the report does not fail in case
					// the employee works for a project with only partial permission.
				    application.handleException( x );
					// After a failure, document holds the last project that loaded; if the very
					// first load fails, document stays null and the project's own link is cached
					// and returned.
					break;
					
				}
	
			}
		
			if ( document != null ) {
				parent = new DocumentLink( document );
			}
	
			topProjectCache.put( project, parent );
			
			return parent;
		}
		
		return null;
	}
	
	
	
	
	/**
	 * Appends one block for the employee: a row per listed project with non-zero capacity, a row
	 * for capacity without a project, an absence row when any absence exists and a grey total row.
	 * It also adds one row of totals to ImageData. It returns early, adding nothing, when the
	 * employee cannot be read, falls outside the unit filter, or is inactive while inactive
	 * employees are not configured to show.
	 */
	protected void evaluate( DocumentLink employeeLink, SpreadSheet sheet, DateTime begin, DateTime end, String period, boolean topProjectsOnly, ValueList units, ComputationCache computationCache, boolean useProjectProbability ) {

		Document employee = null;

		try {
			employee = application.getDocument( employeeLink );
		} catch ( AccessException e1 ) {

			// ignore missing permission
			return;
			
		} catch ( DatastoreException e ) {

			// Datastore errors are reported but, like missing permission, only skip this employee.
			application.handleException( e );
			return;
			
		}

		if ( units != null ) {

		    // An employee without any Unit entry is dropped whenever a unit filter is active.
		    if ( employee.collectionValue( "Unit" ) == null || !employee.collectionValue( "Unit" ).containsAny( units ) )
                return;
		}
		
		if ( employee == null )
			return;

		if ( !employee.booleanValue( "Active" ) ) {
			
		    // check if Inactive employees should be shown
			Document config = projectile.getCustomization( "Projectile" );
			// Inactive employees are shown only when the customization exists and
			// ShowInactiveEmployeesInCapacityCharts is present and true.
			if ( config == null || ( !config.hasValue( "ShowInactiveEmployeesInCapacityCharts" ) ) || ( !config.booleanValue( "ShowInactiveEmployeesInCapacityCharts" ) ) ) {
			    return;
			}
			
		}
		
		// start two rows below the last used row
		int row = sheet.getMaxY() + 2;

		// The period string yields both a period kind and a factor, which PeriodicEmployeeCapacity
		// uses to split begin..end into the period intervals.
		int periodConstant = CapacityChart.periodString2Constant( period );
		int periodFactor = CapacityChart.periodString2Factor( period );

		PeriodicEmployeeCapacity capacity = null;
		ValueList projects = null;
		
		try {

			// Capacity is computed once per employee and then queried for each project, the rest
			// without a project, the absences and the total.
			capacity = new PeriodicEmployeeCapacity( employee, begin, end, periodConstant, periodFactor, relevantProjectActivities, computationCache, useProjectProbability );
			
		} catch ( DataNotFoundException x ) {

			application.handleException( x );
			return;
			
		} 

		// The flag is inverted here: with TopProjectsOnly set, getProjects receives false.
		projects = capacity.getProjects( !topProjectsOnly );

		projects.sort( application.getDescriptiveSorting() );

		// add employee name
		Cell cell = new Cell( employee.getDisplayName( false ) );
		setFieldValue("Employee", row, cell);
		
		// get 1st unit for employee and display short name in employee cell
		ValueList entryForUnits = employee.collectionValue( "Unit" );
		if ( entryForUnits != null && entryForUnits.size() > 0 ) {
		    // Only the first unit of the employee is shown in the Department column, even if the
		    // employee has several.
		    cell = new Cell( application.getCaption( entryForUnits.get( 0 ).documentLinkValue(), false ) );
	        setFieldValue("Department", row, cell);
		}
		
		// get display mode for capacity
		if ( parameters.hasValue( "DisplayCapacity" ) ) {

            // unknown modes fall back to percent
            try {
                // Written to the field, so the mode chosen here applies to this employee's rows,
                // to later employees and to the unit note in format.
                capacityDisplayMode = CapacityDisplayMode.forName( parameters.stringValue( "DisplayCapacity" ) );
            }
            catch ( Exception e ) {
                capacityDisplayMode = CapacityDisplayMode.PERCENT;
            }
        }
		
		Employee e4c = new Employee( employee );
		// Reset for each period in the total loop below; the starting value is only a default.
		double maxEmployeeCapacity = 1.0;

		for ( int i = 0; i < projects.size(); i++ ) {

			DocumentLink projectRef = projects.get( i ).documentLinkValue();
			// Access control is turned off on the link so the project can be loaded.
			projectRef.setAccessControl(false);
			
			// load project data
			Document projectDocument = null;
			
			try {
				projectDocument = application.getDocument( projectRef );
			} catch ( AccessException e1 ) {
				// An unreadable project is reported and then skipped, because projectDocument
				// stays null.
				application.handleException( e1 );
			} catch ( DataNotFoundException e1 ) {
				application.handleException( e1 );
			}
			
			// A project is skipped when it has no Active state or when that state is one of the
			// workflow's closed states.
			if ( ( projectDocument != null ) && ( !projectDocument.getValue( "Active" ).isNull() )) {
				
				// don't show closed projects in capacity overview
				
				Value val = projectDocument.getValue( "Active" );
				
				ProjectWorkflowConfig projectWorkflowConfig = application.getComponentOfType( ProjectWorkflowConfig.class );
			    Collection<Value> closed = projectWorkflowConfig.getClosedStates();
				
				if ( !closed.contains( val ) ) {

					// addProjectData returns the next free row, which stays the same when the
					// project has no capacity in any period.
					row = addProjectData( capacity, projectDocument, topProjectsOnly, row, sheet, period, capacityDisplayMode );

				}
				
			}
		}
		
		/*
		 *  compute totals of all capacity which is not related to any project
		 */
		row = addProjectData( capacity, null, topProjectsOnly, row, sheet, period, capacityDisplayMode );

		sheet.selectWorksheet( "ImageData" );
		// In ImageData, column 0 holds employee names and row 0 the period labels, so each
		// employee takes the row after the current last one, and the first employee lands in row
		// 1.
		int col = Math.max( sheet.getMaxY(), 0 )+1;			
		sheet.set( 0, col, new Cell( employee.getDisplayName( false ) ) );						

		sheet.selectWorksheet( "default" );
		
		boolean existingAbsence = false;
		// Absence values are checked first so that the absence row is only written when at least
		// one period is non-zero.
		double[] absence = capacity.getAbsenceCapacity( capacityDisplayMode );

		for ( int j = 0; j < absence.length; j++ ) {

			double totalCapacity = absence[ j ];
			if ( totalCapacity != 0.0 )
				existingAbsence = true;
		}

		if ( existingAbsence ) {

			for ( int j = 0; j < absence.length; j++ ) {

				if ( j == 0 )
					setFieldValue("Project", row, application.getCaption( "Chart", "Absences" ));
				
				String s = "";

				TimePeriod interval = capacity.getPeriodInterval( j );
				DateTime _start = interval.getStart();
				DateTime _end = interval.getEnd();

				s = CapacityChart.getPeriodStatement( period, _start, _end );
				
				double value = absence[ j ];
				
				if ( capacityDisplayMode == CapacityDisplayMode.PERCENT )
			        value = value * 100.0;
				
				Cell temp = new Cell( s );
				// Row 0 of the default sheet carries the period labels; each employee block
				// rewrites them with the same text.
				sheet.set( j + startX, 0, temp );				

				temp = new Cell( value );
				temp.setProperty( "PRECISION", "2" );					
				sheet.set( j + startX, row, temp );								

				sheet.selectWorksheet( "ImageData" );
				// Only the first employee writes the begin and end labels to ImageData row 0,
				// joined by a newline that createImage splits on.
				if ( col == 1 )	{
				    sheet.set( j + 1, 0, new Cell( _start.getDateString() + "\n" + _end.getDateString() ) );		    					
				}
				// The total loop below writes to the same cells, so the image ends up showing
				// totals, not absences.
				sheet.set( j + 1, col, new Cell( temp ) );				

				sheet.selectWorksheet( "default" );

			}

			row++;
		}

		double[] total = capacity.getTotalCapacity( capacityDisplayMode );

		for ( int j = 0; j < total.length; j++ ) {

			if ( j == 0 )
			{
				Cell temp = new Cell(application.getCaption( "Chart", "Total" ) );
				temp.setProperty( "BGCOLOR", "#e5e5e5" );
				// The Total label goes to the fixed column index 2, not to a named column.
				sheet.set( 2, row, temp );
			}

			String s = "";

			TimePeriod interval = capacity.getPeriodInterval( j );
			DateTime _start = interval.getStart();
			DateTime _end = interval.getEnd();

			s = CapacityChart.getPeriodStatement( period, _start, _end );

			double totalCapacity = total[ j ];
			
			if ( capacityDisplayMode == CapacityDisplayMode.PERCENT )
			    totalCapacity = totalCapacity * 100.0;
			
			double absenceCapacity = absence[ j ];

			if ( capacityDisplayMode == CapacityDisplayMode.PERCENT )
			    absenceCapacity = absenceCapacity * 100.0;
			
			// Only the part without absences is scaled by the maximum capability, and the absences
			// are added back unscaled. Example in percent: total 0.8 and absence 0.2 become 80 and
			// 20, 80 - 20 = 60, with MaxCapability 50 this is 60 / 0.5 = 120, and adding 20 back
			// gives 140.
			totalCapacity = totalCapacity - absenceCapacity;
                
                // if there is at least one valid contract in given period
                // we take the max capability defined in the contract
                Document contract = e4c.getContract( _start );
                
                if ( contract != null ) {
                
                    // MaxCapability is stored in percent, so 80 becomes 0.8; the contract valid at
                    // the period start takes precedence over the employee's own value.
                    maxEmployeeCapacity = contract.doubleValue( "MaxCapability" ) / 100.0;
                    
                  
                } else {
                    
                    maxEmployeeCapacity = employee.doubleValue( "MaxCapability" ) / 100.0;
                               
                }

                totalCapacity /= maxEmployeeCapacity;
			
			totalCapacity = totalCapacity + absenceCapacity;

			Cell temp = new Cell( s );
			temp.setProperty( "BGCOLOR", "#e5e5e5" );
			sheet.set( j + startX, 0, temp );

			temp = new Cell( totalCapacity );
			temp.setProperty( "PRECISION", "2" );
			temp.setProperty( "BGCOLOR", "#e5e5e5" );
			sheet.set( j + startX, row, temp );

			// Imagedata

			sheet.selectWorksheet( "ImageData" );
			if ( col == 1 )	{
			    sheet.set( j + 1, 0, new Cell( _start.getDateString() + "\n" + _end.getDateString() ) );		    					
			}
			sheet.set( j + 1, col, new Cell( temp ) );															
			sheet.selectWorksheet( "default" );

		}

	}
	
	
	/**
	 * Writes one row for a project, or for capacity without any project when projectDocument is
	 * null, and returns the next free row. It returns row unchanged when every period value is
	 * zero, so a project without capacity produces no row.
	 */
	private int addProjectData(  PeriodicEmployeeCapacity capacity, Document projectDocument, boolean topProjectsOnly, int row, SpreadSheet sheet, String period, CapacityDisplayMode capaDisplayMode ) {
	    
        String s;

	    DocumentLink projectRef = null;
        if ( projectDocument != null )
            projectRef = projectDocument.createDocumentLink();
        
	    // A null link asks the capacity object for the capacity not tied to any project.
	    double[] data = capacity.getCapacity( projectRef, topProjectsOnly, capaDisplayMode );
	    
	    boolean existingCapacity = false;

	    for ( int j = 0; j < data.length; j++ ) {
	        
	        double totalCapacity = data[ j ];
	        if ( totalCapacity != 0.0 )
	            existingCapacity = true;
	    }
	    
	    if ( !existingCapacity )
	        return row;
	    
	    for ( int j = 0; j < data.length; j++ ) {

	        DocumentLink topProjectRef = ( projectRef != null ) ? getTopProject( projectRef ) : null;
	        
	        // Capacity without a project gets N/A in all four label columns.
	        if ( projectRef == null ) {
	            setFieldValue("Project", row, application.getCaption( "Chart", "N/A" ));
	            setFieldValue("ProjectStatus", row, application.getCaption( "Chart", "N/A" ));
	            setFieldValue("TopProject", row, application.getCaption( "Chart", "N/A" ));
	            setFieldValue("CategoryProject", row, application.getCaption( "Chart", "N/A" ));
	        }
	        else {
	            
	            setFieldValue("Project", row, application.getCaption( projectRef, false ) );
	            // The status caption is looked up from the raw Active value of the project.
	            setFieldValue("ProjectStatus", row, application.getCaption( "Value.Active", projectDocument.stringValue( "Active" ) ) );
	            setFieldValue("TopProject", row, application.getCaption( topProjectRef, false ) );
	            setFieldValue("CategoryProject", row, projectDocument.getValue( "Category" ) );	                
	         
	        }
	        
	        s = "";
	        
	        TimePeriod interval = capacity.getPeriodInterval( j );
	        DateTime _start = interval.getStart();
	        DateTime _end = interval.getEnd();
	        
	        s = CapacityChart.getPeriodStatement( period, _start, _end );
	        
	        double totalCapacity = data[ j ];	        
	        	        
            if ( capacityDisplayMode == CapacityDisplayMode.PERCENT ) {
                totalCapacity = totalCapacity * 100.0;
            }				      
            
            /*
             * Durchschnittliche (tägliche) Auslastung:
             * Die Auslastung wird durch die durchschnittliche Regelarbeitszeit dividiert. 
             * Die Regelarbeitszeit wird aus den Verträgen der MA ermittelt
             * und fließt in die Berechnung mit ein. Wenn für einen bestimmten Monat kein Vertrag
             *  existiert wird die Regelarbeitszeit aus dem Mitarbeiter selbst ermittelt.
             */
            Document employee = capacity.getEmployee();
            Employee emp = new Employee( employee );
            
            double maxEmployeeCapacity = 1.0;
            Document contract = emp.getContract( _start );            
            
            if ( contract != null ) {
            
                maxEmployeeCapacity = contract.doubleValue( "MaxCapability" ) / 100.0;
            	                
            } else {
                
                maxEmployeeCapacity = employee.doubleValue( "MaxCapability" ) / 100.0;
                           
            }	            
                    
            // Example in percent: a period value of 0.4 gives 40, and with a contract
            // MaxCapability of 80 the shown value is 40 / 0.8 = 50.
            totalCapacity /= maxEmployeeCapacity;
            
	        Cell temp = new Cell( s );
	        sheet.set( j + startX, 0, temp );	        
	        
	        temp = new Cell( totalCapacity );
	        temp.setProperty( "PRECISION", "2" );
	        sheet.set( j + startX, row, temp );	        	        
	    }
	    
	    row++;
	    return row;
	}
	
	

	// see javadoc in AbstractProjectileChart
	public void finish( SpreadSheet sheet ) {

		generateColumnHeaders();

	}

	
	
	



	

	// see javadoc in AbstractProjectileChart
	public void format( DocumentWriter output ) {
		
		/*
		 * Title followed by the reporting period,
		 * e.g. 31.07.2014 - 31.07.2014
		 */						
		String s = getTitle();
		// The period in the title comes from the Start and End parameters, not from the computed
		// intervals.
		s = s + ":  " + parameters.dateValue( "Start" ).getDateString() + " - " + parameters.dateValue( "End" ).getDateString();
		Text title = new Text( s );	    
		title.setBold( true );
		
		output.add( title );
		output.add( new DocumentWriter.Space() );

		
		/*
         * Add info about the relevant display mode (percent, hours or
         * person days)
         */
		if ( capacityDisplayMode == CapacityDisplayMode.PERCENT )
		    output.add( new Text( "(" + application.getCaption( "Chart", "All values in " ) + " " + application.getCaption( "Value.Unit", "%" ) + ")" ) );        
		else if ( capacityDisplayMode == CapacityDisplayMode.HOURS )
		    output.add( new Text( "(" + application.getCaption( "Chart", "All values in " ) + " " + application.getCaption( "Value.Unit", "h" ) + ")" ) );        
		else if ( capacityDisplayMode == CapacityDisplayMode.PERSON_DAYS )
		    output.add( new Text( "(" + application.getCaption( "Chart", "All values in " ) + " " + application.getCaption( "Value.Unit", "Pd" ) + ")" ) );        
		    
		output.add( new DocumentWriter.Space() );
		
		// Only the default worksheet is output as a table; ImageData only feeds the image.
		ChartUtils.addWorksheet( this, output, "", "default" );
		
		/*
		 * Add info about input of the report (start, end date etc)
		 */
        ChartUtils.addDefaultParameterInfo( this, output );

		// we also write an image on request
		if ( parameters.hasValue( "WithImage" ) && parameters.booleanValue( "WithImage" ) ) {

			// get filename
			String filename = ChartUtils.getDefaultImageFileName( application, chartParameters );

			// do create image
			setImage( createImage( filename ) );

			// link in document
			output.add( new Image( filename ) );
		}

	}
	
	
	
	
	
	
	public File createImage( String filename ) {

		// Width is halved below and then used as the vertical plot height, while the image width
		// follows from the number of bars.
		int imageWidth = parameters.intValue( "Width" );

		int rowHeight = 2 * parameters.intValue( "LineHeight" );
		int label_height = parameters.intValue( "LineHeight" );

		SpreadSheet sheet = spreadSheet;
		sheet.selectWorksheet( "ImageData" );
		// ImageData has one row per employee after the label row and one column per period after
		// the name column, so the maxima give the counts.
		int employeeCount = sheet.getMaxY();
		int periodCount = sheet.getMaxX();

		ImageMaker im = new ImageMaker();

		int image_height;
		int image_width;

		// With no periods or no employees, only a small image with the NoImageData caption is
		// produced.
		if ( periodCount != 0 && employeeCount != 0 ) {
			imageWidth /= 2;

			NiceColors nc = new NiceColors();

			if ( label_height < 6 )
				label_height = 6;
			if ( label_height > 24 )
				label_height = 24;

			if ( imageWidth < 200 )
				imageWidth = 200;
			if ( imageWidth > 1000 )
				imageWidth = 1000;

			if ( rowHeight < 6 )
				rowHeight = 6;
			if ( rowHeight > 24 )
				rowHeight = 24;

			// Each period gets one bar per employee plus one gap bar, and there is extra room for
			// the axis labels. Example: Width 800 and LineHeight 10 give imageWidth 400, rowHeight
			// 20 and label_height 10; with 3 periods and 2 employees the image is 3 * 3 * 20 + 20
			// + 30 = 230 wide and 400 + 40 + 40 = 480 high.
			image_width = periodCount * ( employeeCount + 1 ) * rowHeight + 1 * rowHeight + 3 * label_height;

			image_height = imageWidth + 4 * label_height + 2 * employeeCount * label_height;

			// initialize image
			im.createImage( image_width, image_height, filename );
			im.setColor( Color.black );

			// The default font stays in place when no font size fits the label height.
			FontMetrics f = createFontForHeight( label_height );
			if ( f != null )
				im.setFont( f.getFont() );

			int X = (int) ( 1.5 * label_height );
			int Y = label_height + imageWidth;
			// The plot height stands for 120 percent, so 100 percent sits at 400 * 100 / 120 = 333
			// pixels in the example above.
			int percent100 = 120;
			int hundredPercent;

			hundredPercent = imageWidth * 100 / percent100;

			im.setColor( Color.black );
			im.fillRect( X, Y, (int) ( image_width - X - 1.5 * label_height ), 1 ); // xaxis
			im.fillRect( X, label_height, 1, imageWidth ); // yaxis

			im.drawString( "%", label_height, label_height );
			im.drawString( "t", image_width - label_height, (int) ( Y + 0.5 * label_height ) ); // xaxis

			im.drawString( application.getCaption( "Charts", "Begin" ), 0, Y + label_height );
			im.drawString( application.getCaption( "Charts", "End" ), 0, Y + label_height * 2 );

			for ( int j = 1; j <= periodCount; j++ ) {
				// The first bar of period j starts one bar width after the previous period's
				// group, which leaves a gap between the groups.
				int x1 = ( ( ( j - 1 ) * ( employeeCount + 1 ) + 1 ) * rowHeight );

				String s = sheet.get( j, 0 ).getString();

				// Splits the begin and end label written by evaluate at its newline.
				String begin = s.substring( 0, s.indexOf( "\n" ) );
				String end = s.substring( s.indexOf( "\n" ) + 1 );
				
				im.drawString( begin, X + x1, Y + label_height );
				im.drawString( end, X + x1, Y + label_height * 2 );
			}

			// tick marks on the y axis
			for ( int j = 1; j < 10; j++ ) {
				// Draws nine ticks at tenths of the 100 percent height.
				im.fillRect( X - 5, Y - hundredPercent * j / 10, 10, 1 );
			}
			// 100 percent line
			im.fillRect( X, Y - hundredPercent, (int) ( image_width - X - 1.5 * label_height ), 1 );

			im.drawString( "100", 0, Y - hundredPercent + label_height / 2 );
			im.drawString( "50", 0, Y - hundredPercent / 2 + label_height / 2 );

			for ( int j = 1; j <= periodCount; j++ ) {

				for ( int k = 1; k <= employeeCount; k++ ) {

					int x1 = ( ( ( j - 1 ) * ( employeeCount + 1 ) + k ) * rowHeight );

					double value100percent = 100;
					double value = sheet.get( j, k ).getNumber();
					// Values are scaled against 120 percent; with imageWidth 400, a value of 90
					// gives a bar 300 pixels high.
					int value_height = (int) ( value / percent100 * imageWidth );

					// Above 100 percent the bar is drawn in the employee colour up to 100 and the
					// excess in red; above 120 the red part is clipped at the top of the plot.
					if ( value100percent < value ) {

						// 100 Percent
						im.setColor( nc.getColor( k ) );
						im.fillRect( X + x1, Y - hundredPercent, rowHeight, hundredPercent ); // 100 percent
						im.setColor( Color.black );
						im.drawRect( X + x1, Y - hundredPercent, rowHeight, hundredPercent ); // line

						// >100 Percent:

						if ( value > percent100 ) {
							im.setColor( Color.black );
							im.drawRect( X + x1, Y - imageWidth, rowHeight, imageWidth - hundredPercent ); // line
							im.setColor( Color.red );
							im.fillRect( X + x1 + 1, Y - imageWidth, rowHeight - 1, imageWidth - hundredPercent );

						}

						else {
							// value
							im.setColor( Color.black );
							im.drawRect( X + x1, Y - value_height, rowHeight, value_height - hundredPercent ); // line
							im.setColor( Color.red );
							im.fillRect( X + x1 + 1, Y - value_height + 1, rowHeight - 1, value_height - hundredPercent - 1 );
						}

					}

					else {
						// value
						im.setColor( nc.getColor( k ) );
						im.fillRect( X + x1, Y - value_height, rowHeight, value_height );
						im.setColor( Color.black );
						im.drawRect( X + x1, Y - value_height, rowHeight, value_height );
					}

				}
			}

			// legend
			for ( int j = 1; j <= employeeCount; j++ ) {
				// Legend entries sit two label heights apart below the date labels, each with a
				// colour square that matches its bars.
				int y1 = Y + 3 * label_height + 2 * j * label_height;
				im.setColor( Color.black );

				String s = sheet.get( 0, j ).getString();
				im.drawString( s, 2 * label_height, y1 );

				im.setColor( nc.getColor( j ) );
				im.fillRect( label_height, y1 - label_height, label_height, label_height );
			}

			try {
				// A failed save is only logged, and the File for the name is still returned.
				im.save();
			} catch ( IOException ex ) {
				application.log( ex );
			}

			sheet.selectWorksheet( "default" );

		} else {
			image_width = imageWidth;
			image_height = 3 * label_height;

			// initialize image
			im.createImage( image_width, image_height, filename );
			im.setColor( Color.black );

			im.drawString( application.getCaption( "Chart", "NoImageData" ), 0, 2 * label_height );

			try {
				im.save();
			} catch ( IOException ex ) {
				application.log( ex );
			}
		}

		return new File( filename );
	}

	
	
	
	
	/**
	 * Generate font with a given height in pixel.
	 * Required by createImage().
	 *
	 * @see #createImage(String)
	 */
	private FontMetrics createFontForHeight( int fontHeight ) {
		
		// The DefaultGraphicsFont system property overrides the Dialog font.
		String fontName = System.getProperty( "DefaultGraphicsFont" );
		if( fontName == null ) 
			fontName = "Dialog";
		
		Font font = new Font( fontName, Font.PLAIN, fontHeight );
		
		// Tries sizes from fontHeight down to 1 and returns the first whose line height fits;
		// returns null when none does.
		for ( int size = fontHeight; size > 0; size-- ) {
			
			FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics( font );
			if ( metrics.getHeight() <= fontHeight )
				return metrics;

			font = new Font( font.getName(), Font.PLAIN, size - 1 );
		}
		return null;
	}

		
	
	@Override
	public void registerChart() {

		// The same class is registered for both chart groups under one action name.
		ChartRegistry.registerChart( "CapacityChart","PerformInfoCapacityChart", this.getClass() );
		ChartRegistry.registerChart( "EmployeeChart","PerformInfoCapacityChart", this.getClass() );

	}
	
}
