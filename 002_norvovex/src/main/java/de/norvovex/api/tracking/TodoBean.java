package de.norvovex.api.tracking;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;
import com.cyteto.v20.util.time.PureDate;

import java.util.HashMap;
import java.util.Map;

public class TodoBean extends EntityBean<Todo> implements Todo {


	private static final long serialVersionUID = 1L;

	private static Map<String, String> renames = new HashMap<String, String>();
	private static Map<String, TwoWayConverter> retypes = new HashMap<String, TwoWayConverter>();

	
	public TodoBean() {
		
		super( Todo.class );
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
	public String getDescription() {
		
		return (String) get( "description" );
	}

	
	
	@Override
	public void setDescription( String value ) {
		
		set( "description", value );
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
	public String getProject() {
		
		return (String) get( "project" );
	}

	
	@Override
	public void setProject( String value ) {
		
		set( "project", value );
	}

	
	
	@Override
	public Double getRemainingTime() {
		
		// remainingTime and completion are stored as given; this bean derives neither from the
		// other.
		return (Double) get( "remainingTime" );
	}

	
	
	@Override
	public void setRemainingTime( Double value ) {
		
		set( "remainingTime", value );
	}

	
	
	@Override
	public Double getCompletion() {
		
		return (Double) get( "completion" );
	}

	
	
	@Override
	public void setCompletion( Double value ) {
		
		set( "completion", value );
	}

	
	
	@Override
	public Boolean getClosed() {
		
		// closed and running are Boolean objects rather than primitives, so unboxing a null result
		// in a caller throws NullPointerException.
		return (Boolean) get( "closed" );
	}

	
	
	@Override
	public void setClosed( Boolean value ) {
		
		set( "closed", value );
	}

	
	
	@Override
	public Boolean getRunning() {
		
		return (Boolean) get( "running" );
	}

	
	
	@Override
	public void setRunning( Boolean value ) {
		
		set( "running", value );
	}



	@Override
	public PureDate getDate() {
		
		return (PureDate) get( "date" );
	}



	@Override
	public void setDate( PureDate value ) {
		
		set( "date", value );
	}

	
	

}
