package de.norvovex.views;

import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;

import de.norvovex.pmkernel.util.BillingUtils;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * Frontend Action Listener class for the document type
 * <code>InvoiceHeader</code>
 */
public class FrontendListener_InvoiceHeader extends DefaultViewActionListener {

   /**
    * Includes (bills) the invoice of the view when its check before billing passes; a refused
    * invoice stays unbilled, the check showing its problems in a log view.
    */
   public void includeInvoice( ActionEvent actionEvent, View view ) throws Exception {
      Application application = view.getApplication();
      Document invoice = view.getDocument();
      Projectile projectile = application.getComponentOfType( Projectile.class );
      // billInvoice runs only when the check returns true. A refused invoice leaves this method
      // without an exception.
      if( BillingUtils.checkInvoiceBeforeBilling( invoice, view, application, projectile, false ) ) {
         BillingUtils.billInvoice( application, invoice, view );
      }
   }

}
