package de.norvovex.charts.portfolioCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;

// ------------------------------------------------------------------------
/**
 *
 * Filter for the portfolio chart input data
 *
 */
public class PortfolioChartFilter extends Filter {

  // ----------------------------------------------------------------------
  /**
   * Constructor.
   *
   * @param application The {@link Application}
   */
  public PortfolioChartFilter( Application application ) {
    // Adds nothing to the base filter; it only gives the portfolio chart its own filter type.
    super( application );
  }

}
