// Stand-in for the platform's base of conditions
// com.cyteto.v20.condition.condition.AbstractCondition (the platform is not available here).
package com.cyteto.v20.condition.condition;

import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult.Type;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A named condition; subclasses compute the result in evaluateImpl, optionally negated.
 */
public abstract class AbstractCondition implements Condition {

   private final String name;
   private final boolean negate;
   protected LocalizeableObject fixedDescription;
   private Set<String> fieldsInvolved;
   private boolean multiClient = true;

   public AbstractCondition( String name, LocalizeableObject description, boolean negate ) {
      this.name = name;
      this.fixedDescription = description;
      this.negate = negate;
   }

   protected abstract EvaluationResult evaluateImpl( ConditionContext context, boolean negate,
                                                     ShowMessage.If showMessageIf );

   public EvaluationResult evaluate( ConditionContext context, ShowMessage.If showMessageIf ) {
      return evaluateImpl( context, negate, showMessageIf );
   }

   /**
    * The result with its message: the fixed description when one is set, else the given one. The
    * message is kept only when it is to be shown for this result.
    */
   protected EvaluationResult createResult( Type result, LocalizeableObject description,
                                            LocalizeableObject fixedDescription,
                                            Map<String, LocalizeableObject> fieldsInvolved,
                                            ShowMessage.If showMessageIf ) {
      this.fieldsInvolved = fieldsInvolved == null ? null : fieldsInvolved.keySet();
      LocalizeableObject message = fixedDescription != null ? fixedDescription : description;
      boolean show = showMessageIf == ShowMessage.If.Always
                     || showMessageIf == ShowMessage.If.NotTrue && result != Type.True;
      return new EvaluationResult( result, show ? message : null, null );
   }

   public Set<String> getFieldsInvolved() {
      return fieldsInvolved;
   }

   public String getName() {
      return name;
   }

   public void setIfConditions( List<Condition> ifConditions ) {
   }

   public void setUnlessConditions( List<Condition> unlessConditions ) {
   }

   public void setDescription( LocalizeableObject description ) {
      this.fixedDescription = description;
   }

   public boolean getMultiClient() {
      return multiClient;
   }

}
