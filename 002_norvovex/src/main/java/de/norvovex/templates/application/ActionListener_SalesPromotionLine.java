/*
 * Keeps a sales promotion header's SalesPromotionLines collection in step with its line documents.
 * After a line is inserted or updated, a link to it is added to the linked header if it is not
 * already listed; before a line is deleted, that link is removed. Both paths save the header
 * directly. A validity check merges the generic validator result with the document's stored
 * validity.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;

import java.awt.event.ActionEvent;

public class ActionListener_SalesPromotionLine implements ExtendedActionListener
{

  public ActionListener_SalesPromotionLine()
  {
  }



  @Override
  public void actionPerformed ( ActionEvent e )
    throws Exception
  {



    Document document = (Document) e.getSource ();

    // in case of ValidityChecking
    if ( e.getActionCommand ().equals ( "ValidityChecking" ) )
    {

      // check validity
      valid ( document );

    }
    // in case of AfterInsert or AfterUpdate
    else if ( e.getActionCommand ().equals ( "AfterInsert" ) ||
              e.getActionCommand ().equals ( "AfterUpdate" ) )
    {

      Application application = document.getApplication ();

      // add this line to the parent
      if ( document.getValue ( "SalesPromotionHeader" ).documentLinkValue () != null )
      {

        // Datastore failures go to the application's handler, while an AccessException is ignored
        // and leaves the header unchanged.
        try
        {
          DocumentLink link = document.getValue ( "SalesPromotionHeader" ).
              documentLinkValue ();
          // Access control is switched off on this link before it is used to load the header.
          link.setAccessControl ( false );

          Document header = application.getDocument ( link, true );
          // A line is added only if it is not already listed in the header.
          if ( header.getValue ( "SalesPromotionLines" ).collectionValue ().find (
              new Value ( new DocumentLink ( document ) ) ) == -1 )
          {
            // Because of the find check above, repeated updates of the same line add no duplicate
            // entries.
            header.getValue ( "SalesPromotionLines" ).collectionValue ().add ( new Value (
                new DocumentLink ( document ) ),
                                                                               (byte) 1 );
            // save, no check
            header.save ( true );
          }

        }
        catch ( DatastoreException ex )
        {
          application.handleException ( ex );
        }
        catch ( AccessException ex )
        {
        }

      }
    }
    // in case of BeforeDelete
    else if ( e.getActionCommand ().equals ( "BeforeDelete" ) )
    {

      Application application = document.getApplication ();

      // find the parent
      if ( document.getValue ( "SalesPromotionHeader" ).documentLinkValue () != null )
      {

        // A header that no longer exists is ignored; datastore and access errors go to the
        // application's handler.
        try
        {
          Document header = application.getDocument ( document.getValue (
              "SalesPromotionHeader" ).
                                                      documentLinkValue (),
                                                      true );

          // find returns -1 when the line is not listed, and in that case the header is neither
          // changed nor saved.
          int index = header.getValue ( "SalesPromotionLines" ).collectionValue ().find (
              new Value ( new DocumentLink ( document ) ) );

          if ( index != -1 )
          {
            header.getValue ( "SalesPromotionLines" ).collectionValue ().remove ( index );

            header.save ( true ); // no check!!!
          }

        }
        catch ( DataNotFoundException ex )
        {

        }
        catch ( DatastoreException ex )
        {
          application.handleException ( ex );
        }
        catch ( AccessException ex )
        {
          application.handleException ( ex );
        }

      }
    }

  }



  /**
   * Merges the generic validator result with the document's stored validity; any non-null result
   * is written back and rejects the change.
   */
  protected boolean valid ( Document document )
  {

    // check generic errors
    DocumentValidator validator = new DocumentValidator ();

    DocumentValidity validity = validator.validate ( document );

    acceptChange ( document );

    if ( validity == null )
    {
      validity = document.getValidity ();
    }
    else
    {
      validity.add ( document.getValidity () );
    }



    if ( validity != null )
    {
      document.setValidity ( validity );
      return false;
    }
    return true;
  }



  protected boolean acceptChange ( Document document )
  {

    DocumentValidity validity = null;

    if ( validity != null )
    {
      document.setValidity ( validity );
      return false;
    }
    return true;
  }

}
