/*
 * Implements ForumEntry on top of EntityBean, so no property has its own field. Each accessor
 * reads or writes a value in the base bean through get or set, keyed by the property name with a
 * lowercase first letter. The renames and retypes maps are static and start empty, so every
 * instance shares the same pair. getRenames and getRetypes hand them to EntityBean.
 */
package de.norvovex.api.forum;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ForumEntryBean extends EntityBean< ForumEntry > implements ForumEntry {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Static, so any entry put here applies to every ForumEntryBean; nothing in this class adds
	 * one.
	 */
	private static Map<String, String> renames = 
		new HashMap<String, String>();	
	private static Map<String, TwoWayConverter> retypes = 
		new HashMap<String, TwoWayConverter>();	

	public ForumEntryBean() {
		// Gives EntityBean the interface class that matches its type argument.
		super( ForumEntry.class );
	}
	
	protected Map<String, String> getRenames() {
		return renames;
	}
	
	protected Map<String, TwoWayConverter> getRetypes() {
		return retypes;
	}

	@Override
	public String getId() {
		// The cast throws ClassCastException if something other than a String was stored under
		// "id"; a null value passes through as null.
		return (String)get( "id" );
	}

	@Override
	public void setId( String value ) {
		set( "id", value );
	}

	@Override
	public String getInReplyTo() {
		return (String)get( "inReplyTo" );
	}

	@Override
	public void setInReplyTo( String value ) {
		set( "inReplyTo", value );
	}

	@Override
	public String getTopic() {
		return (String)get( "topic" );
	}

	@Override
	public void setTopic( String value ) {
		set( "topic", value );
	}

	@Override
	public String getText() {
		return (String)get( "text" );
	}

	@Override
	public void setText( String value ) {
		set( "text", value );
	}

	@Override
	public Date getLastModified() {
		// Same cast rule as the String getters: the stored value must be a Date or null.
		return (Date)get( "lastModified" );
	}

	@Override
	public void setLastModified( Date value ) {
		set( "lastModified", value );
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

	@Override
	public String getLastModifiedByImageURL() {
		return (String)get( "lastModifiedByImageURL" );
	}

	@Override
	public void setLastModifiedByImageURL( String value ) {
		set( "lastModifiedByImageURL", value );
	}

	@Override
	public List< String > getLinks() {
		// The unchecked cast checks only that the value is a List at run time; a non-String
		// element fails later, where it is used.
		return (List< String >)get( "links" );
	}

	@Override
	public void setLinks( List< String > links ) {
		set( "links", links );
	}

}
