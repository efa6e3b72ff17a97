/*
 * Configures the selection criteria for the cost detail data. Project-level criteria cover
 * customer, cost center, category, unit, activity and the external flag. Employee criteria apply
 * to Job, Drive, Travel, DirectCost, Receipt and ItemSheet documents, and date criteria tie the
 * begin and end fields of the time-based records to the Start and End parameters. The
 * takeEmployeeUnit flag only decides whether the unit criterion is placed on Employee or on
 * Project.
 */
package de.norvovex.charts.assessmentCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;
import com.cyteto.v20.document.Value;

import java.util.Vector;

public class CostChartDetailFilter extends Filter {
	public CostChartDetailFilter(Application application, boolean takeEmployeeUnit) {
		super(application);

		FilterElement temp = null;
		FilterElement element = null;

		element = new FilterElement("Customer", "Customer", (byte) 9, true);
		addFilter("Project", element);

		element = new FilterElement("CostCenter", "CostCenter", (byte) 9);
		addFilter("Project", element);

		element = new FilterElement("Category", "CategoryProject", (byte) 9);
		addFilter("Project", element);
		// Both branches build the same element and differ only in the document type it is attached
		// to.
		if (takeEmployeeUnit) {
			element = new FilterElement("Unit", "Unit", (byte) 9, true);
			addFilter("Employee", element);
		} else {
			element = new FilterElement("Unit", "Unit", (byte) 9, true);
			addFilter("Project", element);
		}

		element = new FilterElement("Active", "Activity", (byte) 9);
		addFilter("Project", element);

		element = new FilterElement("External", "External", (byte) 9);
		addFilter("Project", element);

		element = new FilterElement("Employee", "Employee", (byte) 9, true);
		addFilter("Job", element);

		Vector times = new Vector();

		element = new FilterElement("Employee", "Employee", (byte) 9, true);
		addFilter("Drive", element);

		// Three alternatives are collected for drives: DriveBegin checked against Start and End,
		// DriveEnd checked against Start and End, and DriveBegin against Start paired with
		// DriveEnd against End. They are then wrapped in one nameless element with a null value.
		times = new Vector();

		temp = new FilterElement("DriveBegin", "End", (byte) 3);
		element = new FilterElement("DriveBegin", "Start",
				(byte) 5, (byte) 0, temp);
		times.addElement(element);

		temp = new FilterElement("DriveEnd", "End", (byte) 3);
		element = new FilterElement("DriveEnd", "Start",
				(byte) 5, (byte) 0, temp);
		times.addElement(element);

		temp = new FilterElement("DriveEnd", "End", (byte) 5);
		element = new FilterElement("DriveBegin", "Start",
				(byte) 3, (byte) 0, temp);
		times.addElement(element);

		element = new FilterElement("", (Value) null, (byte) -1,
				(byte) 1, times);
		addFilter("Drive", element);

		// Same three-part structure as for drives, applied to Travel with TimeBegin and TimeEnd; a
		// fresh Vector keeps the two groups separate.
		times = new Vector();

		temp = new FilterElement("TimeBegin", "End", (byte) 3);
		element = new FilterElement("TimeBegin", "Start",
				(byte) 5, (byte) 0, temp);
		times.addElement(element);

		temp = new FilterElement("TimeEnd", "End", (byte) 3);
		element = new FilterElement("TimeEnd", "Start",
				(byte) 5, (byte) 0, temp);
		times.addElement(element);

		temp = new FilterElement("TimeEnd", "End", (byte) 5);
		element = new FilterElement("TimeBegin", "Start",
				(byte) 3, (byte) 0, temp);
		times.addElement(element);

		element = new FilterElement("", (Value) null, (byte) -1,
				(byte) 1, times);
		addFilter("Travel", element);

		element = new FilterElement("Employee", "Employee", (byte) 9, true);
		addFilter("Travel", element);

		// DirectCost, Receipt and ItemSheet each get an employee criterion plus one Date element
		// linked to both the Start and End parameters.
		element = new FilterElement("Employee", "Employee", (byte) 9, true);
		addFilter("DirectCost", element);
		temp = new FilterElement("Date", "End", (byte) 3);
		element = new FilterElement("Date", "Start",
				(byte) 5, (byte) 0, temp);
		addFilter("DirectCost", element);

		element = new FilterElement("Employee", "Employee", (byte) 9, true);
		addFilter("Receipt", element);
		temp = new FilterElement("Date", "End", (byte) 3);
		element = new FilterElement("Date", "Start",
				(byte) 5, (byte) 0, temp);
		addFilter("Receipt", element);

		element = new FilterElement("Employee", "Employee", (byte) 9, true);
		addFilter("ItemSheet", element);
		temp = new FilterElement("Date", "End", (byte) 3);
		element = new FilterElement("Date", "Start",
				(byte) 5, (byte) 0, temp);
		addFilter("ItemSheet", element);
	}

}
