/*
 * Subclass of InternalExternalAbsencesChart that changes only the name passed to the parent
 * constructor and its menu registration under the EmployeeChart group; all other behavior is
 * inherited.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartRegistry;

public class InternalExternalAbsencesChartSKI
    extends InternalExternalAbsencesChart 
{

    public InternalExternalAbsencesChartSKI() {
    }
    
    
    public InternalExternalAbsencesChartSKI( Application application ) {
        super( application, "InternalExternalAbsencesSKI" );
    }    
    
    
    /** 
     * Registers the methods necessary to occur in the menu and workspace.
     */
    @Override
    public void registerChart() {
        ChartRegistry.registerChart( "EmployeeChart", "PerformInternalExternalChartSKI", 
            getClass() );
    }
}
