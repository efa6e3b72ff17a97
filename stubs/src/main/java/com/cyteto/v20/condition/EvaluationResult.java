// Stand-in for the platform's condition outcome com.cyteto.v20.condition.EvaluationResult (the
// platform is not available here).
package com.cyteto.v20.condition;

import com.cyteto.v20.condition.constants.ConditionResult.Type;
import com.cyteto.v20.locale.LocalizeableObject;

/**
 * The result of a condition, with an optional message and the object it is about.
 */
public class EvaluationResult {

   private final Type result;
   private final LocalizeableObject message;
   private final Object subject;

   public EvaluationResult( Type result, LocalizeableObject message, Object subject ) {
      this.result = result;
      this.message = message;
      this.subject = subject;
   }

   public Type getResult() {
      return result;
   }

   public LocalizeableObject getMessage() {
      return message;
   }

   /**
    * The description of the outcome: its message.
    */
   public LocalizeableObject getDescription() {
      return message;
   }

   /**
    * The fields the outcome rests on, each with its own description; null when the condition
    * does not name them.
    */
   public java.util.Map<String, LocalizeableObject> getFieldsInvolved() {
      return null;
   }

}
