// Stand-in for the platform's stored condition config (an entity naming the condition to check), written from
// the application's callers.
package com.cyteto.v20.condition;

import com.cyteto.v20.entity.Entity;

public interface ConditionConfig extends Entity
{
   /** The name of the condition in the condition manager. */
   String getName();
}
