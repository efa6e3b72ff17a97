package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.application.components.ServerComponent;

/**
 * Server component settings that control how travel expenses, receipts and drives are limited to a
 * date frame and reported.
 */
public interface MonthlyTravelCostSettings extends ServerComponent {
	
	/**
	 * true if for monotoredDateFrame the receipt date should be used, else
	 * the travel periode itself
	 * @return true if the receipt date should be used
	 */
	public boolean getUseReceiptDate();
	
	/** true if the travel expenses only included days in the date frame */
	public boolean getCutTravelsToDateFrame();
	
	/** true if receipts should only be shown inside the date frame */
	public boolean getCutReceiptsToDateFrame();
	
	/** true, if the drives should be cut to the date frame */
	public boolean getCutDrivesToDateFrame();
	
	/** Only use travel begin of day of receipt.  */
	public boolean getDateReceiptLikeTravelBegin();
	
	/**
	 * Presumably controls whether every date in the interval is listed, even those without
	 * entries; the shown code only declares the flag.
	 */
	public boolean getShowAllDatesInInterval();
	
	public String getDisplay();
	

	/**
	 * These return report selection identifiers for the overall, per-employee and per-project
	 * travel expense views.
	 */
	public String getReportSelectionTravelExpenses();
	public String getReportSelectionTravelExpensesEmployee();
    public String getReportSelectionTravelExpensesProject();
	
    public boolean showSignatureLine();
    
    /**
     * Returns true if only the end of a travel should decide whether it falls in the interval.
     */
    public boolean getConsiderOnlyTravelEnd();
    

}
