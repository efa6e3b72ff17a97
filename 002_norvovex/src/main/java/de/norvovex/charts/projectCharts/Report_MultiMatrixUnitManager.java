/*
 * Registers the unit manager variant of the multi matrix report: the application constructor
 * passes NAME to the parent, and registerChart files this class under the MultiMatrixChart group
 * with the key PerformMultiMatrixUnitManager.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartRegistry;

public class Report_MultiMatrixUnitManager extends Report_MultiMatrix {
	
	public static final String NAME = "Report_MultiMatrixUnitManager" ;

    public Report_MultiMatrixUnitManager() {
        super() ;
    }
    
    
    public Report_MultiMatrixUnitManager( Application application ) {
        super( application, NAME ) ;
    }
    
    
    public void registerChart() {
        ChartRegistry.registerChart( "MultiMatrixChart", "PerformMultiMatrixUnitManager", this.getClass() ) ;
    }

}
