/*
 * Names the three scheduling orders, end-end, end-start and start-start, each with a short code
 * that toString also returns. forText accepts an order's full name, its localized caption ignoring
 * case, or its short code. Anything unrecognised becomes EndStart.
 */
package de.norvovex.projectPlanning.gui5;

import com.cyteto.v20.application.Application;

public enum ProjectOrder {
	EndEnd	 ( "ee" ),
	EndStart ( "es" ),
	StartStart ( "ss" );

	private String shortName;

	ProjectOrder( String name ) {
		shortName = name;
	}

	public String getShort() {
		return shortName;
	}

	@Override
	public String toString() {
		return shortName;
	}

	public String getCaption( Application app ) {
		// The caption key is the upper-cased short code, for example "SS".
		return app.getCaption( "ProjectTiming.Short", getShort().toUpperCase() );
	}


	public static ProjectOrder forText( String projectOrder ) {
		return forText( projectOrder, null );
	}

	/**
	 * Checks in this order: full name, then caption (only when app is non-null), then short code.
	 * "EndStart", "es", null and any unknown text all return EndStart.
	 */
	public static ProjectOrder forText( String projectOrder, Application app ) {

		if ( projectOrder != null ) {

			if ( projectOrder.equals( "StartStart" )) {
				return StartStart;

			} else if ( projectOrder.equals( "EndEnd" )) {
				return EndEnd;

			} else if ( app != null && projectOrder.equalsIgnoreCase( StartStart.getCaption( app )) ) {
				return StartStart;

			} else if ( app != null && projectOrder.equalsIgnoreCase( EndEnd.getCaption( app )) ) {
				return EndEnd;

			} else if ( projectOrder.equals( StartStart.getShort() )) {
				return StartStart;

			} else if ( projectOrder.equals( EndEnd.getShort() )) {
				return EndEnd;
			}
		}

		return EndStart;
	}

}
