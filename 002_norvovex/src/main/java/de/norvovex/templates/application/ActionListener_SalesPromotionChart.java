/*
 * Adds no behavior of its own; all event handling is inherited from DefaultChartActionListener.
 */
package de.norvovex.templates.application;

public class ActionListener_SalesPromotionChart extends DefaultChartActionListener
{

}
