package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;
import com.cyteto.v20.document.Value;

import java.util.Vector;

/**
 * Job Delta Chart Filter
 * 
 */
class JobDeltaChartFilter extends Filter {
	
	
	/**
	 * Constructor
	 */
	public JobDeltaChartFilter (Application application) {
		// The date filters below are used only if the job's planned dates overlap the filter
		// period.
		super (application);
		// Der Job muss nur dann beruecksichtig werden, wenn der Jobtermin mit dem Filterzeitraum
		// einen überlappenden Zeitraum bildet. Es genuegt, wenn dies in einem der vier 
		// moeglichen Faelle zutrifft.
		
		// CASE 1:
		//    Begin------->........End
		//   ########------>#########
		Vector times = new Vector();

		// Case 1: the job begins inside the period, with Start <= BeginDatePlanning <= End.
		FilterElement temp = new FilterElement ("BeginDatePlanning",
				"End",
				(byte) 3); // LESS_EQUAL
		
		FilterElement element = new FilterElement ("BeginDatePlanning",
				"Start",
				(byte) 5, // GREATER_EQUAL
				(byte) 0, // AND
				temp);
		times.addElement (element);
		// CASE 2:
		//        Begin.......End-------->
		//   <------########
		temp = new FilterElement ("EndDatePlanning",
				"End",
				(byte) 3); // LESS_EQUAL
		
		// Case 2: the job ends inside the period, with Start <= EndDatePlanning <= End.
		element = new FilterElement ("EndDatePlanning",
				"Start",
				(byte) 5, // GREATER_EQUAL
				(byte) 0, // AND
				temp);
		times.addElement (element);
		
		// CASE 3:
		//        Begin.........#######>End
		//   <--------#########
		temp = new FilterElement ("EndDatePlanning",
				"End",
				(byte) 5); // GREATER_EQUAL
		
		// Case 3: the job covers the whole period, beginning on or before Start and ending on or
		// after End.
		element = new FilterElement ("BeginDatePlanning",
				"Start",
				(byte) 3, // LESS_EQUAL
				(byte) 0, // AND
				temp);
		times.addElement (element);
		
		// CASE 4 wird nicht behandelt, da ein Job ohne Zeitraum nicht bearbeitet werden kann.
		
		// Jetzt hat man 3 Relationen die ODER miteinander verknuepft sind
		element = new FilterElement( "", 
																 (Value)null,
																 (byte) -1,
																 (byte) 1,
																 times);
		addFilter ("Job", element);
		
		 // Employee
    element = new FilterElement ("Employee",
                                 "Employee",
                                 (byte) 9,
                                 true);
		// The Employee and Priority filters apply to the job itself. The filters that follow apply
		// to the job's project.
		addFilter ("Job", element);
		
		// Priority
    element = new FilterElement ("Priority",
                                 "Priority",
                                 (byte) 9);
		addFilter ("Job", element);
    
    	// Unit
    element = new FilterElement ("Unit",
                                 "Unit",
                                 (byte) 9,
                                 true);
		addFilter ("Project", element);
		
		// CostCenter
    element = new FilterElement ("CostCenter", // Database Name
                                 "CostCenter", // Caption to Display
                                 (byte) 9);
		addFilter ("Project", element);
		
		// Category
    element = new FilterElement ("Category", // Database Name
                                 "CategoryProject", // Caption to Display
                                 (byte) 9);
		addFilter ("Project", element);
		
		// Activ
    element = new FilterElement ("Active", // Database Name
                                 "Activity", // Caption to Display
                                 (byte) 9);
		addFilter ("Project", element);
    
    element = new FilterElement ("External", // Database Name
			                             "External", // Caption to Display
                                   (byte) 9);
		addFilter ("Project", element);
		
		//Category2
    element = new FilterElement ("Category2", // Database Name
                                 "Category2", // Caption to Display
                                 (byte) 9);
		addFilter ("Project", element);

		//Category3
		element = new FilterElement ("Category3", // Database Name
                                 "Category3", // Caption to Display
                                 (byte) 9);
		addFilter ("Project", element);
		
		//Category4
    element = new FilterElement ("Category4", // Database Name
                                 "Category4", // Caption to Display
                                 (byte) 9);
		addFilter ("Project", element);
		
		//Category5
    element = new FilterElement ("Category5", // Database Name
                                 "Category5", // Caption to Display
                                 (byte) 9);
		addFilter ("Project", element);
		
	}

}
