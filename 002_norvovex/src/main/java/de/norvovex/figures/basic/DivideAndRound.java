/*
 * A figure that divides the values of two document fields and rounds the quotient to the precision
 * of the default currency. The field names come from the Dividend and Divisor parameters. run
 * finds the fields and stores the result, while divide does the arithmetic and rounding.
 */
package de.norvovex.figures.basic;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.cache.Lifetime;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.base.FigureContext;
import com.cyteto.v20.figures.base.JavaFigure;

import de.norvovex.projectile.MoneyExchange;

public class DivideAndRound implements JavaFigure {

	
	public void run( FigureContext figureContext ) {
		
		Application application = figureContext.getApplication();
	    Document document = figureContext.getDocument();
	    
	    double result = 0.0;
	    
	    String dividendName = (String)figureContext.get( "Dividend" );
	    String divisorName = (String)figureContext.get( "Divisor" );
	    
	    int dividendIndex = document.getIndex( dividendName );
	    int divisorIndex = document.getIndex( divisorName );
	    
	    // If either field is absent from the document, the result stays 0.0 and divide is not
	    // called.
	    if( dividendIndex != -1 && divisorIndex != -1 ) {
	    	
	    	Value dividend = document.getValueForView( dividendIndex );
	    	Value divisor = document.getValueForView( divisorIndex );
	    	
	    	result = divide( 
	    			application,
	    			document,
	    			dividend.doubleValue(), 
	    			divisor.doubleValue() );
	    }
	    
	    figureContext.setLifetime( Lifetime.Transaction );
	    figureContext.setResult( new Value( result ) );
	}
	
	

	private double divide( Application application, Document document, double dividend, double divisor ) {
		
		double quotient = 0.0;
		
		// A divisor of zero or below gives a quotient of 0, which is still rounded, so no division
		// by zero reaches the result.
		if( divisor > 0.0 ) {
			
			quotient = dividend / divisor;
		}

		// Needs a MoneyExchange registered as application data under this name.
		MoneyExchange moneyExchange = (MoneyExchange)application.getData( "MoneyExchange" );
		
		int precision = moneyExchange.getPrecision( moneyExchange.getDefaultCurrency() );
		
		quotient = Value.round( quotient, precision );
		
		return quotient;
	}
}
