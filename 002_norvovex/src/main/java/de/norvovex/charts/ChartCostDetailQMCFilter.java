/*
 * Registers, in its constructor, filter conditions for detailed cost data. Project documents are
 * matched on customer, cost center, category, unit, activity and the external flag. Each cost
 * source (ForeignInvoice, Drive, Travel, DirectCost, Receipt, ItemSheet, PeriodCosts) gets a date
 * condition against Start and End, and most also get an Employee match. Unlike the budget filter,
 * every date condition is added without checking whether Start and End are set.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;
import com.cyteto.v20.document.Value;

import java.util.Vector;

/**
 * Filter for the detailed cost chart.
 */

class ChartCostDetailQMCFilter extends Filter {

	/**
	 * Constructor of the class.
	 */
	public ChartCostDetailQMCFilter(Application application)
	{
		super( application );
		
		// Both variables are reused for every condition, and each addFilter call receives a newly
		// built element.
		FilterElement element = null;
		FilterElement temp = null;


		// filter projects
		element  = new FilterElement("Customer", "Customer", (byte) 9, true);
		addFilter("Project", element );
       
		element  = new FilterElement("CostCenter", "CostCenter", (byte) 9);
		addFilter("Project", element );
		
		element  = new FilterElement("Category", "CategoryProject", (byte) 9);
		addFilter("Project", element );
		
        element  = new FilterElement("Unit", "Unit", (byte) 9, true);
        addFilter("Project", element );
	     
// Active verwenden
		element  = new FilterElement("Active", "Activity", (byte) 9);
		addFilter("Project", element );  
		
		element  = new FilterElement("External", "External", (byte) 9);
		addFilter("Project", element );  

// filter foreign invoices
		element  = new FilterElement("InvoiceDate", "End", (byte) 3);
        // The End comparison on InvoiceDate is nested into the Start comparison, so one element
        // carries both comparisons.
        temp = new FilterElement("InvoiceDate", "Start", (byte) 5, (byte) 0, element );
        addFilter("ForeignInvoice", temp );
		
//      filter driverecords
		Vector times = new Vector();
		// Fahrtenbuch	
		element  = new FilterElement("Employee", "Employee", (byte) 9, true);
		addFilter("Drive", element );

		// define time filter, filter from start and end if both defined
		times = new Vector();
		// DriveBegin and DriveEnd are each checked against Start with an End comparison nested
		// inside. The third pair pairs DriveBegin against Start with DriveEnd against End, using
		// swapped codes.
		temp = new FilterElement("DriveBegin", "End", (byte) 3);
		element = new FilterElement("DriveBegin", "Start", (byte) 5, (byte) 0, temp);
		times.addElement(element);
		temp = new FilterElement("DriveEnd", "End", (byte) 3);
		element = new FilterElement("DriveEnd", "Start", (byte) 5, (byte) 0, temp);
		times.addElement(element);
		temp = new FilterElement("DriveEnd", "End", (byte) 5);
		element = new FilterElement("DriveBegin", "Start", (byte) 3, (byte) 0, temp);
		times.addElement(element);
  
		// Wrapping the Vector in an element with an empty field and a null value registers the
		// three pairs as one Drive condition.
		element = new FilterElement("", (Value) null, (byte) -1, (byte) 1, times );
		addFilter("Drive", element);

//filter travelboards        

// Travelboard       
		times = new Vector();
		// first start and end of travelboard
		temp = new FilterElement("TimeBegin", "End", (byte) 3);
		// Travel uses TimeBegin and TimeEnd in the same three pairs. Its Employee match is
		// registered after the date group, the reverse of Drive's order.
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
        
// Direct cost filter        
    	element  = new FilterElement("Employee", "Employee", (byte) 9, true);
		// DirectCost, Receipt and ItemSheet each get an Employee match plus one nested Start/End
		// pair on their Date field.
		addFilter("DirectCost", element );
	            
		element = new FilterElement("Date", "End", (byte) 3);
		temp = new FilterElement("Date", "Start", (byte) 5, (byte) 0, element);
		addFilter("DirectCost", temp);
		
// Receipt filter                
    	element  = new FilterElement("Employee", "Employee", (byte) 9, true);
		addFilter("Receipt", element );
	            
		element = new FilterElement("Date", "End", (byte) 3);
		temp = new FilterElement("Date", "Start", (byte) 5, (byte) 0, element);
		addFilter("Receipt", temp);
		
// Item sheet filter                
    	element  = new FilterElement("Employee", "Employee", (byte) 9, true);
		addFilter("ItemSheet", element );
	            
		element = new FilterElement("Date", "End", (byte) 3);
		temp = new FilterElement("Date", "Start", (byte) 5, (byte) 0, element);
		addFilter("ItemSheet", temp);
		
		// define filter for period costs
		// filter from start and end if both defined
		times = new Vector();
		// PeriodCosts gets a three-pair group on DateBegin and DateEnd, the same fields the budget
		// filter uses, but no Employee match.
		temp = new FilterElement("DateBegin", "End", (byte) 3);
		element = new FilterElement("DateBegin", "Start", (byte) 5, (byte) 0, temp);
		times.addElement(element);
		temp = new FilterElement("DateEnd", "End", (byte) 3);
		element = new FilterElement("DateEnd", "Start", (byte) 5, (byte) 0, temp);
		times.addElement(element);
		temp = new FilterElement("DateEnd", "End", (byte) 5);
		element = new FilterElement("DateBegin", "Start", (byte) 3, (byte) 0, temp);
		times.addElement(element);
  
		element = new FilterElement("", (Value) null, (byte) -1, (byte) 1, times );
		addFilter("PeriodCosts", element);
		

	}
}
