/*
 * Wraps the chart's config document and exposes four value lists: training, on-call and overtime
 * occupations, and other absence names. Each getter returns an empty ValueList when its field has
 * no value, so callers can call contains without checking for null.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;

public class Report_EmployeeUtilizationAndCapacityChartConfig {

	private Document configDocument;

	public Report_EmployeeUtilizationAndCapacityChartConfig(Document configDocument) {
		this.configDocument = configDocument;
	}

	public ValueList getTrainingOccupations() {
		ValueList occupations = new ValueList();
		if (configDocument.hasValue("TrainingOccupations")) {
			occupations = configDocument.collectionValue("TrainingOccupations");
		}
		return occupations;
	}

	public ValueList getOnCallOccupations() {
		ValueList occupations = new ValueList();
		if (configDocument.hasValue("OnCallOccupations")) {
			occupations = configDocument.collectionValue("OnCallOccupations");
		}

		return occupations;
	}

	public ValueList getOvertimeOccupations() {
		ValueList occupations = new ValueList();
		if (configDocument.hasValue("OvertimeOccupations")) {
			occupations = configDocument.collectionValue("OvertimeOccupations");
		}
		return occupations;
	}

	/**
	 * The chart compares these values with each WorkingTime presence name to fill the Absent
	 * field.
	 */
	public ValueList getOtherAbsenses() {
		ValueList absences = new ValueList();
		if (configDocument.hasValue("OtherAbsences")) {
			absences = configDocument.collectionValue("OtherAbsences");
		}
		return absences;
	}

}
