package de.norvovex.accounting;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import de.norvovex.money.Currency;
import de.norvovex.projectile.Projectile;

import java.util.HashMap;
import java.util.Map;

/**
 * Books single transactions of the accounting dialog (Accounting): an amount in a currency moved
 * from a source account to a target account (documents of type Account, balance Amount in their
 * Currency). An avis is only stored; a valid transaction changes both balances and is stored as a
 * Transaction document. While a transaction is booked its accounts are locked for the user.
 */
public class AccountingSystem {

	/**
	 * One transaction as entered: the values of the dialog and, after perform, the currencies
	 * and the balances of both accounts before and after it.
	 */
	public static class TransactionStruct {
		public DateTime date;
		public Value sourceAccount;
		public Value targetAccount;
		public Value currency;
		public double amount;
		public String purpose;
		public Value sourceDocument;
		public String state;
		public Value sourceCurrency;
		public Value targetCurrency;
		public double oldAmountSource;
		public double newAmountSource;
		public double oldAmountTarget;
		public double newAmountTarget;
	}

	/** The user each locked account is locked by, for all sessions. */
	private static final Map<DocumentLink, String> LOCKS = new HashMap<DocumentLink, String>();

	protected Application application;

	public AccountingSystem( Application application ) {
		this.application = application;
	}

	/**
	 * Checks the entered transaction: a date, at least one account and two different ones, a
	 * currency, an amount above 0, the state AVIS or VALID and, for an avis, a date not before
	 * today.
	 */
	public void checkTransaction( TransactionStruct transaction ) throws AccountingException {
		if ( transaction.date == null ) {
			throw new AccountingException( AccountingException.DATE_INVALID, "Date missing" );
		}
		boolean noSource = isEmpty( transaction.sourceAccount );
		boolean noTarget = isEmpty( transaction.targetAccount );
		if ( noSource && noTarget ) {
			throw new AccountingException( AccountingException.ACCOUNTS_INVALID, "No account given" );
		}
		if ( !noSource && !noTarget
				&& transaction.sourceAccount.documentLinkValue().equals( transaction.targetAccount.documentLinkValue() ) ) {
			throw new AccountingException( AccountingException.SAME_ACCOUNT, "Source and target account are the same" );
		}
		if ( isEmpty( transaction.currency ) ) {
			throw new AccountingException( AccountingException.CURRENCY_INVALID, "Currency missing" );
		}
		if ( transaction.amount <= 0 ) {
			throw new AccountingException( AccountingException.AMOUNT_INVALID, "Amount must be above 0" );
		}
		if ( !"AVIS".equals( transaction.state ) && !"VALID".equals( transaction.state ) ) {
			throw new AccountingException( AccountingException.STATE_INVALID, "State " + transaction.state );
		}
		if ( "AVIS".equals( transaction.state ) ) {
			DateTime today = new DateTime().dateOnly();
			if ( transaction.date.compare( today ) < 0 ) {
				throw new AccountingException( AccountingException.AVIS_IN_PAST, "Avis dated in the past" );
			}
		}
	}

	/**
	 * Works out the balances of both accounts before and after the transaction, the amount
	 * converted into each account's currency; unless testOnly, both accounts are locked, their
	 * new balances stored and the locks released. An account locked by another user stops it.
	 */
	public void perform( TransactionStruct transaction, boolean testOnly ) throws AccountingException {
		Document source = account( transaction.sourceAccount );
		Document target = account( transaction.targetAccount );
		String currency = getPrintConstant( transaction.currency );
		transaction.sourceCurrency = source == null ? transaction.currency : source.getValue( "Currency" );
		transaction.targetCurrency = target == null ? transaction.currency : target.getValue( "Currency" );
		if ( source != null ) {
			transaction.oldAmountSource = source.doubleValue( "Amount" );
			transaction.newAmountSource = transaction.oldAmountSource
					- convert( transaction.amount, currency, getPrintConstant( transaction.sourceCurrency ), transaction.date );
		}
		if ( target != null ) {
			transaction.oldAmountTarget = target.doubleValue( "Amount" );
			transaction.newAmountTarget = transaction.oldAmountTarget
					+ convert( transaction.amount, currency, getPrintConstant( transaction.targetCurrency ), transaction.date );
		}
		if ( testOnly ) {
			return;
		}
		lock( transaction.sourceAccount );
		try {
			lock( transaction.targetAccount );
			try {
				// the balances once more as stored now, with both accounts locked
				perform( transaction, true );
				source = account( transaction.sourceAccount );
				target = account( transaction.targetAccount );
				if ( source != null ) {
					source.setValue( "Amount", new Value( transaction.newAmountSource ) );
					source.save( true );
				}
				if ( target != null ) {
					target.setValue( "Amount", new Value( transaction.newAmountTarget ) );
					target.save( true );
				}
			} catch ( Exception ex ) {
				application.log( ex );
				throw new AccountingException( AccountingException.ACCOUNT_UPDATE_FAILED, ex.getMessage() );
			} finally {
				unlock( transaction.targetAccount );
			}
		} finally {
			unlock( transaction.sourceAccount );
		}
	}

	/**
	 * Stores the transaction as a Transaction document (Date, SourceAccount, TargetAccount,
	 * Currency, Amount, Purpose, Source, State).
	 */
	public void save( TransactionStruct transaction ) throws AccountingException {
		try {
			Document document = application.create( "Transaction" );
			document.setValue( "Date", new Value( transaction.date ) );
			document.setValue( "SourceAccount", transaction.sourceAccount );
			document.setValue( "TargetAccount", transaction.targetAccount );
			document.setValue( "Currency", transaction.currency );
			document.setValue( "Amount", new Value( transaction.amount ) );
			document.setValue( "Purpose", new Value( transaction.purpose ) );
			document.setValue( "Source", transaction.sourceDocument );
			document.setValue( "State", new Value( transaction.state ) );
			document.save( true );
		} catch ( Exception ex ) {
			application.log( ex );
			throw new AccountingException( AccountingException.SYSTEM_ERROR, ex.getMessage() );
		}
	}

	/** The text to show for the failure: its kind and, if any, its message. */
	public String messageBox( AccountingException ex ) {
		String text = application.getCaption( "AccountingException", "Error " + ex.getType() );
		return ex.getMessage() == null ? text : text + ": " + ex.getMessage();
	}

	/** The print constant of the currency (e.g. EUR); "" without a currency. */
	public String getPrintConstant( Value currency ) {
		Document document = account( currency );
		return document == null ? "" : new Currency( document ).getPrintConstant();
	}

	/** The user the account is locked by; null when it is not locked. */
	public String isLockedBy( Value account ) {
		if ( isEmpty( account ) ) {
			return null;
		}
		synchronized ( LOCKS ) {
			return LOCKS.get( account.documentLinkValue() );
		}
	}

	/** Releases the lock of the account, whoever holds it. */
	public void unlock( Value account ) {
		if ( isEmpty( account ) ) {
			return;
		}
		synchronized ( LOCKS ) {
			LOCKS.remove( account.documentLinkValue() );
		}
	}

	private void lock( Value account ) throws AccountingException {
		if ( isEmpty( account ) ) {
			return;
		}
		String user = application.getUser() == null ? "" : application.getUser().getName();
		synchronized ( LOCKS ) {
			String holder = LOCKS.get( account.documentLinkValue() );
			if ( holder != null ) {
				throw new AccountingException( AccountingException.ACCOUNT_LOCKED, "Account locked by " + holder );
			}
			LOCKS.put( account.documentLinkValue(), user );
		}
	}

	private double convert( double amount, String from, String to, DateTime date ) throws AccountingException {
		if ( from.equals( to ) || to.isEmpty() ) {
			return amount;
		}
		Projectile projectile = application.getComponentOfType( Projectile.class );
		try {
			return projectile.getMoneyExchange().convert( amount, from, to, date );
		} catch ( NoExchangeRateException ex ) {
			throw new AccountingException( AccountingException.NO_EXCHANGE_RATE, from + " -> " + to );
		}
	}

	private Document account( Value link ) {
		if ( isEmpty( link ) ) {
			return null;
		}
		DocumentLink documentLink = link.documentLinkValue();
		documentLink.setAccessControl( false );
		try {
			return application.getDocument( documentLink );
		} catch ( Exception ex ) {
			application.log( ex );
			return null;
		}
	}

	private static boolean isEmpty( Value value ) {
		return value == null || value.isNull();
	}

}
