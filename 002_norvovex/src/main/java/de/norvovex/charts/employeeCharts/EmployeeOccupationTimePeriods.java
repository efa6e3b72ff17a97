package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartRegistry;

/**
 * Shows a detailled employee occupation diagram.
 */
public class EmployeeOccupationTimePeriods
    extends EmployeeOccupation
{

    /**
     * The no-argument constructor leaves showTimePeriods at its inherited value.
     */
    public EmployeeOccupationTimePeriods() {
    }
    
    
    public EmployeeOccupationTimePeriods( Application application ) {
        // Reuses the EmployeeOccupation name, so this chart works like the base chart but turns on
        // the time-period view.
        super( application, "EmployeeOccupation" );
        showTimePeriods = true;
    }
    
    
    /** 
     * Registers the methods necessary to occur in the menu and workspace.
     */
    @Override
    public void registerChart() {
        // The detailed chart is registered in both the employee and the project chart menus.
        ChartRegistry.registerChart( "EmployeeChart", "PerformEmployeeOccupationDetailed", 
            getClass() );
        ChartRegistry.registerChart( "ProjectChart", "PerformEmployeeOccupationDetailed2", 
            getClass() );
    }
}
