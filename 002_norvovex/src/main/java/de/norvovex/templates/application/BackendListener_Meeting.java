package de.norvovex.templates.application;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Calendar;

/**
 * Handles meeting documents across their lifecycle. afterCreate adds the current user's employee
 * to AttendeesClient and, when the form routes AttendeesCustomer changes to
 * onChange_AttendeesCustomer, runs that handler at once for preset contacts. afterInsert copies
 * the sales pipeline's customer into Customers and strips seconds from Start and End.
 * validityChecking rejects blocked customer or partner contacts. onChange_AttendeesCustomer adds
 * the customers of newly added contacts, using loadOldVersion to tell new contacts from stored
 * ones.
 */
public class BackendListener_Meeting extends DefaultTemplateActionListener {

  @Override
  public void afterCreate( ActionEvent event, Document document ) throws Exception {
    Application app = document.getApplication();
    Projectile projectile = app.getComponentOfType( Projectile.class );

    // If the user has no employee document, AttendeesClient is left as it is.
    Document employee = projectile.getUser();
    // add current user to AttendeesClient (own employee)
    if ( document.hasValue( "AttendeesClient" ) ) {
      if ( employee != null ) {
        ValueList list = document.collectionValue( "AttendeesClient" );
        list.add( employee.createDocumentLink() );
      }
    }

    // If we have initial AttendeesCustomer contacts, their customers have to be added to Customers
    if ( document.getProperty( "AttendeesCustomer", "OnChange" ) != null
            && document.getProperty( "AttendeesCustomer", "OnChange" ).equals( new Value( "actionEvent:OnChange_AttendeesCustomer" ) ) ) {
      onChange_AttendeesCustomer( event, document );
    }
  }

  @Override
  public void afterInsert( ActionEvent event, Document document ) throws Exception {
    // add client from sales pipeline to meeting
    if ( document.hasValue( "SalesPipeline" ) && !document.getValue( "SalesPipeline" ).isNull() ) {
      Application app = document.getApplication();
      try {
        Document salesPipeline = document.followLink( "SalesPipeline", false );
        // Nothing is added or saved when the pipeline has no customer.
        if ( !salesPipeline.getValue( "Customer" ).isNull() ) {
          document.collectionValue( "Customers" ).add( salesPipeline.getValue( "Customer" ) );
          // The first save stores the added customer; the second stores Start and End after their
          // seconds are set to 0.
          document.save( true, false );

          DateTime startTime = document.dateTimeValue( "Start" );
          // Only the seconds field is zeroed: 10:15:42 becomes 10:15:00.
          startTime.set( Calendar.SECOND, 0 );
          DateTime endTime = document.dateTimeValue( "End" );
          endTime.set( Calendar.SECOND, 0 );
          document.setValue( "Start", startTime );
          document.setValue( "End", endTime );

          document.save( true, false );
        }

      }
      catch( Exception ex ) {
        app.log( ex );
      }
    }
  }

  @Override
  public boolean validityChecking( ActionEvent event, Document document ) {
    Application app = document.getApplication();
    DocumentValidator val = new DocumentValidator();
    DocumentValidity v = val.validate( document );

    document.setValidity( null );

    if ( v == null ) {
      v = document.getValidity();
    }
    else {
      v.add( document.getValidity() );
    }

    // Each linked contact is loaded, and one with Blocked set makes the field invalid.
    if ( document.hasValue( "AttendeesCustomer" ) && !document.collectionValue( "AttendeesCustomer" ).isEmpty() ) {
      try {

        Document doc = null;
        ValueList e = document.collectionValue( "AttendeesCustomer" );
        for ( int i = 0; i < e.size(); i++ ) {
          DocumentLink link = e.get( i ).documentLinkValue();
          doc = app.getDocument( link );
          if ( doc.hasValue( "Blocked" ) && doc.booleanValue( "Blocked" ) ) {
            // Only the first blocked contact is reported, and only when no earlier validity
            // exists.
            if ( v == null ) {
              v = new DocumentValidity( document, ( byte ) 2, null );
              v.invalidateField( "AttendeesCustomer", ( byte ) 2, "A blocked contact must not be linked" );
            }
          }
        }
      }
      catch( AccessException ex ) {
        app.log( ex );
      }
      catch( DatastoreException ex ) {
        app.log( ex );
      }
    }

    // Same blocked-contact check for partner attendees.
    if ( document.hasValue( "AttendeesPartner" ) && !document.collectionValue( "AttendeesPartner" ).isEmpty() ) {
      try {

        Document doc = null;
        ValueList e = document.collectionValue( "AttendeesPartner" );
        for ( int i = 0; i < e.size(); i++ ) {
          DocumentLink link = e.get( i ).documentLinkValue();
          doc = app.getDocument( link );
          if ( doc.hasValue( "Blocked" ) && doc.booleanValue( "Blocked" ) ) {
            if ( v == null ) {
              v = new DocumentValidity( document, ( byte ) 2, null );
              v.invalidateField( "AttendeesPartner", ( byte ) 2, "A blocked contact must not be linked" );
            }
          }
        }
      }
      catch( AccessException ex ) {
        app.log( ex );
      }
      catch( DatastoreException ex ) {
        app.log( ex );
      }
    }

    if ( v != null ) {
      document.setValidity( v );
      return false;
    }
    else {
      return true;
    }

  }

  public void onChange_AttendeesCustomer( ActionEvent event, Document document ) {
    Application app = document.getApplication();
    try {
      if ( J.notNull( document.getValue( "AttendeesCustomer" ) ) ) {
        // newlyAdded is a new ValueList built from AttendeesCustomer, so contacts can be removed
        // from it while the document's list stays unchanged.
        ValueList newlyAdded = new ValueList( document.collectionValue( "AttendeesCustomer" ) );
        ValueList customers = document.collectionValue( "Customers" );

        // New or not-yet-inserted meetings have no stored version, so all their contacts count as
        // newly added.
        if ( document.getChangeState() != ChangeState.New && document.getChangeState() != ChangeState.NeedInsert ) {
          Document oldDocument = loadOldVersion( document );
          if ( oldDocument != null ) {
            ValueList old = oldDocument.collectionValue( "AttendeesCustomer" );

            // Stored [A, B] and current [A, B, C] leave [C], so only C's customer is added;
            // contacts that were removed do not take anything out of Customers.
            for ( int i = 0; i < old.size(); i++ ) {
              newlyAdded.remove( old.get( i ) );
            }
          }
        }

        for ( int i = 0; i < newlyAdded.size(); i++ ) {
          Value contact = newlyAdded.get( i );
          Document contactDocument = app.load( contact.documentLinkValue() );
          // Contacts that cannot be loaded or have no Customer are skipped.
          if ( contactDocument != null ) {
            if ( J.notNull( contactDocument.getValue( "Customer" ) ) ) {
              Value customer = contactDocument.getValue( "Customer" );
              customers.add( customer, ( byte ) 1 );
            }
          }
        }
        // Customers is written back once, after all contacts have been processed.
        document.setValue( "Customers", customers );
      }
    }
    catch( DataNotFoundException e ) {
      // A contact that is not found aborts the loop before Customers is written back, and the
      // error is only logged.
      app.log( e );
    }
  }

  private Document loadOldVersion( Document newDoc ) {
    Document oldDoc = new Document( newDoc, true, false );
    // Notifications are off on the copy, and reload fills it with the stored values.
    oldDoc.setNotifyOn( false );
    try {
      oldDoc.reload();
      return oldDoc;
    }
    catch( DatastoreException ex ) {
      // Returns null after logging, and the caller then treats every contact as new.
      newDoc.getApplication().log( ex );
    }
    return null;
  }
}
