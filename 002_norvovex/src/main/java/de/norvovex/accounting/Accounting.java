/*
 * Shows a dialog for entering one accounting transaction and books it through an AccountingSystem.
 * showTransactionDialog builds an in-memory document with date, accounts, currency, amount,
 * purpose and a hidden source document, adds Avis/Commit/Cancel buttons, and stores the calling
 * view in application data. All button and follow-up dialog commands arrive at actionPerformed,
 * which rebuilds the transaction from the dialog document each time. Avis saves it as an AVIS
 * entry. Commit checks it, previews the balance changes and asks for confirmation. The confirming
 * commands then perform and save it, handling account locks with override and retry options.
 * reloadAccount then refreshes the stored calling view, so showTransactionDialog must run before
 * these actions.
 */
package de.norvovex.accounting;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.components.ApplicationComponent;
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
import com.cyteto.v20.gui.BasicView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.view.BorderView;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class Accounting extends BasicView implements ExtendedActionListener, ApplicationComponent {


	protected Application application;
	protected AccountingSystem accountingSystem;

	/**
	 * Construct
	 */
	public Accounting(Application application ) {

		super( application );

		this.application = application;
		// One AccountingSystem per Accounting, shared by every dialog and action this object
		// handles.
		accountingSystem = new AccountingSystem( application );
	}



	/**
	 * Show transaction dialog
	 *
	 * @param date       date
	 * @param source     source account
	 * @param target     target account
	 * @param amount     amount in source currency
	 * @param purpose    purpose
	 * @param callingView calling view
	 */
	public void showTransactionDialog( DateTime date, Document source, Document target,
									   Value amount, String purpose, View callingView ) {

		showTransactionDialog( date, source, target, amount, purpose, callingView, null );
	}




	/**
	 * Show transaction dialog
	 *
	 * @param date        date
	 * @param source      source account
	 * @param target      target account
	 * @param amount      amount in source currency
	 * @param purpose     purpose
	 * @param callingView calling view
	 * @param sourceDocument source document
	 */
	public void showTransactionDialog( DateTime date, Document source, Document target,
									   Value amount, String purpose, View callingView, Document sourceDocument ) {

		// Projectile is used only to read the default currency from its config.
		Projectile projectile = application.getComponentOfType( Projectile.class );

		// This view serves only as a factory for the button components; the dialog actually shown
		// is dialogView.
		View view = createView();

		Document dialogData = new DocumentImpl( application );

		try {

			// Each field is first added with its type and then filled. If any addValue throws
			// DuplicateValueException, the remaining fields are skipped, but the dialog is still
			// shown.
			dialogData.addValue( "Date", new Value( ( byte ) 5 ), false );
			// With no date given, the dialog starts with the current date-time.
			if ( date == null ) {

				dialogData.setValue( "Date", new Value( new DateTime().getDateTimeString() ) );
			} else {

				dialogData.setValue( "Date", new Value( date.getDateTimeString() ) );
			}

			dialogData.addValue( "SourceAccount", new Value( Value.TYPE_DOCUMENT_LINK ), false );
			// Sets the "Accounts" query as the Query property of the link field; the target
			// account field below gets the same.
			dialogData.setProperty( "SourceAccount", "Query", new Value( "Accounts" ) );
			if ( source != null ) {

				dialogData.setValue( "SourceAccount", new DocumentLink( source ) );
			}

			dialogData.addValue( "TargetAccount", new Value( Value.TYPE_DOCUMENT_LINK ), false );
			dialogData.setProperty( "TargetAccount", "Query", new Value( "Accounts" ) );
			if ( target != null ) {

				dialogData.setValue( "TargetAccount", new DocumentLink( target ) );
			}

			dialogData.addValue( "Currency", new Value( Value.TYPE_DOCUMENT_LINK ), false );
			dialogData.setProperty( "Currency", "Query", new Value( "Currencies" ) );
			// Currency is preset only when a config exists and it names a currency; otherwise the
			// field stays empty.
			ConfigDocument config = projectile.getConfig();
			if ( config != null ) {

				DocumentLink link = config.getCurrency();
				if ( link != null ) {

					dialogData.setValue( "Currency", link );
				}
			}

			dialogData.addValue( "Amount", new Value( Value.TYPE_DOUBLE ), false );
			dialogData.setProperty( "Amount", "SubType", new Value( "MONEY" ) );
			// A null or null-valued amount leaves the Amount field empty.
			if ( amount != null && !amount.isNull() ) {

				dialogData.setValue( "Amount", amount.doubleValue() );
			}

			dialogData.addValue( "Purpose", new Value( Value.TYPE_STRING ), false );
			if ( purpose != null ) {
				dialogData.setValue( "Purpose", purpose );
			}

			dialogData.addValue( "SourceDocument", new Value( Value.TYPE_DOCUMENT_LINK ), false );
			// The source document is hidden, but it is still carried in the dialog document to
			// actionPerformed.
			dialogData.setProperty( "SourceDocument", "Visible", new Value( "0" ) );
			if ( sourceDocument != null ) {

				dialogData.setValue( "SourceDocument", new DocumentLink( sourceDocument ) );
			}
		} catch ( DuplicateValueException e ) {
		}

		BorderView dialogView = new BorderView( application );
		dialogView.setDocument( dialogData );
		dialogView.install( ( byte ) 0, false, false );

		// Buttons
		ViewComponent component;

		// Buttons sit in row 9 at columns 0, 2 and 3. Each "actionEvent:" string carries the
		// command actionPerformed tests for.
		component = view.createViewComponent( ( byte ) 2, "Avis", 0, 9, 1, 1 );
		((LabelComponent)component).setCaption( "Avis" );
		((ButtonComponent)component).setOnAction( "actionEvent:Avis" );
		dialogView.install( component );

		component = view.createViewComponent( ( byte ) 2, "Commit", 2, 9, 1, 1 );
		((LabelComponent)component).setCaption( "Commit" );
		((ButtonComponent)component).setOnAction( "actionEvent:Commit" );
		dialogView.install( component );

		component = view.createViewComponent( ( byte ) 2, "Cancel", 3, 9, 1, 1 );
		((LabelComponent)component).setCaption( "Cancel" );
		((ButtonComponent)component).setOnAction( "actionEvent:Cancel" );
		dialogView.install( component );
		// This object also receives the commands from the confirmation and lock dialogs opened
		// later on the same view.
		dialogView.setActionListener( this );

		application.showView( dialogView );

		// reloadAccount reads this view after Avis and commit. A second dialog opened before those
		// actions replaces it.
		application.putData( "AccountingSystemView", callingView );
	}








	//////////////////////////////////////////////////////////////////////////////
	//
	//    actionPerformed
	//

	@Override
	public void actionPerformed( ActionEvent e ) throws Exception {

		View view = ( View ) e.getSource();
		Document dialogData = view.getDocument();
		// The transaction is rebuilt from the dialog document on every event, so follow-up
		// commands such as CommitYes use the values still in the dialog.
		AccountingSystem.TransactionStruct transaction = new AccountingSystem.TransactionStruct();

		transaction.date = dialogData.dateTimeValue( "Date" );
		transaction.sourceAccount = dialogData.getValue( "SourceAccount" );
		// Non-empty link values are rewrapped as a new Value from their DocumentLink; null or
		// empty values are kept as they are.
		if ( transaction.sourceAccount != null && !transaction.sourceAccount.isNull() ) {
			DocumentLink link = transaction.sourceAccount.documentLinkValue();
			transaction.sourceAccount = new Value( link );
		}
		transaction.targetAccount = dialogData.getValue( "TargetAccount" );
		if ( transaction.targetAccount != null && !transaction.targetAccount.isNull() ) {
			DocumentLink link = transaction.targetAccount.documentLinkValue();
			transaction.targetAccount = new Value( link );
		}
		transaction.currency = dialogData.getValue( "Currency" );
		transaction.amount = dialogData.doubleValue( "Amount" );
		transaction.purpose = dialogData.stringValue( "Purpose" );
		transaction.sourceDocument = dialogData.getValue( "SourceDocument" );

		// Avis checks and saves the transaction without performing it. The dialog closes only on
		// success, but the calling view is reloaded either way.
		if ( e.getActionCommand().equals( "Avis" ) ) {

			try {
				transaction.state = "AVIS";
				accountingSystem.checkTransaction( transaction );
				accountingSystem.save( transaction );
				dialogData.dispose();
			} catch ( AccountingException ex ) {
				view.showDialog( new ViewDialog( ( byte ) 2,
						accountingSystem.messageBox( ex ), null ) );
			}
			reloadAccount( application );
		} else if ( e.getActionCommand().equals( "Commit" ) ) {

			try {
				// Commit checks the transaction and calls perform with true but saves nothing. It
				// then shows the old and new balances left on the transaction and asks for
				// confirmation, whose yes option sends CommitYes.
				transaction.state = "VALID";
				accountingSystem.checkTransaction( transaction );
				accountingSystem.perform( transaction, true );
				String sourceCurrency = accountingSystem.getPrintConstant( transaction.sourceCurrency );
				String targetCurrency = accountingSystem.getPrintConstant( transaction.targetCurrency );
				String[] options = new String[2];
				options[0] = "actionEvent:CommitYes";
				options[1] = "";
				String info = "";
				info += application.getCaption( "Really commit following transaction   " );
				info += application.getCaption( "Transaction amount" ) + ": ";
				info += toString( transaction.amount, 2 ) + " " + sourceCurrency + ",   ";
				// The source and target lines appear only when toString() of the account value is
				// not null.
				if ( transaction.sourceAccount.toString() != null ) {
					info += application.getCaption( "Source account" ) + ": ";
					info += toString( transaction.oldAmountSource, 2 ) + " " + sourceCurrency + "  =>  " + toString( transaction.newAmountSource, 2 ) + " " + sourceCurrency + ";  ";
				}
				if ( transaction.targetAccount.toString() != null ) {
					info += application.getCaption( "Target account" ) + ": ";
					info += toString( transaction.oldAmountTarget, 2 ) + " " + targetCurrency + "  =>  " + toString( transaction.newAmountTarget, 2 ) + " " + targetCurrency + ";  ";
				}
				view.showDialog( new ViewDialog( ( byte ) 4,
						info, null, options, ViewDialog.yesNoCaptions( application ) ) );

			} catch ( AccountingException ex ) {
				view.showDialog( new ViewDialog( ( byte ) 2,
						accountingSystem.messageBox( ex ), null ) );
			}
		} else if ( e.getActionCommand().equals( "CommitYes" ) ||
				e.getActionCommand().equals( "TryAgain" ) ||
				e.getActionCommand().equals( "OverrideLockYes" ) ) {

			// CommitYes, TryAgain and OverrideLockYes all run the same perform-and-save path on
			// the freshly rebuilt transaction.
			transaction.state = "VALID";
			if ( e.getActionCommand().equals( "OverrideLockYes" ) ) {
				// Both account locks are released only after the user confirmed the override in
				// the extra dialog.
				accountingSystem.unlock( transaction.sourceAccount );
				accountingSystem.unlock( transaction.targetAccount );
			}
			try {
				accountingSystem.perform( transaction, false );
				accountingSystem.save( transaction );
				// For a transaction whose source document is a ForeignInvoice, the code looks for
				// VALID Transaction documents with that source, ignoring access control. It takes
				// the Amount of the first one found and writes it as Receipt, with the current
				// date, into the invoice's first foreign payment. For example, Amount 150.0 and
				// payments [P1, P2] set P1's Receipt to 150.0.
				if ( transaction.sourceDocument != null && !transaction.sourceDocument.isNull() && transaction.sourceDocument.documentLinkValue().getDocumentType().equals( "ForeignInvoice" ) ) {
					Query q1 = new Query();
					q1.setAccessControl( false );
					q1.setDocumentType( "Transaction" );
					q1.addQueryExpression( new QueryExpression( "Source", ( byte ) 0, transaction.sourceDocument ) );
					q1.addQueryExpression( new QueryExpression( "State", ( byte ) 0, new Value( "VALID" ) ) );
					CollectionDocument cd = application.performQuery( q1 );
					Document transactionDoc = null;
					double transactionAmount = 0.0d;
					// If no matching transaction is found, nothing is written to the payment.
					if ( cd.getDocumentCount() != 0 ) {
						transactionDoc = cd.getDocument( 0 );
						if ( transactionDoc != null && transactionDoc.getValue( "Amount" ) != null && !transactionDoc.getValue( "Amount" ).isNull() ) {
							transactionAmount = transactionDoc.doubleValue( "Amount" );
						}

						DocumentLink forLink = transaction.sourceDocument.documentLinkValue();
						Document foreignInvoice = null;

						try {
							// Load errors are passed to the application's handler and leave
							// foreignInvoice null, so the payment update is skipped.
							foreignInvoice = application.getDocument( forLink );
						} catch ( DatastoreException ex ) {
							application.handleException( ex );
						} catch ( AccessException ex ) {
							application.handleException( ex );
						}

						ValueList foreignPayments = foreignInvoice == null ? null : foreignInvoice.collectionValue( "ForeignPayments" );

						// Nothing is written when the amount is zero or negative or the invoice
						// cannot be loaded or has no foreign payments.
						if ( transactionAmount > 0 && foreignPayments != null && foreignPayments.size() > 0 ) {
							Value forPaymentKey = new Value( foreignPayments.get( 0 ).documentLinkValue() );
							DocumentLink link = forPaymentKey.documentLinkValue();
							Document forPaymentDoc = null;

							try {
								forPaymentDoc = application.getDocument( link );
								forPaymentDoc.setValue( "Receipt", new Value( transactionAmount ) );
								forPaymentDoc.setValue( "Date", new Value( new DateTime() ) );
								forPaymentDoc.save( true );
							} catch ( DatastoreException ex ) {
								application.handleException( ex );
							} catch ( AccessException ex ) {
								application.handleException( ex );
							}


						}
					}
				}
				// The dialog closes only when perform and save both succeed.
				dialogData.dispose();
			} catch ( AccountingException ex ) {
				// For a lock error, the lock holders of both accounts are joined with ", " (for
				// example "A, B", or just "B" when only the target is locked). The user is then
				// offered override, try again or cancel.
				if ( ex.getType() == AccountingException.ACCOUNT_LOCKED ) {
					String lockedBy = "";
					String lockedBy1 = accountingSystem.isLockedBy( transaction.sourceAccount );
					String lockedBy2 = accountingSystem.isLockedBy( transaction.targetAccount );
					String sep = "";
					if ( lockedBy1 != null ) {
						lockedBy += sep + lockedBy1;
						sep = ", ";
					}
					if ( lockedBy2 != null ) {
						lockedBy += sep + lockedBy2;
					}

					String[] options = new String[3];
					options[0] = "actionEvent:OverrideLock";
					options[1] = "actionEvent:TryAgain";
					options[2] = "actionEvent:CancelLoop";
					String[] captions = new String[3];
					captions[0] = application.getCaption( "Override lock" );
					captions[1] = application.getCaption( "Try again" );
					captions[2] = application.getCaption( "Cancel" );
					String info = "";
					info += application.getCaption( "Account locked by" ) + ": " + lockedBy + "; ";
					info += application.getCaption( "How to continue " ) + ": ";
					view.showDialog( new ViewDialog( ( byte ) 4, info, null, options, captions ) );
				} else {
					// Other errors are shown in a message box.
					view.showDialog( new ViewDialog( ( byte ) 2,
							accountingSystem.messageBox( ex ), null ) );
				}
			}
			// The calling view is reloaded whether the booking succeeded or failed.
			reloadAccount( application );
		} else if ( e.getActionCommand().equals( "OverrideLock" ) ) {
			// Overriding a lock needs a second confirmation; only its yes option sends
			// OverrideLockYes.
			String[] options = new String[2];
			options[0] = "actionEvent:OverrideLockYes";
			options[1] = "";
			String info = "";
			info += application.getCaption( "Overriding the lock of an account may be dangerous, proceed anyway" );
			view.showDialog( new ViewDialog( ( byte ) 4,
					info, null, options, ViewDialog.yesNoCaptions( application ) ) );
		} else if ( e.getActionCommand().equals( "Cancel" ) ) {

			// Cancel closes the dialog without reloading the calling view.
			dialogData.dispose();
		}

	}








	//////////////////////////////////////////////////////////////////////////////
	//
	//    createView
	//

	/**
	 * Create a new view.
	 */
	public View createView() {

		return application.getViewManager().createView();
	}










	//////////////////////////////////////////////////////////////////////////////
	//
	//    reloadAccount
	//

	/**
	 * Reload the document of the calling view and redisplay it.
	 *
	 */
	public void reloadAccount( Application application ) {

		// Reads the view stored by the last showTransactionDialog call.
		View oldView = ( View ) application.getData( "AccountingSystemView" );
		Document oldDocument = oldView.getDocument();

		try {
			// The document is reloaded before redisplay so the view shows the new balances; on a
			// datastore error, an error dialog is shown on the calling view instead.
			oldDocument.reload();
			oldView.redisplay();
		} catch ( DatastoreException e ) {
			application.handleException( e );
			oldView.showDialog( new ViewDialog( ( byte ) 2,
					application.getCaption( "Error", "DatastoreException" ), "" ) );
		}
	}

	/**
	 * Convert double value with desired precision to string.
	 *
	 * @param dbl       value
	 * @param precision precision
	 */
	protected String toString( double dbl, int precision ) {
		// The commit confirmation uses precision 2 for every amount it prints.
		return StringUtils.printPrecision( dbl, precision );
	}
}
