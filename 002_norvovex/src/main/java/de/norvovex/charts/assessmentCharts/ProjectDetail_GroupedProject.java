/*
 * Registers a variant of ProjectDetail_GroupedEmployeeProject, built with false passed to its
 * two-argument constructor, under its own AssessmentChart subcomponent name, and otherwise
 * inherits all report behaviour.
 */
package de.norvovex.charts.assessmentCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartRegistry;

public class ProjectDetail_GroupedProject 
        extends ProjectDetail_GroupedEmployeeProject {


    public ProjectDetail_GroupedProject() {
    }
    
    
    public ProjectDetail_GroupedProject( Application application ) {
        
        super( application, false );
    }
    

    @Override
    public void registerChart() {

        ChartRegistry.registerChart(
             "AssessmentChart", //componentName,
             "PerformProjectDetail_GroupedProject", //subComponentName,
             getClass()
           );
    }
}
