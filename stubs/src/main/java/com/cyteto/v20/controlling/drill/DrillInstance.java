// Stand-in for the platform's controlling drill-down (not in this repository): one member of a
// drill dimension (a project, a project state, ...).
package com.cyteto.v20.controlling.drill;

import com.cyteto.v20.document.Value;

public interface DrillInstance {

   DrillDimension getDimension();

   /** The member as a value (a document link, a state name). */
   Value getValue();
}
