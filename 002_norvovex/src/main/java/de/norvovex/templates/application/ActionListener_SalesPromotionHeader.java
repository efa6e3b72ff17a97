/*
 * Handles events for a sales promotion header document by matching the event's action command. On
 * creation it clears Product to an empty string value. On validity checking it merges the generic
 * validator result with the document's stored validity, then checks that the promotion dates and
 * run dates lie in order, storing any error on the document.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_SalesPromotionHeader implements ExtendedActionListener
{



  @Override
  public void actionPerformed ( ActionEvent e )
    throws Exception
  {

    // The event source is cast to Document, so events from any other source fail here.
    Document document = (Document) e.getSource ();

    // in case of AfterCreate
    if ( e.getActionCommand ().equals ( "AfterCreate" ) )
    {
      // set the product to empty
      Application application = document.getApplication ();
      // A typed empty string Value leaves Product without content on each new header.
      document.setValue ( "Product", new Value ( Value.TYPE_STRING ) );
    }
    // in case of ValidityChecking
    if ( e.getActionCommand ().equals ( "ValidityChecking" ) )
    {

      // check validity
      valid ( document );
    }

  }



  protected boolean valid ( Document document )
  {
    // get the application
    Application application = document.getApplication ();
    // get the Projectile component
    Projectile projectile = application.getComponentOfType ( Projectile.class );
    // check generic errors
    DocumentValidator validator = new DocumentValidator ();

    DocumentValidity validity = validator.validate ( document );

    acceptChange ( document );

    // A null validator result falls back to the document's stored validity; otherwise the stored
    // validity is added to it.
    if ( validity == null )
    {
      validity = document.getValidity ();
    }
    else
    {
      validity.add ( document.getValidity () );
    }

    // check the date order

    DateTime begin = document.dateTimeValue ( "DateBegin" );
    DateTime end = document.dateTimeValue ( "DateEnd" );
    DateTime beginRun = document.dateTimeValue ( "Start" );
    DateTime endRun = document.dateTimeValue ( "End" );

    // A level-0 validity with no message serves as a container, so field errors can be collected
    // even when no earlier check failed.
    if ( validity == null )
    {
      validity = new DocumentValidity ( document, (byte) 0, null );
    }

    // Every date check needs both DateBegin and DateEnd. A compare result of 1 flags the pair as
    // out of order and marks the named field at level 2.
    if ( begin != null && end != null )
    {
      if ( begin.compare ( end ) == 1 )
      {
        validity.invalidateField ( "DateBegin", (byte) 2, "Dates in wrong order" );
      }

      if ( beginRun != null )
      {
        if ( begin.compare ( beginRun ) == 1 )
        {
          validity.invalidateField ( "Start", (byte) 2, "Dates in wrong order" );
        }


        if ( endRun != null )
        {
          if ( beginRun.compare ( end ) == 1 )
          {
            validity.invalidateField ( "End", (byte) 2, "Dates in wrong order" );
          }
        }
      }
      if ( endRun != null )
      {
        if ( endRun.compare ( end ) == 1 )
        {
          validity.invalidateField ( "End", (byte) 2, "Dates in wrong order" );
        }
      }

      // Start after End flags Start, and End after DateEnd flags End, so one field can be
      // invalidated more than once.
      if ( beginRun != null && endRun != null )
      {
        if ( beginRun.compare ( endRun ) == 1 )
        {
          validity.invalidateField ( "Start", (byte) 2, "Dates in wrong order" );
        }
      }
    }

    // Any non-zero level, whether from the generic checks or from the date order, is stored on the
    // document and reported as invalid.
    if ( validity.getValidity () != 0 )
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
