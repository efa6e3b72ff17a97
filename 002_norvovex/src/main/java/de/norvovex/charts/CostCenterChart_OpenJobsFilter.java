/*
 * Registers two filter inputs with the Filter base class, both grouped under "Employee": a unit
 * element built with the extra true argument and a cost center element without it.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;

public class CostCenterChart_OpenJobsFilter extends Filter
{
  public CostCenterChart_OpenJobsFilter( Application application )
  {
    super( application );

    FilterElement element = new FilterElement( "Unit",
                                               "Unit",
                                               (byte) 9,
                                               true );

    addFilter( "Employee", element );

    element = new FilterElement( "CostCenter",
                                 "CostCenter",
                                 (byte) 9 );
    addFilter( "Employee", element );
  }
}
