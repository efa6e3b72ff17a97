/*
 * Configures the filter inputs for a chart by registering FilterElement instances with the Filter
 * base class as the constructor runs, grouped under the keys "Action" and "Customer". Only the
 * first entry pairs a start-date element with an end-date element; every other entry is a single
 * element.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;

public class ContactChartFilter extends Filter
{

  public ContactChartFilter( Application application )
  {
    super( application );

    // The end-date element is never registered on its own; it reaches the filter only as the last
    // constructor argument of the start-date element below.
    FilterElement temp = new FilterElement( "Date",
                                            "End",
                                            (byte) 3 );

    FilterElement element = new FilterElement( "Date",
                                               "Start",
                                               (byte) 5,
                                               (byte) 0,
                                               temp );

    addFilter( "Action", element );

    // One variable is reused for every element, which is safe because each element is passed to
    // addFilter before the variable is reassigned.
    element = new FilterElement( "Employee",
                                 "Employee",
                                 (byte) 9,
                                 true );

    addFilter( "Action", element );

    element = new FilterElement( "Project",
                                 "Project",
                                 (byte) 9,
                                 true );

    addFilter( "Action", element );

    element = new FilterElement( "ToDo",
                                 "Action",
                                 (byte) 9 );

    addFilter( "Action", element );

    element = new FilterElement( "Checked",
                                 "Checked",
                                 (byte) 9 );

    addFilter( "Action", element );

    // From here on the elements are grouped under "Customer" instead of "Action".
    element = new FilterElement( "ContactType",
                                 "ContactType",
                                 (byte) 9 );

    addFilter( "Customer", element );

    element = new FilterElement( "Branch",
                                 "Branch",
                                 (byte) 9 );

    addFilter( "Customer", element );

    element = new FilterElement( "Category",
                                 "CategoryCustomer",
                                 (byte) 9 );

    addFilter( "Customer", element );

    element = new FilterElement( "Reference",
                                 "Reference",
                                 (byte) 9 );

    addFilter( "Customer", element );
  }

}
