package de.norvovex.access.restrictions;

/**
 * Applies the locked effort share check unchanged to EffortShareDetail documents.
 */
public class LockedEffortShareDetail extends LockedEffortShare {
	
	public LockedEffortShareDetail() {
		
		
		super( "EffortShareDetail" );
	}
	
	
	
}
