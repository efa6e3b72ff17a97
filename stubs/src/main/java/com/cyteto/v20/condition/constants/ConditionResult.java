// Stand-in for the platform's condition outcomes com.cyteto.v20.condition.constants.ConditionResult
// (the platform is not available here).
package com.cyteto.v20.condition.constants;

public class ConditionResult {

   private ConditionResult() {
   }

   /**
    * The outcome of evaluating a condition; Undecided when it does not apply to the item.
    */
   public enum Type {
      True, False, Undecided
   }

}
