/*
 * Pairs an account document with its amount before and after a transaction; save writes the new
 * amount when performing and the old one when rolling back.
 */
package de.norvovex.accounting;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

public class TransactionAccount {
  protected Document account;
  protected Value before;
  protected Value after;
  protected TransactionAccount( Document account, Value before, Value after ) {
    this.account = account;
    this.before = new Value( before );
    this.after = new Value( after );
  }
  public Document getDocument() {
    return account;
  }
  
  public Value getNewAmount() {
    return after;
  }

  public Value getOldAmount() {
    return before;
  }  

}
