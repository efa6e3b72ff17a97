/*
 * Dialog shown for an invoice that proposes an asset change amount: the invoice amount capped by
 * the sum of the project's asset changes, shown negated. The user can edit or clear the amount. On
 * OK a zero amount skips the booking, while a non-zero amount is passed to createAssetChange when
 * AssetChangeDialog.useAssets allows it. Either way the dialog closes and the invoice view
 * receives its IncludeInvoice action, while Cancel just closes.
 */
package de.norvovex.tracking.invoice;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.event.ActionEvent;

/**
 * Asset change dialog for an invoice
 */
public class AssetChangeInvoiceDialog 
extends View 
implements ExtendedActionListener {

	private Document invoice;
	private View invoiceView;
	
	/**
	 * Invoice amount, lowered to the project's asset total when that is smaller; shown negated in
	 * AssetAmount.
	 */
	private double amount;
	
  /**
   * Creates a new instance of this class
   */
  public AssetChangeInvoiceDialog(Application application, View invoiceView, Document invoice) {
    super(application);
    
    this.invoice = invoice;
    this.invoiceView = invoiceView;
    
    install();
    
    setActionListener(this);
  }

  
  private void install() {

  	clear();

  	document.clear();

  	clear();


  	amount = invoice.doubleValue("InvoiceAmount");
 
  	
  	// Calculate asset change amount

  	Document project = null;
  	// If the project cannot be loaded the error is logged and project stays null when passed on to
  	// sumAssetChanges.
  	try {
  		project = application.load(invoice.documentLinkValue("Project"));
  	} catch (DataNotFoundException e) {
  		application.log(e);
  	}
  	
  	double assetsAmount = AssetChangeDialog.sumAssetChanges(project);
  	  	
  	// Example: invoice amount 1000 with assets summing to 600 gives 600, shown as -600; with
  	// assets of 1500 the amount stays 1000.
  	if (assetsAmount < amount) {
  		amount = assetsAmount;
  	}

  	
  	setCaption(new LocalizedString(
  			"AssetChange", 
  	"Skip booking of asset change by clearing amount field"));
  	
  	
  	document.setProperty(
  			"CurrencySource", new Value("Invoice.Project.ProjectCurrency"));
  	
  	document.addValue(
  			"AssetAmount",
  			new Value(0 - amount),
  			false);
  	document.setProperty(
  			"AssetAmount",
  			"SubType", new Value("MONEY"));
  	
  	// Invoice and Project are carried in the document as values alongside the amount.
  	document.addValue(
  			"Invoice",
  			new Value(invoice.createDocumentLink()),
  			false);
  	document.setProperty(
  			"Invoice",
  			"Visble", new Value("0"));
  	
  	document.addValue(
  			"Project",
  			new Value(invoice.getValue("Project")),
  			false);
  	document.setProperty(
  			"Project",
  			"Visble", new Value("0"));
  	
  	ViewComponent component;
  	
  	// Row 0 holds the label and the amount field spanning two columns; row 1 holds OK and Cancel,
  	// which send CreateAssetChange and Cancel to this listener.
  	int row = 0;
  	component = createViewComponent(
  			(byte) 1, "Label_Amount", 0, row, 1, 1);
  	((LabelComponent) component).setCaption(
  			application.getCaption("AssetChange", "Asset change") + ": ");
  	install(component);
  	
  	component = createViewComponent(
  			(byte) 3, "AssetAmount", 1, row, 2, 1);
  	install(component);

  	row++;
  	
  	component = createViewComponent(
  			(byte) 2, "OK", 1, row, 1, 1);
  	((LabelComponent) component).setCaption("OK");
  	((ButtonComponent) component).setOnAction("actionEvent:CreateAssetChange");
  	install(component);
  	
  	component = createViewComponent(
  			(byte) 2, "Cancel", 2, row, 1, 1);
  	((LabelComponent) component).setCaption("Cancel");
  	((ButtonComponent) component).setOnAction("actionEvent:Cancel");
  	install(component);

  }
	
  
  
  
	@Override
	public void actionPerformed(ActionEvent e) throws Exception {

		String command = e.getActionCommand();
		
		if (command.equals("Cancel")) {
			application.close(this);
		} else if (command.equals("CreateAssetChange")) {
			
			// Rounding to two decimals means a tiny leftover such as 0.004 counts as a cleared
			// field.
			double amount = Value.round(
					document.doubleValue("AssetAmount"), 2);
			
			// A zero amount skips the booking, as the caption tells the user, but still includes
			// the invoice.
			if (amount == 0) {
				
				application.close(this);
				application.performViewAction(
						invoiceView, "actionEvent:IncludeInvoice");
				
			} else {
				
				if (AssetChangeDialog.useAssets(invoice)) {
					createAssetChange(invoice, amount, false);					
				}
				application.close(this);
				if (invoiceView != null) {
					application.performViewAction(
							invoiceView, "actionEvent:IncludeInvoice");
				}
			}
			
		} 
		
	}


	public static void createAssetChange(Document invoice, double amount, boolean cancel) {
		// No booking is performed here
	}

}
