// Stand-in for the platform's controlling drill-down (not in this repository): a restriction that
// resolves to the entities it admits.
package com.cyteto.v20.controlling.drill;

import com.cyteto.v20.datastore.DataNotFoundException;

public interface EntityRestriction {

   DrillEntities resolve() throws DataNotFoundException;
}
