package de.norvovex.project.pricing;

import com.cyteto.v20.document.Document;

/**
 * Computes the amount to invoice for a document.
 */
public interface InvoiceAmountCalculator {

	/**
	 * get the invoice amount for the given document
	 * 
	 * @param document
	 * @return the invoice amount
	 */
	public double getInvoiceAmount( Document document );
	
}
