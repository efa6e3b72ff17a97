/*
 * Defines the filter choices for the payment chart: six FilterElements named Customer, CostCenter,
 * Category, Unit, Active and External, each attached to the Project document type with the code 9.
 * Customer and Unit also pass true. The payment chart's ChartInputDataFilter combines this filter
 * with its XML config.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;

public class AccountPaymentChartFilter extends Filter{

	public AccountPaymentChartFilter( Application application ){
		
		super( application );
	
	//Selects from Projects
	FilterElement element= null;	
	//Customer
	element= new FilterElement( "Customer", "Customer",
			( byte ) 9, true );
	addFilter("Project", element);
	
	// Cost center
	element= new FilterElement( "CostCenter", "CostCenter",
			( byte ) 9 );
	addFilter("Project", element);
	
	// Categories
	element= new FilterElement( "Category", "CategoryProject",
			( byte ) 9 );
	addFilter("Project", element);
	
	// Unit (Organizational Unit)
	element= new FilterElement( "Unit", "Unit",
			( byte ) 9, true);
	addFilter("Project", element);	
	
	// Activity
	element= new FilterElement( "Active", "Activity",
			( byte ) 9 );
	addFilter("Project", element);	
	
	// External
	element= new FilterElement( "External", "External",
			( byte ) 9 );
	addFilter("Project", element);
		
	}
}
