/*
 * Bean for a tracking restriction holding only an id, an employee and a date, each stored in the
 * EntityBean store under its property name. The rename and retype tables passed to the base class
 * are static and stay empty.
 */
package de.norvovex.api.tracking;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;
import com.cyteto.v20.util.time.PureDate;

import java.util.HashMap;
import java.util.Map;

public class TrackingRestrictionBean extends EntityBean<TrackingRestriction> 

implements TrackingRestriction {

	private static final long serialVersionUID = 1L;

	private static Map<String, String> renames = new HashMap<String, String>();
	private static Map<String, TwoWayConverter> retypes = new HashMap<String, TwoWayConverter>();

	
	public TrackingRestrictionBean() {
		
		// Hands the TrackingRestriction interface to EntityBean, matching the type parameter.
		super( TrackingRestriction.class );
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
	public String getEmployee() {
		
		return (String) get( "employee" );
	}

	
	
	@Override
	public void setEmployee( String value ) {
		
		set( "employee", value );
	}

	
		
	@Override
	public PureDate getDate() {
		
		// The cast throws ClassCastException if the "date" key holds anything but a PureDate.
		return (PureDate) get( "date" );
	}

	
	
	@Override
	public void setDate( PureDate value ) {
		
		set( "date", value );
	}

}
