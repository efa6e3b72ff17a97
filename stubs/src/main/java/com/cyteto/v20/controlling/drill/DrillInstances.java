// Stand-in for the platform's controlling drill-down (not in this repository): DrillInstances.
package com.cyteto.v20.controlling.drill;

public interface DrillInstances {
}
