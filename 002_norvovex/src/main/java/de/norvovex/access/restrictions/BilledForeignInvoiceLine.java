/*
 * Applies the BilledInvoiceLine rules, including link following, to ForeignInvoiceLine documents.
 */
package de.norvovex.access.restrictions;

public class BilledForeignInvoiceLine extends BilledInvoiceLine
{
  public BilledForeignInvoiceLine()
  {
    super( "ForeignInvoiceLine" );
  }

}
