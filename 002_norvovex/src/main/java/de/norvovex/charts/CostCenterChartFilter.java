/*
 * Sets up the filter inputs for a cost center chart by registering FilterElement instances with
 * the Filter base class inside the constructor. Elements are grouped under "Project", "Job",
 * "Employee" and the DocumentType.TIME_TRACKING key, and most of them go to "Project", including
 * the five category fields. The time tracking group gets a start-date element that carries its
 * end-date element, followed by a job element.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;

import de.norvovex.pmkernel.DocumentType;

/**
 * Package-private, so only code in de.norvovex.charts can construct it.
 */
class CostCenterChartFilter extends Filter
{
  public CostCenterChartFilter( Application application )
  {
    super( application );

    // The two strings differ here, as they do for "Active"/"Activity",
    // "Category"/"CategoryProject" and the date pair; the remaining elements repeat one string.
    FilterElement element = new FilterElement( "ProjectManagers",
                                               "Employee",
                                               (byte) 9,
                                               true );

    addFilter( "Project", element );

    element = new FilterElement( "Unit",
                                 "Unit",
                                 (byte) 9,
                                 true );

    addFilter( "Project", element );

    element = new FilterElement( "CostCenter",
                                 "CostCenter",
                                 (byte) 9 );

    addFilter( "Project", element );

    element = new FilterElement( "Category",
                                 "CategoryProject",
                                 (byte) 9 );

    addFilter( "Project", element );

    element = new FilterElement( "Active",
                                 "Activity",
                                 (byte) 9 );

    addFilter( "Project", element );

    element = new FilterElement( "Priority",
                                 "Priority",
                                 (byte) 9 );

    addFilter( "Project", element );

    element = new FilterElement( "External",
                                 "External",
                                 (byte) 9 );

    addFilter( "Project", element );

    element = new FilterElement( "Category2",
                                 "Category2",
                                 (byte) 9 );

    addFilter( "Project", element );

    element = new FilterElement( "Category3",
                                 "Category3",
                                 (byte) 9 );

    addFilter( "Project", element );

    element = new FilterElement( "Category4",
                                 "Category4",
                                 (byte) 9 );

    addFilter( "Project", element );

    element = new FilterElement( "Category5",
                                 "Category5",
                                 (byte) 9 );

    addFilter( "Project", element );

    // Only this employee element goes to "Job", and only the unit element after it to "Employee",
    // so each of those groups holds a single entry.
    element = new FilterElement( "Employee",
                                 "Employee",
                                 (byte) 9,
                                 true );

    addFilter( "Job", element );

    element = new FilterElement( "Unit",
                                 "Unit",
                                 (byte) 9,
                                 true );

    addFilter( "Employee", element );

    // As in the contact filter, the end-date element is registered only through the start-date
    // element that receives it as its last argument.
    FilterElement temp2 = new FilterElement( "Date",
                                             "End",
                                             (byte) 3 );

    FilterElement temp = new FilterElement( "Date",
                                            "Start",
                                            (byte) 5,
                                            (byte) 0,
                                            temp2 );

    // This group is keyed by the DocumentType.TIME_TRACKING constant rather than a string literal
    // like the others.
    addFilter( DocumentType.TIME_TRACKING, temp );

    element = new FilterElement( "Job",
                                 "Job",
                                 (byte) 9 );

    addFilter( DocumentType.TIME_TRACKING, element );
  }
}
