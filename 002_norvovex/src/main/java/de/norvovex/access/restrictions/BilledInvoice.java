/*
 * Restriction on InvoiceHeader documents, and the base of the line, block, position and revenue
 * restrictions, that decides from the InvoiceStatus string whether an invoice is locked. While
 * being edited it is locked for everyone except the employee whose link matches EditEmployee; when
 * applied for, it depends on the EditInvoice flag and the EDIT_INVOICE ACL right; BILLED and
 * CANCELLED lock it. Archiving, a missing status or an unknown status leave it unrestricted.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.projectile.Projectile;
import de.norvovex.workflow.access.ProjectileWorkflowAcl;

public class BilledInvoice extends AbstractAccessRestriction
{
  public BilledInvoice()
  {
    this( "InvoiceHeader" );
  }

  protected BilledInvoice( String documentType )
  {
    super( documentType, (byte) 2,
           new LocalizedString( "AccessRestriction", "Billed invoice" ) );
  }

  @Override
  public boolean applies( Document document, AccessContext ctx )
  {
    if ( AccessUtils.isArchiving( ctx ) )
    {
      return false;
    }

    String status = document.stringValue( "InvoiceStatus" );
    // No status means there is nothing to lock on.
    if ( status == null )
    {
      return false;
    }

    try
    {
      InvoiceStatus invoiceStatus = InvoiceStatus.forName( status );

      // Both conditions must hold; an invoice with EditEmployee but another status falls through
      // to the else branch.
      if ( document.hasValue( "EditEmployee" ) && invoiceStatus == InvoiceStatus.BEING_EDITED)
      {
        final Projectile projectile;
        final Document user;
        // The Projectile object is read from the application's "Projectile" data entry and cast;
        // its user supplies the link compared below.
        projectile = (Projectile) document.getApplication().getData( "Projectile" );
        user       = projectile.getUser();

        // When the comparison with a link to the current user succeeds, that user keeps access;
        // otherwise the invoice is locked for them.
        if( document.getValue( "EditEmployee" ).compareTo( (byte) 0, new Value( user.createDocumentLink() ) ) )
          return false;
        return true;
      }

      else
      {
        Application app = document.getApplication();

        if ( invoiceStatus == InvoiceStatus.APPLIED_FOR )
        {
          if ( document.hasValue( "EditInvoice" ) )
          {
            if ( document.booleanValue( "EditInvoice" ) )
            {
              // With EditInvoice true, the lock is lifted only for users whose ACL grants
              // EDIT_INVOICE.
              boolean acl = app.getAcl().enabled( ProjectileWorkflowAcl.EDIT_INVOICE, false );
              return !acl;
            }
            else
            {
              //EditInvoice is false, that means the Edit Invoice is deactivated - 
              //this means user of the group doesn't has the permission to editing this invoice
              return true;
            }
          }
          else
          {
            //There is no property - "EditInvoice" - cannot be evaluated, so
            //the invoice stays restricted
            return true;
          }
        }
      
        else
        {
          // Any other known status leaves the invoice unrestricted.
          return invoiceStatus == InvoiceStatus.BILLED
                  || invoiceStatus == InvoiceStatus.CANCELLED;
        }
      }
    }
    catch ( ClassNotFoundException ex )
    {
      // An unrecognised status name is treated like a missing status.
      return false;
    }
  }
}
