/*
 * Declares the readable and writable properties of a topic: id, title, size as an Integer, time of
 * last change, the last entry and its text, and the id and name of the last changer.
 */
package de.norvovex.api.forum;

import java.util.Date;

public interface Topic {
	
	String getId();
	void setId( String value );

	String getTitle();
	void setTitle( String value );
	
	Integer getSize();
	void setSize( Integer value );
	
	Date getLastModified();
	void setLastModified( Date value );
	
	String getLastEntry();
	void setLastEntry( String value );

	String getLastEntryText();
	void setLastEntryText( String value );
	
	String getLastModifiedBy();
	void setLastModifiedBy( String value );
	
	String getLastModifiedByName();
	void setLastModifiedByName( String value );
	
}
