/*
 * Builds the "Accounting" module by registering four entity descriptors, for offer and
 * confirmation headers and lines. Each descriptor pairs ProjectileBackend with a model class, its
 * filter class and its resource class, followed by five boolean flags and a name string.
 */
package de.norvovex.api.model.module;

import com.cyteto.v20.rest.Entity;
import com.cyteto.v20.rest.Module;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.accounting.ConfirmationHeader;
import de.norvovex.api.accounting.ConfirmationHeaderFilter;
import de.norvovex.api.accounting.ConfirmationHeaderResource;
import de.norvovex.api.accounting.ConfirmationLine;
import de.norvovex.api.accounting.ConfirmationLineFilter;
import de.norvovex.api.accounting.ConfirmationLineResource;
import de.norvovex.api.accounting.OfferHeader;
import de.norvovex.api.accounting.OfferHeaderFilter;
import de.norvovex.api.accounting.OfferHeaderResource;
import de.norvovex.api.accounting.OfferLine;
import de.norvovex.api.accounting.OfferLineFilter;
import de.norvovex.api.accounting.OfferLineResource;

/**
 * Module for Accounting.
 */
public class AccountingModule extends Module {

	
	/**
	 * Callers must handle NoSuchMethodException, a checked exception this constructor declares.
	 */
	public AccountingModule () throws SecurityException, NoSuchMethodException {
		super ();
		
		name = "Accounting";
		// All four entries pass the flags true, true, true, true, true and use the model class's
		// simple name as the name string.
		entities.add ( new Entity ( ProjectileBackend.class, OfferHeader.class, OfferHeaderFilter.class, OfferHeaderResource.class, true, true, true, true, true, "OfferHeader" ) );
		entities.add ( new Entity ( ProjectileBackend.class, OfferLine.class, OfferLineFilter.class, OfferLineResource.class, true, true, true, true, true, "OfferLine" ) );
		entities.add ( new Entity ( ProjectileBackend.class, ConfirmationHeader.class, ConfirmationHeaderFilter.class, ConfirmationHeaderResource.class, true, true, true, true, true, "ConfirmationHeader" ) );
		entities.add ( new Entity ( ProjectileBackend.class, ConfirmationLine.class, ConfirmationLineFilter.class, ConfirmationLineResource.class, true, true, true, true, true, "ConfirmationLine" ) );
	}

}
