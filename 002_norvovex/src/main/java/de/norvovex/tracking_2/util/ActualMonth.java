package de.norvovex.tracking_2.util;

import java.util.Map;

/**
 * <code>ActualMonth</code> ist ein Aufruf an das
 * Standard-WorkflowStarter-Processing mit dem Argument "RestrictPeriod"="ActualMonth".
 * Damit wird ein Start-Workflow mit den Zugriffsrechten so gestartet, daß nur
 * der aktuelle Monat bearbeitet werden kann.
 * 
 * Initiator ist der aktuelle Benutzer.
 */
public class ActualMonth extends WorkflowStarter {

	/**
	 * Befüllt die Argumente zum Start des Workflow.
	 */
	@Override
	protected void setArgs( Map args ) {
		// This single argument is the only difference from LastCalendarMonth; the starter handles
		// everything else.
		args.put( "RestrictPeriod", "ActualMonth" );
	}

}
