/*
 * Holds the inputs of an absence application and is passed between views as view data stored under
 * this class's fully qualified name.
 */
package de.norvovex.tracking.absence.application;

import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.workflow.AfterWorkflowStart;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.tracking_2.JobAccessProvider;
import de.norvovex.tracking_2.PresenceAccessProvider;

import java.util.Date;

public class AbsenceApplicationRequest {

	public DateTime start;
	public DateTime end;
	public Employee employee;
	public WorkingTimeType absenceType;
	public String comment;
	public double remainingHoliday;
	/**
	 * This is a boxed Boolean that starts as false, so it reads false until it is set.
	 */
	public Boolean mandatoryLeave = false;
	public JobAccessProvider jobAccessProvider;
	public PresenceAccessProvider presenceAccessProvider;
	public String extraField1;
	public Date extraDate;
	public String extraField3;
	
	public AfterWorkflowStart afterStart;
	
	/**
	 * Reads back the object that intoView stored under the same key; the cast fails if other data
	 * sits under that key.
	 */
	public static AbsenceApplicationRequest fromView( View view ) {
		return (AbsenceApplicationRequest)view.getData( AbsenceApplicationRequest.class.getName() );
	}
	
	public void intoView( View view ) {
		view.putData( AbsenceApplicationRequest.class.getName(),this );
	}
}
