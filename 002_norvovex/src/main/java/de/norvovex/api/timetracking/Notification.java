/*
 * Holds one transaction's feedback; the transaction id is fixed by the constructor, while status
 * and message start null and are filled through their setters.
 */
package de.norvovex.api.timetracking;

/**
 * The feedback of an exported time tracking transaction: its status and message.
 */
public class Notification {

   private String transactionId;
   private FeedbackStatus status;
   private String message;


   /**
    * There is no setter for the id, so it cannot change after construction.
    */
   public Notification( String transactionId ) {
      this.transactionId = transactionId;
   }


   public String getTransactionId() {
      return transactionId;
   }


   public FeedbackStatus getStatus() {
      return status;
   }


   public void setStatus( FeedbackStatus status ) {
      this.status = status;
   }


   public String getMessage() {
      return message;
   }


   public void setMessage( String message ) {
      this.message = message;
   }

}
