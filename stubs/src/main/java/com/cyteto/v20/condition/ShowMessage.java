// Stand-in for the platform's message option of condition checks
// com.cyteto.v20.condition.ShowMessage (the platform is not available here).
package com.cyteto.v20.condition;

public class ShowMessage {

   private ShowMessage() {
   }

   /**
    * When a condition check shows its message to the user.
    */
   public enum If {
      Never, NotTrue, Always
   }

}
