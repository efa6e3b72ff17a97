/*
 * Adds Branch and Products filter elements to the Customer source data, letting the chart input
 * filter narrow which customers reach the customer-contacts report.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;

class Report_CustomerContactsFilter extends Filter {

  public Report_CustomerContactsFilter( Application application ) {
    super(application);
    //only for branch
    FilterElement element = new FilterElement("Branch", "Branch", (byte)9);
    addFilter("Customer", element);
    //only for products
    element = new FilterElement("Products", "Products", (byte)9);
    addFilter("Customer", element);
  }

}
