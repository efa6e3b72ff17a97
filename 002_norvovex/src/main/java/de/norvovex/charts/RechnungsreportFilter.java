/*
 * Builds the filter set for a report by adding filter elements to the Project document type, all
 * inside the constructor. First comes one grouped time condition made of three nested elements,
 * each comparing a project planning date with the Start and End parameters. Then come single-field
 * elements for unit, cost center, the categories, customer, activity, priority and the external
 * flag.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;
import com.cyteto.v20.document.Value;

import java.util.Vector;

/**
 * Filter for rechnungsreport
 */
class RechnungsreportFilter
	extends Filter {


	/**
	 * Constructor
	 */
	public RechnungsreportFilter( Application application ) {

		// The base class must be set up first, because each later addFilter call registers its
		// element on it.
		super( application );

		//
		// noch nicht begonnen oder in diesem zeitraum
		//
		Vector times = new Vector();

		// Each of the three time elements compares one planning date field with Start. It carries
		// a nested element (temp), passed as its last argument, that compares a planning date with
		// End.
		FilterElement temp = new FilterElement( "ProjectBeginDatePlanning", "End", ( byte ) 3 );
		FilterElement element = new FilterElement( "ProjectBeginDatePlanning", "Start", ( byte ) 5, ( byte ) 0, temp );
		times.addElement( element );

		temp = new FilterElement( "ProjectEndDatePlanning", "End", ( byte ) 3 );
		element = new FilterElement( "ProjectEndDatePlanning", "Start", ( byte ) 5, ( byte ) 0, temp );
		times.addElement( element );

		temp = new FilterElement( "ProjectEndDatePlanning", "End", ( byte ) 5 );
		element = new FilterElement( "ProjectBeginDatePlanning", "Start", ( byte ) 3, ( byte ) 0, temp );
		times.addElement( element );

		// Wraps the three time elements in one element with an empty field name and no value, so
		// they are added to Project as a single filter.
		element = new FilterElement( "", ( Value ) null, ( byte ) -1, ( byte ) 1, times );
		addFilter( "Project", element );

		// Abteilung
		element = new FilterElement( "Unit", "Unit", ( byte ) 9, true );
		addFilter( "Project", element );

		// Kostenstelle
		element = new FilterElement( "CostCenter", "CostCenter", ( byte ) 9 );
		addFilter( "Project", element );

		// Kategorie
		element = new FilterElement( "Category", "CategoryProject", ( byte ) 9 );
		addFilter( "Project", element );

		// Kunde (sofern Hauptauftragsgeber kein Kunde sondern Partner ist)
		element = new FilterElement( "Customer", "Customer", ( byte ) 9, true );
		addFilter( "Project", element );

		// Aktivitäten
		element = new FilterElement( "Active", "Activity", ( byte ) 9 );
		addFilter( "Project", element );

		// priority
		element = new FilterElement( "Priority", "Priority", ( byte ) 9 );
		addFilter( "Project", element );

		// external
		element = new FilterElement( "External", "External", ( byte ) 9 );
		addFilter( "Project", element );

		// category2
		element = new FilterElement( "Category2", "Category2", ( byte ) 9 );
		addFilter( "Project", element );

		// category3
		element = new FilterElement( "Category3", "Category3", ( byte ) 9 );
		addFilter( "Project", element );

		// category4
		element = new FilterElement( "Category4", "Category4", ( byte ) 9 );
		addFilter( "Project", element );

		// category5
		element = new FilterElement( "Category5", "Category5", ( byte ) 9 );
		addFilter( "Project", element );

	}

}
