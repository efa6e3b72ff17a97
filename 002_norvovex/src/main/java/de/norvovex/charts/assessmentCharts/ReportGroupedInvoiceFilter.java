/*
 * Declares the filter options offered for the grouped invoice report. The constructor builds one
 * FilterElement per option and registers it with addFilter under a group key. Eleven elements go
 * under "Project" and the cost-center element goes under "Unit".
 */
package de.norvovex.charts.assessmentCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;

/**
 * Filter for the grouped invoice report
 *
 */
public class ReportGroupedInvoiceFilter extends Filter {
    
    public ReportGroupedInvoiceFilter( Application application ) {
        super( application );
        FilterElement element;
        // Only the first three elements (Customer, ProjectManagers and Unit) pass the extra
        // boolean argument; every other element uses the four-argument constructor. Each element
        // is added right after it is created, so the variable is reused and its previous element
        // is no longer referenced.
        element = new FilterElement( "Customer", "Customer", (byte) 9, true );
        addFilter( "Project", element );
        element = new FilterElement( "ProjectManagers", "Employee", (byte) 9, true );
        addFilter( "Project", element );
        
        element = new FilterElement( "Unit", "Unit", (byte) 9, true );
        addFilter( "Project", element );

        // CostCenter is the one element filed under the "Unit" group instead of "Project".
        element = new FilterElement( "CostCenter", "CostCenter", (byte) 9 );
        addFilter( "Unit", element );

        element = new FilterElement( "Category", "CategoryProject", (byte) 9 );
        addFilter( "Project", element );

        element = new FilterElement( "Category2", "Category2", (byte) 9 );
        addFilter( "Project", element );

        element = new FilterElement( "Category3", "Category3", (byte) 9 );
        addFilter( "Project", element );

        element = new FilterElement( "Category4", "Category4", (byte) 9 );
        addFilter( "Project", element );

        element = new FilterElement( "Category5", "Category5", (byte) 9 );
        addFilter( "Project", element );

        element = new FilterElement( "Active", "Activity", (byte) 9 );
        addFilter( "Project", element );
        
        element = new FilterElement( "Priority", "Priority", (byte) 9 );
        addFilter( "Project", element );
        
        element = new FilterElement( "External", "External", (byte) 9 );
        addFilter( "Project", element );
    }
    
}
