package de.norvovex.pmkernel;

import de.norvovex.pmkernel.consolidation.budget.BudgetCategory;

import java.util.Date;

/**
 * A budget for a time range, tied to a project or a portfolio.
 */
public interface DetailBudget extends Entity {

	public Date getBegin ();
	public void setBegin (Date date);
	public Date getEnd ();
	public void setEnd (Date date);
	public Project getProject ();
	public void setProject (Project project);
	public Portfolio getPortfolio ();
	/**
	 * Despite the parameter name, this takes a portfolio.
	 */
	public void setPortfolio (Portfolio project);
	public BudgetCategory[] getCategories ();
	
	/**
	 * Returns the target, i.e. planned time for this budget, which is the
	 * sum of all planned effort in associated jobs
	 */
	public double getTargetTime ();
	public void setTargetTime (double targetTime); 
	
	/**
	 * Returns the total time that was booked in this time range
	 */
	public double getTrackedTime ();
	
}
