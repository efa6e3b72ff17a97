/*
 * Contract for a single time entry as exchanged with the backend: its date, start and end times,
 * duration figures, job, employee, absence and entry type, two notes and a map of extra fields.
 * TimeBitBean implements the accessors by storing each value under a string key.
 */
package de.norvovex.api.tracking;

import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.util.time.Time;

import java.util.Map;

public interface TimeBit {

	String getId();

	void setId( String value );

	PureDate getDate();

	void setDate( PureDate value );

	Time getStart();

	void setStart( Time value );

	Time getEnd();
	
	void setEnd( Time value );

	Double getDuration();

	void setDuration( Double value );
	
	Double getAssessableTime();

	void setAssessableTime( Double value );

	Double getNormalizedTime();

	void setNormalizedTime( Double value );

	String getJob();

	void setJob( String jobId );

	String getEmployee();

	void setEmployee( String employee );
	
	String getAbsenceType();

	void setAbsenceType( String value );

	String getType();

	void setType( String value );

	boolean hasNote();
	
	String getNote();

	void setNote( String value );

	boolean hasInternalNote();

	String getInternalNote();

	void setInternalNote( String value );

	Map<String, Object> getBsmExtraFields();

	void setBsmExtraFields( Map<String, Object> extra );
	
}
