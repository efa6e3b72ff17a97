/*
 * Defines the statement chart's filter on TransactionPosition: a Date range built as a Start
 * element that carries an End element, plus Account and Currency choices, which both pass true.
 * The byte codes are given to FilterElement as they stand.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;

class AccountStatementChartFilter extends Filter {

	public AccountStatementChartFilter(Application application){
		super(application);
	
	FilterElement temp= null;
	FilterElement element= null;
	
	//date: End
	temp= new FilterElement( "Date", "End", 
			( byte )3 );
	//date: Start
	element= new FilterElement( "Date",  "Start", 
			( byte )5, 
			( byte )0, temp );
	addFilter("TransactionPosition", element);
	
	//Account
	element= new FilterElement( "Account","Account",
			( byte ) 9, true );
	addFilter("TransactionPosition",element);
	
	// Account: Currency
	element= new FilterElement( "Currency","Currency",
			( byte ) 9, true );
	addFilter("TransactionPosition",element);
	}
		
}
