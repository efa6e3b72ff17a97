/*
 * Overview variant of the project controlling chart: the application constructor passes true to
 * the parent, and registerChart files this class under the ProjectChart group as
 * ProjectControllingOverview.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartRegistry;

public class Report_ProjectControllingChart_Overview extends Report_ProjectControllingChart {
    
    
    public Report_ProjectControllingChart_Overview() {}
    
    public Report_ProjectControllingChart_Overview( Application application ) {
        super( application, true ) ;
    }
    
    
    
    public void registerChart() {
        ChartRegistry.registerChart( "ProjectChart", "ProjectControllingOverview", this.getClass() ) ;
    }
    
    
}
