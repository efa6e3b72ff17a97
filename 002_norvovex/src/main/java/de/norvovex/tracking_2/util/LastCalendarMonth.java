package de.norvovex.tracking_2.util;

import java.util.Map;

/**
 * <code>LastCalendarMonth</code> ist ein Aufruf an das
 * Standard-WorkflowStarter-Processing mit dem Argument "RestrictPeriod"="LastCalendarMonth".
 * Damit wird ein Start-Workflow mit den Zugriffsrechten so gestartet, daß nur
 * der vergangene Monat bearbeitet werden kann.
 * 
 * Initiator ist der aktuelle Benutzer.
 */
public class LastCalendarMonth extends WorkflowStarter {

	/**
	 * Befüllt die Argumente zum Start des Workflow.
	 */
	@Override
	protected void setArgs( Map args ) {
		// The only difference from ActualMonth is this argument value, which limits editing to the
		// previous month.
		args.put( "RestrictPeriod", "LastCalendarMonth" );
	}
}
