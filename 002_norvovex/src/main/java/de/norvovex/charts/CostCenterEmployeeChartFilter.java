/*
 * Builds the filter set for a chart by registering filter elements, through the inherited
 * addFilter, on the document types "Project", "Job", "Employee", time tracking and "WorkingTime".
 * All registration happens in the constructor, after the Filter superclass has been given the
 * application. Each date range is built as a pair: an "End" element is created first and then
 * passed into the "Start" element.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;
import com.cyteto.v20.document.Value;

import de.norvovex.pmkernel.DocumentType;

class CostCenterEmployeeChartFilter
    extends Filter
{


    public CostCenterEmployeeChartFilter( Application application )
    {

        // The superclass must be initialised with the application before any addFilter call.
        super(application);

        // Project

        FilterElement elem
            = new FilterElement(
                "ProjectManagers", "Employee", (byte) 9, true );
        // Every Project element uses the same type code 9; only the first one passes the extra
        // true flag.
        addFilter( "Project", elem );

        elem = new FilterElement( "Category", "CategoryProject", (byte) 9 );
	    addFilter( "Project", elem );
        
        elem = new FilterElement( "Active", "Activity", (byte) 9  );
        addFilter( "Project", elem );

        elem = new FilterElement( "Priority", "Priority", (byte) 9  );
        addFilter( "Project", elem );
        
        elem = new FilterElement( "External", "External", (byte) 9  );
        addFilter( "Project", elem );
        
        elem = new FilterElement( "Category2", "Category2", (byte) 9  );
        addFilter( "Project", elem );
        
        elem = new FilterElement( "Category3", "Category3", (byte) 9  );
        addFilter( "Project", elem );
        
        elem = new FilterElement( "Category4", "Category4", (byte) 9  );
        addFilter( "Project", elem );
        
        elem = new FilterElement( "Category5", "Category5", (byte) 9  );
        addFilter( "Project", elem );


        // Job

        elem = new FilterElement( "Employee", "Employee", (byte) 9, true );
        addFilter( "Job", elem );

        // Employee

        elem = new FilterElement( "Unit", "Unit", (byte) 9, true );
        addFilter( "Employee", elem );

        elem = new FilterElement( "CostCenter", "CostCenter", (byte) 9 );
        addFilter( "Employee", elem );


        // Time Tracking

        FilterElement temp = new FilterElement( "Date", "End", (byte) 3 );
        // The End element built just above is nested inside this Start element, so only the Start
        // element is registered.
        elem = new FilterElement(
            "Date", "Start", (byte) 5, (byte) 0,
            temp );
        addFilter( DocumentType.TIME_TRACKING, elem );
        
	    elem = new FilterElement( "Job", "Job", (byte) 9 );
        addFilter( DocumentType.TIME_TRACKING, elem );

        // The Time element is built from a literal value of 0.0 with its own codes and is
        // registered directly, not nested.
        temp = new FilterElement( "Time", new Value( "0.0" ), (byte) 4, (byte) 2 );
        addFilter( DocumentType.TIME_TRACKING, temp );


        // Working Time

        temp = new FilterElement( "Date", "End", (byte) 3 );
        elem = new FilterElement(
            "Date", "Start", (byte) 5, (byte) 0,
            temp );
        addFilter( "WorkingTime", elem );

        elem = new FilterElement( "Employee", "Employee", (byte) 9 );
        addFilter( "WorkingTime", elem );

    }

}
