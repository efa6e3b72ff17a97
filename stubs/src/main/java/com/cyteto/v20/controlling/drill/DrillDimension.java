// Stand-in for the platform's controlling drill-down (not in this repository): DrillDimension.
package com.cyteto.v20.controlling.drill;

public interface DrillDimension {
}
