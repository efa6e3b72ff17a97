package de.norvovex.api.tracking;

import com.cyteto.v20.util.time.PureDate;

import java.util.Map;

public interface Todo {


	String getId();

	void setId( String value );

	String getDescription();

	void setDescription( String value );

	PureDate getDate();

	void setDate( PureDate value );

	String getJob();

	void setJob( String value );

	String getProject();

	void setProject( String value );

	/**
	 * Remaining time and completion are both stored with no check between them.
	 */
	Double getRemainingTime();

	void setRemainingTime( Double value );

	Double getCompletion();

	void setCompletion( Double value );

	Boolean getClosed();

	void setClosed( Boolean value );

	Boolean getRunning();

	void setRunning( Boolean value );

	Map<String, Object> getBsmExtraFields();

	void setBsmExtraFields( Map<String, Object> extra );


}
