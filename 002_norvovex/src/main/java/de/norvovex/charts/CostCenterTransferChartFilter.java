/*
 * Builds the filter set for another chart by registering filter elements per document type in the
 * constructor. Here the project filter also covers "Unit" and "CostCenter", employees are filtered
 * by "Unit" only, and time tracking gets a date range plus a job filter. The date range is
 * registered as one "Start" element that carries the earlier-built "End" element inside it.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;

import de.norvovex.pmkernel.DocumentType;

class CostCenterTransferChartFilter
    extends Filter
{


    public CostCenterTransferChartFilter( Application application )
    {

        // The application must reach the Filter superclass before addFilter is used.
        super(application);

        // Project

        FilterElement elem
            = new FilterElement(
                "ProjectManagers", "Employee", (byte) 9, true );
        // Project filters are registered in this order, each with type code 9; only
        // ProjectManagers and Unit pass the extra true flag.
        addFilter( "Project", elem );

        elem = new FilterElement( "Unit", "Unit", (byte) 9, true );
        addFilter( "Project", elem );

        elem = new FilterElement( "CostCenter", "CostCenter", (byte) 9 );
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


        // Time Tracking

        FilterElement temp = new FilterElement( "Date", "End", (byte) 3 );
        // The End element from the line above is passed in and registered together with this Start
        // element.
        elem = new FilterElement(
            "Date", "Start", (byte) 5, (byte) 0,
            temp );
        addFilter( DocumentType.TIME_TRACKING, elem );
        
	    // Lets time tracking records be narrowed by job.
	    elem = new FilterElement( "Job", "Job", (byte) 9 );
        addFilter( DocumentType.TIME_TRACKING, elem );

    }

}
