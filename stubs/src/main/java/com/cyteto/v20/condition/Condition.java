// Stand-in for the platform's condition com.cyteto.v20.condition.Condition (the platform is not
// available here).
package com.cyteto.v20.condition;

import com.cyteto.v20.locale.LocalizeableObject;

import java.util.List;
import java.util.Set;

/**
 * A named rule evaluated on an item, e.g. to allow a state change or to show a field.
 */
public interface Condition {

   public EvaluationResult evaluate( ConditionContext context, ShowMessage.If showMessageIf );

   /**
    * The fields the result depends on, or null when not known.
    */
   public Set<String> getFieldsInvolved();

   public void reload();

   public String getName();

   public void setIfConditions( List<Condition> ifConditions );

   public void setUnlessConditions( List<Condition> unlessConditions );

   public void setDescription( LocalizeableObject description );

   public boolean getMultiClient();

}
