// Stand-in for the platform's controlling drill-down (not in this repository): DrillInstance.
package com.cyteto.v20.controlling.drill;

public interface DrillInstance {
}
