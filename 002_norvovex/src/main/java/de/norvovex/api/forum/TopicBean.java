/*
 * Implements Topic on top of EntityBean, so each accessor reads or writes a value in the base bean
 * through get or set, keyed by the property name. The renames and retypes maps are static and
 * start empty, so all instances share them. They reach EntityBean through getRenames and
 * getRetypes.
 */
package de.norvovex.api.forum;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TopicBean extends EntityBean< Topic > implements Topic {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Static, so any entry added here would change every TopicBean; nothing in this class adds
	 * one.
	 */
	private static Map<String, String> renames = 
		new HashMap<String, String>();	
	private static Map<String, TwoWayConverter> retypes = 
		new HashMap<String, TwoWayConverter>();	

	public TopicBean() {
		// Gives EntityBean the interface class that matches its type argument.
		super( Topic.class );
	}
	
	protected Map<String, String> getRenames() {
		return renames;
	}
	
	protected Map<String, TwoWayConverter> getRetypes() {
		return retypes;
	}

	@Override
	public String getId() {
		return (String)get( "id" );
	}

	@Override
	public void setId( String value ) {
		set( "id", value );
	}

	@Override
	public String getTitle() {
		return (String)get( "title" );
	}

	@Override
	public void setTitle( String value ) {
		set( "title", value );
	}

	@Override
	public Integer getSize() {
		// The stored value must be an Integer or null; a Long or String under "size" makes the
		// cast throw ClassCastException.
		return (Integer)get( "size" );
	}

	@Override
	public void setSize( Integer value ) {
		set( "size", value );
	}

	@Override
	public Date getLastModified() {
		// The same cast rule applies here: only a Date or null can be returned.
		return (Date)get( "lastModified" );
	}

	@Override
	public void setLastModified( Date value ) {
		set( "lastModified", value );
	}

	@Override
	public String getLastEntry() {
		return (String)get( "lastEntry" );
	}

	@Override
	public void setLastEntry( String value ) {
		set( "lastEntry", value );
	}

	@Override
	public String getLastEntryText() {
		return (String)get( "lastEntryText" );
	}

	@Override
	public void setLastEntryText( String value ) {
		set( "lastEntryText", value );
	}

	@Override
	public String getLastModifiedBy() {
		return (String)get( "lastModifiedBy" );
	}

	@Override
	public void setLastModifiedBy( String value ) {
		set( "lastModifiedBy", value );
	}

	@Override
	public String getLastModifiedByName() {
		return (String)get( "lastModifiedByName" );
	}

	@Override
	public void setLastModifiedByName( String value ) {
		set( "lastModifiedByName", value );
	}

}
