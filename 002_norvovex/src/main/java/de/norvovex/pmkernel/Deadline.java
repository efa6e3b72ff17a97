/*
 * Declares a deadline entity: a textual deadline value plus the milestone, employee, note, report
 * date and milestone date it carries, each with a getter and setter.
 */
package de.norvovex.pmkernel;

import java.util.Date;

/**
 * Bridge between Projectile deadline and a deadline in entity worlds
 */
public interface Deadline extends Entity {

	public String getDeadline ();
	public void setDeadline (String deadline);
	public Milestone getMilestone ();
	public void setMilestone (Milestone milestone);
	public Date getReportDate ();
	public void setReportDate (Date date);
	public Date getMilestoneDate ();
	public void setMilestoneDate (Date date);
	public Employee getEmployee ();
	public void setEmployee (Employee employee);
	public String getNote ();
	public void setNote (String note);
	
}
