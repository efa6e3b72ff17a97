// Stand-in for the platform's chart framework (not in this repository): ChartBackgroundAction.
package com.cyteto.v20.chart;

public class ChartBackgroundAction {
}
