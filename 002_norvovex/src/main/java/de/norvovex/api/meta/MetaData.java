package de.norvovex.api.meta;

import java.util.List;
import java.util.Map;

/**
 * Abstract container for entity meta information.
 */
public interface MetaData {

	/**
	 * Implementations must supply all ten accessors, since none has a default body.
	 */
	String getCaption ();
	boolean getCreatable ();
	int getAccessLevel ();
	boolean getReadable ();

	boolean getWriteable ();

	/**
	Returns field names.
	*/
	List<String> getFields ();
	List<String> getBsmExtraFields ();

	String getType ();
	int getMaxLength ();
	Map<String,String> getAvailableValues ();

}
