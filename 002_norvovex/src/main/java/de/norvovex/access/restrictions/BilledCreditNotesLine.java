/*
 * Restriction on CreditNotesLine documents that follows the Credit link and applies the header's
 * status check to that credit note.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.document.Document;

public class BilledCreditNotesLine extends BilledCreditNoteHeader
{
  public BilledCreditNotesLine()
  {
    this( "CreditNotesLine" );
  }

  protected BilledCreditNotesLine( String documentType )
  {
    super( documentType );
  }

  @Override
  public boolean applies( Document document, AccessContext ctx )
  {
    try
    {
      // Any failure while following the link or checking the header yields false, so a line whose
      // header cannot be reached stays unrestricted.
      Document creditNote = document.followLink( "Credit", false );
      return super.applies( creditNote, ctx );
    }
    catch ( Exception ex )
    {
      return false;
    }
  }
}
