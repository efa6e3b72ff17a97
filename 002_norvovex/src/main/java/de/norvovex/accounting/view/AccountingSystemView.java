/*
 * Builds and drives a form-based editor for one accounting transaction inside a framework View. It
 * offers a compact two-position form (position 0 the source, position 1 the target), an extended
 * layout that splits positions into a left and a right column with totals and balance, a
 * single-position editor and a two-step source document picker. installHeader,
 * installSimpleTransaction, installPosition(boolean) and installSourceSelect2 each reset the view
 * and install their own action listener, so the commands understood depend on the screen drawn
 * last. Handlers copy field values back into the shared Transaction and call another of these
 * methods to switch screens. The temporaryPosition field carries a position's edits across editor
 * and picker until OK or Balance writes them into the transaction.
 */
package de.norvovex.accounting.view;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.LocalizeableComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringList;

import de.norvovex.accounting.AccountingException;
import de.norvovex.accounting.Transaction;
import de.norvovex.accounting.TransactionAccount;
import de.norvovex.money.Currency;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Vector;

/**
 * Each instance edits one Transaction in one View and keeps no static state, so several editors
 * can be open at once, for example after the New command.
 */
public class AccountingSystemView {
    
    /**
     * The transaction being edited; it is assigned only in the constructors, and the screens'
     * listeners write field values back into it before saving, reloading or deleting.
     */
    protected Transaction transaction;
    /**
     * Component found by type in the application; it supplies the customization read by init, the
     * MoneyExchange used for precision, formatting and conversion, and currency lookups by link or
     * id.
     */
    protected Projectile projectile;
    protected View view;
    protected Application application;
    /**
     * Document the view showed when one of the constructors taking a transaction string ran; the
     * OnExit handlers unregister the view from it. It stays null for a new transaction, and
     * exiting then unregisters nothing.
     */
    protected DocumentLink viewDocument;
    
    /**
     * Working copy of the position shown in the editor: the index under "TransactionPosition", the
     * field values, the display-only AmountBefore and AmountAfter, and a "Neg" flag, with Amount
     * kept positive and the sign carried by Neg. installPosition(int, boolean) replaces it and the
     * editor's Delete, Cancel and OnExit commands set it to null, so the editor and picker screens
     * must not be drawn without loading it first.
     */
    protected Document temporaryPosition;
    
    /**
     * When true, installHeader draws the extended layout even for a transaction that would fit the
     * compact form; after construction it is only ever set to true, by the ExpandView command.
     */
    protected boolean forceExtendedTransaction = false;
    /**
     * Set by init; the compact form offers ExpandView only when this is true and the transaction
     * is saved.
     */
    protected boolean useExtendedTransaction;
    /**
     * Set by init and read by installSimpleTransaction to decide whether the Avis button appears;
     * installHeader computes its own local value with the same rule instead of reading this field.
     */
    protected boolean useAvis;
    /**
     * Set by init; only the compact form consults it, to decide whether a saved transaction gets a
     * Reload button.
     */
    protected boolean showReload;
    /**
     * Set by init; only the compact form consults it, to decide whether a changeable transaction
     * gets a Save button.
     */
    protected boolean showSave;
    
    /** Reads the user parameters from the customization "Accounting".
     * Each parameter is "true" unless it is explicitly set to false.
     */
    private void init() {
    	// A missing customization leaves all four flags true. A flag becomes false only when its
    	// key exists and booleanValue returns false, so an absent key and a true value both mean
    	// true; for example a customization holding only ShowSave=false hides the compact form's
    	// Save button and changes nothing else.
    	Document accountingConfig = projectile.getCustomization("Accounting");
        //check for user-parameters:
        this.useAvis = true;          //useAvis is used unless set to false
        if (accountingConfig != null) {
            if (accountingConfig.hasValue("UseAvis"))
                if (accountingConfig.booleanValue("UseAvis") == false)
                    useAvis = false;
        }
        
        this.useExtendedTransaction = true;          //useExtendedTransaction is used unless set to false
        if (accountingConfig != null) {
            if (accountingConfig.hasValue("UseExtendedTransaction"))
                if (accountingConfig.booleanValue("UseExtendedTransaction") == false)
                    this.useExtendedTransaction = false;
        }
        
        this.showReload = true;          //showReload is used unless set to false
        if (accountingConfig != null) {
            if (accountingConfig.hasValue("ShowReload"))
                if (accountingConfig.booleanValue("ShowReload") == false)
                    this.showReload = false;
        }
        
        // Same rule as the three flags above: ShowSave turns the flag off only when it is present
        // and false.
        this.showSave = true;
        if (accountingConfig != null) {
            if (accountingConfig.hasValue("ShowSave"))
                if (accountingConfig.booleanValue("ShowSave") == false)
                    this.showSave = false;
        }
        
    }
    
    /**
     * Starts a new, unsaved transaction dated now. With forceExtendedTransaction false it gets two
     * empty positions and, when opened from an account document, that account as the source; with
     * true it starts without positions and the extended layout is drawn at once.
     */
    public AccountingSystemView(Application application, View view, boolean forceExtendedTransaction) {
        this.application = application;
        this.view = view;
        projectile = application.getComponentOfType(Projectile.class);
        
        // Must run after projectile is assigned above, because init reads the customization
        // through it.
        this.init();
        
        // This constructor leaves viewDocument null, so exiting later does not unregister the view
        // from any document.
        transaction = new Transaction(application);
        // The install methods build their own view documents, so the document the view was opened
        // with is dropped here.
        view.setDocument(null);
        view.setCaption(application.getCaption("AccountingSystem","AccountingSystem"));
        // The exit event reaches whichever listener is installed at that moment as the command
        // "OnExit"; the header screens unregister the view on it, while the position editor and
        // the source picker refuse it by throwing.
        view.setOnExit("actionEvent:OnExit");
        
        // Must be stored before the position setup below and before installHeader at the end, both
        // of which read it to choose the layout.
        this.forceExtendedTransaction = forceExtendedTransaction;
        
        // Seeds the header date with the current date and time; the compact form shows it and its
        // listener writes it back through setDate.
        transaction.setHeaderField("Date",new Value(new DateTime()));
        
        if (!forceExtendedTransaction) {
            //add source and target position
            try {
                // Two positions are created because the compact form reads and writes positions 0
                // and 1 directly. An AccountingException here is swallowed and the view is still
                // drawn.
                transaction.addPosition();
                transaction.addPosition();
            } catch (AccountingException e) {
            }
            
            
        }
        
        //if done through a post from an account: fill first account automatically
        Document originDocument = application.getCurrentDocument();
        // When the view is opened from an account and the extended view is not forced, that
        // account is preset as position 0, the source. If forceExtendedTransaction is set, no
        // position exists at this point.
        String type = originDocument.getType();
        if (type.equals("Account") && !forceExtendedTransaction) {
            Document pos = transaction.getPosition(0);
            DocumentLink link = new DocumentLink(originDocument);
            pos.setValue("Account",link);
            
        }
        
        // Passing false keeps the validation dialog from appearing on the first draw, when a new
        // transaction is still incomplete.
        installHeader(false);
    }
    
    /**
     * Opens an existing transaction identified by the given string and shows the header screen for
     * it.
     */
    public AccountingSystemView(Application application, View view, String transaction) {
        this.application = application;
        this.view = view;
        projectile = application.getComponentOfType(Projectile.class);
        
        this.init();
        
        this.transaction = new Transaction(application,transaction);
        // Read before setDocument(null) clears it; the link lets OnExit unregister this view from
        // that document later.
        viewDocument = new DocumentLink(view.getDocument());
        view.setDocument(null);
        view.setCaption(application.getCaption("AccountingSystem","AccountingSystem"));
        view.setOnExit("actionEvent:OnExit");
        
        installHeader(false);
    }
    
    /**
     * Opens an existing transaction directly in the position editor for the given index; OK,
     * Remove or Cancel there lead to the header screen, the same as for an editor reached from the
     * header.
     */
    public AccountingSystemView(Application application, View view, String transaction,int position) {
        this.application = application;
        this.view = view;
        projectile = application.getComponentOfType(Projectile.class);
        
        this.init();
        
        this.transaction = new Transaction(application,transaction);
        viewDocument = new DocumentLink(view.getDocument());
        view.setDocument(null);
        view.setCaption(application.getCaption("AccountingSystem","AccountingSystem"));
        view.setOnExit("actionEvent:OnExit");
        
        // The header's listener is not installed until the editor hands over to installHeader,
        // because installPosition sets the editor's own listener.
        installPosition(position,false);
    }
    
    /** ruft installSimpleTransaction auf, wenn die Eingabe noch so aussieht, sonst wird die alte Ansicht mit den mehreren Locations verwendet */
    protected void installHeader(boolean showCheckResult) {
        // isSimpleTransaction(false) decides whether the compact form still fits; once
        // forceExtendedTransaction is true the compact form is not drawn again for this instance,
        // and the return keeps the extended layout from being drawn on top of it.
        if (transaction.isSimpleTransaction(false) && !forceExtendedTransaction) {
            installSimpleTransaction(showCheckResult);
            return;
        }
        /** installiert die Ansicht, die sich normalerweise in den "Up/Downcolumns" befindet.*/
        int row;
        ViewComponent component;
        
        
        // A fresh document per draw means fields from the editor or picker screens, such as
        // Account, Project, Type or Source, do not carry over; view.clear removes the previously
        // installed components.
        view.setDocument(new DocumentImpl(application));
        view.clear();
        
        MoneyExchange moneyExchange = projectile.getMoneyExchange();
        
        try {
            // Runs before the checks and before the loop below reads AccountAmount and
            // SystemAmount. Any exception is reported with the missing exchange rate dialog and
            // logged, and drawing continues with whatever amounts the positions already hold.
            transaction.setAmounts();
        } catch (Exception e) {
            view.showDialog(new ViewDialog((byte) 2,application.getCaption("AccountingSystem","No Exchangerate found!"),null));
            application.log(e);
        }
        
        // Builds one message line per failed check under a heading; the list is assembled on every
        // invalid draw but shown only when showCheckResult is true, so the first draw from a
        // constructor stays silent.
        if (!transaction.isValid()) {
            StringList errorList = new StringList("\n");
            errorList.add(application.getCaption("AccountingSystem","Transaction Invalid")+":");
            
            if (!transaction.isBalanced()) {
                errorList.add(application.getCaption("AccountingSystem","Transaction not balanced"));
            }
            
            if (!transaction.checkSourceAccounts()) {
                errorList.add(application.getCaption("AccountingSystem","Twice the same account as source"));
            }
            
            if (!transaction.checkTargetAccounts()) {
                errorList.add(application.getCaption("AccountingSystem","Source Account is also target account"));
            }
            
            if (!transaction.checkValidAmounts()) {
                errorList.add(application.getCaption("AccountingSystem","Amounts of 0.0 are not permitted"));
            }
            
            if (!transaction.checkAmountSource()) {
                errorList.add(application.getCaption("AccountingSystem", "A wrong sourcedocument was attached to a position"));
            }
            
            if (!transaction.checkAccountCurrencies())  {
                errorList  .add(application.getCaption("AccountingSystem", "Position currency did not match currency of currencyaccount"));
            }
            
            if (!transaction.checkDuplicateSources())   {
                errorList.add(application.getCaption("AccountingSystem", "One of the source documents is referenced twice"));
            }
            
            if (!transaction.checkExchangeRates()) {
                // Appends the header date as a date string, naming the day for which a rate is
                // missing.
                errorList.add(application.getCaption("AccountingSystem","No exchangerate between used currencies found for")+" "+transaction.getHeaderField("Date").dateTimeValue().getDateString());
            }
            
            // Adds a currency-mismatch warning per position whose account currency check fails; a
            // position without a Currency is skipped through the empty branch below, so an
            // unfinished position produces no warning.
            for (int i = 0 ; i < transaction.getPositionCount() ; i++) {
                if (!transaction.checkAccountCurrency(i,false)) {
                    if (transaction.getValue(i,"Currency").isNull()) {//no warning for positions without currency
                    } else {
                        errorList.add(application.getCaption("AccountingSystem","Warning: Currency mismatch:")+" "+application.getCaption(transaction.getValue(i,"Account").documentLinkValue(),false)+", "+application.getCaption(transaction.getValue(i,"Currency").documentLinkValue(),false));
                    }
                }
            }
            
            if (showCheckResult) {
                view.showDialog(new ViewDialog((byte) 2,errorList.toString(),null));
            }
        }
        
        try {
            // Copies the header fields into the view document so Description and Date can be
            // edited; the OnConfirm on Date makes a confirmed date change send "OnConfirm_Date",
            // which this screen's listener answers with a checked redraw. A transaction that can't
            // be changed gets both fields disabled.
            view.getDocument().addValue("Description",transaction.getHeaderField("Description"),false);
            view.getDocument().addValue("Date",transaction.getHeaderField("Date"),false);
            view.getDocument().setProperty("Date","OnConfirm",new Value("actionEvent:OnConfirm_Date"));
            if (!transaction.isChangeAble()) {
                view.getDocument().setProperty("Date","Enabled",new Value(false));
                view.getDocument().setProperty("Description","Enabled",new Value(false));
            }
        } catch (Exception e) {
            application.handleException(e);
        }
        
        //Anzeige des Headers
        //Zeile 1
        row = 0;
        // Captions go in column 0 and values in column 2 throughout the header block.
        component = view.createViewComponent((byte) 1,  "Label_Transaction", 0, row, 1, 1);
        ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem","Transaction"));
        view.install(component);
        component = view.createViewComponent((byte) 1,  "Transaction", 2, row, 1, 1);
        ((LabelComponent)component).setCaption((transaction.getHeaderField("TransactionHeader").stringValue()));
        view.install(component);
        //Zeile 2
        row ++;
        component = view.createViewComponent((byte) 1,  "Label_Transaction_Description", 0, row, 1, 1);
        ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem","Description"));
        view.install(component);
        // The field component takes the name of the document value added above, which is how it
        // shows and edits Description; the same holds for Date below.
        component = view.createViewComponent((byte) 3,  "Description", 2, row, 3, 1);
        view.install(component);
        //Zeile 3
        row ++;
        component = view.createViewComponent((byte) 1,  "Label_Transaction_Date", 0, row, 1, 1);
        ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem","Date"));
        view.install(component);
        component = view.createViewComponent((byte) 3,  "Date", 2, row, 3, 1);
        // As soon as a position exists, Date loses its OnConfirm and is disabled, overriding the
        // setup above; in this layout the date can therefore be edited only while the transaction
        // has no positions.
        if (transaction.getPositionCount() != 0) {
            view.getDocument().removeProperty(view.getDocument().getIndex("Date"),"OnConfirm");
            view.getDocument().setProperty("Date","Enabled",new Value(false));
        }
        view.install(component);
        
        
        //Zeile 4
        row++;
        component = view.createViewComponent((byte) 1,  "Label_Transaction_State", 0, row, 1, 1);
        ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem","State"));
        view.install(component);
        component = view.createViewComponent((byte) 1,  "State", 2, row, 3, 1);
        ((LabelComponent)component).setCaption(application.getCaption("Value.State",transaction.getHeaderField("State").stringValue()));
        view.install(component);
        
        
        //Ergebnis-Liste
        //Kopf
        row += 2;
        // Component names combine column and row, such as "0_7", so each grid cell gets its own
        // name. The table uses column 0 for the left account, 2 for its amount, 4 for the right
        // account and 6 for its amount, with column 3 holding the vertical bar between the sides.
        component = view.createViewComponent((byte) 1,  "0_"+row, 0, row, 1, 1);
        ((LabelComponent)component).setCaption("<nobr>"+application.getCaption("AccountingSystem","Account From")+"</nobr>");
        ((FieldComponent)component).setTextColumns(15);
        view.install(component);
        component = view.createViewComponent((byte) 1,  "1_"+row, 2, row, 1, 1);
        ((LabelComponent)component).setCaption("<nobr>"+application.getCaption("AccountingSystem","Amount")+"</nobr>");
        ((FieldComponent)component).setTextColumns(15);
        view.install(component);
        
        component = view.createViewComponent((byte) 1,  "5_"+row, 4, row, 1, 1);
        ((LabelComponent)component).setCaption("<nobr>"+application.getCaption("AccountingSystem","Account To")+"</nobr>");
        ((FieldComponent)component).setTextColumns(15);
        view.install(component);
        component = view.createViewComponent((byte) 1,  "6_"+row, 6, row, 1, 1);
        ((LabelComponent)component).setCaption("<nobr>"+application.getCaption("AccountingSystem","Amount")+"</nobr>");
        ((FieldComponent)component).setTextColumns(15);
        view.install(component);
        
        row++;
        // Separator spanning the seven columns 0 to 6.
        component = view.createViewComponent((byte) 1,  "0_"+row, 0, row, 7, 1);
        ((LabelComponent)component).setCaption("<hr>");
        view.install(component);
        row++;
        //Ergebnis-Liste
        //Liste der Positionen
        int leftRow  = row;
        int rightRow = row;
        
        double balance = 0.0;
        double leftBalance = 0.0;
        double rightBalance = 0.0;
        // The default currency's print constant serves as the system currency for the totals and
        // for the third amount line of each position.
        String systemCurrencyName = projectile.getDefaultCurrency().getPrintConstant();
        for (int i = 0 ; i < transaction.getPositionCount() ; i++) {
            DocumentLink link = transaction.getValue(i, "Account").documentLinkValue();
            // A position without an Account is labeled with the "Extern" caption; when the key
            // lookup fails that caption is kept and the error logged.
            String accountName = application.getCaption("AccountingSystem","Extern");
            if (link != null) {
                try {
                    accountName = Links.getFirstKey(application,link);
                } catch (DataNotFoundException e) {
                    application.log(e);  
                }
            }
            
            double amount = transaction.getValue(i,"Amount").doubleValue();
            double accountAmount = transaction.getValue(i,"AccountAmount").doubleValue();
            double systemAmount  = transaction.getValue(i,"SystemAmount" ).doubleValue();
            
            //get currency of position
            DocumentLink currencyLink   = transaction.getValue(i,"Currency").documentLinkValue();
            // A missing currency link gives a null currency and a null name, which later
            // suppresses the amount lines for that position.
            Currency     positionCurrency = currencyLink == null ? null : projectile.getCurrencyByLink(currencyLink);
            String       currencyName   = positionCurrency == null ? null : positionCurrency.getPrintConstant();
            
            //get currency of account, if qualified
            String       accountCurrencyName = null;
            try {
                if (link != null) {
                    // Access control is switched off on the link before the account is loaded. Any
                    // failure is logged and leaves accountCurrencyName null, which drops the
                    // account currency from the button caption and from the amount lines.
                    link.setAccessControl(false);
                    Document account = application.getDocument(link);
                    DocumentLink accountCurrencyLink = account.documentLinkValue("Currency");
                    if (accountCurrencyLink != null) {
                        Currency accountCurrency = projectile.getCurrencyByLink(accountCurrencyLink);
                        accountCurrencyName = accountCurrency.getPrintConstant();
                    }
                }
            } catch (Exception e) {
                application.log(e);
            }
            
            // The side follows the sign of the system amount: negative goes left, positive right,
            // and at exactly 0.0 the position amount decides. For example a position with
            // SystemAmount 0.0 and Amount -20 goes left, while one with Amount 20 goes right.
            boolean left = false;
            if (systemAmount < 0.0) {
                left = true;
            } else if (systemAmount == 0.0) {
                if (amount < 0.0)
                    left = true;
                else
                    left = false;
            } else {
                left = false;
            }
            
            
            //use formatting of currency
            int amountPrecision = 0;
            // Precision stays 0 when the currency is unknown; with a null currency the matching
            // amount line is not drawn anyway.
            if (currencyName != null)
                amountPrecision          = moneyExchange.getPrecision(currencyName);
            
            int accountAmountPrecision = 0;
            if (accountCurrencyName != null)
                accountAmountPrecision   = moneyExchange.getPrecision(accountCurrencyName);
            
            int systemAmountPrecision  = moneyExchange.getPrecision(systemCurrencyName);
            
            if (left == true) {
                // Left positions are negated so both sides show positive figures, and leftBalance
                // sums these positive values. For example system amounts -100 and +100 give
                // leftBalance 100, rightBalance 100 and a balance of 0.
                amount *= -1.0;
                accountAmount *= -1.0;
                systemAmount *= -1.0;
                installHeaderPosition(leftRow,0,moneyExchange,accountName,i,amount,amountPrecision,currencyName,accountAmount,accountAmountPrecision,accountCurrencyName,systemAmount,systemAmountPrecision,systemCurrencyName);
                // Each position takes a block of four rows: the account button and the first
                // amount line share the first row, up to two more amount lines follow, and the
                // fourth row stays free for the separator drawn below.
                leftRow += 4;
                
                leftBalance += systemAmount;
            } else {
                installHeaderPosition(rightRow,4,moneyExchange,accountName,i,amount,amountPrecision,currencyName,accountAmount,accountAmountPrecision,accountCurrencyName,systemAmount,systemAmountPrecision,systemCurrencyName);
                rightRow += 4;
                
                rightBalance += systemAmount;
            }
        }
        // Positive when the left side outweighs the right in system currency, negative when the
        // right does, 0 when balanced.
        balance = leftBalance - rightBalance;
        
        int tmpRow = row;
        // The table ends at the lower of the two sides.
        if (leftRow > rightRow) row = leftRow;
        else                    row = rightRow;
        
        // Fills the rows from the table start to its end: the last row of each four-row block gets
        // a full-width separator, the other rows a bar in column 3. For example with a start row
        // of 8 and one left position, row becomes 12; rows 8 to 10 give (row-tmpRow-1) values 3, 2
        // and 1 and get bars, row 11 gives 0 and gets the separator. This lines up because both
        // sides advance by 4 from the same start.
        for (; tmpRow < row ; tmpRow++) {
            if ((row-tmpRow-1) % 4 == 0) {
                component = view.createViewComponent((byte) 1,  "0_"+tmpRow, 0, tmpRow, 7, 1);
                ((LabelComponent)component).setCaption("<hr>");
                view.install(component);
            } else {
                component = view.createViewComponent((byte) 1,  "3_"+tmpRow, 3, tmpRow, 1, 1);
                ((LabelComponent)component).setCaption("<center><font size=+1>|</font></center>");
                view.install(component);
            }
        }
        
        
        
        if (transaction.isChangeAble()) {
            // Two add buttons with the same caption: the one under the right side opens a new
            // position edited as positive, the one under the left side opens it with Neg preset,
            // so its amount is stored negative.
            component = view.createViewComponent((byte) 2, "Button_AddPosition",  4, row, 1, 1);
            ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "AddPosition"));
            ((LocalizeableComponent)component).setAutoTranslate(false);
            ((ButtonComponent)component).setOnAction("actionEvent:AddPosition");
            view.install(component);
            
            component = view.createViewComponent((byte) 2, "Button_AddNegPosition",  0, row, 1, 1);
            ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "AddPosition"));
            ((LocalizeableComponent)component).setAutoTranslate(false);
            ((ButtonComponent)component).setOnAction("actionEvent:AddNegPosition");
            view.install(component);
            
            component = view.createViewComponent((byte) 1,  "3_"+row, 3, row, 1, 1);
            ((LabelComponent)component).setCaption("<center><font size=+1>|</font></center>");
            view.install(component);
            
            row ++;
            component = view.createViewComponent((byte) 1,  "0_"+row, 0, row, 7, 1);
            ((LabelComponent)component).setCaption("<hr>");
            view.install(component);
            row++;
        }
        
        // Totals row: captions in columns 0 and 4 and the formatted left and right sums in columns
        // 2 and 6, all in system currency.
        component = view.createViewComponent((byte) 1,  "0_"+row, 0, row, 1, 1);
        ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem","Total"));
        view.install(component);
        component = view.createViewComponent((byte) 1,  "4_"+row, 4, row, 1, 1);
        ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem","Total"));
        view.install(component);
        component = view.createViewComponent((byte) 1,  "2_"+row, 2, row, 1, 1);
        ((LabelComponent)component).setCaption(moneyExchange.format(leftBalance,systemCurrencyName)+" "+systemCurrencyName);
        view.install(component);
        component = view.createViewComponent((byte) 1,  "6_"+row, 6, row, 1, 1);
        ((LabelComponent)component).setCaption(moneyExchange.format(rightBalance,systemCurrencyName)+" "+systemCurrencyName);
        view.install(component);
        component = view.createViewComponent((byte) 1,  "3_"+row, 3, row, 1, 1);
        ((LabelComponent)component).setCaption("<center><font size=+1>|</font></center>");
        view.install(component);
        row ++;
        
        component = view.createViewComponent((byte) 1,  "2_"+row, 2, row, 1, 1);
        ((LabelComponent)component).setCaption(""+Value.round(leftBalance,6)+" "+systemCurrencyName);
        view.install(component);
        component = view.createViewComponent((byte) 1,  "6_"+row, 6, row, 1, 1);
        ((LabelComponent)component).setCaption(""+Value.round(rightBalance,6)+" "+systemCurrencyName);
        view.install(component);
        
        component = view.createViewComponent((byte) 1,  "3_"+row, 3, row, 1, 1);
        ((LabelComponent)component).setCaption("<center><font size=+1>|</font></center>");
        view.install(component);
        row ++;
        
        
        component = view.createViewComponent((byte) 1,  "0_"+row, 0, row, 7, 1);
        ((LabelComponent)component).setCaption("<hr>");
        view.install(component);
        row++;
        
        component = view.createViewComponent((byte) 1,  "0_"+row, 0, row, 1, 1);
        ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem","Balance"));
        view.install(component);
        component = view.createViewComponent((byte) 1,  "2_"+row, 2, row, 1, 1);
        ((LabelComponent)component).setCaption(moneyExchange.format(balance,systemCurrencyName)+" "+systemCurrencyName);
        view.install(component);
        row++;
        
        balance = Value.round(balance,6);
        component = view.createViewComponent((byte) 1,  "2_"+row, 2, row, 1, 1);
        ((LabelComponent)component).setCaption(""+balance+" "+systemCurrencyName);
        view.install(component);
        
        row++;
        row++;
        
        component = view.createViewComponent((byte) 1,  "0_"+row, 0, row, 7, 1);
        ((LabelComponent)component).setCaption("<hr>");
        view.install(component);
        row++;
        
        // The size of this collection steers the action buttons: with no documents, Avis and
        // Perform are offered; with any, both are withheld and an ExchangeRates button opens the
        // documents instead.
        CollectionDocument rates = transaction.getRequiredExchangeRates();
        
        if (transaction.isChangeAble()) {
            //Button mit dem man die Transaktion speichern kann
            component = view.createViewComponent((byte) 2, "Button_Save",  2, row, 1, 1);
            ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "Save Transaction"));
            ((LocalizeableComponent)component).setAutoTranslate(false);
            ((ButtonComponent)component).setOnAction("actionEvent:Save");
            view.install(component);
            
            // A local useAvis shadows the field and is recomputed from the customization with the
            // same rule as init, so this layout follows the customization as it stands at each
            // redraw.
            Document accountingConfig = projectile.getCustomization("Accounting");
            boolean useAvis = true;          //useAvis is used unless set to false
            if (accountingConfig != null) {
                if (accountingConfig.hasValue("UseAvis"))
                    if (accountingConfig.booleanValue("UseAvis") == false)
                        useAvis = false;
            }
            
            if (rates.getDocumentCount() == 0) {
                if(useAvis) {
                    component = view.createViewComponent((byte) 2, "Button_Avis",  4, row, 1, 1);
                    ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "Avis Transaction"));
                    ((LocalizeableComponent)component).setAutoTranslate(false);
                    ((ButtonComponent)component).setOnAction("actionEvent:Avis");
                    view.install(component);
                }
            }
        }
        
        // Perform is offered for a transaction not yet performed whose collection of required
        // rates is empty, whether or not it can still be changed.
        if (!transaction.isPerformed() && rates.getDocumentCount() == 0) {
            //Button mit dem man die Transaktion gleich durchführen kann
            component = view.createViewComponent((byte) 2, "Button_Perform",  6, row, 1, 1);
            ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "Perform Transaction"));
            ((LocalizeableComponent)component).setAutoTranslate(false);
            ((ButtonComponent)component).setOnAction("actionEvent:Perform");
            view.install(component);
        }
        row ++;
        
        // Delete and Reload are offered once the transaction is saved; in this layout Reload does
        // not depend on showReload, and Delete acts on the click without a confirmation dialog.
        if (transaction.isSaved()) {
            //Button mit dem man die Transaktion löschen kann
            component = view.createViewComponent((byte) 2, "Button_Delete",  0, row, 1, 1);
            ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "Delete Transaction"));
            ((LocalizeableComponent)component).setAutoTranslate(false);
            ((ButtonComponent)component).setOnAction("actionEvent:Delete");
            view.install(component);
            
            //Button mit dem man die Transaktion reloaden kann
            component = view.createViewComponent((byte) 2, "Button_Reload",  2, row, 1, 1);
            ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "Reload Transaction"));
            ((LocalizeableComponent)component).setAutoTranslate(false);
            ((ButtonComponent)component).setOnAction("actionEvent:Reload");
            view.install(component);
        }
        
        
        
        if (rates.getDocumentCount() != 0) {
            component = view.createViewComponent((byte) 2, "Button_ExchangeRates",  4, row, 1, 1);
            ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "Define ExchangeRates"));
            ((LocalizeableComponent)component).setAutoTranslate(false);
            ((ButtonComponent)component).setOnAction("actionEvent:ExchangeRates");
            view.install(component);
        }
        
        // Three rows of gap separate the buttons from the table of affected accounts.
        row ++;
        row ++;
        row ++;
        
        //Konten, die von der Transaktion betroffen wären
        installAccounts(0,row);
        
        
        //Folgenden Listener für die "Nach unten Spalte" einsetzen:
        view.setActionListener(new ExtendedActionListener() {
            // Replaces any previous listener. For a changeable transaction every command, OnExit
            // included, first copies Date and Description from the view into the header, so Save
            // or Perform stores the values currently typed.
            public void actionPerformed(ActionEvent e) throws Exception {
                //Datum und Beschreibung aus der Ansicht in die Transaktion übernehmen
                if (transaction.isChangeAble()) {
                    transaction.setHeaderField("Date",view.getDocument().getValue("Date"));
                    transaction.setHeaderField("Description",view.getDocument().getValue("Description"));
                }
                if (e.getActionCommand().equals("OnConfirm_Date")) {
                    // A confirmed date change redraws with checks, refreshing validation and the
                    // rate-dependent buttons for the new date.
                    installHeader(true);
                } else if (e.getActionCommand().equals("AddPosition")) {
                    // The new position is the last one, so the count minus one is its index; an
                    // exception from addPosition leaves the handler through the throws clause of
                    // actionPerformed.
                    transaction.addPosition();
                    int index = transaction.getPositionCount()-1;//in order to get the last or the only position
                    installPosition(index,false);
                } else if (e.getActionCommand().equals("AddNegPosition")) {
                    transaction.addPosition();
                    int index = transaction.getPositionCount()-1;//in order to get the last or the only position
                    installPosition(index,true);
                } else if (e.getActionCommand().startsWith("ShowPosition_")) {
                    // The prefix "ShowPosition_" has 13 characters, so the rest is the position
                    // index; for example "ShowPosition_3" opens position 3 in the editor.
                    int index = new Integer(e.getActionCommand().substring(13)).intValue();
                    installPosition(index,false);
                } else if (e.getActionCommand().equals("ShowAccounts")) {
                    
                } else if (e.getActionCommand().equals("Perform")) {
                    try {
                        // An AccountingException from saving as "Performed" is swallowed and the
                        // screen is redrawn with checks, which show the check results when the
                        // transaction is invalid; Avis and Save below let their exceptions
                        // propagate.
                        transaction.save("Performed");
                    } catch (AccountingException ex) {
                        
                    }
                    installHeader(true);
                } else if (e.getActionCommand().equals("Avis")) {
                    // Saves with the state string "Avis"; the redraw shows the new state and the
                    // matching buttons.
                    transaction.save("Avis");
                    installHeader(true);
                } else if (e.getActionCommand().equals("Save")) {
                    // Saves with the state string "No Transaction".
                    transaction.save("No Transaction");
                    installHeader(true);
                } else if (e.getActionCommand().equals("Reload")) {
                    // Redraws after reloading so the table reflects the stored data.
                    transaction.reload();
                    installHeader(true);
                } else if (e.getActionCommand().equals("Delete")) {
                    // Deletes the whole transaction and closes the view that sent the event; the
                    // return skips any further drawing on a closed view.
                    transaction.delete();
                    application.close((View)e.getSource());
                    return;
                } else if (e.getActionCommand().equals("OnExit")) {
                    //unregister the view from the document it was opened for
                    if (viewDocument != null) {
                        // viewDocument is null for a transaction started by the first constructor,
                        // so nothing is unregistered then.
                        application.getViewManager().unregisterViewForDocument(view,viewDocument);
                    }
                    return;
                } else if (e.getActionCommand().equals("ExchangeRates")) {
                    CollectionDocument rates = transaction.getRequiredExchangeRates();
                    // With exactly one required rate document it is opened directly; otherwise the
                    // whole collection is shown.
                    if (rates.getDocumentCount() != 1) {
                        application.showDocument(rates);//CollectionDocument
                    } else {
                        application.showDocument(rates.getDocument(0));//Single Document
                    }
                }
            }
        });
        
        // Components are installed first and shown together by this single redisplay.
        view.redisplay();
    }
    
    /**
     * Draws one position into the side starting at column startX: a button named after the
     * position index showing the account name, plus the account currency in brackets when known,
     * and up to three amount lines in column startX+2 starting on the button's row. The position
     * amount appears when its currency is known, the account amount when the account currency is
     * known and differs, the system amount when the position currency differs from system currency
     * and the account currency is unknown or differs too. With currencies A, B and C all three
     * lines appear; with one currency throughout only the first.
     */
    private void installHeaderPosition(int row,int startX,MoneyExchange moneyExchange, String accountName,int i,double amount,int amountPrecision,String currencyName,double accountAmount,int accountAmountPrecision,String accountCurrencyName,double systemAmount,int systemAmountPrecision,String systemCurrencyName) {
        ViewComponent component;
        //Button mit den Accounts und den Umbuchungszeugs drin
        component = view.createViewComponent((byte) 2, "Button_ShowPosition_"+i,  startX, row, 1, 1);
        if (accountCurrencyName == null) {
            ((LabelComponent)component).setCaption(accountName);
        } else {
            ((LabelComponent)component).setCaption(accountName+" ( "+accountCurrencyName+" )");
        }
        ((ButtonComponent)component).setOnAction("actionEvent:ShowPosition_"+i);
        view.install(component);
        
        if (currencyName != null) {
            // Rounded to the currency's precision before formatting.
            double localAmount = Value.round(amount,amountPrecision);
            
            String amountString = moneyExchange.format(localAmount,currencyName)+" "+currencyName;
            
            // The post-increment applies after the component is placed, so each further amount
            // line lands one row lower.
            component = view.createViewComponent((byte) 1,  ""+(startX+2)+"_"+row, startX+2, row++, 1, 1);
            ((LabelComponent)component).setCaption(amountString);
            view.install(component);
        }
        
        if (currencyName != null && accountCurrencyName != null && !currencyName.equals(accountCurrencyName)) {
            double localAccountAmount = Value.round(accountAmount,accountAmountPrecision);
            
            String amountString = moneyExchange.format(localAccountAmount,accountCurrencyName)+" "+accountCurrencyName;
            component = view.createViewComponent((byte) 1,  ""+(startX+2)+"_"+row, startX+2, row++, 1, 1);
            ((LabelComponent)component).setCaption(amountString);
            view.install(component);
        }
        
        // Skips the system line when the position or the account is already in the system
        // currency, since a line above then already shows an amount in that currency.
        if (currencyName != null && !currencyName.equals(systemCurrencyName) && (accountCurrencyName == null || !accountCurrencyName.equals(systemCurrencyName))) {
            double localSystemAmount = Value.round(systemAmount,systemAmountPrecision);
            
            String amountString = moneyExchange.format(localSystemAmount,systemCurrencyName)+" "+systemCurrencyName;
            component = view.createViewComponent((byte) 1,  ""+(startX+2)+"_"+row, startX+2, row++, 1, 1);
            ((LabelComponent)component).setCaption(amountString);
            view.install(component);
        }
    }
    
    
    /**
     * Copies the editor's five fields from the view document into temporaryPosition; Neg is not
     * touched, so the sign chosen when the editor was opened stays. Callers run it before
     * redrawing, because the redraw rebuilds the view document from temporaryPosition and would
     * otherwise lose what was typed.
     */
    private void setTemporaryValues() throws DatastoreException {
        //das temporäre Positionsdokument nimmt einen Wert von dem eigentlichen Dokument, das gerade angezeigt wird an
        // = Das View wird auf das temporäre Dokument angewendet
        temporaryPosition.setValue("Account", view.getDocument().getValue("Account" ));
        temporaryPosition.setValue("Amount",  view.getDocument().getValue("Amount"  ));
        temporaryPosition.setValue("Currency",   view.getDocument().getValue("Currency"));
        temporaryPosition.setValue("Source",   view.getDocument().getValue("Source"));
        temporaryPosition.setValue("Note",   view.getDocument().getValue("Note"));
        
    }
    
    /** Setzt die Werte, die in dem temporären Dokument "temporaryPosition" liegen, in die Transaction */
    private void setPositionValues() throws DatastoreException {
        // Does nothing for a transaction that can't be changed.
        if (!transaction.isChangeAble())
            return;
        
        // The index stored by installPosition(int, boolean) selects which transaction position
        // receives the values.
        int index = temporaryPosition.intValue("TransactionPosition");
        
        transaction.setValue(index,"Currency",temporaryPosition.getValue("Currency"));
        
        if (temporaryPosition.booleanValue("Neg")) {
            // The editor shows amounts as positive, so Neg restores the sign: 50 with Neg true is
            // stored as -50, 50 with Neg false as 50.
            transaction.setValue(index,"Amount",new Value(-1.0*temporaryPosition.doubleValue("Amount")));
        } else {
            transaction.setValue(index,"Amount",temporaryPosition.getValue("Amount"));
        }
        transaction.setValue(index,"Account", temporaryPosition.getValue("Account" ));
        transaction.setValue(index,"Note",    temporaryPosition.getValue("Note"    ));
        transaction.setValue(index,"Source",  temporaryPosition.getValue("Source"  ));
        
    }
    
    /**
     * Loads the position at index into a new temporaryPosition and opens the editor. forceNegative
     * presets Neg for a position added from the left side; a stored negative amount also sets Neg
     * and is made positive, so -30 becomes Amount 30 with Neg true, while 0 with forceNegative
     * gives Amount 0 with Neg true.
     */
    public void installPosition(int index,boolean forceNegative) {
        //Das View-Dokument enthält die Werte, die in der Transaktion gespeichert sind
        //Das temporäre Dokument enthält die Werte, die gerade eventuell noch bearbeitet werden, also in der aktuellen Ansicht stehen
        
        //temporäres Dokument mit der aktuellen Position starten
        temporaryPosition = application.createDocument("TransactionPosition");
        temporaryPosition.setValue("TransactionPosition",index);
        
        temporaryPosition.setValue("Amount",   transaction.getValue(index,"Amount"  ));
        temporaryPosition.setValue("Currency",   transaction.getValue(index,"Currency" ));
        temporaryPosition.setValue("Account",  transaction.getValue(index,"Account" ));
        temporaryPosition.setValue("Note",     transaction.getValue(index,"Note"    ));
        temporaryPosition.setValue("Source",   transaction.getValue(index,"Source"  ));
        
        // AmountBefore and AmountAfter are copied for display only; setPositionValues does not
        // write them back.
        temporaryPosition.setValue("AmountBefore",  transaction.getValue(index,"AmountBefore" ));
        temporaryPosition.setValue("AmountAfter",   transaction.getValue(index,"AmountAfter"  ));
        try {
            // Added as false first so the flag exists before the sign checks below; a
            // DuplicateValueException is ignored and processing goes on.
            temporaryPosition.addValue("Neg",new Value(false),false);
        } catch (DuplicateValueException e) {
        }
        
        if (forceNegative) {
            temporaryPosition.setValue("Neg",true);
        }
        if ( temporaryPosition.doubleValue("Amount") < 0.0) {
            temporaryPosition.setValue("Neg",true);
            temporaryPosition.setValue("Amount",-1.0*temporaryPosition.doubleValue("Amount"));
        }
        
        // With a non-null Source value the editor is drawn with setSourceAmount true, which
        // proposes the amount from the linked source document.
        if (transaction.getValue(index,"Source") != null) {
            installPosition(true);
        } else {
            installPosition(false);
        }
    }
    
    /**
     * Copies the Currency of the account linked in temporaryPosition into temporaryPosition, so
     * after an account is confirmed the position currency follows it. No link means no change; a
     * failed load is logged and the currency is kept.
     */
    protected void setAccountCurrency() {
        DocumentLink link = temporaryPosition.documentLinkValue("Account");
        if (link != null) {
            try {
                Document account = application.getDocument(link);
                temporaryPosition.setValue("Currency",account.getValue("Currency"));
            } catch (Exception e) {
                application.log(e);
            }
        }
    }
    
    /**
     * Draws the position editor from temporaryPosition, not from the transaction, so that object
     * must be loaded before the call. With setSourceAmount true and a Source link present, the
     * amount is proposed from the source document and locked. The picker's Project and Type fields
     * are added below, and the listener set here handles OK, Remove, Select, Balance, Cancel and
     * the confirm events.
     */
    public  void installPosition(boolean setSourceAmount) {
        //Das View-Dokument enthält die Werte, die in der Transaktion gespeichert sind
        //Das temporäre Dokument enthält die Werte, die gerade eventuell noch bearbeitet werden, also in der aktuellen Ansicht stehen
        
        view.getDocument(true).clear();
        // Both the view document and the installed components are cleared, so nothing from the
        // previous screen remains.
        view.clear();
        
        
        //Werte der temporären Position in das View-Dokument übernehmen
        try {
            // Account gets the "Accounts" query and an OnConfirm, so confirming an account sends
            // "OnConfirm_Account"; Source likewise sends "OnConfirm_Source", and Currency gets the
            // "Currencies" query.
            view.getDocument().addValue("Account",temporaryPosition.getValue("Account"),false);
            view.getDocument().setProperty(view.getDocument().getIndex("Account"),"Query",new Value("Accounts"));
            view.getDocument().setProperty(view.getDocument().getIndex("Account"),"OnConfirm",new Value("actionEvent:OnConfirm_Account"));
            
            view.getDocument().addValue("Amount", new Value(temporaryPosition.getValue("Amount")),false);
            view.getDocument().addValue("Currency",   temporaryPosition.getValue("Currency"  ),false);
            view.getDocument().setProperty(view.getDocument().getIndex("Currency" ),"Query",new Value("Currencies"));
            view.getDocument().addValue("Note",   temporaryPosition.getValue("Note"    ),false);
            view.getDocument().addValue("Source",   temporaryPosition.getValue("Source"  ),false);
            view.getDocument().setProperty(view.getDocument().getIndex("Source" ),"OnConfirm",new Value("actionEvent:OnConfirm_Source"));
            
            
            // For a transaction that can't be changed, all five fields are disabled and both
            // OnConfirm properties removed, so no confirm events arrive.
            if (!transaction.isChangeAble()) {
                //dann können die ganzen eingegebenen Felder im Location nicht verändert werden
                view.getDocument().setProperty("Account",  "Enabled",new Value(false));
                view.getDocument().setProperty("Amount",   "Enabled",new Value(false));
                view.getDocument().setProperty("Currency", "Enabled",   new Value(false));
                view.getDocument().setProperty("Note",     "Enabled",new Value(false));
                view.getDocument().setProperty("Source",   "Enabled",new Value(false));
                
                view.getDocument().removeProperty(view.getDocument().getIndex("Account"),"OnConfirm");
                view.getDocument().removeProperty(view.getDocument().getIndex("Source"),"OnConfirm");
            }
            
        } catch (Exception e) {
            application.handleException(e);
        }
        
        // The proposal applies only when the caller asked for it and the Source field holds a
        // link.
        if (setSourceAmount && view.getDocument().documentLinkValue("Source") != null) { //wenn ein Source da ist, dann nehmen wir den Betragsvorschlag
            try {
                Document source = application.getDocument(view.getDocument().documentLinkValue("Source"));
                double amount = 0.0;
                // Each source type has its own total field; for example a Travel source supplies
                // "Sum", while Payment and ForeignPayment supply "Receipt". A type not listed
                // leaves the proposal at 0.0.
                if (source.getType().equals("ForeignInvoice")) {
                    amount = source.doubleValue("InvoiceTotal");
                } else if (source.getType().equals("Travel")) { //Travel
                    amount = source.doubleValue("Sum");
                } else if (source.getType().equals("Receipt")) { //Receipt
                    amount = source.doubleValue("AmountTotal");
                } else if (source.getType().equals("Drive")) {
                    amount = source.doubleValue("Amount");
                } else if (source.getType().equals("PeriodCosts")) {
                    amount = source.doubleValue("AmountTotal");
                } else if (source.getType().equals("DirectCost")) {
                    amount = source.doubleValue("AmountTotal");
                } else if (source.getType().equals("ForeignPayment")) {
                    amount = source.doubleValue("Receipt");
                } else if (source.getType().equals("InvoiceHeader")) {
                    amount = source.doubleValue("InvoiceTotal");
                } else if (source.getType().equals("Payment")) {
                    amount = source.doubleValue("Receipt");
                } else if (source.getType().equals("ItemSheet")) {
                    amount = source.doubleValue("AmountTotal");
                }
                
                // With a currency set, the proposal is converted from the default currency into
                // the currency of the Currency field at the header date, that field having been
                // copied from temporaryPosition above. Without one, the default currency is filled
                // in and the proposal kept unconverted.
                if (temporaryPosition.documentLinkValue("Currency") != null) { //convert the proposed amount into the position currency
                    MoneyExchange moneyExchange = projectile.getMoneyExchange();
                    DocumentLink currencyLink = view.getDocument().documentLinkValue("Currency");
                    
                    Currency currency = projectile.getCurrencyById(Links.getFirstKey(application,currencyLink));
                    String accountCurrency = currency.getPrintConstant();
                    amount = moneyExchange.convert(amount,moneyExchange.getDefaultCurrency(),accountCurrency,transaction.getHeaderField("Date").dateTimeValue());
                } else { //no currency yet: use the default currency
                    view.getDocument().setValue("Currency",projectile.getDefaultCurrency().createLink());
                }
                // The proposed amount is set and the field disabled so it can't be edited on this
                // draw; any failure is logged and the fields keep their copied values.
                view.getDocument().setProperty("Amount","Enabled",new Value(false));
                view.getDocument().setValue("Amount",amount);
            } catch (Exception e) {
                application.log(e);
            }
        }
        
        //Anzeige der Position
        int row = 0;
        
        // The heading shows the raw position index stored in temporaryPosition.
        ViewComponent component = view.createViewComponent((byte) 1,  "Label_Position", 2, row, 3, 1);
        ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "Position")+" "+temporaryPosition.intValue("TransactionPosition"));
        view.install(component);
        row +=2;
        
        component = view.createViewComponent((byte) 1,  "Label_Account", 0, row, 1, 1);
        ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "Account"));
        view.install(component);
        component = view.createViewComponent((byte) 3,  "Account", 2, row, 1, 1);
        view.install(component);
        row++;
        
        component = view.createViewComponent((byte) 1,  "Label_Amount", 0, row, 1, 1);
        ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "Amount"));
        view.install(component);
        component = view.createViewComponent((byte) 3,  "Amount", 2, row, 1, 1);
        view.install(component);
        row++;
        
        component = view.createViewComponent((byte) 1,  "Label_AmountBefore", 0, row, 1, 1);
        ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "Account Amount Before"));
        view.install(component);
        
        // Shown only when the position carries an AmountBefore; the suffix is the account
        // currency's print constant, or "?" if the account or its currency can't be resolved.
        // Access control is switched off on the link before loading.
        if (!temporaryPosition.getValue("AmountBefore").isNull()) {
            DocumentLink accountLink = temporaryPosition.getValue("Account").documentLinkValue();
            String concatenationString = "?";

            if (accountLink != null) {
            	accountLink.setAccessControl(false);
                try {
                    Document account = application.getDocument(accountLink);
                   
                    DocumentLink currencyLink = account.documentLinkValue("Currency");
                    Currency currency = projectile.getCurrencyByLink(currencyLink);
                    if (currency != null)
                        concatenationString = currency.getPrintConstant();
                } catch (Exception e) {
                    application.log(e);
                }
            }

            component = view.createViewComponent((byte) 1,  "AmountBefore", 2, row, 1, 1);
            ((LabelComponent)component).setCaption(temporaryPosition.getValue("AmountBefore").doubleValue()+" "+concatenationString);
            view.install(component);
        }
        row++;
        
        component = view.createViewComponent((byte) 1,  "Label_AmountAfter", 0, row, 1, 1);
        ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "Account Amount After"));
        view.install(component);
        
        // Same handling as for AmountBefore above, applied to AmountAfter.
        if (!temporaryPosition.getValue("AmountAfter").isNull()) {
            DocumentLink accountLink = temporaryPosition.getValue("Account").documentLinkValue();
            String concatenationString = "?";

            if (accountLink != null) {
            	accountLink.setAccessControl(false);
                try {
                    Document account = application.getDocument(accountLink);
                   
                    DocumentLink currencyLink = account.documentLinkValue("Currency");
                    Currency currency = projectile.getCurrencyByLink(currencyLink);
                    if (currency != null)
                        concatenationString = currency.getPrintConstant();
                } catch (Exception e) {
                    application.log(e);
                }
            }

            component = view.createViewComponent((byte) 1,  "AmountAfter", 2, row, 1, 1);
            ((LabelComponent)component).setCaption(temporaryPosition.getValue("AmountAfter").doubleValue()+" "+concatenationString);
            view.install(component);
        }
        row++;
        
        component = view.createViewComponent((byte) 1,  "Label_Currency", 0, row, 1, 1);
        ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "Currency"));
        view.install(component);
        component = view.createViewComponent((byte) 3,  "Currency",   2, row, 1, 1);
        view.install(component);
        row++;
        
        
        
        
        component = view.createViewComponent((byte) 1,  "Label_Source", 0, row, 1, 1);
        ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "Source"));
        view.install(component);
        component = view.createViewComponent((byte) 3,  "Source",   2, row, 1, 1);
        view.install(component);
        row++;
        
        component = view.createViewComponent((byte) 1,  "Label_Note", 0, row, 1, 1);
        ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "Note"));
        view.install(component);
        component = view.createViewComponent((byte) 3,  "Note",   2, row, 1, 1);
        ((FieldComponent)component).setTextColumns(80);
        ((FieldComponent)component).setTextRows(3);
        view.install(component);
        row++;
        
        // OK, Remove and Balance are offered only for a changeable transaction, while Cancel is
        // offered in any case. Remove sends the command "Delete".
        if (transaction.isChangeAble()) {
            component = view.createViewComponent((byte) 2, "OK",  0, row, 1, 1);
            ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "OK"));
            ((ButtonComponent)component).setOnAction("actionEvent:OK");
            view.install(component);
            
            component = view.createViewComponent((byte) 2, "Remove",  2, row, 1, 1);
            ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "Remove"));
            ((ButtonComponent)component).setOnAction("actionEvent:Delete");
            view.install(component);
            
            component = view.createViewComponent((byte) 2, "Balance",  6, row, 1, 1);
            ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "Balance"));
            ((ButtonComponent)component).setOnAction("actionEvent:Balance");
            view.install(component);
        }
        
        component = view.createViewComponent((byte) 2, "Cancel",  4, row, 1, 1);
        ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "Cancel"));
        ((ButtonComponent)component).setOnAction("actionEvent:Cancel");
        view.install(component);
        
        
        //Unterhalb der Position das Select für das Quelldokument einfügen
        installSourceSelect(row+3,0,temporaryPosition.booleanValue("Neg"));
        
        
        // Replaces the header listener, so "Delete" on this screen removes this position rather
        // than the transaction.
        view.setActionListener(new ExtendedActionListener() {
            public void actionPerformed(ActionEvent e) throws Exception {
                if (e.getActionCommand().equals("OK")) {
                    setTemporaryValues();
                    
                    // Checked after setTemporaryValues so typed values survive the redraw: the
                    // amount must be above 0 because the sign lives in Neg, and a currency is
                    // required. For example entering -5 shows the error dialog and redraws the
                    // editor with -5 still in the field.
                    if (view.getDocument().doubleValue("Amount") <= 0.0) {
                        view.showDialog(new ViewDialog((byte) 2,application.getCaption("AccountingSystem", "Positions may not have an amount of 0 or less"),null));
                        installPosition(false);
                        return;
                    }
                    
                    // A failed check returns without touching the transaction.
                    if (view.getDocument().documentLinkValue("Currency") == null) {
                        view.showDialog(new ViewDialog((byte) 2,application.getCaption("AccountingSystem", "Positions require Currency"),null));
                        installPosition(false);
                        return;
                    }
                    
                    // Writes the working copy into the transaction, then redraws the header with
                    // checks.
                    setPositionValues();
                    installHeader(true);
                } else if (e.getActionCommand().equals("Delete")) {
                    //Hier wird die Position gelöscht....
                    
                    transaction.removePosition(temporaryPosition.intValue("TransactionPosition"));
                    // After removing the position, the working copy is dropped before the header
                    // is redrawn, since it no longer refers to an existing position.
                    temporaryPosition = null;
                    installHeader(true);
                } else if (e.getActionCommand().equals("Select")) {
                    // The typed fields are saved first, because the picker screen replaces the
                    // view document and the editor is rebuilt from temporaryPosition afterwards.
                    setTemporaryValues();
                    //jetzt wird die Source gefüllt.... dazu müssen wir erst einmal den Typ wählen
                    
                    if (view.getDocument().getValue("Type").isNull()) {
                        view.showDialog(new ViewDialog((byte) 2,application.getCaption("AccountingSystem", "Type required"),null));
                        return;
                    }
                    
                    // Project may be empty, which leaves the query unrestricted by project; Neg is
                    // passed along to the picker.
                    installSourceSelect2(view.getDocument().documentLinkValue("Project"),view.getDocument().stringValue("Type"),temporaryPosition.booleanValue("Neg"));
                } else if (e.getActionCommand().equals("OnConfirm_Source")) {
                    setTemporaryValues();
                    // A confirmed source redraws with setSourceAmount true, which proposes the
                    // amount from it.
                    installPosition(true);
                } else if (e.getActionCommand().equals("OnConfirm_Account")) {
                    setTemporaryValues();
                    // A confirmed account pulls its currency into the position before the redraw.
                    setAccountCurrency();
                    installPosition(false);
                } else if (e.getActionCommand().equals("Balance")) {
                    setTemporaryValues();
                    // Writes the current fields into the transaction, lets balanceAccount work on
                    // that position with its index and Neg, then reloads the editor from the
                    // transaction so the resulting amount and its sign are shown.
                    setPositionValues();
                    transaction.balanceAccount(temporaryPosition.intValue("TransactionPosition"),temporaryPosition.booleanValue("Neg"));
                    installPosition(temporaryPosition.intValue("TransactionPosition"),false);
                } else if (e.getActionCommand().equals("OnExit") || e.getActionCommand().equals("Cancel")) {
                    // Cancel and OnExit discard the working copy without writing it; OnExit then
                    // throws an ApplicationException with "Exit not allowed here" after the header
                    // has been drawn.
                    temporaryPosition = null;
                    installHeader(true);
                    if (e.getActionCommand().equals("OnExit")) {
                        throw new ApplicationException(new LocalizedString("Error","Exit not allowed here"));
                    }
                }
            }
        });
        
        
        view.redisplay();
    }
    
    /** Installiert die "Konten", die durch die Transaction betroffen sind */
    public int installAccounts(int startX, int startY) {
        //Liste der Accounts, die betroffen sind
        
        ViewComponent component = view.createViewComponent((byte) 1,  ""+startX+"_"+startY, startX, startY, 1, 1);
        ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "Account"));
        view.install(component);
        component = view.createViewComponent((byte) 1,  ""+(startX+2)+"_"+startY, startX+2, startY, 1, 1);
        ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "Old Amount"));
        view.install(component);
        component = view.createViewComponent((byte) 1,  ""+(startX+4)+"_"+startY, startX+4, startY, 1, 1);
        ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "New Amount"));
        view.install(component);
        
        // Below the headings the accounts from transaction.getAccounts fill one row each, starting
        // two rows under startY, with columns startX, startX+2 and startX+4 for name, old amount
        // and new amount. The return value is startY plus the account count, for example 32 for
        // startY 30 with two accounts, or startY after a DatastoreException.
        MoneyExchange moneyExchange = projectile.getMoneyExchange();
        try {
            Vector accounts = transaction.getAccounts();
            for (int i = 0 ; i < accounts.size() ; i++) {
                TransactionAccount account = (TransactionAccount)accounts.elementAt(i);
                
                // The currency suffix falls back to "?" when the account has no resolvable
                // currency, and the same string is passed to format.
                String concatenationString = "?";
                DocumentLink link = account.getDocument().documentLinkValue("Currency");
                if (link != null) {
                    Currency currency = projectile.getCurrencyByLink(link);
                    if (currency != null)
                        concatenationString = currency.getPrintConstant();
                }
                
                component = view.createViewComponent((byte) 1,  ""+startX+"_"+(startY+i+2), startX, startY+i+2, 1, 1);
                ((LabelComponent)component).setCaption(account.getDocument().stringValue("Account"));
                view.install(component);
                
                component = view.createViewComponent((byte) 1,  ""+(startX+2)+"_"+(startY+i+2), startX+2, startY+i+2, 1, 1);
                ((LabelComponent)component).setCaption(moneyExchange.format(account.getOldAmount().doubleValue(),concatenationString)+" "+concatenationString);
                view.install(component);
                
                component = view.createViewComponent((byte) 1,  ""+(startX+4)+"_"+(startY+i+2), startX+4, startY+i+2, 1, 1);
                ((LabelComponent)component).setCaption(moneyExchange.format(account.getNewAmount().doubleValue(),concatenationString)+" "+concatenationString);
                view.install(component);
            }
            
            return startY+accounts.size();
            
        } catch (DatastoreException e) {
            // A DatastoreException is logged and reported in a dialog; the headings stay on
            // screen.
            application.log(e);
            view.showDialog(new ViewDialog((byte) 2,application.getCaption("AccountingSystem", "Unable to calculate Accounts"),null));
            
            return startY;
        }
    }
    
    /** installiert ein Select-Feld vom Projekt, Type und freigeschalteten Source Typen */
    public void installSourceSelect(int row,int startX,boolean negative) {
        // Nothing is drawn for a transaction that can't be changed, so the editor of a locked
        // position shows no picker.
        if (!transaction.isChangeAble())
            return;
        
        ViewComponent component;
        
        
        //Project
        //Type
        
        try {
            // Adds Project, limited by the "UnboundProjects" query, and Type, whose choices come
            // from the "AccountingSystemSourceType" collection; failures are logged and drawing
            // continues.
            view.getDocument().addValue("Project",new Value(Value.TYPE_DOCUMENT_LINK),false);
            view.getDocument().setProperty("Project","Query",new Value("UnboundProjects"));
            
            view.getDocument().addValue("Type",new Value(Value.TYPE_STRING),false);
            view.getDocument().setProperty("Type","Collection",new Value("AccountingSystemSourceType"));
            
            if (!transaction.isChangeAble()) {
                view.getDocument().setProperty("Project","Enabled",new Value(false));
                view.getDocument().setProperty("Type","Enabled",new Value(false));
            }
        } catch (Exception e) {
            application.log(e);
        }
        
        ValueList sourceTypes = application.getCollectionManager().getCollection("AccountingSystemSourceType");
        // Past the changeability check, the named collection is cleared and refilled on each call,
        // so the Type choices follow the sign: a Neg position gets eight types such as Receipt,
        // Travel and ForeignInvoice, any other gets Payment and InvoiceHeader.
        sourceTypes.clear();
        
        if (negative) {
            sourceTypes.add(new Value("ForeignPayment"));
            sourceTypes.add(new Value("DirectCost"));
            sourceTypes.add(new Value("PeriodCosts"));
            sourceTypes.add(new Value("Drive"));
            sourceTypes.add(new Value("Receipt"));
            sourceTypes.add(new Value("Travel"));
            sourceTypes.add(new Value("ForeignInvoice"));
            sourceTypes.add(new Value("ItemSheet"));
        } else {
            sourceTypes.add(new Value("Payment"));
            sourceTypes.add(new Value("InvoiceHeader"));
        }
        
        
        // Labels go in column startX and fields in startX+2, one row each, with the Select button
        // below them.
        component = view.createViewComponent((byte) 1,  "Label_Project", startX, row, 1, 1);
        ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "Project"));
        view.install(component);
        component = view.createViewComponent((byte) 3,  "Project", startX+2, row, 1, 1);
        view.install(component);
        row++;
        
        component = view.createViewComponent((byte) 1,  "Label_Type", startX, row, 1, 1);
        ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "Type"));
        view.install(component);
        component = view.createViewComponent((byte) 3,  "Type", startX+2, row, 1, 1);
        view.install(component);
        row++;
        
        //Buttons
        if (transaction.isChangeAble()) {
            component = view.createViewComponent((byte) 2, "Select",  startX, row, 1, 1);
            ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "Select"));
            ((ButtonComponent)component).setOnAction("actionEvent:Select");
            view.install(component);
        }
    }
    
    /** installiert ein Select-Feld vom Source Dokument */
    public void installSourceSelect2(DocumentLink project, String type,boolean neg) {
        // Replaces the editor with a single Source choice; temporaryPosition still holds the edits
        // saved by the editor's Select handler, and Select or Cancel here rebuild the editor from
        // it.
        view.getDocument(true).clear();
        view.clear();
        
        int row = 0;
        ViewComponent component;
        
        // Queries documents of the chosen type, restricted to the chosen project when one is
        // given.
        Query q = new Query();
        q.setDocumentType(type);
        if (project != null)
            q.addQueryExpression(new QueryExpression("Project",(byte)0,new Value(project)));
        
        CollectionDocument sources = application.performQuery(q);
        
        try {
            // Source is a string field backed by the "AccountingSystemSourceDocuments" collection,
            // which is refilled below with the query result.
            view.getDocument().addValue("Source",new Value(Value.TYPE_STRING),false);
            view.getDocument().addValue("Neg",new Value(neg),false);
            view.getDocument().setProperty("Source","Collection",new Value("AccountingSystemSourceDocuments"));
        } catch (Exception e) {
            application.log(e);
        }
        
        ValueList sourceTypes = application.getCollectionManager().getCollection("AccountingSystemSourceDocuments");
        // Cleared first so choices from an earlier pick do not remain.
        sourceTypes.clear();
        sourceTypes.add(sources.getCollection(),false);
        
        
        component = view.createViewComponent((byte) 1,  "Label_Source", 0, row, 1, 1);
        ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "Source"));
        view.install(component);
        component = view.createViewComponent((byte) 3,  "Source",   2, row, 1, 1);
        view.install(component);
        row++;
        
        component = view.createViewComponent((byte) 2, "Select",  0, row, 1, 1);
        ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "Select"));
        ((ButtonComponent)component).setOnAction("actionEvent:Select");
        view.install(component);
        
        component = view.createViewComponent((byte) 2, "Cancel",  2, row, 1, 1);
        ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "Cancel"));
        ((ButtonComponent)component).setOnAction("actionEvent:Cancel");
        view.install(component);
        
        //Folgenden Listener für die "Nach unten Spalte" einsetzen:
        view.setActionListener(new ExtendedActionListener() {
            public void actionPerformed(ActionEvent e) throws Exception {
                // Select needs a chosen source; it is stored in the working copy and the editor is
                // redrawn with setSourceAmount true to propose its amount. Cancel returns without
                // a change, and OnExit returns too but then throws so the exit is refused.
                if (e.getActionCommand().equals("Select")) {
                    if (view.getDocument().getValue("Source").isNull()) {
                        view.showDialog(new ViewDialog((byte) 2,application.getCaption("AccountingSystem", "Source required"),null));
                        return;
                    }
                    temporaryPosition.setValue("Source",view.getDocument().getValue("Source"));
                    installPosition(true);
                } else if (e.getActionCommand().equals("Cancel")) {
                    installPosition(false);
                } else if (e.getActionCommand().equals("OnExit")) {
                    installPosition(false);
                    throw new ApplicationException(new LocalizedString("Error","Exit not allowed here"));
                }
            }
        });
        
        view.redisplay();
    }
    
    /**
     * Draws the compact form in which position 0 is the source and position 1 the target; both
     * share one Amount, Currency and Note, and the transaction must hold at least these two
     * positions. Its listener writes the form back into both positions on each command except
     * OnExit.
     */
    protected void installSimpleTransaction(boolean showCheckResult) {
        ViewComponent component;
        
        
        // Clears the document and components of the previous screen before anything is added.
        view.getDocument(true).clear();
        view.clear();
        
        
        // Same checks and messages as the extended layout, except that currency warnings look only
        // at positions 0 and 1 and are merged into one entry joined by newlines.
        if (!transaction.isValid()) {
            StringList errorList = new StringList("\n");
            errorList.add(application.getCaption("AccountingSystem","Transaction Invalid")+":");
            
            if (!transaction.isBalanced()) {
                errorList.add(application.getCaption("AccountingSystem","Transaction not balanced"));
            }
            
            if (!transaction.checkSourceAccounts()) {
                errorList.add(application.getCaption("AccountingSystem","Twice the same account as source"));
            }
            
            if (!transaction.checkTargetAccounts()) {
                errorList.add(application.getCaption("AccountingSystem","Source Account is also target account"));
            }
            
            if (!transaction.checkValidAmounts()) {
                errorList.add(application.getCaption("AccountingSystem","Amounts of 0.0 are not permitted"));
            }
            
            if (!transaction.checkAmountSource()) {
                errorList.add(application.getCaption("AccountingSystem", "A wrong sourcedocument was attached to a position"));
            }
            
            if (!transaction.checkAccountCurrencies())  {
                errorList  .add(application.getCaption("AccountingSystem", "Position currency did not match currency of currencyaccount"));
            }
            
            if (!transaction.checkDuplicateSources())   {
                errorList.add(application.getCaption("AccountingSystem", "One of the source documents is referenced twice"));
            }
            
            if (!transaction.checkExchangeRates()) {
                errorList.add(application.getCaption("AccountingSystem","No exchangerate between used currencies found for")+" "+transaction.getHeaderField("Date").dateTimeValue().getDateString());
            }
            
            
            String warningString = null;
            // A mismatch on position 0 starts the warning text, naming the account and currency by
            // their captions.
            if (!transaction.checkAccountCurrency(0,false)) {
                if (transaction.getValue(0,"Currency").isNull()) {//no warning without currency
                } else {
                    warningString = application.getCaption("AccountingSystem","Warning: Currency mismatch:")+" "+application.getCaption(transaction.getValue(0,"Account").documentLinkValue(),false)+", "+application.getCaption(transaction.getValue(0,"Currency").documentLinkValue(),false);
                }
            }
            if (!transaction.checkAccountCurrency(1,false)) {
                if (transaction.getValue(0,"Currency").isNull()) {//no warning without currency
                } else {
                    if (warningString == null)
                        warningString = "";
                    else
                        warningString += "\n";
                    
                    warningString += application.getCaption("AccountingSystem","Warning: Currency mismatch:")+" "+application.getCaption(transaction.getValue(1,"Account").documentLinkValue(),false)+", "+application.getCaption(transaction.getValue(1,"Currency").documentLinkValue(),false);
                }
            }
            if (warningString != null)
                errorList.add(warningString);
            
            if (showCheckResult) {
                view.showDialog(new ViewDialog((byte) 2,errorList.toString(),null));
            }
        }
        
        try {
            Document document = view.getDocument();
            
            document.addValue("Date",        transaction.getHeaderField("Date"),       false);
            document.addValue("Description", transaction.getHeaderField("Description"),false);
            
            // Amount comes from the target position, which holds the positive value, while
            // Currency and Note come from the source; the listener below writes them to both
            // positions.
            document.addValue("Amount",transaction.getValue(1,"Amount"),false);
            
            document.addValue("Currency",transaction.getValue(0,"Currency"),false);
            
            document.addValue("SourceAccount",transaction.getValue(0,"Account"),false);
            document.addValue("TargetAccount",transaction.getValue(1,"Account"),false);
            
            document.addValue("Note",transaction.getValue(0,"Note"),false);
            
            // The "Accounts" and "Currencies" queries supply the choices for the two account
            // fields and the currency field.
            document.setProperty("SourceAccount","Query",new Value("Accounts"));
            document.setProperty("TargetAccount","Query",new Value("Accounts"));
            document.setProperty("Currency","Query",new Value("Currencies"));
            
            // Disabled fields keep a transaction that can't be changed read-only in this form.
            if (!transaction.isChangeAble()) {
                //dann können die ganzen eingegebenen Felder im Location nicht verändert werden
                document.setProperty("Date",         "Enabled",new Value(false));
                document.setProperty("Description",  "Enabled",new Value(false));
                document.setProperty("Amount",       "Enabled",new Value(false));
                document.setProperty("Currency",     "Enabled",new Value(false));
                document.setProperty("SourceAccount","Enabled",new Value(false));
                document.setProperty("TargetAccount","Enabled",new Value(false));
                document.setProperty("Note",         "Enabled",new Value(false));
            }
            
        } catch (Exception e) {
            application.log(e);
        }
        
        int row = 0;
        //Zeile 1
        component = view.createViewComponent((byte) 1,  "Label_Transaction", 0, row, 1, 1);
        ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem","Transaction"));
        view.install(component);
        component = view.createViewComponent((byte) 1,  "Transaction", 2, row, 1, 1);
        ((LabelComponent)component).setCaption((transaction.getHeaderField("TransactionHeader").stringValue()));
        view.install(component);
        //Zeile 2
        row ++;
        component = view.createViewComponent((byte) 1,  "Label_Description", 0, row, 1, 1);
        ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem","Description"));
        view.install(component);
        component = view.createViewComponent((byte) 3,  "Description", 2, row, 1, 1);
        view.install(component);
        //Zeile 3
        row ++;
        component = view.createViewComponent((byte) 1,  "Label_Date", 0, row, 1, 1);
        ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem","Date"));
        view.install(component);
        component = view.createViewComponent((byte) 3,  "Date", 2, row, 1, 1);
        view.install(component);
        
        
        //Zeile 4
        row++;
        component = view.createViewComponent((byte) 1,  "Label_Amount", 0, row, 1, 1);
        ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "Amount"));
        view.install(component);
        component = view.createViewComponent((byte) 3,  "Amount", 2, row, 1, 1);
        view.install(component);
        
        //Zeile 5
        row++;
        component = view.createViewComponent((byte) 1,  "Label_Currency", 0, row, 1, 1);
        ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "Currency"));
        view.install(component);
        component = view.createViewComponent((byte) 3,  "Currency",   2, row, 1, 1);
        view.install(component);
        
        //Zeile 6
        row++;
        component = view.createViewComponent((byte) 1,  "Label_SourceAccount", 0, row, 1, 1);
        ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "SourceAccount"));
        view.install(component);
        component = view.createViewComponent((byte) 3,  "SourceAccount",   2, row, 1, 1);
        view.install(component);
        
        //Zeile 7
        row++;
        component = view.createViewComponent((byte) 1,  "Label_TargetAccount", 0, row, 1, 1);
        ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "TargetAccount"));
        view.install(component);
        component = view.createViewComponent((byte) 3,  "TargetAccount",   2, row, 1, 1);
        view.install(component);
        
        //Zeile 8
        row++;
        component = view.createViewComponent((byte) 1,  "Label_Transaction_State", 0, row, 1, 1);
        ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem","State"));
        view.install(component);
        component = view.createViewComponent((byte) 1,  "State", 2, row, 3, 1);
        ((LabelComponent)component).setCaption(application.getCaption("Value.State",transaction.getHeaderField("State").stringValue()));
        view.install(component);
        
        //Zeile 9
        row++;
        component = view.createViewComponent((byte) 1,  "Label_Note", 0, row, 1, 1);
        ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "Note"));
        view.install(component);
        component = view.createViewComponent((byte) 3,  "Note",   2, row, 1, 1);
        ((FieldComponent)component).setTextColumns(80);
        ((FieldComponent)component).setTextRows(3);
        view.install(component);
        
        
        //Zeile 10
        row ++;
        
        CollectionDocument rates = transaction.getRequiredExchangeRates();
        
        
        //Button, mit dem man zur "großen" Transaction wechseln kann
        if (transaction.isSaved() && useExtendedTransaction) {
            component = view.createViewComponent((byte) 2, "Button_ExpandView",  0, row, 1, 1);
            ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "ExpandView"));
            ((LocalizeableComponent)component).setAutoTranslate(false);
            ((ButtonComponent)component).setOnAction("actionEvent:ExpandView");
            view.install(component);
        }
        
        //Buttons
        if (transaction.isChangeAble()) {
            //Button mit dem man die Transaktion speichern kann
            if(showSave) {
                component = view.createViewComponent((byte) 2, "Button_Save",  2, row, 1, 1);
                ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "Save Transaction"));
                ((LocalizeableComponent)component).setAutoTranslate(false);
                ((ButtonComponent)component).setOnAction("actionEvent:Save");
                view.install(component);
            }
            
            //Button mit dem man die Transaktion avisieren kann
            if (rates.getDocumentCount() == 0 && useAvis) {
                component = view.createViewComponent((byte) 2, "Button_Avis",  4, row, 1, 1);
                ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "Avis Transaction"));
                ((LocalizeableComponent)component).setAutoTranslate(false);
                ((ButtonComponent)component).setOnAction("actionEvent:Avis");
                view.install(component);
            }
        }
        
        
        // Perform shows for a transaction not yet performed that needs no exchange rates.
        if (rates.getDocumentCount() == 0 && !transaction.isPerformed()) {
            //Button mit dem man die Transaktion gleich durchführen kann
            component = view.createViewComponent((byte) 2, "Button_Perform",  6, row, 1, 1);
            ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "Perform Transaction"));
            ((LocalizeableComponent)component).setAutoTranslate(false);
            ((ButtonComponent)component).setOnAction("actionEvent:Perform");
            view.install(component);
        }
        
        //Zeile 11
        row++;
        
        // A saved transaction gets Delete, which asks for confirmation, Reload unless ShowReload
        // is false, and New.
        if (transaction.isSaved()) {
            //Button mit dem man die Transaktion löschen kann
            component = view.createViewComponent((byte) 2, "Button_Delete",  0, row, 1, 1);
            ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "Delete Transaction"));
            ((LocalizeableComponent)component).setAutoTranslate(false);
            ((ButtonComponent)component).setOnAction("actionEvent:Delete");
            view.install(component);
            
            //Button mit dem man die Transaktion reloaden kann
            if (showReload) {
                component = view.createViewComponent((byte) 2, "Button_Reload",  2, row, 1, 1);
                ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "Reload Transaction"));
                ((LocalizeableComponent)component).setAutoTranslate(false);
                ((ButtonComponent)component).setOnAction("actionEvent:Reload");
                view.install(component);
            }
            
            //Button mit dem man eine neue Transaktion anlegen kann
            component = view.createViewComponent((byte) 2, "Button_New",  4, row, 1, 1);
            ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "New Transaction"));
            ((LocalizeableComponent)component).setAutoTranslate(false);
            ((ButtonComponent)component).setOnAction("actionEvent:New");
            view.install(component);
        }
        
        //Wenn von der Transaktion Wechselkurse notwendig sind
        if (rates.getDocumentCount() != 0) {
            component = view.createViewComponent((byte) 2, "Button_ExchangeRates",  6, row, 1, 1);
            ((LabelComponent)component).setCaption(application.getCaption("AccountingSystem", "Define ExchangeRates"));
            ((LocalizeableComponent)component).setAutoTranslate(false);
            ((ButtonComponent)component).setOnAction("actionEvent:ExchangeRates");
            view.install(component);
        }
        
        row++;
        
        //Folgenden Listener für die "Nach unten Spalte" einsetzen:
        view.setActionListener(new ExtendedActionListener() {
            public void actionPerformed(ActionEvent e) throws Exception {
                // For a changeable transaction, every command except OnExit first writes the form
                // into the two positions: the amount goes negative to the source and positive to
                // the target, and currency and note go to both. For example Amount 120 stores -120
                // on position 0 and 120 on position 1.
                if (transaction.isChangeAble() && !e.getActionCommand().equals("OnExit")) { //pos0 = source. pos1 = target
                    transaction.setDate                                                 (view.getDocument().dateTimeValue("Date"));
                    transaction.setHeaderField("Description",         view.getDocument().getValue("Description"));
                    
                    transaction.setValue (0,"Account",                view.getDocument().getValue("SourceAccount"));
                    transaction.setValue (1,"Account",                view.getDocument().getValue("TargetAccount"));
                    
                    transaction.setValue (0,"Amount",   new Value(-1.0*view.getDocument().doubleValue("Amount")));
                    transaction.setValue (1,"Amount",                 view.getDocument().getValue("Amount"));
                    
                    transaction.setValue (0,"Currency",               view.getDocument().getValue("Currency"));
                    transaction.setValue (1,"Currency",               view.getDocument().getValue("Currency"));
                    
                    transaction.setValue (0,"Note",                   view.getDocument().getValue("Note"));
                    transaction.setValue (1,"Note",                   view.getDocument().getValue("Note"));
                }
                if (e.getActionCommand().equals("OnConfirm_Date")) {
                    // installHeader draws this compact form again as long as the transaction still
                    // fits it.
                    installHeader(true);
                } else if (e.getActionCommand().equals("Perform")) {
                    try {
                        // An AccountingException from saving as "Performed" is swallowed here as
                        // well, and the checked redraw follows.
                        transaction.save("Performed");
                    } catch (AccountingException ex) {
                        
                    }
                    installHeader(true);
                } else if (e.getActionCommand().equals("Avis")) {
                    transaction.save("Avis");
                    installHeader(true);
                } else if (e.getActionCommand().equals("Save")) {
                    transaction.save("No Transaction");
                    installHeader(true);
                } else if (e.getActionCommand().equals("Reload")) {
                    transaction.reload();
                    installHeader(true);
                } else if (e.getActionCommand().equals("New")) {
                    // Opens a second, new transaction editor in its own view; this view stays open
                    // and is not redrawn.
                    View v = application.getViewManager().createView();
                    new AccountingSystemView(application,v,false);
                    application.show(v);
                    
                    return;
                        } else if (e.getActionCommand().equals("Delete")) {
                            // Asks yes or no; the answers arrive as "Delete_Yes" or "Delete_No",
                            // and only the first has a branch, so answering no leaves everything
                            // as is.
                            String[] params = new String[2];
                            params[0] = "actionEvent:Delete_Yes";
                            params[1] = "actionEvent:Delete_No";
                            
                            view.showDialog(new ViewDialog((byte) 4,application.getCaption("Question", "REALLY_DELETE"),null,params,ViewDialog.yesNoCaptions(application)));
                        } else if (e.getActionCommand().equals("Delete_Yes")) {
                            // Deletes and closes the view; the return keeps a closed view from
                            // being redrawn.
                            transaction.delete();
                            application.close((View)e.getSource());
                            return;
                        
                        } else if (e.getActionCommand().equals("OnExit")) {
                            //unregister the view from the document it was opened for
                            if (viewDocument != null) {
                                // viewDocument is null for a transaction started by the first
                                // constructor, so nothing is unregistered then.
                                application.getViewManager().unregisterViewForDocument(view,viewDocument);
                            }
                            return;
                        } else if (e.getActionCommand().equals("ExpandView")) {
                            // Setting the flag makes installHeader draw the extended layout now
                            // and on every later redraw of this instance.
                            forceExtendedTransaction = true;
                            installHeader(true);
                        } else if (e.getActionCommand().equals("ExchangeRates")) {
                            CollectionDocument rates = transaction.getRequiredExchangeRates();
                            
                            // One rate document opens directly; otherwise the whole collection is
                            // shown.
                            if (rates.getDocumentCount() != 1) {
                                application.showDocument(rates);//CollectionDocument
                            } else {
                                application.showDocument(rates.getDocument(0));//Single Document
                            }
                        }
            }
        });
        
        
        // Components are installed first and shown together by this single redisplay.
        view.redisplay();
    }
    
    
    
}
