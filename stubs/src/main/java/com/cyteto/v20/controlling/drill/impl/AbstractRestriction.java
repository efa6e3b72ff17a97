// Stand-in for the platform's controlling drill-down (not in this repository): base of the entity
// restrictions.
package com.cyteto.v20.controlling.drill.impl;

import com.cyteto.v20.controlling.drill.DrillEntities;
import com.cyteto.v20.controlling.drill.EntityRestriction;
import com.cyteto.v20.datastore.DataNotFoundException;

public abstract class AbstractRestriction implements EntityRestriction {

   public abstract DrillEntities resolve() throws DataNotFoundException;
}
