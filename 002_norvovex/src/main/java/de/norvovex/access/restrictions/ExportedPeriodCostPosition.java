/*
 * Judges a PeriodCostPosition by the PeriodCost document it links to, so a position is locked
 * exactly when its parent period cost is. Errors, including a failing link lookup, give false.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.document.Document;

/**
 * Periodenkostenposten geliefert?
 */
public class ExportedPeriodCostPosition extends ExportedPeriodCost {

	public ExportedPeriodCostPosition() {
		this( "PeriodCostPosition" );
	}

	protected ExportedPeriodCostPosition( String documentType ) {
		super( documentType );
	}
	
	@Override
	public boolean applies( Document doc,
							AccessContext context ) {
		try {
			return super.applies( doc.followLink( "PeriodCost", false ), context );
		}
		catch( Exception e ) {
			// never prevent access in case of an exception
			return false;
		}
	}

}
