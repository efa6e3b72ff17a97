/*
 * Applies the BilledInvoice status rules unchanged to ForeignInvoice documents.
 */
package de.norvovex.access.restrictions;

public class BilledForeignInvoice extends BilledInvoice
{
  public BilledForeignInvoice()
  {
    super( "ForeignInvoice" );
  }

}
