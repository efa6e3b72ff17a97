/*
 * Defines a chart filter with a single CostCenter element, added through addFilter under
 * "Employee".
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;

class CostCentreMatrixFilter extends Filter {
    public CostCentreMatrixFilter( Application application ) {
        super( application );
        FilterElement element;
        //employee
        element = new FilterElement( "CostCenter", "CostCenter",
                (byte) 9 );
        addFilter( "Employee", element );
    }
}
//end class CostCentreMatrixFilter extends Filter {
