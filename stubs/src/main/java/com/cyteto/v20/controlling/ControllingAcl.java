// Stand-in for the platform's controlling drill-down (not in this repository): ControllingAcl.
package com.cyteto.v20.controlling;

public interface ControllingAcl {
}
