/*
 * Defines a chart filter whose constructor registers twelve filter elements on Project and
 * Employee documents. The takeEmployeeUnit flag decides whether the Unit element is attached to
 * Employee or to Project. Customer and Unit are created with an extra true argument, and the other
 * elements without it.
 */
package de.norvovex.charts.assessmentCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;

public class LostRevenueFilter extends Filter
{
    /**
     * Elements are added in this order. Each element's first two arguments are equal except for
     * Category, which is paired with CategoryProject, and Active, which is paired with Activity.
     */
    public LostRevenueFilter(Application application, boolean takeEmployeeUnit)
    {
        super(application);

        FilterElement element =
            new FilterElement(
                "Customer",
                "Customer",
                (byte) 9,
                true);
        
        addFilter("Project", element);
        
        // Exactly one Unit element is added either way; the two branches build identical elements
        // and differ only in the document type passed to addFilter.
        if (!takeEmployeeUnit)
        {
            element =
                new FilterElement(
                    "Unit",
                    "Unit",
                    (byte) 9,
                    true);
            
            addFilter("Project", element);
        }
        else
        {
            element =
                new FilterElement(
                    "Unit",
                    "Unit",
                    (byte) 9,
                    true);
            
            addFilter("Employee", element);
        }
        
        // CostCenter and Filiale always go to Employee, whatever the value of takeEmployeeUnit.
        element =
            new FilterElement(
                "CostCenter",
                "CostCenter",
                (byte) 9);
        
        addFilter("Employee", element);

        element =
            new FilterElement(
                "Filiale",
                "Filiale",
                (byte) 9);
        
        addFilter("Employee", element);
        
        // All of the remaining elements are attached to Project.
        element =
            new FilterElement(
                "Category",
                "CategoryProject",
                (byte) 9);
        
        addFilter("Project", element);
        
        element =
            new FilterElement(
                "Active",
                "Activity",
                (byte) 9);
        
        addFilter("Project", element);
        
        element =
            new FilterElement(
                "Priority",
                "Priority",
                (byte) 9);
        
        addFilter("Project", element);
        
        element =
            new FilterElement(
                "External",
                "External",
                (byte) 9);
        
        addFilter("Project", element);
        
        element =
            new FilterElement(
                "Category2",
                "Category2",
                (byte) 9);
        
        addFilter("Project", element);

        element =
            new FilterElement(
                "Category3",
                "Category3",
                (byte) 9);
        
        addFilter("Project", element);
        
        element =
            new FilterElement(
                "Category4",
                "Category4",
                (byte) 9);
        
        addFilter("Project", element);
        
        element =
            new FilterElement(
                "Category5",
                "Category5",
                (byte) 9);
        
        addFilter("Project", element);
    }
}
