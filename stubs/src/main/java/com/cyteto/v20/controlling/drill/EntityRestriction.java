// Stand-in for the platform's controlling drill-down (not in this repository): EntityRestriction.
package com.cyteto.v20.controlling.drill;

public interface EntityRestriction {
}
