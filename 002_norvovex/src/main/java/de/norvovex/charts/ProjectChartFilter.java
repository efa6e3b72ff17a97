/*
 * Defines the filter criteria for Project documents. One compound element groups three
 * planning-date comparisons that relate the ProjectBeginDatePlanning and ProjectEndDatePlanning
 * fields to the Start and End values. It is followed by twelve single-field elements covering
 * managers, unit, customer, cost centre, category, activity, priority, external and four further
 * categories.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;
import com.cyteto.v20.document.Value;

import java.util.Vector;

public class ProjectChartFilter
    extends
        Filter {

    public ProjectChartFilter( Application application ) {
        super( application );

        FilterElement            element;
        FilterElement            temp;
        Vector                   times;

        times = new Vector<>();

        // Each date element pairs a Start comparison with a nested End comparison on a planning
        // date. The first two use code 5 for Start and 3 for End.
        temp     = new FilterElement( "ProjectBeginDatePlanning", "End", (byte)3 );
        element  = new FilterElement( "ProjectBeginDatePlanning", "Start", (byte)5, (byte)0, temp );
        times.addElement( element );

        temp     = new FilterElement( "ProjectEndDatePlanning", "End", (byte)3 );
        element  = new FilterElement( "ProjectEndDatePlanning", "Start", (byte)5, (byte)0, temp );
        times.addElement( element );


        // The third element swaps the pattern: ProjectBeginDatePlanning is compared with Start
        // using code 3, and the nested ProjectEndDatePlanning is compared with End using code 5.
        temp     = new FilterElement( "ProjectEndDatePlanning", "End", (byte)5 );
        element  = new FilterElement( "ProjectBeginDatePlanning", "Start", (byte)3, (byte)0, temp );
        times.addElement( element );

        // Wraps the three date elements in a single element that has an empty field name and a
        // null value, so all of them are registered as one Project filter.
        element = new FilterElement( "", (Value)null, (byte)-1, (byte)1, times );
        addFilter( "Project", element );

        // Several entries pair a field with a parameter of a different name: ProjectManagers with
        // Employee, Category with CategoryProject, Active with Activity. Only the first three
        // entries pass the extra true argument.
        element = new FilterElement( "ProjectManagers", "Employee", (byte)9, true );
        addFilter( "Project", element );

        element = new FilterElement( "Unit", "Unit", (byte)9, true );
        addFilter( "Project", element );

        element = new FilterElement( "Customer", "Customer", (byte)9, true );
        addFilter( "Project", element );

        element = new FilterElement( "CostCenter", "CostCenter", (byte)9 );
        addFilter( "Project", element );

        element = new FilterElement( "Category", "CategoryProject", (byte)9 );
        addFilter( "Project", element );

        element = new FilterElement( "Active", "Activity", (byte)9 );
        addFilter( "Project", element );

        element = new FilterElement( "Priority", "Priority", (byte)9 );
        addFilter( "Project", element );

        element = new FilterElement( "External", "External", (byte)9 );
        addFilter( "Project", element );

        element = new FilterElement( "Category2", "Category2", (byte)9 );
        addFilter( "Project", element );

        element = new FilterElement( "Category3", "Category3", (byte)9 );
        addFilter( "Project", element );

        element = new FilterElement( "Category4", "Category4", (byte)9 );
        addFilter( "Project", element );

        element = new FilterElement( "Category5", "Category5", (byte)9 );
        addFilter( "Project", element );
    }

}
