/*
 * Fills an invoice print template from an invoice document, writing values into named placeholders
 * of the TemplateReplacer. It reads the invoice lines, the linked project with its customer and
 * contact, the value-added-tax document and the invoice amounts. Amount precision and currency
 * symbol come from the project's currency when that differs from the default currency, and from
 * the default otherwise. Each invoice line fills one repeated "Positionen" entry with position
 * number, quantity, unit, description, unit price, line amount and confirmation-line description.
 * When a lookup fails, the error is logged or passed to the application's handler and the affected
 * values stay empty or at their defaults.
 */
package de.norvovex.views.invoice;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.money.Currency;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.printing.PrintOutUtils;
import de.norvovex.project.printing.PrintingSettings;
import de.norvovex.projectile.Projectile;

import java.util.Calendar;

public class PrintInvoice_Aerotec {


    public static void writeData( TemplateReplacer template, Document document ) {

        Application application = document.getApplication();
        InvoiceHeader invUtil = new InvoiceHeader( document );
        CollectionDocument allLines = invUtil.getLines();
        Projectile projectile = application.getComponentOfType( Projectile.class );
        PrintingSettings settings = projectile.getPrintingSettings();
        // Precision used only for the quantity column.
        int printPrecisionTime = settings.getPrintingPrecisionTime();

        Document invoiceProject = null;
        Currency projectCurrency = null;
        boolean setProjectCurrency = false;

        // Never changed in this method, so every amount multiplied by it prints as stored.
        double projectCurrencyRate = 1;

        // The project is loaded without access control only to read its currency. If loading
        // fails, projectCurrency stays null and the default currency applies.
        if( !document.getValue( "Project" ).isNull() ) {
            try {
                DocumentLink projectLink = document.documentLinkValue( "Project" );
                    projectLink.setAccessControl( false );
                    invoiceProject = application.getDocument( projectLink );

                if( invoiceProject != null && invoiceProject.hasValue( "Currency" ) && !invoiceProject.getValue( "Currency" ).isNull() ) {
                    projectCurrency = projectile.getCurrencyByLink( invoiceProject.documentLinkValue( "Currency" ) );
                }
            } catch ( AccessException ex ) {
                application.handleException( ex );
            } catch ( DatastoreException ex ) {
                application.handleException( ex );
            }
        }

        // A project currency equal to the default currency is treated as no project currency.
        if( projectCurrency != null && !projectCurrency.equals( projectile.getDefaultCurrency() ) ) {
            setProjectCurrency = true;
        }

        int printPrecision = 2;
        String printConstant = "";
        String symbol = "";

        // Precision and print constant come from the chosen currency; the symbol starts as the
        // print constant and may be replaced below.
        if( !setProjectCurrency ) {

            printPrecision = projectile.getDefaultCurrency().getPrecision();
            printConstant = projectile.getDefaultCurrency().getPrintConstant();
            symbol = printConstant;
        } else {
            printPrecision = projectCurrency.getPrecision();
            printConstant = projectCurrency.getPrintConstant();
            symbol = printConstant;

        }




        String objektNummer = "";
        if( !document.getValue( "Description" ).isNull() ) {
            objektNummer = document.stringValue( "Description" );
        }
        template.replace( "ObjektNummer", objektNummer );


        // Euro-Zeichen in RTF drucken
        Document config = projectile.getCustomization( "Projectile" );
        // The RTF euro symbol is used only when the PrintEuroSymbol customization is set and the
        // print constant is "EUR".
        if( config != null && config.hasValue( "PrintEuroSymbol" ) && config.booleanValue( "PrintEuroSymbol" ) && printConstant.equals( "EUR" )) {
            symbol = PrintOutUtils.EURO_SYMBOL_RTF;
        }

        double sum = document.doubleValue( "InvoiceAmount" );
        double total = document.doubleValue( "InvoiceTotal" );


            template.replace( "Waehrung",  symbol );

            // Rechnungspositionen
            for ( int i = 0; i < allLines.getDocumentCount(); i++ ) {

                 // Position numbers count from 1, written as four digits.
                 template.replacePosition( "Positionen", "Position", StringUtils.writeDigits( i + 1, 4 ) );
                 Document line = allLines.getDocument( i );

                 Document sourceDoc = null;
                try {
                     // The line's source document decides the unit; if loading fails, sourceDoc
                     // stays null and the unit stays empty.
                     sourceDoc = application.getDocument( line.getValue( "Source" ).documentLinkValue() );
                } catch ( DatastoreException ex ) {
                    application.log( ex );
                } catch ( AccessException ex ) {
                    application.handleException( ex );
                }


                 // The unit price is the line amount divided by hours, e.g. 150 over 2 hours gives
                 // 75. Zero hours would make the double division infinite or NaN, so the next
                 // check resets it to 0.
                 double singlePrice = ( line.doubleValue( "AmountExternal" ) / line.doubleValue( "Hours" ) );
                 if( line.doubleValue( "Hours" ) == 0 ) {
                     singlePrice = 0;
                 }
                 Value.round( singlePrice, printPrecision );


                 double hours = line.doubleValue( "Hours" );


                 template.replacePosition( "Positionen", "Anzahl", StringUtils.printPrecision( hours, printPrecisionTime ) );

                 String bezeichnung = "";
                 bezeichnung = line.stringValue( "Description" );
                 String unit = "";
                if( sourceDoc != null ) {
                    // "h" for Job sources and "St." for any other source type.
                    if( sourceDoc.getType().equals( "Job" ) ) {
                        unit = "h";
                     } else {
                        unit = "St.";
                    }
                }
                 template.replacePosition( "Positionen", "Einheit", unit );
                 template.replacePosition( "Positionen", "Bezeichnung", bezeichnung );
                 template.replacePosition( "Positionen", "Preis/Einheit", StringUtils.printPrecision( singlePrice * projectCurrencyRate, printPrecision ) );
                 template.replacePosition( "Positionen", "Gesamt-Betrag", StringUtils.printPrecision( line.doubleValue( "AmountExternal" ) * projectCurrencyRate, printPrecision ) );

                String confirmationLineDescr = "";
                // The confirmation-line description stays empty when the link is absent or the
                // linked document cannot be reached.
                if( line.hasValue( "ConfirmationLine" ) && !line.getValue( "ConfirmationLine" ).isNull() ) {
                    try {
                        Document confirmationLine = line.followLink( "ConfirmationLine", false );
                        confirmationLineDescr = confirmationLine.stringValue( "Description" );
                    } catch ( DataNotFoundException e ) {
                        application.log( e );
                    } catch( AccessException e ) {
                        application.log( e );
                    }
                }
                template.replacePosition( "Positionen", "ConfirmationLineDescr", confirmationLineDescr );
           }

           //Mehrwertsteuersatz
           // - holt sich ValueAddedTax Dokument aus Datenbank;
           // - holt sich TaxAmount aus dem Dokument;
            DocumentLink taxLink = document.documentLinkValue( "ValueAddedTax" );
            // The tax document is read without access control. If it cannot be loaded, the rate
            // printed as MwSt stays 0.
            taxLink.setAccessControl( false );
            Document taxDocument = null;
            try {
                taxDocument = application.getDocument( taxLink );
            } catch ( AccessException ex ) {
                application.handleException( ex );
            } catch ( DataNotFoundException ex ) {
                application.handleException( ex );
            }

            double tax = 0;

            if( taxDocument != null ) {
                tax = taxDocument.doubleValue( "TaxAmount" );
            }
               template.replace( "MwSt", new Value( tax ).stringValue() );


               //MwSt-Betrag
               tax = Value.round( total, printPrecision ) - Value.round( sum, printPrecision );

               // tax now holds the tax amount rather than the rate: the rounded total minus the
               // rounded net. For example, 119.00 minus 100.00 gives 19.00, which matches the
               // printed net and total figures.
               template.replace( "Mehrwertsteueraufschlag", StringUtils.printPrecision( tax * projectCurrencyRate, printPrecision ) );



               //Nettobetrag
               template.replace( "Nettobetrag",  StringUtils.printPrecision( sum * projectCurrencyRate, printPrecision ) );

               //Gesamtbetrag

               template.replace( "Gesamtbetrag",  StringUtils.printPrecision( total * projectCurrencyRate, printPrecision ) );
               //Rechnungsanfang

               DateTime invoiceStart = null;
               // Each date is set only when its field is not null, and a placeholder whose date is
               // missing is not replaced here.
               DateTime invoiceEnd = null;
               if( !document.getValue( "DateBegin" ).isNull() ) {
                   invoiceStart = document.dateValue( "DateBegin" );
               }
               if( !document.getValue( "DateEnd" ).isNull() ) {
                   invoiceEnd = document.dateValue( "DateEnd" );
               }

               if( invoiceStart != null ) {
                   // The trailing " - " makes the begin and end placeholders read as a date range.
                   template.replace( "RechnungsBeginn", invoiceStart.getDateString() + " - " );
               }
              // Rechnungsende

              if( invoiceEnd != null ){
                  template.replace( "RechnungsEnde", invoiceEnd.getDateString() );
              }
//Projektdaten
                //Projektnummer
                String projektNummer = "";
                String projektNummer2 = "";
                String projektBezeichnung = "";
                String kundenNummer = "";
                String kontoNummer = "";
                String bestellNummer = "";
                // The payment period starts from the configuration. A customer's PaymentPeriod
                // overrides it, and the project's PaymentPeriod, checked after the customer's,
                // overrides both.
                int paymentPeriodDays = projectile.getConfig().getPaymentPeriod().intValue();


                // The project is loaded a second time here to read number, description, order
                // number, customer and contact; access or not-found errors leave these fields
                // empty.
                if( !document.getValue( "Project" ).isNull() ) {
                    Document project = null;
                    try {
                        DocumentLink projectLink = document.documentLinkValue( "Project" );
                            projectLink.setAccessControl( false );
                            project = application.getDocument( projectLink );
                                if( project != null ) {
                                projektNummer = project.stringValue( "Project" );
                                // ProjektNummer2 starts as the project key and is replaced by the
                                // Number field when that is set.
                                projektNummer2 = project.stringValue( "Project" );
                                projektBezeichnung = project.stringValue( "Description" );
                                if( !project.getValue( "Number" ).isNull() ) {
                                    projektNummer2 = project.stringValue( "Number" );
                                }

                                if( !project.getValue( "OrderNumber" ).isNull() ) {
                                    bestellNummer = project.stringValue( "OrderNumber" );
                                }
                                if( !project.getValue( "Customer" ).isNull() ) {
                                    DocumentLink customerLink = project.documentLinkValue( "Customer" );
                                    try {
                                        // The customer number is the first key of the customer
                                        // link; a missing customer is only logged.
                                        kundenNummer = Links.getFirstKey( application, customerLink );
                                    } catch ( DataNotFoundException ex ) {
                                        application.log( ex );
                                    }
                                }
                                if( !project.getValue( "Customer" ).isNull() ) {
                                    Document customer = application.getDocument( project.documentLinkValue( "Customer" ) );
                                    if( !customer.getValue( "PaymentPeriod" ).isNull() ) {
                                        paymentPeriodDays = customer.intValue( "PaymentPeriod" );
                                    }
                                    if( project.hasValue( "PaymentPeriod" ) && !project.getValue( "PaymentPeriod" ).isNull() ) {
                                        paymentPeriodDays = project.intValue( "PaymentPeriod" );
                                    }
                                }
                                // The bank account is taken from the project's contact when both
                                // are present.
                                if( !project.getValue( "Contact" ).isNull() ) {
                                    Document contact = application.getDocument( project.documentLinkValue( "Contact" ) );
                                    if( contact != null && !contact.getValue( "BankAccount" ).isNull() ) {
                                        kontoNummer = contact.stringValue( "BankAccount" );
                                    }
                                }

                                }
                            } catch ( AccessException ex ) {
                            } catch ( DataNotFoundException ex ) {
                        }
                    }





                //Rechnungsnummer
                String rechnungsNummer = "";
                // Filled from the same Description field as ObjektNummer.
                rechnungsNummer = document.stringValue( "Description" );

                //Rechnungsschlüssel
                String rechnungsSchluessel = "";
                rechnungsSchluessel = document.stringValue( "Invoice" );

                template.replace( "ProjektNummer", projektNummer );
                template.replace( "ProjektNummer2", projektNummer2 );
                template.replace( "ProjektBezeichnung", projektBezeichnung );
                template.replace( "RechnungsNummer", rechnungsNummer );
                template.replace( "RechnungsSchluessel", rechnungsSchluessel );
                template.replace( "KundenNummer", kundenNummer );
                template.replace( "BestellNummer", bestellNummer );
                template.replace( "KontoNummer", kontoNummer );
                // Zahlungsziel

                DateTime payUntilDate = new DateTime();
                // The due date is the invoice date, or the current time when that is unset, plus
                // the payment period in days. For example, a 14-day period yields the date two
                // weeks after the invoice date.
                if( !document.getValue( "InvoiceDate" ).isNull() ) {
                    payUntilDate = document.dateValue( "InvoiceDate" );
                }
                payUntilDate.add( Calendar.DAY_OF_MONTH, paymentPeriodDays );



                template.replace( "ZahlbarBisDatum", payUntilDate.getDateString() );

    }
}
