/*
 * Declares an empty public class with no members.
 */
package de.norvovex.api.forum;

public class ForumUtils {

	
	
}
