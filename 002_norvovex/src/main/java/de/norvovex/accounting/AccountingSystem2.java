/*
 * Keeps transactions and account balances consistent in the datastore through static save and
 * delete entry points that share the class lock. save validates the transaction, sets its ID and
 * removes previously stored header and position records. It then writes the new state, and for
 * "Performed" also each account's new amount, rolling amounts and state back if a write fails.
 * delete removes the stored records and, for a performed transaction, recalculates every account
 * it touched. Both paths end in updateAccounts, which rebuilds the AmountBefore/AmountAfter chain
 * of an account's performed positions from a date and transaction onward and stores the final
 * balance on the account.
 */
package de.norvovex.accounting;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.autonumber.AutoNumberException;
import com.cyteto.v20.util.autonumber.NumberExceededException;
import com.cyteto.v20.util.exception.ExceptionFormatter;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AccountingSystem2 implements Serializable {

  private static final long serialVersionUID = 1L;


  /**
   * Stores one shared instance under the server data key "AccountingSystem" only if none is there
   * yet, so repeated calls keep the first instance.
   */
  public static void setAccountingSystem( Application application ) {
    
    Server server = Server.getServer();

    AccountingSystem2 as = (AccountingSystem2)server.getData( "AccountingSystem" );
	
	if ( as == null ) {
	  server.putData( "AccountingSystem", new AccountingSystem2() );
	}
    
  }
  
  /**
   *  The system is a sington.
   *
   */
  private AccountingSystem2() {}


  
  /**
   * Requires a saved, not yet deleted transaction, else an ApplicationException. Being static
   * synchronized, it holds the same class lock as save, so a delete and a save never run at the
   * same time.
   */
  public static synchronized void delete( Transaction transaction ) 
    throws DatastoreException, ApplicationException, AccessException {

    if  ( !transaction.isSaved() ) {
      throw new ApplicationException( new LocalizedString( "AccountingSystem", "Transaction was not saved" )   );
    }
    if  ( transaction.isDeleted() ) {
      throw new ApplicationException( new LocalizedString( "AccountingException", "Transaction already deleted" ) );
    }
    
    // Read before the records are removed and the transaction is marked deleted; balances are
    // rebuilt only for a performed transaction, because only performed positions enter the running
    // balance.
    boolean updateAccounts = transaction.isPerformed();
    Hashtable accounts = delete( transaction.getApplication(), transaction.getHeader().stringValue( "TransactionHeader" ) );
    transaction.setDeleted();
    if ( updateAccounts ) {
      // Each distinct account from the deleted positions is recalculated from this transaction's
      // date and ID, so later positions close the gap its positions leave.
      Enumeration names = accounts.keys();
      DateTime date = transaction.getHeaderField( "Date" ).dateTimeValue();
      String id = transaction.getHeaderField( "TransactionHeader" ).stringValue();
      while ( names.hasMoreElements() ) {
        updateAccounts( transaction.getApplication(), date, id, (DocumentLink)names.nextElement() );
      }
    }    
    
  }
  
  
  /**
   *  Delete the transaction position information from the database.
   */
  private static Hashtable delete( Application application, String transactionName ) 
    throws DatastoreException, ApplicationException, AccessException {
    
    Query q = new Query();
    q.setAccessControl( false );
    q.setDocumentType( "TransactionHeader" );
    q.addQueryExpression( new QueryExpression( "TransactionHeader", (byte) 0, new Value( transactionName ) ) );
    
    CollectionDocument allHeaders = application.performQuery( q );
    
    for ( int i = 0; i < allHeaders.getDocumentCount(); i++ ) {
      allHeaders.getDocument( i ).delete( false, true, null );
    }
    
    q = new Query();
    q.setAccessControl( false );
    q.setDocumentType( "TransactionPosition" );
    q.addQueryExpression( new QueryExpression( "TransactionHeader", (byte) 0, new Value( transactionName ) ) );
    // Each account link is stored as both key and value; the caller uses only the key set, so an
    // account referenced by several positions is recalculated once per distinct key.
    Hashtable accounts = new Hashtable();
    
    CollectionDocument allPositions = application.performQuery( q );
    for ( int i = 0; i < allPositions.getDocumentCount(); i++ ) {
      Document position = allPositions.getDocument( i );
      // Positions without an Account link are deleted without being recorded, as there is no
      // balance to rebuild for them.
      if ( position.documentLinkValue( "Account" ) != null ) {
		  accounts.put( position.documentLinkValue( "Account" ), position.documentLinkValue( "Account" ) );
      }
      position.delete( false, true, null );
    }
    return accounts;
  }
  

  
 /**
  *  Saves the transaction. 
  */
 public static synchronized void save( Transaction transaction, String newState ) 
   throws AccountingException {
   
   Application application = transaction.getApplication();
     
   if  ( transaction.isDeleted() ) {
     throw new AccountingException( AccountingException.SYSTEM_ERROR, application.getCaption( "Error", "cannot save deleted Transaction" ) );
   }
   // Once performed, a transaction is rejected here whatever newState is requested.
   if  ( transaction.isPerformed() ) {
     throw new AccountingException( AccountingException.DISALLOWED_PERFORM_TRANSACTION_TWICE, application.getCaption( "Error", "Transaction was already avised or performed" ) );
   }
   
   Document header = transaction.getHeader();
   boolean valid = transaction.isValid();
   
   // An invalid transaction may only be stored as "No Transaction"; any other state needs
   // isValid() to be true.
   if ( !valid && !newState.equals( "No Transaction" ) ) {
	 throw new AccountingException( AccountingException.STATE_INVALID, application.getCaption( "Error", "Cannot save invalid transaction" ) );
   }
   // Filled only for "Performed"; every later read of accounts is behind a "Performed" check, so
   // the null is never used.
   Vector accounts = null;
   
   boolean success = true;
   
   // setAmounts runs first, then getAccounts supplies TransactionAccount entries whose new amounts
   // are written below and whose old amounts serve the rollback.
   if ( newState.equals( "Performed" ) ) {
     try {
		transaction.setAmounts(); 
	 }
	 catch ( Exception ex ) {
	   ExceptionFormatter.handle( ex );
	   throw new AccountingException( AccountingException.SYSTEM_ERROR, ex.getMessage() );
	 }
	 try {
	   accounts = transaction.getAccounts();
	 }
	 catch ( Exception ex ) {
	   throw new AccountingException( AccountingException.SYSTEM_ERROR, ex.getMessage() );
	 }
   }
   
   try {
     transaction.setID();
   }
   catch ( NumberExceededException ex ) {
     throw new AccountingException( AccountingException.SYSTEM_ERROR, ex.getMessage() );
   }
   catch ( AutoNumberException ex ) {
     throw new AccountingException( AccountingException.SYSTEM_ERROR, ex.getMessage() );
   }
   catch ( DatastoreException ex ) {
     throw new AccountingException( AccountingException.SYSTEM_ERROR, ex.getMessage() );
   }
	  
   
   try {
     // Any header and positions stored earlier under this TransactionHeader value are removed, so
     // the save below replaces them instead of adding copies.
     delete( application, transaction.getHeaderField( "TransactionHeader" ).stringValue() );
   }
   catch ( DatastoreException ex ) {
	 ExceptionFormatter.handle( ex );
     throw new AccountingException( AccountingException.SYSTEM_ERROR, application.getCaption( "Error", "error deleting old transactionpositions " ) );
   }
   catch ( AccessException ex ) {
     ExceptionFormatter.handle( ex );
	 throw new AccountingException( AccountingException.SYSTEM_ERROR, application.getCaption( "Error", "error deleting old transactionpositions " ) );
   }
   catch ( ApplicationException ex ) {
     ExceptionFormatter.handle( ex.getOriginalException() );
	 throw new AccountingException( AccountingException.SYSTEM_ERROR, application.getCaption( "Error", "error deleting old transactionpositions " ) );
   }
	  
   
   try {
	 // State is set on the header and every position before anything is saved; then account
	 // amounts, the header and each position are saved in that order, so a failure part-way leaves
	 // earlier saves in place for the rollback to undo.
	 header.setValue( "State", newState );
     
     CollectionDocument positions = transaction.getPositions();
     for ( int i = 0; i < positions.getDocumentCount(); i ++ ) {
       positions.getDocument( i ).setValue( "State", newState );
     }
     
	 if ( newState.equals( "Performed" ) ) {
		 
       for ( int i = 0; i < accounts.size(); i++ )  {
         TransactionAccount account = (TransactionAccount)accounts.get( i );
         Document document = account.getDocument();
         document.setValue( "Amount", account.getNewAmount() );
         document.save( true );
       }
       
	 }
	 header.setState( (byte) 0 );
	 header.save( true );
	 
     for ( int i = 0; i < positions.getDocumentCount(); i++ ) {
       positions.getDocument( i ).setState( (byte) 0 );
       positions.getDocument( i ).save( true );
     }
	 
   }
   catch ( Exception ex ) {
     success = false;
	 ExceptionFormatter.handle( ex );
	 if ( !newState.equals( "Performed" ) ) {
	   throw new AccountingException( AccountingException.SYSTEM_ERROR, ex.getMessage() );
	 }
   }
   
   // The rollback restores old account amounts and marks header and positions "No Transaction"; a
   // failure outside "Performed" is reported and thrown from the catch above.
   if  ( !success && newState.equals( "Performed" ) ) {
     // roll back the account amounts and the transaction state
     try {
       // Every account in the list gets its old amount back, including ones the failed attempt had
       // not reached, which just receive their old value again.
       for ( int i = 0; i < accounts.size(); i++ )  {
         TransactionAccount account = (TransactionAccount)accounts.get( i );
         Document document = account.getDocument();
         document.setValue( "Amount", account.getOldAmount() );
         document.save( true );
       }
       
	    header.setValue( "State", "No Transaction" );

		 CollectionDocument positions = transaction.getPositions();			 
		 for ( int i = 0; i < positions.getDocumentCount(); i++ ) {
		   positions.getDocument( i ).setValue( "State", "No Transaction" );
		 }
         header.save( true );
         for ( int i = 0; i < positions.getDocumentCount(); i++ ) {
           positions.getDocument( i ).save( true );
         }	
	 
     }
     catch ( Exception ex ) {
	   ExceptionFormatter.handle( ex );
       throw new AccountingException( AccountingException.ROLLBACK_FAILED, ex.toString() );
     }
	 // Reached only after a successful rollback; a failed perform still ends in an exception, so
	 // it never returns normally.
	 throw new AccountingException( AccountingException.TRANSACTION_FAILED_ROLLBACK_OK );
   }
   
   // After a successful perform, each touched account is recalculated from this transaction's date
   // and ID; a failing account is logged and the loop goes on, then one ACCOUNT_UPDATE_FAILED is
   // thrown while the saved transaction stays in place.
   if ( newState.equals( "Performed" ) ) {
     DateTime date = transaction.getHeader().dateTimeValue( "Date" );
     String id = transaction.getHeader().stringValue( "TransactionHeader" );
     boolean allUpdatesOK = true;
     for ( int i = 0; i < accounts.size(); i++ ) {
       try {
         updateAccounts( application, date, id, new DocumentLink( ((TransactionAccount)accounts.elementAt( i )).getDocument() ) );
       }
       catch ( DatastoreException ex ) {
         ExceptionFormatter.handle( ex );
         allUpdatesOK = false;
       }
       catch ( ApplicationException ex ) {
	 	   ExceptionFormatter.handle( ex );
	 	   allUpdatesOK = false;             
       }
     }
     if  ( !allUpdatesOK ) {
       throw new AccountingException( AccountingException.ACCOUNT_UPDATE_FAILED );
     }
   }
 }
 
 
 /**
  *  Updates all transactionpositions if the date and the accountlinks are valid
  *  after iterating over all transactionpositions it sets the current amount of the account
  */
 public static void updateAccounts( Application application, DateTime date, String transactionID, DocumentLink account ) 
   throws DatastoreException, ApplicationException {
     
   // A null account stands for every Account document: each is recalculated by a recursive call
   // with the same date and ID, and nothing else is done.
   if ( account == null ) {
		  
	 Query q = new Query();
	 q.setAccessControl( false );
	 q.setDocumentType( "Account" );
	 CollectionDocument accounts = application.performQuery( q );
	 
	 for ( int i = 0; i < accounts.getDocumentCount(); i++ ) {
	   updateAccounts( application, date, transactionID, accounts.getDocumentLink( i ) );
	 }
	 return;
	 
   }
        
   // Both queries below use this order, so the last row of the earlier set comes right before the
   // first row to recalculate; TransactionHeader and TransactionPosition order positions that
   // share a date.
   Sorting s = new Sorting( application );
   s.sort( "Date", true );
   s.sort( "TransactionHeader", true );
   s.sort( "TransactionPosition", true );
   
   // positions to recalculate: from the given date and transaction on
   Query q = new Query();
   q.setAccessControl( false );
   q.setDocumentType( "TransactionPosition" );
   q.setSorting( s );
   q.addQueryExpression( new QueryExpression( "Account", (byte) 0, new Value( account ) ) );
   // Only "Performed" positions count, so positions of unperformed transactions are neither
   // recalculated nor used for the opening amount.
   q.addQueryExpression( new QueryExpression( "State", (byte) 0, new Value( "Performed" ) ) );
	// With a null date no range is added and every performed position of the account is
	// recalculated; with a date but no transaction ID, only a Date condition bounds the range.
	if ( date != null ) {
   if ( transactionID != null ) {
	 QueryExpression q1 = new QueryExpression( "Date", (byte) 4, new Value( date ) );
	 QueryExpression q2 = new QueryExpression( "Date", (byte) 0, new Value( date ) );
	 QueryExpression q3 = new QueryExpression( "TransactionHeader", (byte) 5, new Value( transactionID ) );
	 QueryExpression q23 = new QueryExpression( true, q2, q3 );
	 QueryExpression q123 = new QueryExpression( false, q1, q23 );
	
	 q.addQueryExpression( q123 );
   }
   else {
	 q.addQueryExpression( new QueryExpression( "Date", (byte) 5, new Value( date ) ) );
   }
	  }
   
   CollectionDocument allUpdates = application.performQuery( q );
   
   double amount = 0.0;
   
   
   // positions before the given date and transaction give the starting amount
   q = new Query();
   q.setAccessControl( false );
   q.setDocumentType( "TransactionPosition" );
   q.setSorting( s );
   q.addQueryExpression( new QueryExpression( "Account", (byte) 0, new Value( account ) ) );
   q.addQueryExpression( new QueryExpression( "State", (byte) 0, new Value( "Performed" ) ) );
	// The opening amount is fetched only when a date is given; with a null date amount stays 0.0,
	// matching a recalculation of the whole history.
	if ( date != null ) {
   if ( transactionID != null ) {
	 QueryExpression q1 = new QueryExpression( "Date", (byte) 2, new Value( date ) );
	 QueryExpression q2 = new QueryExpression( "Date", (byte) 0, new Value( date ) );
	 QueryExpression q3 = new QueryExpression( "TransactionHeader", (byte) 2, new Value( transactionID ) );
	 QueryExpression q23 = new QueryExpression( true, q2, q3 );
	 QueryExpression q123 = new QueryExpression( false, q1, q23 );
	
	 q.addQueryExpression( q123 );
   }
   else {
	 q.addQueryExpression( new QueryExpression( "Date", (byte) 2, new Value( date ) ) );
   }
   
   CollectionDocument allBefore = application.performQuery( q );
   int documents = allBefore.getDocumentCount();
   if ( documents != 0 ) {
	 // The last row in sort order carries the balance after all earlier positions; its AmountAfter
	 // field is taken as the opening amount.
	 Document document = allBefore.getDocument( documents - 1 );
	 amount = document.doubleValue( "AmountAfter" );
   }
	  }
   
   // Running balance, e.g. opening 100.0 and AccountAmount 20.0 then -5.0: the first position goes
   // 100.0 to 120.0, the second 120.0 to 115.0, and 115.0 becomes the account's Amount.
   for ( int i = 0; i < allUpdates.getDocumentCount(); i++ ) {
	   
	 Document position = allUpdates.getDocument( i );
	 
	 position.setValue( "AmountBefore", amount );
	 amount = amount + position.doubleValue( "AccountAmount" );
	 position.setValue( "AmountAfter", amount );
	 
	 position.save( true );
	   
   }
	
	// If no position falls in the range, the opening amount is what gets stored; reload fetches
	// the stored account before Amount is overwritten and saved.
	account.setAccessControl( false );
	try {
		Document accountDoc = application.getDocument( account );
		accountDoc.reload();
		accountDoc.setValue( "Amount", amount );
		accountDoc.save( true );
	}
	catch ( AccessException ex ) { }

}
  

}
