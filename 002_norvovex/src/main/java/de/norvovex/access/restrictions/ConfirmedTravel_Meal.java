package de.norvovex.access.restrictions;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.document.Document;

public class ConfirmedTravel_Meal extends ConfirmedTravel {

	public ConfirmedTravel_Meal() {

		this ( "Food" );

	}


	protected ConfirmedTravel_Meal( String DocumentType ) {

		super( DocumentType );

	}


	/**
	 * Applies ConfirmedTravel's rules to the linked Travel, including its archiving bypass. A null
	 * link or any failure leaves the meal editable.
	 */
	public boolean applies( Document document, AccessContext accessContext ) {

		if ( ! document.getValue( "Travel" ).isNull() ) {

			//Find the TravelCosts
			try {

				Document Travel =
					document.followLink( "Travel", false );

				return super.applies( Travel, accessContext );

			} catch ( Exception e ) {

				// Something went wrong. Just assumme it is ok to edit the
				// document then.
				return false;

			}

		}

		return false;

	}

}
