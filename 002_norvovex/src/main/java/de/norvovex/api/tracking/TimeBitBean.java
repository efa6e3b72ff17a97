/*
 * Time entry bean that keeps every TimeBit property in the EntityBean store: getters read a fixed
 * key with get and cast it, setters write that key with set, and hasNote and hasInternalNote ask
 * the store with has. Unlike the receipt bean, neither the rename nor the retype table gets any
 * entries, so each key is exactly the property name.
 */
package de.norvovex.api.tracking;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.util.time.Time;

import java.util.HashMap;
import java.util.Map;

public class TimeBitBean extends EntityBean<TimeBit> implements TimeBit {

	private static final long serialVersionUID = 1L;

	/**
	 * Static and never filled, so all instances share an empty rename table.
	 */
	private static Map<String, String> renames = new HashMap<String, String>();
	private static Map<String, TwoWayConverter> retypes = new HashMap<String, TwoWayConverter>();

	
	public TimeBitBean() {
		
		// Passes the TimeBit interface to EntityBean, matching the bean's type parameter.
		super( TimeBit.class );
	}

	
	
	@Override
	protected Map<String, String> getRenames() {
		
		return renames;
	}


	
	@Override
	protected Map<String, TwoWayConverter> getRetypes() {
		
		return retypes;
	}
	


	@Override
	public String getId() {
		
		return (String) get( "id" );
	}

	
	
	@Override
	public void setId( String value ) {
		
		set( "id", value );
	}

	
	
	@Override
	public String getJob() {
		
		return (String) get( "job" );
	}

	
	
	@Override
	public void setJob( String value ) {
		
		set( "job", value );
	}

	
	
	@Override
	public String getEmployee() {
		
		return (String) get( "employee" );
	}

	
	@Override
	public void setEmployee( String value ) {
		
		set( "employee", value );
	}

	
	
	/**
	 * duration, assessableTime and normalizedTime are separate keys; none is computed from start
	 * and end here, so callers must set each one they need.
	 */
	@Override
	public Double getDuration() {
		
		return (Double) get( "duration" );
	}


	@Override
	public void setDuration( Double value ) {
		
		set( "duration", value );
	}
	

	

	@Override
	public Double getAssessableTime() {
		
		return (Double) get( "assessableTime" );
	}

	
	@Override
	public void setAssessableTime( Double value ) {
		
		set( "assessableTime", value );
	}
	

	
	@Override
	public Double getNormalizedTime() {
		
		return (Double) get( "normalizedTime" );
	}

	
	
	@Override
	public void setNormalizedTime( Double value ) {
		
		set( "normalizedTime", value );
	}

	
	
	@Override
	public Time getStart() {
		
		return (Time) get( "start" );
	}

	
	
	@Override
	public void setStart( Time value ) {
		
		set( "start", value );
	}

	
	
	@Override
	public Time getEnd() {
		
		return (Time) get( "end" );
	}

	
	
	@Override
	public void setEnd( Time value ) {
		
		set( "end", value );
	}


	
	/**
	 * Checks the store for the "note" key through has, letting callers test for a note before
	 * getNote casts it.
	 */
	@Override
	public boolean hasNote() {
		
		return has( "note" );
	}


	
	@Override
	public String getNote() {
		
		return (String) get( "note" );
	}


	
	@Override
	public void setNote( String value ) {
		
		set( "note", value );
	}


	
	@Override
	public boolean hasInternalNote() {
		
		return has( "internalNote" );
	}


	
	@Override
	public String getInternalNote() {
		
		return (String) get( "internalNote" );
	}

	
	
	@Override
	public void setInternalNote( String value ) {
		
		set( "internalNote", value );
	}


	
	@Override
	public PureDate getDate() {
		
		return (PureDate) get( "date" );
	}


	
	@Override
	public void setDate( PureDate value ) {
		
		set( "date", value );
	}


		
	/**
	 * absenceType and type are independent String keys; nothing here ties one to the other.
	 */
	@Override
	public String getAbsenceType() {
		
		return (String) get( "absenceType" );
	}

	
	
	@Override
	public void setAbsenceType( String value ) {
		
		set( "absenceType", value );
	}

	
	
	@Override
	public String getType() {
		
		return (String) get( "type" );
	}


	
	@Override
	public void setType( String value ) {
		
		set( "type", value );
	}

	

}
