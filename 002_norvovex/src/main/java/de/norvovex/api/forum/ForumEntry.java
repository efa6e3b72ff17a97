/*
 * Declares the readable and writable properties of a forum entry: its id, the id of the entry it
 * answers, topic, text, time of last change, the changer's id, name and image URL, and a list of
 * links.
 */
package de.norvovex.api.forum;

import java.util.Date;
import java.util.List;

public interface ForumEntry {
	
	

	String getId();
	void setId( String value );

	/**
	 * Holds the id of another entry; ForumEntryFilter filters entries by this value.
	 */
	void setInReplyTo( String value );
	String getInReplyTo();

	String getTopic();
	void setTopic( String value );
	
	String getText();
	void setText( String value );
	
	Date getLastModified();
	void setLastModified( Date value );
	
	String getLastModifiedBy();
	void setLastModifiedBy( String value );

	String getLastModifiedByName();
	void setLastModifiedByName( String value );

	String getLastModifiedByImageURL();
	void setLastModifiedByImageURL( String value );

	List<String> getLinks();
	void setLinks(List<String> links);
	
}
