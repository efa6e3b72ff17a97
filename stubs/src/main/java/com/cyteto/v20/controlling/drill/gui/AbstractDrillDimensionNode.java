// Stand-in for the platform's controlling drill-down (not in this repository): AbstractDrillDimensionNode.
package com.cyteto.v20.controlling.drill.gui;

public abstract class AbstractDrillDimensionNode {
}
