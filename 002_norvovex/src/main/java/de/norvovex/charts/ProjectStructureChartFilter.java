/*
 * Sets up the Project filter for the structure chart in its constructor, and every element goes
 * through addFilter under "Project". Three date conditions compare the planning begin and end
 * dates with the Start and End parameters and are gathered into one group element. Separate
 * elements then compare Project fields such as Unit, Customer, CostCenter, the categories, Active,
 * Priority and External with request parameters. The byte codes are passed unchanged to
 * FilterElement, which interprets them.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;
import com.cyteto.v20.document.Value;

import java.util.Vector;

/**
 * Filter for the ProjectStructureChart.
 */
public class ProjectStructureChartFilter extends Filter {

    /**
     * Constructor.
     *
     * @param application
     * application context
     */
    @SuppressWarnings("unchecked")
	public ProjectStructureChartFilter(Application application) {
        super(application);
        FilterElement temp;
        FilterElement element;
        // times collects the three date conditions, which are later wrapped as the children of one
        // group element.
        Vector times = new Vector();
        // Project filter
        {
            // In each pair, the condition against End is nested as the last argument of the
            // condition against Start, which links the two into one entry of times.
            temp = new FilterElement("ProjectBeginDatePlanning", "End",
                    (byte) 3);
            element = new FilterElement("ProjectBeginDatePlanning", "Start",
                    (byte) 5,
                    (byte) 0, temp);
            times.addElement(element);
            temp = new FilterElement("ProjectEndDatePlanning", "End",
                    (byte) 3);
            element = new FilterElement("ProjectEndDatePlanning", "Start",
                    (byte) 5,
                    (byte) 0, temp);
            times.addElement(element);
            temp = new FilterElement("ProjectEndDatePlanning", "End",
                    (byte) 5);
            element = new FilterElement("ProjectBeginDatePlanning", "Start",
                    (byte) 3,
                    (byte) 0, temp);
            times.addElement(element);
            // The group element has an empty field name and a null value; it only carries the date
            // conditions in times.
            element = new FilterElement("", (Value) null, (byte) -1,
                    (byte) 1, times);
            addFilter("Project", element);
            // Unit and Customer pass an extra true flag that the other field filters lack.
            element = new FilterElement("Unit", "Unit", (byte) 9, true);
            addFilter("Project", element);
            element = new FilterElement("Customer", "Customer", (byte) 9, true);
            addFilter("Project", element);
            element = new FilterElement("CostCenter", "CostCenter", (byte) 9);
            addFilter("Project", element);
            // Here the field and parameter names differ: Category is compared with
            // CategoryProject, and Active with Activity.
            element = new FilterElement("Category", "CategoryProject", (byte) 9);
            addFilter("Project", element);
            element = new FilterElement("Active", "Activity", (byte) 9);
            addFilter("Project", element);
            element = new FilterElement("Priority", "Priority", (byte) 9);
            addFilter("Project", element);
            element = new FilterElement("External", "External", (byte) 9);
            addFilter("Project", element);

            element = new FilterElement("Category2", "Category2", (byte) 9);
            addFilter("Project", element);
            element = new FilterElement("Category3", "Category3", (byte) 9);
            addFilter("Project", element);
            element = new FilterElement("Category4", "Category4", (byte) 9);
            addFilter("Project", element);
            element = new FilterElement("Category5", "Category5", (byte) 9);
            addFilter("Project", element);
        }
    }
}
