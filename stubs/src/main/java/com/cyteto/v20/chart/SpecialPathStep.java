// Stand-in for the platform's chart framework (not in this repository): SpecialPathStep.
package com.cyteto.v20.chart;

public interface SpecialPathStep {
}
