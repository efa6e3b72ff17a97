/*
 * Generates job prices in other currencies for every occupation from a date the user enters.
 * perform builds a small view with a Date field and a Perform button, and its listener calls
 * fetchHeaders. fetchHeaders walks the occupations and passes each linked external or internal job
 * price header to createNewPrices. createNewPrices finds the latest detail in the occupation's own
 * currency dated on or before the chosen date. It then converts that detail into each of three
 * fixed currencies, using only exchange rates recorded for exactly that date. The results are
 * stored as system-generated JobPriceDetail documents, reusing earlier ones where they match, and
 * missing rates are written to a log shown in the view.
 */
package de.norvovex.tracking.price;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.base.SimpleMemoryLog;
import com.cyteto.v20.log.gui.LogView;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.money.Currency;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ConvertPrices extends GeneralAction {

    public void perform(Object source) {

        // Each call builds a new view, so several conversion dialogs can be open at once.
        View view = application.getViewManager().createView();
        view.setCaption( application.getCaption( "Menu", "Convert prices" ) );
        try {
            // The Date field is prefilled with the start of the period from createPeriod and
            // enabled. A DuplicateValueException is ignored, so a Date value that already exists
            // keeps what it holds.
            Document parameterData = view.getDocument(true);
            TimePeriod start = DateUtils.createPeriod( (byte) 30 );
            parameterData.addValue("Date", new Value( start.getStart(), Value.TYPE_DATE ),false);
            parameterData.setProperty( "Date", "Enabled", new Value("1"));
        } catch ( DuplicateValueException dve ) { ; }

        // The row counter puts the label in column 0 and the date field in column 2 of row 0. The
        // button goes on the next row.
        int row = 0;
        ViewComponent vc = view.createViewComponent((byte) 1,"DateLabel",0,row,1,1);
        ((LabelComponent)vc).setCaption(application.getCaption("Document","Date"));
        vc = view.createViewComponent((byte) 3,"Date",2,row,1,1);
        row++;

        // The button's command "Perform" is the only one the listener reacts to.
        view.addButton( new Geometry(1,row,2,4), "", "perform_b1_green_22.gif",null, "actionEvent:Perform");
        view.setActionListener( new ExtendedActionListener() {

            public void actionPerformed(ActionEvent e) throws Exception {
                View v = (View)e.getSource();
                Document parameterData = v.getDocument();
                if ( e.getActionCommand().equals("Perform") ) {
                    LocalizeableObject error = null;

                    // Date must not be empty
                    if ( parameterData.getValue("Date").isNull() ) error = Phrase.mustNotBeEmpty( Loc.name("Date") );

                    // An empty date shows an error dialog and leaves the view open, so the user
                    // can enter a date and press Perform again.
                    if ( error != null ) {
                        v.showDialog( new ViewDialog(
                            (byte) 2,
                            error.toString( application),
                            null
                        ));
                    } else {
                        // The run uses the Projectile component's exchange service. Afterwards the
                        // view closes only if it has no log view; otherwise it stays open.
                        Projectile projectile = application.getComponentOfType(Projectile.class);
                        DateTime usedDate = parameterData.dateValue("Date");
                        fetchHeaders( application,projectile, usedDate, v );
                        if ( v.getLogView() == null ) application.close(v);
                    }
                }
            }
        });

        try {
            // A failure to show the view is only logged, and perform returns normally.
            application.show(view);
        } catch ( Exception e ) {
            application.log(e);
        }
    }


    public static void fetchHeaders( Application application, Projectile projectile, DateTime date, View v ) {
        // Step One: Fetch all the pricing headers which exist!
        // Step Two: For each of the headers compute the prices in all other currencies -> mind the occupation ones!
        DocumentLink dlEuro = new DocumentLink("Default","Currency", new Value("EURO") );
        // The three target currencies are fixed and picked by key in the Currency table. An
        // occupation whose own currency is one of them gets prices in the other two.
        DocumentLink dlDollar = new DocumentLink("Default","Currency", new Value("US Dollar") );
        DocumentLink dlSwissFrancs = new DocumentLink("Default","Currency", new Value("Schweizer Franken") );
        ValueList otherCurrencies = new ValueList( application );
        otherCurrencies.add( new Value( dlEuro ) );
        otherCurrencies.add( new Value( dlDollar ) );
        otherCurrencies.add( new Value( dlSwissFrancs ) );

        // Query the occupations
        Query query = Query.create(false, "Occupation");
        // When Occupation has a Currency field, the query keeps only occupations whose Currency
        // differs from an empty link value.
        if ( application.getTemplate("Occupation").hasValue("Currency") ) query.add("Currency","!=",new Value(Value.TYPE_DOCUMENT_LINK));
        CollectionDocument occupations = application.performQuery(query);
        // An occupation needs at least one price header link. External is handled before internal,
        // and each independently: a link that fails to resolve is logged and only that header is
        // skipped.
        for ( int o = 0; o < occupations.getDocumentCount(); o++ ) {
            Document occup = occupations.getDocument(o);
            if ( !occup.getValue( "JobPriceExternal" ).isNull() ||
                 !occup.getValue( "JobPriceInternal" ).isNull() ) {
                Document jobPriceHeaderExternal = null;
                if ( !occup.getValue( "JobPriceExternal" ).isNull() ) {
                    try {
                        jobPriceHeaderExternal = occup.followLink("JobPriceExternal",false);
                    } catch ( Exception ex ) {
                        application.log(ex);
                    }
                }
                if ( jobPriceHeaderExternal != null )
                    createNewPrices(projectile, occup,jobPriceHeaderExternal,date,otherCurrencies,v);
                Document jobPriceHeaderInternal = null;
                if ( !occup.getValue( "JobPriceInternal" ).isNull() ) {
                    try {
                        jobPriceHeaderInternal = occup.followLink("JobPriceInternal",false);
                    } catch ( Exception ex ) {
                        application.log(ex);
                    }
                }
                if ( jobPriceHeaderInternal != null )
                    createNewPrices(projectile, occup,jobPriceHeaderInternal,date,otherCurrencies,v);
            }
        }
    }

    /**
     * Works on one price header. The View may be null, in which case missing rates are not
     * reported and no log is shown.
     */
    public static void createNewPrices( Projectile projectile,
                                        Document occup,
                                        Document jobPriceHeader,
                                        DateTime date,
                                        ValueList otherCurrencies, View v ) {
        Application application = jobPriceHeader.getApplication();
        // find the latest price detail in the occupation's currency that is not after the date
        ValueList jobPrices = jobPriceHeader.collectionValue("JobPriceDetails");
        // lastJobPriceDetail is overwritten on every match, so the detail kept is the last
        // qualifying one in the order produced by this Date sort.
        Sorting sorting = new Sorting();
        sorting.sort( "Date", true );
        jobPrices.sort(sorting.getComparator(application));
        Document occupSourceCurrency = null;
        try {
            // If the currency link fails, occupSourceCurrency stays null. The equality test below
            // then throws inside the loop's catch on every detail, so nothing matches and no price
            // is created.
            occupSourceCurrency = occup.followLink("Currency",false);
        } catch ( Exception ex ) {
            application.log(ex);
        }
        Document lastJobPriceDetail = null;

        for ( int p = 0; p < jobPrices.size(); p++ ) {
            try {
                DocumentLink dl = jobPrices.get(p).documentLinkValue();
                // Access control is turned off on each link so that every detail can be read,
                // whatever the user's rights.
                dl.setAccessControl( false );
                Document jobPriceDocument = application.getDocument( dl );
                // A detail qualifies when its currency is set and equals the occupation's
                // currency, and its date is set and not after the chosen date. For example,
                // details dated day 10, 20 and 30 with a chosen day 25 leave day 20 as the
                // candidate in an ascending sort.
                if ( jobPriceDocument.hasValue("Currency") &&
                     !jobPriceDocument.getValue("Currency").isNull() &&
                     !jobPriceDocument.getValue("Date").isNull() &&
                     jobPriceDocument.documentLinkValue("Currency").equals(occupSourceCurrency.createDocumentLink()) &&
                     jobPriceDocument.dateValue("Date").compareTo(date)<=0) {
                    lastJobPriceDetail = jobPriceDocument;
                }
            } catch ( Exception ex ) {
                application.log(ex);
            }
        }

        // When the view already has a log view, its log is reused, so messages from every header
        // and occupation gather in one place.
        MemoryLog memLog = new SimpleMemoryLog( application );
        if ( v != null ) {
            LogView logView = v.getLogView();
            if ( logView != null ) memLog = logView.getLog();
        }

        // If no detail qualifies, nothing is converted for this header, but the log is still
        // shown.
        if ( lastJobPriceDetail != null ) {
            MoneyExchange me = projectile.getMoneyExchange();
            for ( int o = 0; o < otherCurrencies.size(); o++ ) {
                DocumentLink dl = otherCurrencies.get(o).documentLinkValue();
                // The occupation's own currency is skipped, so each header gets up to three new
                // prices.
                if ( !dl.equals( occupSourceCurrency.createDocumentLink() ) ) {
                    // A value of -1 marks that no price was computed. It survives a missing rate
                    // or a caught exception, and only values above zero are stored.
                    double newPrice = -1.0;
                    try {
                        dl.setAccessControl( false );
                        Document dCurrency = application.getDocument( dl );
                        Currency currency = new Currency(dCurrency);
                        double basePrice = lastJobPriceDetail.doubleValue("Price");
                        boolean noExchangeRate = false;
                        // OK, we have a price and a newer currency, so try to compute a price for
                        // another currency at this date!
                        boolean reverseCalc = false;
                        // BUT:
                        // only if there is an exchange rate for this date!
                        Query q = Query.create(false, "ExchangeRate" );
                        // The rate must be recorded for exactly the chosen date, not the nearest
                        // one. Source-to-target is tried first, then target-to-source, and if
                        // neither exists the rate counts as missing.
                        q.add("FromCurrency","=",new Value( occupSourceCurrency.createDocumentLink()));
                        q.add("ToCurrency","=",new Value( dCurrency.createDocumentLink() ));
                        q.add("Date","=",new Value( date ));
                        CollectionDocument exchangeRates = application.performQuery( q );
                        if ( exchangeRates.getDocumentCount() < 1 ) {
                            // try the inverse way
                            q = Query.create(false, "ExchangeRate" );
                            q.add("ToCurrency","=",new Value( occupSourceCurrency.createDocumentLink()));
                            q.add("FromCurrency","=",new Value( dCurrency.createDocumentLink() ));
                            q.add("Date","=",new Value( date ));
                            exchangeRates = application.performQuery( q );
                            if ( exchangeRates.getDocumentCount() < 1 ) noExchangeRate = true; else reverseCalc = true;
                        }
                        // Without an exchange rate no price can be computed
                        if ( !noExchangeRate ) {
                            if ( !reverseCalc ) {
                                // With a direct rate, the base price is converted from the source
                                // print constant to the target print constant at the chosen date.
                                newPrice = me.convert( basePrice,occupSourceCurrency.stringValue("PrintConstant"),currency.getPrintConstant(), date );
                            } else {
                                // With only an inverse rate, one target unit is converted to the
                                // source and the result is inverted. For example, if 1 target
                                // equals 0.8 source, the factor is 1.25, and a base price of 100
                                // becomes 125. A zero factor skips the inversion and yields 0,
                                // which is not stored.
                                double resultValue = me.convert( 1.0,currency.getPrintConstant(),occupSourceCurrency.stringValue("PrintConstant"), date );
                                if ( resultValue != 0.0 ) resultValue = 1.0/resultValue;
                                resultValue*=basePrice;
                                newPrice = resultValue;
                            }
                            // Mitigate bad conversions
                            newPrice = Value.round( newPrice,6 );
                        } else {
                            // The missing-rate message goes to the memory log only when there is a
                            // view. Without one, the currency is skipped silently.
                            if ( v != null ) {
                                LocalizedString ls = new LocalizedString(
                                        "Application",
                                        "$0: No up to date exchange rate found for $1 -> $2 on $3",
                                        occup.getDisplayName(),
                                        occupSourceCurrency.stringValue("PrintConstant"),
                                        dCurrency.stringValue("PrintConstant"),
                                        date.getDateString() );
                                memLog.log( Log.ERROR,ls );
                            }
                        }
                    } catch ( NoExchangeRateException nere ) {
                        // Rate-lookup and data-not-found errors are logged and access errors are
                        // ignored. In every case newPrice stays -1, so nothing is stored for this
                        // currency.
                        application.log(nere);
                    } catch ( AccessException ae ) {
                        // ignored
                    } catch ( DataNotFoundException dnfe ) {
                        application.log(dnfe);
                    }

                    // store the computed price
                    if ( newPrice > 0.0 ) {
                        // A new document is created up front and is left unused when a matching
                        // detail already exists.
                        Document jobPriceDetail = application.create("JobPriceDetail");
                        // Check if we already computed a system generated price for exactly this
                        // date in this currency for exactly this base price
                        Query q = Query.create( false,"JobPriceDetail" );
                        // A match needs the same header, currency, date, SystemGenerated flag and
                        // source detail. The first match is reused and only its Price is
                        // overwritten, so running again for the same date updates prices rather
                        // than duplicating them.
                        q.add("JobPriceHeader","=",new Value( jobPriceHeader.createDocumentLink()));
                        q.add("Currency","=",new Value( dl ));
                        q.add("Date","=",new Value( date ));
                        q.add("SystemGenerated","=",new Value( true ));
                        q.add("SourcePrice","=",new Value( lastJobPriceDetail.createDocumentLink() ));
                        CollectionDocument jobPriceDetails = application.performQuery( q );
                        if ( jobPriceDetails.getDocumentCount() > 0 ) {
                            jobPriceDetail = jobPriceDetails.getDocument(0);
                        } else {
                            jobPriceDetail.setValue("JobPriceHeader",jobPriceHeader.createDocumentLink());
                            jobPriceDetail.setValue("Currency",dl);
                            jobPriceDetail.setValue("Date",date);
                            // The note carries the chosen conversion date, not the current date.
                            jobPriceDetail.setValue("Note",
                                    application.getCaption("Application","Automatically generated by script at")+" "+date.getDateString());
                            // initialize new values
                            if ( jobPriceDetail.hasValue("SystemGenerated")) jobPriceDetail.setValue("SystemGenerated",true);
                            // SystemGenerated and SourcePrice are set only if the template has
                            // those fields, and the reuse query above depends on both.
                            if ( jobPriceDetail.hasValue("SourcePrice")) jobPriceDetail.setValue("SourcePrice",lastJobPriceDetail.createDocumentLink());
                        }

                        // Now set the computed price
                        jobPriceDetail.setValue("Price",newPrice);
                        // A failed save is logged, and the loop moves on to the next currency.
                        try {
                            jobPriceDetail.save(true,false);
                        } catch ( Exception ex ) {
                            application.log( ex );
                        }
                    }
                }
            }

        }
        // show the log in the view
        if ( v != null )
            v.showLog( memLog,false);
    }

}
