package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;
import com.cyteto.v20.document.Value;

import java.util.Vector;

/**
 * Filter for the cost chart.
 */

public class ChartCostFilter extends Filter {

	/**
	 * Constructor of the class.
	 * The parameter takeEmployeeUnit decides, in which original table unit of
	 * employee filter is defined.
	 */
	public ChartCostFilter(Application application, boolean takeEmployeeUnit)
	{
		super( application );
		FilterElement element = null;

		// Each time group below gets a new Vector, so elements from one table never go into
		// another table's group.
		Vector times = new Vector();

		// filter projects
		element  = new FilterElement("Customer", "Customer", (byte) 9, true);
		addFilter("Project", element );
       
		element  = new FilterElement("CostCenter", "CostCenter", (byte) 9);
		addFilter("Project", element );
		
		element  = new FilterElement("Category", "CategoryProject", (byte) 9);
		addFilter("Project", element );
		
// Activty
		element  = new FilterElement("Active", "Activity", (byte) 9);
		addFilter("Project", element );  
		
        // Decides whether the Unit filter applies to employees or to projects; it is added to
        // exactly one of them.
        if(takeEmployeeUnit) {
            // the filter field 'unit' is defined to table 'employee'
            element  = new FilterElement("Unit", "Unit", (byte) 9, true);
		    addFilter("Employee", element );  
        } else {
            // the filter field 'unit' is defined to table 'project'
            element  = new FilterElement("Unit", "Unit", (byte) 9, true);
		    addFilter("Project", element );
        }
        
        // The External filter is added regardless of takeEmployeeUnit.
        element  = new FilterElement("External", "External", (byte) 9);
		addFilter("Project", element );  
		

//		filter driverecords
		// Fahrtenbuch	
		element  = new FilterElement("Employee", "Employee", (byte) 9, true);
		addFilter("Drive", element );

		// define time filter, filter from start and end if both defined
		times = new Vector();
		FilterElement temp = new FilterElement("DriveBegin", "End", (byte) 3);
		element = new FilterElement("DriveBegin", "Start", (byte) 5, (byte) 0, temp);
		times.addElement(element);
		temp = new FilterElement("DriveEnd", "End", (byte) 3);
		element = new FilterElement("DriveEnd", "Start", (byte) 5, (byte) 0, temp);
		times.addElement(element);
		temp = new FilterElement("DriveEnd", "End", (byte) 5);
		element = new FilterElement("DriveBegin", "Start", (byte) 3, (byte) 0, temp);
		times.addElement(element);
  
		element = new FilterElement("", (Value) null, (byte) -1, (byte) 1, times );
		addFilter("Drive", element);

// filter travelboards        

// define time filter, filter from start and end if both defined
		times = new Vector();
		temp = new FilterElement("TimeBegin", "End", (byte) 3);
		element = new FilterElement("TimeBegin", "Start", (byte) 5, (byte) 0, temp);
		times.addElement(element);
		temp = new FilterElement("TimeEnd", "End", (byte) 3);
		element = new FilterElement("TimeEnd", "Start", (byte) 5, (byte) 0, temp);
		times.addElement(element);
		temp = new FilterElement("TimeEnd", "End", (byte) 5);
		element = new FilterElement("TimeBegin", "Start", (byte) 3, (byte) 0, temp);
		times.addElement(element);
  
		element = new FilterElement("", (Value) null, (byte) -1, (byte) 1, times );
		addFilter("Travel", element);        

// Geschäftsreisen         
		element  = new FilterElement("Employee", "Employee", (byte) 9, true);
		addFilter("Travel", element );
        
// define filter for direktcosts
    	element  = new FilterElement("Employee", "Employee", (byte) 9, true);
		addFilter("DirectCost", element );
	            
		element = new FilterElement("Date", "End", (byte) 3);
		temp = new FilterElement("Date", "Start", (byte) 5, (byte) 0, element);
		addFilter("DirectCost", temp);
        
//		define filter for receipts
    	element  = new FilterElement("Employee", "Employee", (byte) 9, true);
		addFilter("Receipt", element );
	            
		element = new FilterElement("Date", "End", (byte) 3);
		temp = new FilterElement("Date", "Start", (byte) 5, (byte) 0, element);
		addFilter("Receipt", temp);     

//		define filter for item sheets
    	element  = new FilterElement("Employee", "Employee", (byte) 9, true);
		addFilter("ItemSheet", element );
	            
		element = new FilterElement("Date", "End", (byte) 3);
		temp = new FilterElement("Date", "Start", (byte) 5, (byte) 0, element);
		addFilter("ItemSheet", temp);     
		
		
// filter jobs
		element  = new FilterElement("Employee", "Employee", (byte) 9, true);
		addFilter("Job", element );

// define filter for resource usage
		// filter from start and end if both defined
		times = new Vector();
		// Resource usage uses DateStart rather than DateBegin as its start field in the period
		// group.
		temp = new FilterElement("DateStart", "End", (byte) 3);
		element = new FilterElement("DateStart", "Start", (byte) 5, (byte) 0, temp);
		times.addElement(element);
		temp = new FilterElement("DateEnd", "End", (byte) 3);
		element = new FilterElement("DateEnd", "Start", (byte) 5, (byte) 0, temp);
		times.addElement(element);
		temp = new FilterElement("DateEnd", "End", (byte) 5);
		element = new FilterElement("DateStart", "Start", (byte) 3, (byte) 0, temp);
		times.addElement(element);
  
		element = new FilterElement("", (Value) null, (byte) -1, (byte) 1, times );
		addFilter("ResourceUsage", element);
	}
}
