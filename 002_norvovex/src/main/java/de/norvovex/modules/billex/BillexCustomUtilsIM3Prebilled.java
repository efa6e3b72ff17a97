package de.norvovex.modules.billex;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.scripting.bsh.ContextParameters;
import com.cyteto.v20.util.autonumber.AutoNumber;
import com.cyteto.v20.util.autonumber.AutoNumbers;
import com.cyteto.v20.util.autonumber.FormatException;
import com.cyteto.v20.util.autonumber.NumberExceededException;

import de.norvovex.modules.export.ExportContext;
import de.norvovex.modules.export.ExportInteraction;
import de.norvovex.modules.sapExport.AccountsColumn;
import de.norvovex.modules.sapExport.SapExportModule;

/**
 * Script hook for prebilled invoice exports, called once per export event with the header as
 * source and the export line as target.
 */
public class BillexCustomUtilsIM3Prebilled {
	
	public static void im3Prebilled(ContextParameters parameter) {
		Application application = parameter.getApplication();
		ExportInteraction source = (ExportInteraction) parameter.getSource();
		byte event = source.getEvent();
		Document document = source.getSource();
		Document target = source.getTarget();
		
		/* Determine if this is a normal export or a storno */
		boolean export = source.getExport();
		// Storno runs reuse this hook with export false; every amount below is negated and the
		// booking keys swap when this is set.
		boolean cancel = !export; // Flag to indicate we're doing a SA Cancel
    ExportContext context = source.getContext();
		
		// Get property if given. With this value the customer can decide, which IM3 export file will be used
		String targetTypeName = "";
	  // Without a TargetName property the position stays -1, so no booking key, account or
	  // last-position mark is written.
	  if (target != null && target.getProperty("TargetName") != null && ! target.getProperty("TargetName").isNull()) {
	  	targetTypeName = target.getProperty("TargetName").stringValue(); // export, which is being processed
	  }
	  // Determine position value by technical names for the export
		int position = -1; // 1=TuM_LaB, 2=TuM_BV, else -1
		if (document != null && target != null) {
			if (targetTypeName.equals("Pos1"))  position = 1;
			else if (targetTypeName.equals("Pos2"))  position = 2;
		}
		
		// Set necessary field values (if E:/SA receipt should be exported); else abort processing without error
		if (event == BillexConstants.EVENT_BEFORE_EXPORT) {
			/* Do nothing on separate export step */
		}
		else if (event == BillexConstants.EVENT_AFTER_LOAD) {
			// Only prebilled invoice headers outside the credit memo procedure pass; everything
			// else is skipped, not failed.
			if (!document.getType().equals("InvoiceHeader") || !document.booleanValue("Prebilled") || document.booleanValue("CreditMemoProcedure")) {
			  // Abort processing; only write when InHeader marked as prebilled & not cancelled credit memo procedure (=white credit)
				source.setResult(BillexConstants.ACTION_SKIP);
				return;
			}
		}
        else if (event == BillexConstants.EVENT_BEFORE_SAVE) { // target = zeile, document = kopf

		  // For a storno the amount comes from PrebilledAmount on the header; for an export it is
		  // derived from the context percentage.
		  double amount = 0.0;
		  double percentage = 0.0;
		  double invoiceAmount = document.doubleValue("InvoiceAmount");

		  // Exchange rate exists?
		  double exchangeRate = 1.0;
		  if( ! target.getValue("ExchangeRate").isNull())
			  exchangeRate = target.doubleValue("ExchangeRate");  // get exchange rate

		   if(cancel) { // If storno
			  // Get percentage
			  if( ! document.getValue("PrebilledAmount").isNull() && invoiceAmount != 0.0) {
				  amount = document.doubleValue("PrebilledAmount");
				  // Example: PrebilledAmount 300 on an InvoiceAmount of 1200 gives 25 percent.
				  percentage = amount * 100.0 / invoiceAmount;
			  }
			  if(amount == 0.0) { // Abort processing; nothing to export
				  source.setResult(BillexConstants.ACTION_SKIP);
				  return;
			  }
		   } else {
			  // Get ExportContext
			  if(context == null) { // Abort processing; nothing to export
				  source.setResult(BillexConstants.ACTION_SKIP);
				  return;
			  }
	
			  // Get percentage
			  if(context.getProperty("Percentage") != null && ! context.getProperty("Percentage").isNull()) {
			  	percentage = context.getProperty("Percentage").doubleValue ();
			  	// Example: InvoiceAmount 1200 at 25 percent gives 300, before the exchange rate is
			  	// applied.
			  	amount = invoiceAmount * percentage / 100.0;
			  }
			}
	
		  // Covers a missing percentage, a zero percentage and a zero invoice amount alike.
		  if(amount == 0.0) { // E/SA invoice with value of 0 €?
			  source.setResult(BillexConstants.ACTION_SKIP);
			  return;
		  }
	
		  String lkz = target.stringValue("CountryCode"); // calculation of BookingAccount needs to know CountryCode of Debtor
	
		  // Transform global Amount to local PrebilledAmount via exchange rate
		  amount = Value.round(amount * exchangeRate, 2);
	
		  target.setValue("PrebilledAmount", new Value(cancel ? -amount : amount));
		  target.setValue("Percentage", new Value(percentage));
		  target.setValue("Cancelled", new Value(cancel));
		  target.setValue("PositionNumber", new Value(position));
	
		  // Only normal SA receipts are written
		  target.setValue("ReceiptType", new Value("SA"));
	
		  // Set BookingKey by position value
		  if(position == 1) { // “TuM_LaB”
			  // The storno writes the opposite key so that it reverses the original booking.
			  target.setValue("BookingKey", cancel ? "50" : "40"); // == TuM_LaB_Soll
			  target.setValue("BookingAccount", new Value(getBookingAccount(application, lkz, getDebtorNumber(target.stringValue("DebtorAccount")), AccountsColumn.ACCOUNT_TuM_LeistAbgr_3)));
		  } else if(position == 2) { // “TuM_BV” 
			  target.setValue("BookingKey", cancel ? "40" : "50"); // == TuM_BV_Haben
			  target.setValue("BookingAccount", new Value(getBookingAccount(application, lkz, getDebtorNumber(target.stringValue("DebtorAccount")), AccountsColumn.ACCOUNT_TuM_BestVeraenderung_4)));
			  // Mark the last position of the receipt
			  target.setValue("LastPosition", "E");
		  }
	
		  // Set SapInvoiceNumber
		  if(cancel && context != null) {
			  // Generate SA-Cancel Number
			  if (!(context.getProperty("SACancelNumber") != null)) {
			    
          // Instantiate autonumber management class for generating an ID
		      AutoNumbers autoNumbers = application.getComponentOfType(
		          AutoNumbers.class);  
    
          // If generation fails, the error is logged and the context stays without a number,
          // so the export is cancelled below.
          AutoNumber autoNumber = null;    
		      
		      try
		      {
    	        autoNumber = autoNumbers.get(document.getClientId(), "SACancelNumber");
		      
		        autoNumber.generateID(document, "SACancelNumber", true, 
		            null, true);
              autoNumber.saveID(document, "SACancelNumber");
              context.setProperty("SACancelNumber", document.getValue("SACancelNumber"));
		      } catch (DatastoreException e1 ) {
			    application.log(e1);
			  } catch (NumberExceededException e2) {
			    application.log(e2);
			  } catch (FormatException e3) {
			    application.log(e3);
			  } catch (ApplicationException e4) {
				    application.log(e4);
				  }
			  }
					
			  if (context.getProperty("SACancelNumber") == null) {
				  source.setResult(BillexConstants.ACTION_CANCEL);
				  source.setResultReason("SACancelNumber could not be generated");
				  return;
			  }
			  target.setValue("SapInvoiceNumber", new Value(context.getProperty("SACancelNumber")));
		  } else if(!target.getValue("CanceledNumber").isNull()) {
			  String cancelNumber = target.stringValue("CanceledNumber");
	
			  target.setValue("CanceledNumber", new Value(target.stringValue("SapInvoiceNumber")));
			  target.setValue("SapInvoiceNumber", new Value(cancelNumber));
				}
	    }
			else if (event == BillexConstants.EVENT_AFTER_SAVE)
			{
		        // The header is updated only once, from the first position, to avoid saving it
		        // twice per receipt.
		        if (position != 1) return; // Just treat TuM_LaB
		        
		        if (!export)      { // Cancelled, set percentage value to zero
                    document.setValue ("PrebilledAmount", new Value(0.0));			        	
		        } else {
		        	double invoiceAmount = document.doubleValue("InvoiceAmount");
		        	// Assumes the context and its Percentage are still present from the
		        	// before-save step.
		        	double percentage = context.getProperty ("Percentage").doubleValue ();
		        	document.setValue ("PrebilledAmount", new Value(invoiceAmount * percentage / 100.0));		        	
		        }	

                // A failed save cancels the export and hands the datastore message back as the
                // reason.
                try
                {
                	document.save(true);
                } catch (DatastoreException e1)
                {
                	source.setResult(BillexConstants.ACTION_CANCEL);
                	source.setResultReason(e1.getMessage());
                } catch (ApplicationException e2)
                {
                	source.setResult(BillexConstants.ACTION_CANCEL);
                	source.setResultReason(e2.getMessage());
                }     			  
			} // BillexConstants.EVENT_AFTER_SAVE
	} // im3Prebilled

    // Utility functions for IM3 project
	public static String getDebtorNumber(String debtorNumber) {
		String ret = debtorNumber;
		// Throws NumberFormatException when the debtor account is not numeric.
		if(Integer.parseInt(debtorNumber) < 900000) // Debtor numbers below 900000 share one account entry
			ret = "<900000";
		
		return ret;
	}
	/**
	 * Looks up the account by country code, debtor key and column in the SAP export module's
	 * account table.
	 */
	public static String getBookingAccount(Application application, String lkz, String debtor, AccountsColumn type) {
        SapExportModule exportModule = (SapExportModule) application.getModule(SapExportModule.MODULE_NAME);
        return exportModule.getAccounts().getAccount(lkz, debtor, type).stringValue();

  }

}
