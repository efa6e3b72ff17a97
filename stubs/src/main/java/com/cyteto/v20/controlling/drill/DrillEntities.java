// Stand-in for the platform's controlling drill-down (not in this repository): a set of stored
// entities (documents) of one drill dimension.
package com.cyteto.v20.controlling.drill;

public interface DrillEntities extends DrillInstances {
}
