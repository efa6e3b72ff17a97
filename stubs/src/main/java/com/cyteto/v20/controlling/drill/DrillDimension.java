// Stand-in for the platform's controlling drill-down (not in this repository): a dimension the
// controlling data can be drilled along (projects, jobs, employees, ...).
package com.cyteto.v20.controlling.drill;

public interface DrillDimension {
}
