// Stand-in for the platform's controlling drill-down (not in this repository): AbstractRestriction.
package com.cyteto.v20.controlling.drill.impl;

public abstract class AbstractRestriction {
}
