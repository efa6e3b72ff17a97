/*
 * Restricts Budget documents that are marked Commissioned, except when they are accessed in a
 * dependent context.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

public class IncludedBudget extends AbstractAccessRestriction {
	
	public IncludedBudget() {
		this( "Budget" );
	}
	
	protected IncludedBudget( String documentType ) {
		super( documentType, 
			   (byte)2,
			   new LocalizedString( "AccessRestriction", "Budget" )
		);
	}

	public boolean applies( Document doc,
							AccessContext context ) {
		
		// commissioned budgets are restricted outside of dependent contexts
		boolean deletable = false;
		if( doc.hasValue( "Commissioned") && doc.booleanValue( "Commissioned" )) {
			deletable = true;
		}
		// Example: Commissioned true outside a dependent context gives true; a missing or false
		// Commissioned value, or a dependent context, gives false.
		return !AccessUtils.isDependentContext( context ) && deletable;
	}

}
