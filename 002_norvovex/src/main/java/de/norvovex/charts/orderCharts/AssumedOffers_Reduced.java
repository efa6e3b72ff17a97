package de.norvovex.charts.orderCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartRegistry;

/**
 *	Variant of the offer overview that shows the included offers of inactive projects. 
 */
public class AssumedOffers_Reduced extends AssumedOffers_Overview
{
	
	/**
	 * Empty constructor so the class can be created through the chart registry.
	 */
	public AssumedOffers_Reduced(){}
	
	public AssumedOffers_Reduced( Application app )
	{
		super( app, "AssumedOffers_Reduced" );
		// Set after super() returns, so the templates are already created by then; only evaluation
		// and report output depend on this flag.
		showIncludedOffers = false;
	}
	
	public void registerChart()
	{
		ChartRegistry.registerChart( "OrderChart", "PerformAssumedOffers_Reduced", getClass() );
	}
	
}
