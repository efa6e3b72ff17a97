// Stand-in for the platform's controlling drill-down (not in this repository): AbstractEntities.
package com.cyteto.v20.controlling.drill.impl;

public abstract class AbstractEntities {
}
