/*
 * Reuses the skill matrix report under the registry key PerformReportEmployeeMatrix, passing false
 * as the superclass's second constructor argument.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartRegistry;

public class Report_EmployeeMatrix extends Report_SkillMatrix {

  public Report_EmployeeMatrix() {    
  }

  public Report_EmployeeMatrix(Application application) {
    super(application, false);
  }
  
  @Override
  public void registerChart() {
    ChartRegistry.registerChart("ProjectChart", "PerformReportEmployeeMatrix", this.getClass());
  }

}
