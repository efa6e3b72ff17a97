/*
 * Sets up a chart filter on projects: a group of three date conditions compares the planned begin
 * and end of a project with the Start and End filter values, and further elements filter projects
 * by fields such as managers, unit, customer, cost center, category, activity, priority and
 * external. All elements are registered under "Project" through addFilter, in the order they
 * appear.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;
import com.cyteto.v20.document.Value;

import java.util.Vector;

/**
 * MTA Filter
 * 
 */
class MTA_Filter extends Filter
{
	
	/**
	 * Constructor
	 */
	public MTA_Filter (Application application) {
		super (application);
	
		// CASE 1:
		//    Begin------->........End
		//   ########------>#########
		Vector times = new Vector();

		// This element takes the same comparison code 3 that the case 3 element marks as
		// smaller-equal; here it is chained with AND to the next element, so case 1 matches a
		// planned begin lying between Start and End.
		FilterElement temp = new FilterElement ("ProjectBeginDatePlanning",
				"End",
				(byte) 3); 
		
		FilterElement element = new FilterElement ("ProjectBeginDatePlanning",
				"Start",
				(byte) 5, // GREATER-EQUAL
				(byte) 0, // AND
				temp);
		times.addElement (element);
		// CASE 2:
		//        Begin.......End-------->
		//   <------########
		temp = new FilterElement ("ProjectEndDatePlanning",
				"End",
				(byte) 3); 
		
		// Case 2 uses the same pattern on the planned end, matching a project that ends inside the
		// Start to End window.
		element = new FilterElement ("ProjectEndDatePlanning",
				"Start",
				(byte) 5, // GREATER-EQUAL
				(byte) 0, // AND
				temp);
		times.addElement (element);
		
		// CASE 3:
		//        Begin.........#######>End
		//   <--------#########
		temp = new FilterElement ("ProjectEndDatePlanning",
				"End",
				(byte) 5); 
		
		// Case 3 matches a project that starts on or before Start and ends on or after End, so it
		// spans the whole window.
		element = new FilterElement ("ProjectBeginDatePlanning",
				"Start",
				(byte) 3, // SMALLER-EQUAL
				(byte) 0, // AND
				temp);
		times.addElement (element);
		// The three cases are wrapped in one element without field or value, which carries the
		// times vector, and this element is registered as a single project filter.
		element = new FilterElement( "", 
												(Value)null,
												(byte) -1,
												(byte) 1,
												times);
		addFilter ("Project", element);
		
    // Managers
    element = new FilterElement ("ProjectManagers", 
                                 "Employee", 
                                 (byte) 9,
                                 true);
    // The trailing true flag is passed only for the managers, unit and customer elements.
    addFilter ("Project", element);
    
    // Unit
    element = new FilterElement ("Unit", 
                                 "Unit", 
                                 (byte) 9,
                                 true);
    addFilter ("Project", element);

    // Customer
    element = new FilterElement ("Customer", 
                                 "Customer", 
                                  (byte) 9,
                                  true);
    addFilter ("Project", element);
    
    // Kostenstelle
    element = new FilterElement ("CostCenter", 
                                 "CostCenter", 
                                 (byte) 9);
		addFilter ("Project", element);
		
		// Kategorie
    element = new FilterElement ("Category", 
                                 "CategoryProject", 
                                 (byte) 9);
		addFilter ("Project", element);
		
		// Aktivitaet
    element = new FilterElement ("Active", // Database Name
                                 "Activity", // Caption to Display
                                 (byte) 9);
		addFilter ("Project", element);
		
		// Priority
    element = new FilterElement ("Priority", // Database Name
                                 "Priority", // Caption to Display
                                 (byte) 9);
		addFilter ("Project", element);

    // externes Projekt
    element = new FilterElement ("External", // Database Name
                                 "External", // Caption to Display
                                 (byte) 9);
    addFilter ("Project", element);

    element = new FilterElement ("Category2", // Database Name
                                 "Category2", // Caption to Display
                                 (byte) 9);
    addFilter ("Project", element);

    element = new FilterElement ("Category3", // Database Name
                                 "Category3", // Caption to Display
                                 (byte) 9);
    addFilter ("Project", element);

    element = new FilterElement ("Category4", // Database Name
                                 "Category4", // Caption to Display
                                 (byte) 9);
    addFilter ("Project", element);

    element = new FilterElement ("Category5", // Database Name
                                 "Category5", // Caption to Display
                                 (byte) 9);
    addFilter ("Project", element);
  }

}
