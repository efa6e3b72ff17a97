// Stand-in for the platform's chart framework (not in this repository): GraphicChart.
package com.cyteto.v20.chart;

public class GraphicChart {
}
