/*
 * Wraps one client settings document and reads and writes its travel cost, VAT, workflow check and
 * numbering fields. Every getter falls back to null, false or 0 when the document is null or the
 * field has no value. The setters only change fields that already hold a value and save the
 * document right away.
 */
package de.norvovex.projectile;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ValueList;

/**
 * Callers cannot tell a missing field from a stored default, since both return the same fallback.
 */
public class ClientSettingsDocument {

	private Document document;
	/**
	 * Never assigned here, so the catch blocks in the setters print the error instead.
	 */
	private Application application;

	public ClientSettingsDocument( Document document ) {
		this.document = document;
	}


	/**
	 * This and the next five getters share one pattern: the Yes list of the named travel cost
	 * kind, or null when the document or value is absent.
	 */
	public ValueList getTravelCostExpenses() {
		if( this.document != null && this.document.hasValue( "TravelCostExpensesYes" ) )
			return this.document.collectionValue( "TravelCostExpensesYes" );
		else
			return null;
	}


	public ValueList getTravelCostTaxi() {
		if( this.document != null && this.document.hasValue( "TravelCostTaxiYes" ) )
			return this.document.collectionValue( "TravelCostTaxiYes" );
		else
			return null;
	}


	public ValueList getTravelCostFlight() {
		if( this.document != null && this.document.hasValue( "TravelCostFlightYes" ) )
			return this.document.collectionValue( "TravelCostFlightYes" );
		else
			return null;
	}


	public ValueList getTravelCostHotel() {
		if( this.document != null && this.document.hasValue( "TravelCostHotelYes" ) )
			return this.document.collectionValue( "TravelCostHotelYes" );
		else
			return null;
	}


	public ValueList getTravelCostTrain() {
		if( this.document != null && this.document.hasValue( "TravelCostTrainYes" ) )
			return this.document.collectionValue( "TravelCostTrainYes" );
		else
			return null;
	}


	public ValueList getTravelCostVehicle() {
		if( this.document != null && this.document.hasValue( "TravelCostVehicleYes" ) )
			return this.document.collectionValue( "TravelCostVehicleYes" );
		else
			return null;
	}

	public DocumentLink getVATForClosingInvoice() {
		if( this.document != null && this.document.hasValue( "VATForClosingInvoice" ) )
			return this.document.documentLinkValue( "VATForClosingInvoice" );
		else
			return null;
	}

	/**
	 * A missing document or unset field reads as false.
	 */
	public boolean getCheckTravelsInTimesWorkflow() {
		if( this.document != null && this.document.hasValue( "CheckTravelsInTimesWorkflow" ) )
			return this.document.booleanValue( "CheckTravelsInTimesWorkflow" );
		else
			return false;
	}

	/**
	 * Returns 0 both when nothing is stored and when 0 is stored.
	 */
	public int getLatestYear() {
		if( this.document != null && this.document.hasValue( "LatestYear" ) ) {
			return this.document.intValue( "LatestYear" );
		}
		return 0;
	}

	public int getLatestNumber() {
		if( this.document != null && this.document.hasValue( "LatestNumber" ) ) {
			return this.document.intValue( "LatestNumber" );
		}
		return 0;
	}

	/**
	 * A document whose LatestYear has no value yet is left unchanged, so this setter cannot give
	 * the field its first value. Each call saves at once, and save errors are not passed to the
	 * caller.
	 */
	public void setLatestYear( int latestYear ) {
		if( this.document != null && this.document.hasValue( "LatestYear" ) ) {
			document.setValue( "LatestYear", latestYear );
			try {
				document.save( true );
			}
			catch( ApplicationException ex ) {
				if( application != null ) application.log( ex ); else ex.printStackTrace();
			}
			catch( DatastoreException ex ) {
				if( application != null ) application.log( ex ); else ex.printStackTrace();
			}
		}
	}

	/**
	 * Works like setLatestYear: a field without a value is not written, and each call saves the
	 * document immediately.
	 */
	public void setLatestNumber( int latestNumber ) {
		if( this.document != null && this.document.hasValue( "LatestNumber" ) ) {
			document.setValue( "LatestNumber", latestNumber );
			try {
				document.save( true );
			}
			catch( ApplicationException ex ) {
				if( application != null ) application.log( ex ); else ex.printStackTrace();
			}
			catch( DatastoreException ex ) {
				if( application != null ) application.log( ex ); else ex.printStackTrace();
			}
		}
	}
}
