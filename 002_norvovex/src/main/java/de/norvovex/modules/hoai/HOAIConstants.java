package de.norvovex.modules.hoai;

/**
 * Constants for the HOAI Module.
 */
public interface HOAIConstants {
	
	/**
	 * shortcut for TopProject
	 */
	static final String TOPPROJECT = "HP"; //$NON-NLS-1$
	
	/**
	 *shortcut for ScopeOfService
	 */
	static final String SCOPEOFSERVICE = "LB"; //$NON-NLS-1$
	
	/**
	 *shortcut for Workstage
	 */
	static final String WORKSTAGE = "LP"; //$NON-NLS-1$
	
	/**
	 * shortcut for Positions
	 */
	static final String POSITIONS = "Positionen"; //$NON-NLS-1$
	
	/**
	 * Overview table names used by the HOAI module; the three type codes above are the values
	 * compared in fee calculation.
	 */
	static final String OVERVIEWPROJECTTABLE = "OverviewProjects"; //$NON-NLS-1$
	
	static final String OVERVIEWFEETABLE = "OverviewFee"; //$NON-NLS-1$
	
	static final String OVERVIEWCOSTTABLE = "OverviewCost"; //$NON-NLS-1$
	
	static final String OVERVIEWINVOICETABLE = "OverviewInvoice"; //$NON-NLS-1$
	
}
