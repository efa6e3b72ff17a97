/*
 * Declares a deadline record as an Entity with the same per-field getter, setter, getNull_ query
 * and setNull_ call, holding a text key, two Date values, a note and two linked records. The
 * milestone link is typed as Milestone from this package, while the employee link is plain Entity;
 * both getters declare the checked DataNotFoundException.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

import java.util.Date;

public interface Deadline extends Entity {

	String DEFAULT_Deadline = null;
	Milestone DEFAULT_Milestone = null;
	Date DEFAULT_ReportDate = null;
	Date DEFAULT_MilestoneDate = null;
	Entity DEFAULT_Employee = null;
	String DEFAULT_Note = null;
	String getDeadline();
	void setDeadline( String value );
	boolean getNull_Deadline();
	void setNull_Deadline();
	Milestone getMilestone() throws DataNotFoundException;
	void setMilestone( Milestone value );
	boolean getNull_Milestone();
	void setNull_Milestone();
	Date getReportDate();
	void setReportDate( Date value );
	boolean getNull_ReportDate();
	void setNull_ReportDate();
	Date getMilestoneDate();
	void setMilestoneDate( Date value );
	boolean getNull_MilestoneDate();
	void setNull_MilestoneDate();
	Entity getEmployee() throws DataNotFoundException;
	void setEmployee( Entity value );
	boolean getNull_Employee();
	void setNull_Employee();
	String getNote();
	void setNote( String value );
	boolean getNull_Note();
	void setNull_Note();
}
