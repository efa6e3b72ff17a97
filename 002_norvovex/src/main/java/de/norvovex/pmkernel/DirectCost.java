/*
 * Declares a direct cost entity: a cost item tied to an employee, project, job and date, with a
 * description and a note. It also holds a currency, a rate, a Cost reference, an amount,
 * value-added tax and a total amount, plus a cash-up flag, each property having a getter and
 * setter.
 */
package de.norvovex.pmkernel;

import java.util.Date;

/**
 * A direct cost
 */
public interface DirectCost extends Entity {

	public String getDirectCost ();
	
	public void setDirectCost (String s);
	
	public String getDescription ();
	
	public void setDescription (String s);
	
	public Employee getEmployee ();
	
	public void setEmployee (Employee employee);
	
	public Project getProject ();
	
	public void setProject (Project project);
	
	public Job getJob ();
	
	public void setJob (Job job);
	
	public Date getDate ();
	
	public void setDate (Date date);
	
	public Currency getCurrency ();
	
	public void setCurrency (Currency currency);
	
	public double getRate ();
	
	public void setRate (double rate);
	
	public Cost getCost ();
	
	public void setCost (Cost cost);
	
	public double getAmount ();
	
	public void setAmount (double amount);
	
	public ValueAddedTax getValueAddedTax ();
	
	public void setValueAddedTax (ValueAddedTax vat);
	
	public double getAmountTotal ();
	
	public void setAmountTotal (double amountTotal);
	
	public String getNote ();
	
	public void setNote (String note);
	
	public boolean getCashUp ();
	
	public void setCashUp (boolean f);
	
}
