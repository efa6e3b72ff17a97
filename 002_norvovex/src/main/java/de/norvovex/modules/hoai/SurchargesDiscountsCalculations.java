package de.norvovex.modules.hoai;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

/**
 * Sums the surcharges and discounts of a work stage (LP) into its project fields: the surcharges
 * of the SurchargeDiscountTypes into Surcharge11, those of the RefurbishmentModernizations into
 * Surcharge36 and the FreeSurchargeDiscounts into FreeSurcharge (FeeCalculation adds them up).
 */
public class SurchargesDiscountsCalculations {

	public static void surchargesDiscountsCalculation( Application application,
			Document doc, String projectType ) {

		// For any other project type the three fields are left unchanged.
		if ( projectType.equals( "LP" ) ) { //$NON-NLS-1$

			// Each sum replaces the field's value; it is not added to it.
			doc.setValue( "Surcharge11", sumAmounts( application, doc, "SurchargeDiscountTypes" ) ); //$NON-NLS-1$ //$NON-NLS-2$
			doc.setValue( "Surcharge36", sumAmounts( application, doc, "RefurbishmentModernizations" ) ); //$NON-NLS-1$ //$NON-NLS-2$
			doc.setValue( "FreeSurcharge", sumAmounts( application, doc, "FreeSurchargeDiscounts" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * The sum of the Amount of the documents in the project's collection field.
	 */
	private static double sumAmounts( Application application, Document doc,
			String collectionField ) {

		double sum = 0.0;

		for ( Value value : doc.collectionValue( collectionField ) ) {

			try {
				sum += application.load( value.documentLinkValue() )
						.doubleValue( "Amount" ); //$NON-NLS-1$
			} catch ( DataNotFoundException e ) {
				application.log( e );
			}
		}
		return sum;
	}
}
