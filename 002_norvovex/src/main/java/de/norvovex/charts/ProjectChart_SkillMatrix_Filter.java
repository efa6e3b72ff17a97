/*
 * Defines the same twelve single-field Project filter elements as ProjectChartFilter, in the same
 * order and with the same codes and flags, but without the compound planning-date element. No
 * time-range condition is added to the Project filter.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;

public class ProjectChart_SkillMatrix_Filter
    extends
        Filter {

    public ProjectChart_SkillMatrix_Filter( Application application ) {
        super( application );

        FilterElement            element;

        // ProjectManagers, Unit and Customer are the only entries built with the extra true
        // argument.
        element = new FilterElement( "ProjectManagers", "Employee", (byte)9, true );
        addFilter( "Project", element );

        element = new FilterElement( "Unit", "Unit", (byte)9, true );
        addFilter( "Project", element );

        element = new FilterElement( "Customer", "Customer", (byte)9, true );
        addFilter( "Project", element );

        element = new FilterElement( "CostCenter", "CostCenter", (byte)9 );
        addFilter( "Project", element );

        // The field and parameter names differ for these entries: Category with CategoryProject,
        // and Active with Activity.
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
