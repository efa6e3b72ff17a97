/*
 * Locks PeriodCosts documents through the inherited Status rule and catches every exception from
 * it, returning false so a failing check leaves the document editable. ExportedPeriodCostPosition
 * builds on it.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.document.Document;

/**
 * Periodenkosten geliefert?
 */
public class ExportedPeriodCost extends ExportedDocument {

	public ExportedPeriodCost() {
		this( "PeriodCosts" );
	}

	protected ExportedPeriodCost( String documentType ) {
		super( documentType );
	}
	
	@Override
	public boolean applies( Document doc,
							AccessContext context ) {
		try {
			return super.applies( doc, context );
		}
		catch( Exception e ) {
			// never prevent access in case of an exception
			return false;
		}
	}

}
