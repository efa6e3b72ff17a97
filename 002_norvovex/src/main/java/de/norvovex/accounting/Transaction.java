package de.norvovex.accounting;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.autonumber.AutoNumberException;
import com.cyteto.v20.util.autonumber.NumberExceededException;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.money.Currency;
import de.norvovex.money.ExchangeRate;
import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.Projectile;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Transaction {





    protected Application application;

    protected Projectile projectile;

    /** Document: TransactionHeader */
    protected Document header;

    /** CollectionDocument: TransactionPosition */
    protected CollectionDocument positions;

    protected boolean deleted = false;




    public static final String
        NEW = "No Transaction",
        AVIS = "Avis",
        PERFORMED = "Performed";




    public Transaction( Application application ) {

        this.application = application;

        projectile = application.getComponentOfType( Projectile.class );

        header = application.createDocument( "TransactionHeader" );
        // A new transaction starts in state NEW with an empty position list.
        header.setValue( "State", NEW );

        positions = new CollectionDocumentImpl( application, "", false );

    }




    /**
     * Loads the transaction with the given ID.
     *
     */
    public Transaction( Application application, String id ) {

        this.application = application;

        projectile = application.getComponentOfType( Projectile.class );

        load( id );

    }




    public boolean isSaved() {

        if( deleted ) return false;

        // A header state of zero is taken to mean the header has not been stored yet.
        if( header.getState() != 0 ) return true;
        return false;

    }



    /**
     * Queries without access control, so a header the user may not read is not mistaken for a
     * deleted one. A header without a number is not deleted.
     */
    public boolean isDeleted() {

        if( deleted ) return true;

        if( header.stringValue( "TransactionHeader" ) == null ) return false;

        Query q = new Query();
        // Bypasses access control for the same reason as above.
        q.setAccessControl( false );
        q.setDocumentType( "TransactionHeader" );
        q.addQueryExpression( new QueryExpression( "TransactionHeader", (byte) 0, header.getValue( "TransactionHeader" ) ) );

        if( application.performQuery( q ).getDocumentCount() == 0 ) return true;
        return false;

    }




    /**
     * Set the transaction as deleted.
     * 
     */
    public void setDeleted() {

        deleted = true;

    }




    /**
     * Delete the transaction.
     * 
     */
    public void delete() throws Exception {

        AccountingSystem2.setAccountingSystem( application );
        AccountingSystem2.delete( this );

    }




    public Application getApplication() {

        return application;

    }




    /**
     * Save the transaction.
     * 
     */
    public void save( String state ) throws Exception {
        
        // The state is checked before any storage work. The reload afterwards replaces the
        // in-memory header and positions with the stored data.
        checkStateChange( state );
        AccountingSystem2.setAccountingSystem( application );
        AccountingSystem2.save( this, state );
        reload();

    }




    private void checkStateChange( String newState )
    throws AccountingException {

        // A performed transaction can never be saved again (STATE_CHANGE_INVALID). Any state other
        // than the three constants is rejected with STATE_INVALID.
        if( header.stringValue( "State" ).equals( PERFORMED ) )
            throw new AccountingException( AccountingException.STATE_CHANGE_INVALID );

        if( newState.equals( PERFORMED ) ||
            newState.equals( AVIS ) ||
            newState.equals( NEW ) ) { }
        else {
            throw new AccountingException( AccountingException.STATE_INVALID );
        }

    }




    /**
     * Give an ID and numbers to the positions.
     * 
     */
    protected void setID()
    throws NumberExceededException, AutoNumberException, DatastoreException {

        // The header number is assigned first so that every position can carry it. Positions are
        // then renumbered 0 to n-1 in their current order.
        header.autoNumber( "TransactionHeader" );

        String id = header.stringValue( "TransactionHeader" );

        for( int i = 0; i < positions.getDocumentCount(); i++ ) {
            Document position = positions.getDocument( i );
            position.setValue( "TransactionHeader", id );
            position.setValue( "TransactionPosition", i );
        }

    }




    /**
     * Check if transaction is not performed.
     * Unsaved transactions are always changeable.
     * 
     */
    public boolean isChangeAble() {

        if( header.stringValue( "State" ).equals( PERFORMED ) ) return false;
        return true;

    }




    /**
     * Check if the transaction has been performed.
     * 
     */
    public boolean isPerformed() {

        if( header.stringValue( "State" ).equals( PERFORMED ) ) return true;
        return false;

    }




    /**
     * Add a new position to the transaction.
     * 
     */
    public void addPosition() throws AccountingException {

        // Code 11 means the transaction is performed and cannot change. New positions take the
        // configured default currency when one is set.
        if( !isChangeAble() ) throw new AccountingException( AccountingException.DISALLOWED_CHANGING_PERFORMED_TRANSACTIONS );

        Document newPosition = application.createDocument( "TransactionPosition" );

        ConfigDocument config = projectile.getConfig();

        if( config != null ) {

            DocumentLink link = config.getCurrency();
            if( link != null ) {
                newPosition.setValue( "Currency", new Value( link ) );
            }
        }

        positions.addDocument( newPosition );

    }




    /**
     * Remove position from the transaction.
     * 
     */
    public void removePosition( int index )
    throws AccountingException {

        if( !isChangeAble() ) throw new AccountingException( AccountingException.DISALLOWED_CHANGING_PERFORMED_TRANSACTIONS );

        positions.removeDocument( index );

    }




    public int getPositionCount() {

        return positions.getDocumentCount();

    }




    public Document getPosition( int index ) {

        return positions.getDocument( index );

    }




    public Value getHeaderField( String field ) {

        return new Value( header.getValue( field ) );

    }




    public void setHeaderField( String field, Value value ) {

        if( !isChangeAble() ) return;

        // Once positions exist the date can only change through setDate, which also copies it to
        // every position.
        if( getPositionCount() != 0 && field.equals( "Date" ) ) return;

        // Only these header fields can be set here. Any other field and any performed transaction
        // are ignored without an error.
        if( field.equals( "Date" ) ||
            field.equals( "Description" ) ||
            field.equals( "State" ) ) {

            header.setValue( field, value );

        }

    }




    public void setDate( DateTime date ) {

        if( !isChangeAble() ) return;
        // A null date is ignored rather than clearing the header date.
        if( date == null ) return;

        header.setValue( "Date", date );

        for( int i = 0; i < getPositionCount(); i++ ) {
            getPosition( i ).setValue( "Date", date );
        }

    }




    /**
     * Set position value.
     * Amount might be rounded to 6 decimal places.
     * 
     */
    public boolean setValue( int positionIndex, String field, Value value )
    throws DatastoreException {

        // The position is fetched before the changeability test, so an invalid index fails even
        // when the transaction is performed.
        Document position = positions.getDocument( positionIndex );

        if( !isChangeAble() ) return false;

        // Check if that field is not set manually
        if( field.equals( "State" ) ||
            field.equals( "ID" ) ||
            field.equals( "Rate" ) ||
            field.equals( "AccountAmount" ) ||
            field.equals( "SystemRate" ) ||
            field.equals( "SystemAmount" ) ||
            field.equals( "AmountBefore" ) ||
            field.equals( "AmountAfter" ) ) return false;

        // Reduce amount precision to 6
        if( field.equals( "Amount" ) ) value.round( 6 );

        position.setValue( field, value );

        // A new Amount resets both derived amounts, and a new Currency also resets the derived
        // rates. setAmounts has to be called before they can be used again.
        if( field.equals( "Amount" ) ) {
            position.setValue( "AccountAmount", new Value( Value.TYPE_DOUBLE ) );
            position.setValue( "SystemAmount", new Value( Value.TYPE_DOUBLE ) );
        }

        if( field.equals( "Currency" ) ) {
            position.setValue( "AccountAmount", new Value( Value.TYPE_DOUBLE ) );
            position.setValue( "SystemAmount", new Value( Value.TYPE_DOUBLE ) );
            position.setValue( "AccountRate", new Value( Value.TYPE_DOUBLE ) );
            position.setValue( "SystemRate", new Value( Value.TYPE_DOUBLE ) );
        }

        return true;

    }




    /**
     * Recalculates the amounts in accounts currency and in system currency.
     * Other fields are available already.
     * 
     */
    public void setAmounts()
    throws DataNotFoundException, NoExchangeRateException, AccessException {

        MoneyExchange exchange = projectile.getMoneyExchange();

        // A missing header date is replaced with the current time and stored. Every position
        // receives the header date.
        DateTime date = header.dateTimeValue( "Date" );
        if( date == null ) date = new DateTime();
        header.setValue( "Date", date );

        String systemCurrencyPrintConstant = projectile.getDefaultCurrency().getPrintConstant();

        for( int i = 0; i < positions.getDocumentCount(); i++ ) {

            Document position = positions.getDocument( i );

            position.setValue( "Date", date );    // Useful to print the line by itself.

            // Calculate the rate

            if( position.getValue( "Currency" ).isNull() ) continue;
            if( position.getValue( "Amount" ).isNull() ) continue;


            DocumentLink baseCurrencyLink = position.documentLinkValue( "Currency" );
            if( baseCurrencyLink == null ) continue;
            Currency baseCurrency = projectile.getCurrencyByLink( baseCurrencyLink );

            // Calculate for the account
            if( !position.getValue( "Account" ).isNull() ) {

                DocumentLink accountLink = position.documentLinkValue( "Account" );

                if( accountLink != null ) {
                    accountLink.setAccessControl( false );
                    Document account = application.getDocument( accountLink );

                    DocumentLink currencyLink = account.documentLinkValue( "Currency" );

                    if( currencyLink != null ) {
                        Currency currency = projectile.getCurrencyByLink( currencyLink );

                        // The rate is the conversion of 1.0, so AccountAmount equals Amount times
                        // AccountRate as long as the exchange is linear.
                        position.setValue(
                            "AccountAmount",
                            exchange.convert( position.doubleValue( "Amount" ), baseCurrency.getPrintConstant(), currency.getPrintConstant(), date ) );

                        position.setValue( "AccountRate", exchange.convert( 1.0, baseCurrency.getPrintConstant(), currency.getPrintConstant(), date ) );

                    }
                }

            }

            position.setValue(
                "SystemAmount",
                exchange.convert( position.doubleValue( "Amount" ), baseCurrency.getPrintConstant(), systemCurrencyPrintConstant, date ) );

            position.setValue( "SystemRate", exchange.convert( 1.0, baseCurrency.getPrintConstant(), systemCurrencyPrintConstant, date ) );

        }

    }




    public Value getValue( int positionIndex, String field ) {

        Document position = positions.getDocument( positionIndex );
        return new Value( position.getValue( field ) );

    }




    protected CollectionDocument getPositions() {

        return positions;

    }




    protected Document getHeader() {

        return header;

    }




    /**
     * Returns transaction accounts as summary.
     * 
     */
    public Vector getAccounts() throws DatastoreException {

        // Invalid or performed transactions yield an empty list.
        if( !isValid() || isPerformed() ) return new Vector();

        Hashtable accountSum = new Hashtable();
        Hashtable accountBase = new Hashtable();

        Vector accounts = new Vector();

        for( int i = 0; i < positions.getDocumentCount(); i++ ) {

            Document position = positions.getDocument( i );

            DocumentLink accountLink = position.documentLinkValue( "Account" );
            if( accountLink == null ) continue;

            // Each account's stored balance is read once, the first time the account appears.
            // Later positions only add their AccountAmount to the running sum.
            Double accountAmount = (Double) accountSum.get( accountLink );
            if( accountAmount == null ) {
                accountLink.setAccessControl( false );
                try {
                    Document account = application.getDocument( accountLink );

                    accountAmount = new Double( account.doubleValue( "Amount" ) );
                    accountBase.put( accountLink, accountAmount );
                }
                catch( AccessException ex ) {}
            }

            // New balance equals the stored balance plus all AccountAmount values. Example: stored
            // 1000, positions -200 and 50, so the new balance is 850.
            accountAmount = new Double( accountAmount.doubleValue() + position.doubleValue( "AccountAmount" ) );
            accountSum.put( accountLink, accountAmount );

        }


        // Now create the transaction accounts

        Enumeration keys = accountSum.keys();

        while( keys.hasMoreElements() ) {

            DocumentLink accountLink = (DocumentLink) keys.nextElement();
            Document account = accountLink.getDocument();

            Value oldAmount = new Value( ( (Double) accountBase.get( accountLink ) ).doubleValue() );
            Value newAmount = new Value( ( (Double) accountSum.get( accountLink ) ).doubleValue() );

            accounts.addElement( new TransactionAccount( account, oldAmount, newAmount ) );

        }

        return accounts;

    }




    /**
     * Reset the data of the transaction from the data store.
     * 
     */
    public void reload() {

        // An unsaved transaction has no number and keeps its in-memory data.
        if( header.stringValue( "TransactionHeader" ) != null ) load( header.stringValue( "TransactionHeader" ) );

    }




    /**
     * Load the transaction.
     * 
     */
    protected void load( String id ) {

        Query q = new Query();
        q.setDocumentType( "TransactionHeader" );
        q.addQueryExpression(
            new QueryExpression( "TransactionHeader", (byte) 0, id ) );

        // Takes the first matching header. The positions are sorted by their number, so indexes
        // match the numbering from setID.
        header = application.performQuery( q ).getDocument( 0 );

        q = new Query();
        q.setDocumentType( "TransactionPosition" );
        q.addQueryExpression(
            new QueryExpression( "TransactionHeader", (byte) 0, id ) );
        Sorting s = new Sorting( application );
        s.sort( "TransactionPosition", true );
        q.setSorting( s );
        positions = application.performQuery( q );

    }




    /**
     * Check if the transaction is valid.
     * @return  True if the sum of the amounts in system currency, that is the
     *          sum of all transactions, is zero.
     */
    public boolean isBalanced() {

        MoneyExchange moneyExchange = projectile.getMoneyExchange();

        double amount = 0;

        for( int i = 0; i < positions.getDocumentCount(); i++ ) {

            amount += positions.getDocument( i ).doubleValue( "SystemAmount" );

        }

        // Note: the calculation of the money exchange rates can be a little bit
        // imprecise. Round to the precision of the default currency.
        int precision = moneyExchange.getPrecision( moneyExchange.getDefaultCurrency() );

        // Converted amounts can leave tiny remainders. Rounding to the default currency precision
        // before the zero test keeps such noise from failing the balance.
        amount = Value.round( amount, precision );

        if( amount != 0 ) return false;

        return true;

    }




    /**
     * Check if a source account is used more than once.
     * @return  True if every source account is unique.
     */
    public boolean checkSourceAccounts() {

        Hashtable sourceAccounts = new Hashtable();

        for( int i = 0; i < positions.getDocumentCount(); i++ ) {

            DocumentLink accountLink =
                positions.getDocument( i ).documentLinkValue( "Account" );

            // Only negative amounts are source positions. Every source position without an account
            // gets a fresh, distinct key, so several account-less sources never count as
            // duplicates.
            if( positions.getDocument( i ).doubleValue( "Amount" ) < 0 ) {

                if( accountLink == null ) {
                    accountLink = new DocumentLink(); // nameless link
                    sourceAccounts.put( accountLink, accountLink );
                }
                else {

                    // Account that has not been checked before?
                    if( sourceAccounts.get( accountLink ) != null ) {
                        return false;
                    }
                    else {
                        sourceAccounts.put( accountLink, accountLink );
                    }
                }

            }

        }

        return true;

    }




    /**
     * Check if an account is used both as source and as target account.
     * @return  True if no source account is also used as target account.
     */
    public boolean checkTargetAccounts() {

        Hashtable sourceAccounts = new Hashtable();
        Hashtable targetAccounts = new Hashtable();

        for( int i = 0; i < positions.getDocumentCount(); i++ ) {

            DocumentLink accountLink =
                positions.getDocument( i ).documentLinkValue( "Account" );

            if( positions.getDocument( i ).doubleValue( "Amount" ) < 0 ) {

                if( accountLink == null ) {
                    // A fresh link per account-less position means a missing account on the source
                    // side never matches one on the target side.
                    accountLink = new DocumentLink(); // nameless link
                    sourceAccounts.put( accountLink, accountLink );
                }
                else sourceAccounts.put( accountLink, accountLink );

            }
            else {

                // Zero amounts fall into the target branch because only amounts below zero are
                // sources.
                if( accountLink == null ) {
                    accountLink = new DocumentLink(); // nameless link
                }
                targetAccounts.put( accountLink, accountLink );

            }

        }

        Enumeration accounts = sourceAccounts.keys();

        while( accounts.hasMoreElements() ) {

            DocumentLink account = (DocumentLink) accounts.nextElement();

            if( targetAccounts.get( account ) != null ) {

                return false;

            }

        }

        return true;

    }




    /**
     * Check if transaction contains invalid amounts.
     * @return  False if there is a zero amount or an amount is null.
     */
    public boolean checkValidAmounts() {

        for( int i = 0; i < positions.getDocumentCount(); i++ ) {

            Document position = positions.getDocument( i );

            if( position.getValue( "Amount" ).isNull() ) return false;

            // Zero amounts are rejected because they also carry no sign, and the sign is what the
            // source, target and source-type checks rely on.
            if( position.doubleValue( "Amount" ) == 0 ) return false;

        }

        return true;

    }




    /**
     * Check if the source documents are of the correct document type.
     * Negative amounts can only use sources from expenses.
     * Positive amounts can only use sources from earnings.
     */
    public boolean checkAmountSource() {

        for( int i = 0; i < positions.getDocumentCount(); i++ ) {

            Document position = positions.getDocument( i );

            DocumentLink source = position.documentLinkValue( "Source" );

            if( source != null ) {

                // The document type of the source must match the sign of the amount. Positions
                // without a source are not checked here.
                if( position.doubleValue( "Amount" ) < 0 ) {

                    if(
                        !source.getDocumentType().equals( "ForeignPayment" ) &&
                        !source.getDocumentType().equals( "DirectCost" ) &&
                        !source.getDocumentType().equals( "PeriodCosts" ) &&
                        !source.getDocumentType().equals( "Drive" ) &&
                        !source.getDocumentType().equals( "Receipt" ) &&
                        !source.getDocumentType().equals( "Travel" ) &&
                        !source.getDocumentType().equals( "ForeignInvoice" ) )
                        return false;

                }

                else {

                    if(
                        !source.getDocumentType().equals( "Payment" ) &&
                        !source.getDocumentType().equals( "InvoiceHeader" ) )
                        return false;

                }

            }

        }

        return true;

    }




    /**
     * Check if every position has a currency.
     * 
     */
    public boolean checkAccountCurrencies() {

        for( int i = 0; i < positions.getDocumentCount(); i++ ) {

            if( !checkAccountCurrency( i, true ) )
                return false;

        }

        return true;

    }




    /**
     * Check if all the exchange rates are available that are used in this transaction.
     * 
     */
    public boolean checkExchangeRates() {

        // Valid only if no exchange rate is missing for any position.
        if( getRequiredExchangeRates().getDocumentCount() != 0 ) return false;

        return true;

    }




    /**
     * Checks if positions balance, if the correct source and target accounts
     * are used, if all amounts are valid, if every position has a currency
     * and if the exchange rates are available.
     * 
     */
    public boolean isValid() {

        if( !isBalanced() ) return false;
        if( !checkSourceAccounts() ) return false;
        if( !checkTargetAccounts() ) return false;
        if( !checkValidAmounts() ) return false;
        if( !checkAccountCurrencies() ) return false;
        if( !checkExchangeRates() ) return false;

        return true;

    }




    /**
     * Return a collection of ExchangeRate documents that are needed to
     * transfer all required amounts to the system currency.
     * 
     */
    public CollectionDocument getRequiredExchangeRates() {

        Document config = projectile.getCustomization( "Projectile" );

        // With the customization flag set, a rate must exist for the exact date, and not merely be
        // valid on it.
        boolean exactDate = false;

        if( config != null )
            if( config.hasValue( "AccountingSystem_RequireExchangeRate" ) )
                if( config.booleanValue( "AccountingSystem_RequireExchangeRate" ) )
                    exactDate = true;

        // Determine the rates

        Currency systemCurrency = projectile.getDefaultCurrency();

        PureDate date = new PureDate( getHeader().dateValue( "Date" ) );

        CollectionDocument requiredExchangeRates =
            new CollectionDocumentImpl( application, null, false );

        for( int i = 0; i < getPositionCount(); i++ ) {

            // Get the source currency
            Document position = getPosition( i );
            DocumentLink currencyLink = position.documentLinkValue( "Currency" );
            DocumentLink accountLink = position.documentLinkValue( "Account" );
            Currency currency = projectile.getCurrencyByLink( currencyLink );
            Currency accountCurrency = null;

            // Any failure while reading the account is swallowed, which leaves accountCurrency
            // null so that only the conversion to the system currency is checked.
            if( accountLink != null ) try {
                accountLink.setAccessControl( false );
                Document account = application.getDocument( accountLink );
                DocumentLink accountCurrencyLink = account.documentLinkValue( "Currency" );
                accountCurrency = projectile.getCurrencyByLink( accountCurrencyLink );
            } catch( Exception ex ) {}

            // Calculate the rates that are currently unavailable
            requiredExchangeRates.add(
                getRequiredExchangeRates( currency, systemCurrency, date, exactDate ),
                false, (byte) 1 );

            if( accountCurrency != null )
                requiredExchangeRates.add(
                    getRequiredExchangeRates( currency, accountCurrency, date, exactDate ),
                    false, (byte) 1 );

        }

        return requiredExchangeRates;

    }




    /**
     * Return exchange rates that are needed to exchange
     * the given source currency to the given target currency.
     * The target currency can be the system currency or the account currency.
     * This method must also consider the fact that the given source currency
     * might be completely unknown to the system so that the conversion is
     * impossible. This method is an auxiliary method for the method above.
     * 
     */
    private CollectionDocument getRequiredExchangeRates(
        Currency sourceCurrency, Currency targetCurrency,
        PureDate date, boolean excactDate ) {

        CollectionDocument requiredExchangeRates =
            new CollectionDocumentImpl( application, "", false );

        // Source and target currency are equal, no exchange rates required.
        if( sourceCurrency.equals( targetCurrency ) ) return requiredExchangeRates;

        // Check if some rate document exists from the source currency
        // only if neither currency is a Euro member
        if( !sourceCurrency.isEuroMember() && !targetCurrency.isEuroMember() ) {

            Collection<ExchangeRate> fromSource = projectile.getExchangeRates(
                sourceCurrency, null );

            // Check for target currency
            if( fromSource.isEmpty() ) {
                addRate( requiredExchangeRates, sourceCurrency, targetCurrency, date );
            }
            else {

                Collection<ExchangeRate> fromSourceToTarget = projectile.getExchangeRates(
                    sourceCurrency, targetCurrency );

                if( fromSourceToTarget.isEmpty() ) {
                    addRate( requiredExchangeRates, sourceCurrency, targetCurrency, date );
                }
                else {

                    // Check if there is any validity in the rate
                    ExchangeRate ve = projectile.getExchangeRate(
                        sourceCurrency, targetCurrency, date, excactDate );

                    if( ve == null ) {
                        addRate( requiredExchangeRates, sourceCurrency, targetCurrency, date );
                    }

                }

            }

        }

        // Exchange over Euro
        else {

            Currency euroCurrency = projectile.getEuroCurrency();

            // Check if some rate document exists from the source currency

            Collection<ExchangeRate> fromSource = projectile.getExchangeRates(
                sourceCurrency, null );

            // Check for Euro currency
            if( fromSource.isEmpty() ) {
                addRate( requiredExchangeRates, sourceCurrency, euroCurrency, date );
            }
            else {

                Collection<ExchangeRate> fromSourceToEuro = projectile.getExchangeRates(
                    sourceCurrency, euroCurrency );

                if( fromSourceToEuro.isEmpty() ) {
                    addRate( requiredExchangeRates, sourceCurrency, euroCurrency, date );
                }
                else {

                    // Check if there is any validity in the rate
                    ExchangeRate ve = projectile.getExchangeRate(
                        sourceCurrency, euroCurrency, date, excactDate );

                    if( ve == null ) {
                        addRate( requiredExchangeRates, sourceCurrency, euroCurrency, date );
                    }

                }

            }

            // Check if some rate document exists from the Euro currency
            // if the second currency is not the Euro.

            if( !targetCurrency.equals( euroCurrency ) ) {

                Collection<ExchangeRate> fromEuro = projectile.getExchangeRates(
                    euroCurrency, null );

                // Check for target currency
                if( fromEuro.isEmpty() ) {
                    addRate( requiredExchangeRates, euroCurrency, targetCurrency, date );
                }
                else {

                    Collection<ExchangeRate> fromEuroToTarget = projectile.getExchangeRates(
                        euroCurrency, targetCurrency );

                    if( fromEuroToTarget.isEmpty() ) {
                        addRate( requiredExchangeRates, euroCurrency, targetCurrency, date );
                    }
                    else {

                        // Check if there is any validity in the rate
                        ExchangeRate ve = projectile.getExchangeRate(
                            euroCurrency, targetCurrency, date, excactDate );

                        if( ve == null ) {
                            addRate( requiredExchangeRates, euroCurrency, targetCurrency, date );
                        }

                    }

                }

            }

        }

        return requiredExchangeRates;

    }




    /**
     * Creates an unsaved ExchangeRate document describing one rate that has to be entered, and
     * adds it to the given collection.
     */
    private void addRate(
        CollectionDocument requiredExchangeRates,
        Currency sourceCurrency, Currency targetCurrency, PureDate date ) {

        Document rate = application.createDocument( "ExchangeRate" );

        rate.setValue( "FromCurrency", sourceCurrency.createLink() );
        rate.setValue( "ToCurrency", targetCurrency.createLink() );
        rate.setValue( "Date", new DateTime( date ) );

        requiredExchangeRates.addDocument( rate, (byte) 1 );

    }




    /**
     * Checks if all the source documents are unique.
     * For example if someone wants to input an incoming payment twice,
     * the system will realize this.
     * 
     */
    public boolean checkDuplicateSources() {

        Hashtable sources = new Hashtable();

        for( int i = 0; i < positions.getDocumentCount(); i++ ) {

            Document position = positions.getDocument( i );

            DocumentLink sourceLink = position.documentLinkValue( "Source" );

            // Positions without a source are ignored. Two positions with an equal source link make
            // the check fail.
            if( sourceLink != null ) {

                if( sources.get( sourceLink ) != null ) {

                    return false;

                }

                else sources.put( sourceLink, sourceLink );

            }

        }

        return true;

    }




    /**
     * Checks if the account of a position is a currency account.
     * 
     * @param index  Position index of this account
     */
    public boolean isCurrencyAccount( int index ) throws DatastoreException {

        Document position = positions.getDocument( index );

        DocumentLink accountLink = position.documentLinkValue( "Account" );

        return isCurrencyAccount( accountLink );

    }




    /**
     * Checks if an account is a currency account.
     * 
     * @param accountLink  DocumentLink to an account document.
     */
    public boolean isCurrencyAccount( DocumentLink accountLink )
    throws DatastoreException {

        if( accountLink != null ) {
            accountLink.setAccessControl( false );

            try {
                Document account = application.getDocument( accountLink );

                // A missing or false CurrencyAccount flag and a denied access both give false. A
                // null link gives false as well.
                if( account.booleanValue( "CurrencyAccount" ) == false )
                    return false;

                return true;

            }
            catch( AccessException ex ) {
                return false;
            }

        }

        return false;

    }




    /**
     * Checks if the transaction is a currency exchange between two accounts.
     * 
     * @param ignoreCurrencies  True if currency constraint is ignored.
     */
    public boolean isSimpleTransaction( boolean ignoreCurrencies ) {

        if( getPositionCount() != 2 ) return false;

        double amount0 = getValue( 0, "Amount" ).doubleValue();
        double amount1 = getValue( 1, "Amount" ).doubleValue();

        // The two amounts must cancel exactly. This is a plain double comparison with no rounding,
        // unlike isBalanced.
        if( amount1 + amount0 != 0 ) return false;
        
        if( !ignoreCurrencies )

            if( !( getValue( 0, "Currency" ).equals( getValue( 1, "Currency" ) ) ) )
                return false;

        if( !( getValue( 0, "Note" ).equals( getValue( 1, "Note" ) ) ) )
            return false;

        return true;

    }




    /**
     * Fails when the position has no currency. Unless the flag is set, it also fails when the
     * linked account can no longer be loaded, and that error is logged.
     */
    public boolean checkAccountCurrency( int i, boolean ignoreCurrencyAccounts ) {

        Document position = positions.getDocument( i );

        DocumentLink currency = position.documentLinkValue( "Currency" );
        if( currency == null ) return false;

        if( !ignoreCurrencyAccounts) {
            
            DocumentLink accountLink = position.documentLinkValue( "Account" );
            // Check if the account link is out of date
            if( accountLink != null ) {

                accountLink.setAccessControl( false );
                try {

                    application.getDocument( accountLink );
                    
                }
                catch( Exception ex ) {
                    application.log( ex );
                    return false;
                }
            }

        }
        
        return true;

    }




    /**
     * Set the amount of the given position so that the transaction balances out.
     * Checks if more than one currencies are used. If so, the balance is
     * calculated in the default currency.
     */
    public void balanceAccount( int positionIndex, boolean positiveBalance )
    throws AccountingException, NoExchangeRateException, DataNotFoundException {

        if( !isChangeAble() )
            throw new AccountingException( AccountingException.DISALLOWED_CHANGING_PERFORMED_TRANSACTIONS );

        // Analyze which currencies have been used for that transaction.

        boolean singleCurrency = true;
        DocumentLink currencyLink = null;

        // The loop ends at the first position whose currency differs from the first one found.
        // singleCurrency then decides whether plain amounts are summed or every amount is
        // converted to the default currency.
        for( int i = 0; i < positions.getDocumentCount(); i++ ) {

            Document position = positions.getDocument( i );

            if( currencyLink == null ) {
                currencyLink = position.documentLinkValue( "Currency" );
            }
            else {

                if( !currencyLink.equals( position.documentLinkValue( "Currency" ) ) ) {

                    singleCurrency = false;

                    break;

                }

            }

        }

        double balance = 0;

        // If no position has a currency link, nothing is written. Positions whose link is null are
        // skipped when the first link is searched for, but a null link met after that marks the
        // transaction as mixed.
        if( singleCurrency && currencyLink == null ) return;

        if( singleCurrency ) {

            // Calculate the sum of the positions
            for( int i = 0; i < positions.getDocumentCount(); i++ ) {

                if( i != positionIndex ) {
                    Document position = positions.getDocument( i );
                    balance = balance + position.doubleValue( "Amount" );
                }

            }

            // The chosen position must cancel the sum of the others. Example: others total 120.5
            // and -20, so the balance is -100.5.
            balance = -1 * balance;

            // Abort if wrong sign
            if( ( balance < 0 ) ^ positiveBalance ) return;

            // Modify the selected line
            Document position = positions.getDocument( positionIndex );

            // Reduce balance precision to 6
            balance = Value.round( balance, 6 );

            position.setValue( "Amount", balance );

            // Set currency if none is defined
            if( position.documentLinkValue( "Currency" ) == null ) {
                position.setValue( "Currency", currencyLink );
            }
            else if( !position.documentLinkValue( "Currency" ).equals( currencyLink ) ) {

                MoneyExchange moneyExchange = projectile.getMoneyExchange();

                Currency currency = projectile.getCurrencyByLink( currencyLink );

                DocumentLink newCurrencyLink = position.documentLinkValue( "Currency" );
                Currency newCurrency = projectile.getCurrencyByLink( newCurrencyLink );

                // Convert the balance to another currency
                balance = moneyExchange.convert( balance,
                    currency.getPrintConstant(),
                    newCurrency.getPrintConstant(),
                    header.dateTimeValue( "Date" ) );

                // Reduce balance precision to 6
                balance = Value.round( balance, 6 );

                position.setValue( "Amount", balance );

            }

        }
        else {

            // Analyze and convert amount currencies

            MoneyExchange moneyExchange = projectile.getMoneyExchange();

            // Balancing currency for this transaction
            String currencyName = moneyExchange.getDefaultCurrency();
            // In the mixed case the balance is held in the exchange's default currency. Positions
            // whose currency cannot be resolved add nothing to the sum.
            currencyLink = projectile.getCurrencyByPrintConstant( currencyName ).createLink();

            for( int i = 0; i < positions.getDocumentCount(); i++ ) {

                if( i != positionIndex ) {
                                        
                    Document position = positions.getDocument( i );
                    double localAmount = position.doubleValue( "Amount" );
                    DocumentLink localCurrencyLink = position.documentLinkValue( "Currency" );

                    Currency localCurrency = projectile.getCurrencyByLink( localCurrencyLink );

                    if( localCurrency != null ) {

                        String localCurrencyName = localCurrency.getPrintConstant();
                        balance +=
                            moneyExchange.convert(
                                localAmount, localCurrencyName, currencyName,
                                header.dateTimeValue( "Date" ) );

                    }

                }

            }

            balance = -1 * balance;

            // Abort if wrong sign
            if( ( balance < 0 ) ^ positiveBalance ) return;

            // Modify the selected line
            Document position = positions.getDocument( positionIndex );

            // Reduce balance precision to 6
            balance = Value.round( balance, 6 );

            position.setValue( "Amount", balance );

            // Set currency if none is defined
            if( position.documentLinkValue( "Currency" ) == null ) {
                position.setValue( "Currency", currencyLink );
            }
            else if( !position.documentLinkValue( "Currency" ).equals( currencyLink ) ) {

                currencyLink.setAccessControl( false );

                DocumentLink newCurrencyLink = position.documentLinkValue( "Currency" );
                Currency newCurrency = projectile.getCurrencyByLink( newCurrencyLink );

                // Convert the balance to another currency
                balance = moneyExchange.convert( balance, currencyName, newCurrency.getPrintConstant(), header.dateTimeValue( "Date" ) );

                // Reduce balance precision to 6
                balance = Value.round( balance, 6 );

                position.setValue( "Amount", balance );

            }

        }

    }




    /**
     * Returns false if a source document appears twice in this transaction or is already used by a
     * position of another stored transaction. An empty source list always passes.
     */
    protected boolean beforeSaveCheckSources() {

        // Check internal duplicate sources
        if( !checkDuplicateSources() ) return false;

        // Check for other transactions with same sources
        Query q = new Query();
        q.setAccessControl( false );

        q.setDocumentType( "TransactionPosition" );

        // Operator 1 restricts the search to positions of other transactions, so this
        // transaction's own saved positions never count as duplicates. The filter on the source is
        // added after the collection below is built.
        q.addQueryExpression( new QueryExpression(
            "TransactionHeader", (byte) 1,
            header.getValue( "TransactionHeader" ) ) );

        CollectionDocument sources = new CollectionDocumentImpl( application, "", false );

        for( int i = 0; i < positions.getDocumentCount(); i++ ) {

            Document position = positions.getDocument( i );

            DocumentLink source = position.documentLinkValue( "Source" );

            if( source != null ) sources.addDocumentLink( source );

        }

        // No sources? No problem
        if( sources.getDocumentCount() == 0 ) return true;

        // A single source is matched with a plain equality expression instead of a one-element
        // group.
        if( sources.getDocumentCount() == 1 ) {

            q.addQueryExpression( new QueryExpression(
                "Source", (byte) 0, new Value( sources.getDocumentLink( 0 ) ) ) );

            if( application.performQuery( q ).getDocumentCount() != 0 ) return false;

        }
        else {

            QueryExpression[] qe = new QueryExpression[ sources.getDocumentCount() ];

            for( int i = 0; i < sources.getDocumentCount(); i++ ) {

                qe[ i ] = new QueryExpression(
                    "Source", (byte) 0, new Value( sources.getDocumentLink( i ) ) );

            }

            // Several sources are matched as one OR group: with false as the flag the expressions
            // are alternatives, so any saved position from another transaction that uses any of
            // these sources fails the check.
            q.addQueryExpression( new QueryExpression( false, qe ) );

            if( application.performQuery( q ).getDocumentCount() != 0 ) return false;

        }

        return true;

    }



}
