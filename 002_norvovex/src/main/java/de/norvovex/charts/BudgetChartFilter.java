/*
 * Builds the budget chart's filter rules in its constructor. Budget documents get a date group and
 * an Employee match. Project documents get cost center, category, customer, activity and unit
 * matches. The date group is added only when the current view's document has both Start and End
 * set.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;

import java.util.Vector;

/**
 * Filter for the budget chart.
 */

class BudgetChartFilter extends Filter {

	/**
	 * Constructor of the class.
	 */
	public BudgetChartFilter(Application application)
	{
		super( application );
		
		Vector times = new Vector();
        // filter from start and end if both defined
		View view = application.getCurrentView();
        Document chartDocument = view.getDocument();
		Value start = chartDocument.getValue("Start");
        Value end = chartDocument.getValue("End");
        
        // If either date is missing, no date condition is registered for Budget at all.
        if((!start.isNull()) && (!end.isNull())) {
            FilterElement temp = new FilterElement("DateBegin", "End", (byte) 3);
            // The End comparison is built first and nested into the Start comparison. The third
            // pair pairs DateBegin against Start with DateEnd against End.
            FilterElement element = new FilterElement("DateBegin", "Start", (byte) 5, (byte) 0, temp);
            times.addElement(element);
            temp = new FilterElement("DateEnd", "End", (byte) 3);
            element = new FilterElement("DateEnd", "Start", (byte) 5, (byte) 0, temp);
            times.addElement(element);
            temp = new FilterElement("DateEnd", "End", (byte) 5);
            element = new FilterElement("DateBegin", "Start", (byte) 3, (byte) 0, temp);
            times.addElement(element);
      
            // An element with an empty field name and a null value wraps the three pairs, so
            // Budget receives them as one condition.
            element = new FilterElement("", (Value) null, (byte) -1, (byte) 1, times );
            addFilter("Budget", element); 
        }
	
        // filter the projects first
        FilterElement element  = new FilterElement("CostCenter", "CostCenter", (byte) 9, false);
		addFilter("Project", element );
		
		element  = new FilterElement("Category", "CategoryProject", (byte) 9, false);
		addFilter("Project", element );
		
		element  = new FilterElement("Customer", "Customer", (byte) 9, true);
		addFilter("Project", element );
		
//		 filter the budgets now
        element  = new FilterElement("Employee", "Employee", (byte) 9, true);
		addFilter("Budget", element );
	
// Filter active projects
		element  = new FilterElement("Active", "Activity", (byte) 9);
		addFilter("Project", element );  
		
		element  = new FilterElement("Unit", "Unit", (byte) 9, true);
		addFilter("Project", element);
		
	}
}
