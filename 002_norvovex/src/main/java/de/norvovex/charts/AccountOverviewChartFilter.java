/*
 * Defines the account overview chart filter; its constructor passes the application to Filter and
 * adds no filter elements of its own.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;

/**
 * Filter for the account overview chart
 */
class AccountOverviewChartFilter extends Filter {

	public AccountOverviewChartFilter( Application application ) {

		super( application );

		FilterElement temp = null;

		FilterElement element = null;

	}

}
