// Stand-in for the platform's chart framework (not in this repository): TimeLegend.
package com.cyteto.v20.chart;

public class TimeLegend {
}
