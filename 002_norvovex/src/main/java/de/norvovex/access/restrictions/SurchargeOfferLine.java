/*
 * Restricts OfferLine documents by running the inherited IncludedOffer check on their linked
 * Offer, but never in dependent contexts.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.document.Document;

public class SurchargeOfferLine extends IncludedOffer {


	public SurchargeOfferLine() {
	
		this( "OfferLine" );
	}


	protected SurchargeOfferLine( String documentType ) {
		
		super( documentType );
	}
	
	
    public boolean applies( Document document, AccessContext context ) {

    	if( AccessUtils.isDependentContext( context ) )
    		return false;
    	
    	try {
    		Document headerDocument = document.followLink( "Offer", false );

    		boolean applies = super.applies( headerDocument, context );
    		
    		// When the line has a SurchargeLine value, that flag replaces the inherited result, so
    		// a non-surcharge line is unrestricted even under a restricted offer; exceptions give
    		// false.
    		if( document.hasValue( "SurchargeLine" ) )
    			applies = document.booleanValue( "SurchargeLine" );
    		
    		return applies;
    		
    	} catch( Exception ignore ) {
    		 
    		 return false;
    	}
    }
	
	
}
