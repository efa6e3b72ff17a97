// Stand-in for the platform's controlling drill-down (not in this repository): a set of members of
// one drill dimension.
package com.cyteto.v20.controlling.drill;

import java.util.Collection;

public interface DrillInstances {

   DrillDimension getDimension();

   Collection getInstances();

   void add( DrillInstance drillInstance );

   /** The members as values. */
   Collection getValues();
}
