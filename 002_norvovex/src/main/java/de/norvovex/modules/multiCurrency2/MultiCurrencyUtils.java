/*
 * Static helpers that keep line, item and header documents consistent with a project's currency.
 * Each method reads linked documents such as Project.ProjectCurrency or an item's Currency, turns
 * currency documents into print constants through Currency, and uses the Projectile component's
 * MoneyExchange to convert amounts for a given date. setCurrency and checkProjectCurrencyChange
 * guard against a currency mismatch, recalculate and getConversionRate convert values, and
 * addRoundingPosition delegates to BillingUtils when both project currencies agree. Failures
 * inside the try blocks are logged or swallowed, never rethrown, so callers get a default result
 * rather than an exception.
 */
package de.norvovex.modules.multiCurrency2;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.DatedValue;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import de.norvovex.money.Currency;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.util.BillingUtils;
import de.norvovex.projectile.Projectile;

public class MultiCurrencyUtils
{


  /**
   * Sets the Currency of a Line. Returns the valid state: true if it does 
   * match the header currency, and false if the header currencies do not 
   * match.
   */
  public static boolean setCurrency( Document line )
  {

    // Starts true, so a null line, a line without a Project, or a header without a Currency field
    // all count as matching.
    boolean currencyMatches = true;

    if( line != null && !line.getValue( "Project" ).isNull() ) {

      Application application = line.getApplication();
      Document header = null;

      try {

        // The header is chosen by document type: an invoice line follows Invoice, an order line
        // follows Order; any other type leaves header null and skips the check.
        if( line.getType().equals( "ForeignInvoiceLine" ) ) {
          header = line.followLink( "Invoice", false );
        }
        else if( line.getType().equals( "OrderLine" ) ) {
          header = line.followLink( "Order", false );
        }

      } catch( Exception ex ) {
        application.log( ex ); 
      }

      if( header != null && header.hasValue( "Currency" ) ) {

        try {

          // The project currency is read through the line's Project link; a null result leaves the
          // header untouched and the result true.
          DatedValue temp =
              line.getLinkedValue
              ( null, "Project.ProjectCurrency", false, false, null, null, 
                false );

          if( temp != null ) {

            Value projectCurrency = temp.getValue();

            // An empty header currency is filled from this line's project currency and saved at
            // once, so later calls compare against it instead of setting it again.
            if( header.getValue( "Currency" ).isNull() ) {
              header.setValue( "Currency", projectCurrency );
              header.save( true, false );
            }
            else {              
              // A true result of this compareTo call marks the line as not matching; the header's
              // currency is left as it is.
              if( header.getValue( "Currency" ).compareTo( ( byte ) 1, 
                                                           projectCurrency ) ) {
                currencyMatches = false;
              }
            }

          }

        } catch( Exception ex ) {
          // ignore
        }

      }

    }

    return currencyMatches;

  }


  /**
   * Recalculates the item prices in project currency and the total price.
   * @param itemSheet
   */
  public static void recalculate( Document itemSheet )
  {

    // Does nothing unless Item, Project and Date are all set on the item sheet.
    if( itemSheet != null && !itemSheet.getValue( "Item" ).isNull() &&
        !itemSheet.getValue( "Project" ).isNull() &&
        !itemSheet.getValue( "Date" ).isNull() ) {

      Application application = itemSheet.getApplication();
      Projectile projectile = 
          application.getComponentOfType( Projectile.class );
      MoneyExchange moneyExchange = projectile.getMoneyExchange();

      try {

        Document item = itemSheet.followLink( "Item", false );
        Value projectCurrencyValue = 
            itemSheet.getLinkedValue
            ( null, "Project.ProjectCurrency", false );
        // Access control is switched off on the project currency link before the currency document
        // is fetched through it with application.getDocument.
        DocumentLink pcl = projectCurrencyValue.documentLinkValue();
        pcl.setAccessControl( false );
        DateTime date = itemSheet.dateValue( "Date" );

        if( item.hasValue( "Currency" ) && 
            !item.getValue( "Currency" ).isNull() ) {

          Document itemCurrencyDoc = item.followLink( "Currency" );
          Document projectCurrencyDoc = application.getDocument( pcl );

          if( itemCurrencyDoc != null && projectCurrencyDoc != null ) {

            String fromCurrency = new Currency( itemCurrencyDoc ).getPrintConstant();
            String toCurrency = new Currency( projectCurrencyDoc ).getPrintConstant();
            // The quantity is the product of three numbers, e.g. Number 2, Number2 3 and Number3 1
            // give 6.
            double number = itemSheet.doubleValue( "Number" ) *
                itemSheet.doubleValue( "Number2" ) * 
                itemSheet.doubleValue( "Number3" );

            // set selling price

            double sellingPrice = item.doubleValue( "SellingPrice" );

            // The item's unit selling price is converted into project currency at the rate for the
            // sheet's Date and stored as the sheet's own SellingPrice.
            double sellAmount = moneyExchange.convert( sellingPrice, 
                                                       fromCurrency, toCurrency, date );

            itemSheet.setValue( "SellingPrice", sellAmount );

            // set total prices

            double amount = sellingPrice * number;

            // The total is multiplied out in item currency and converted as one amount, e.g.
            // selling price 10 times quantity 6 gives 60, which is then converted.
            double netAmount = moneyExchange.convert( amount, fromCurrency, toCurrency,
                                                      date );

            itemSheet.setValue( "AmountTotal", netAmount );

          }

        }

      } catch( Exception ex ) {
        // Failures are logged, not thrown; a SellingPrice already set stays set even if the later
        // total conversion fails.
        application.log( ex );
      }

    }

  }


  /**
   * Returns the factor for one unit between the item's currency and the project's ProjectCurrency
   * on the given date, found by converting 1.0 through MoneyExchange. Without invert the direction
   * is item to project, with invert project to item. The rate stays 1.0 when item is null, the
   * item has no Currency, either currency document is missing, or any step fails.
   */
  public static double getConversionRate( Document project, Document item,
                                          DateTime date, boolean invert )
  {

    double rate = 1d;

    if( item != null ) {

      Application application = item.getApplication();
      Projectile projectile = 
          application.getComponentOfType( Projectile.class );
      MoneyExchange moneyExchange = projectile.getMoneyExchange();

      try {

        Value projectCurrencyValue = project.getValue( "ProjectCurrency" );
        DocumentLink pcl = projectCurrencyValue.documentLinkValue();
        pcl.setAccessControl( false );

        if( item.hasValue( "Currency" ) && 
            !item.getValue( "Currency" ).isNull() ) {

          Document itemCurrencyDoc = item.followLink( "Currency" );
          Document projectCurrencyDoc = application.getDocument( pcl );

          if( itemCurrencyDoc != null && projectCurrencyDoc != null ) {

            // get conversion rate, and invert it if asked for
            
            if( invert ) {

              String fromCurrency = 
                  new Currency( projectCurrencyDoc ).getPrintConstant();
              String toCurrency = 
                  new Currency( itemCurrencyDoc ).getPrintConstant();           

              // Example: if 1.0 in project currency converts to 1.1 in item currency, the returned
              // rate is 1.1.
              rate = moneyExchange.convert( rate, fromCurrency, toCurrency, date );
              
            }
            else {

              String fromCurrency = 
                  new Currency( itemCurrencyDoc ).getPrintConstant();
              String toCurrency = 
                  new Currency( projectCurrencyDoc ).getPrintConstant();

              rate = moneyExchange.convert( rate, fromCurrency, toCurrency, date );
              
            }
            
          }

        }

      } catch( Exception ex ) {
        application.log( ex );
      }

    }

    return rate;

  }


  /**
   * Checks if the Project currency changes compared to the stored version
   * of the document. The Project field cannot be set to a value that leads
   * to a change of the Project.ProjectCurrency.
   */
  public static DocumentValidity checkProjectCurrencyChange
  ( Document document, DocumentValidity validity )
  {

    if( document != null ) {

      Application application = document.getApplication();

      // The check runs only when the MultiCurrency2 module is present, the document's state is
      // neither 0 nor 1, and a Project is set; otherwise validity is returned as passed in,
      // possibly null.
      if( application.hasModule( MultiCurrency2.MODULE_NAME ) && 
          document.getState() != 0 &&
          document.getState() != 1 && 
          document.hasValue( "Project" ) && 
          !document.getValue( "Project" ).isNull() ) {

        // The copy is reloaded from the datastore, so before holds the stored Project while
        // document holds the edited one; notification is switched off on the copy first.
        Document before = new Document( document, true, false );

        before.setNotifyOn( false );

        try {	       
          before.reload();
        } catch( DatastoreException ex ) {
          application.log( ex );
          // If the stored version cannot be loaded, the check is skipped and validity is returned
          // unchanged.
          return validity;
        }

        if( before != null ) {          

          try {

            Value currencyBefore =
                before.getLinkedValue( null, "Project.ProjectCurrency", false );
            
            Value currencyNow =
                document.getLinkedValue( null, "Project.ProjectCurrency", false );            
            
            // A true result from compareTo between the stored and the current project currency is
            // treated as a currency change.
            if( currencyBefore.compareTo( ( byte ) 1, currencyNow ) ) {

              // Without an incoming validity a new one is created for the document; otherwise the
              // document's own validity is added to the one passed in before the field is marked.
              if( validity == null ) {
                validity = 
                    new DocumentValidity( document, ( byte ) 2, null );
              }
              else {
                validity.add( document.getValidity() );
              }

              String message = new LocalizedString
                  ( "Validity", "Project cannot be selected here because " +
                    "this would entail changing the currency context of document" ).
              toString( application );
              
              // The error is attached to the Project field, with the message localized through the
              // application.
              validity.invalidateField( "Project", ( byte ) 2, message );

            }

          } catch( Exception ex ) {
            document.getApplication().log( ex );
          }

        }

      }

    }

    return validity;

  }
  

  /**
   * Returns the currency constant of header document's currency. If invoice
   * has not set any currency, the default currency configured for the
   * installation will be used.
   */
  public static String getCurrencyConstant( Application application, 
                                            Document document )
  {  
    
    Projectile projectile = 
        application.getComponentOfType( Projectile.class );
    // The installation default is taken first and is returned when document is null, has no
    // Currency field, the field is empty, the link yields no document, or following it fails.
    String constant = projectile.getDefaultCurrency().getPrintConstant();

    if( document != null && document.hasValue( "Currency" ) && 
        !document.getValue( "Currency" ).isNull() ) {
     
      try {

        Document currencyDoc = document.followLink( "Currency", false );
  
        if( currencyDoc != null ) {
  
          Currency currency = new Currency( currencyDoc );
          constant = currency.getPrintConstant();
  
        }
    
      } catch( Exception ex ) {
        application.log( ex );
      }
      
    }
  
    return constant;
    
  }
  
  
  /**
   * Adds a rounding position to a not yet billed invoice if the project's
   * currency and project currency are the same and both define a rounding
   * amount.
   * 
   * @param application
   * @param invoice
   */
  public static void addRoundingPosition( Application application, Document invoice )
  {
    
    DocumentTemplate invoiceLineTemplate = 
        application.getTemplate( "InvoiceLine" );
    
    // Runs only when the InvoiceLine template defines RoundingPosition and the invoice status
    // equals NO_INVOICE.
    if( invoiceLineTemplate.hasValue( "RoundingPosition" ) && 
        invoice.stringValue( "InvoiceStatus" ).equals
        ( InvoiceStatus.NO_INVOICE.toString() ) ) {
    
      try { 
      
        Document project = invoice.followLink( "Project", false );
        
        if( project != null && 
            project.hasValue( "Currency" ) && 
            project.hasValue( "ProjectCurrency" ) &&
            !project.getValue( "Currency" ).isNull() && 
            !project.getValue( "ProjectCurrency" ).isNull() ) {
         
          Document currency = project.followLink( "Currency", false );
          Document projectCurrency = 
              project.followLink( "ProjectCurrency", false );
          
          // The project's Currency and ProjectCurrency documents must carry the same Currency
          // string, and both must have a RoundingAmount, before BillingUtils is called with the
          // project's Currency document.
          if( currency != null && projectCurrency != null && 
              currency.stringValue( "Currency" ).equals
              ( projectCurrency.stringValue( "Currency" ) ) ) {
            
            if( currency.hasValue( "RoundingAmount" ) && 
                !currency.getValue( "RoundingAmount" ).isNull() &&
                !projectCurrency.getValue( "RoundingAmount" ).isNull() ) {
              
              // we have the situation that we can add a rounding position
              
              BillingUtils.addRoundingPosition
              ( application, invoice, currency );              
              
            }
            
          }
          
        }
      
      } catch( Exception ex ) {
        // Errors while following links or adding the position are logged, not thrown.
        application.log( ex );
      }
      
    }
    
  }
  
  
}
