// Stand-in for the platform's condition context com.cyteto.v20.condition.ConditionContext (the
// platform is not available here).
package com.cyteto.v20.condition;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DataItem;

/**
 * What a condition is evaluated on: the item (e.g. the edited document) in an application.
 */
public interface ConditionContext {

   public Application getApplication();

   public DataItem getItem();

}
