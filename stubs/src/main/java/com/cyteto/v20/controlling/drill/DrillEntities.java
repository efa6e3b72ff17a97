// Stand-in for the platform's controlling drill-down (not in this repository): DrillEntities.
package com.cyteto.v20.controlling.drill;

public interface DrillEntities {
}
