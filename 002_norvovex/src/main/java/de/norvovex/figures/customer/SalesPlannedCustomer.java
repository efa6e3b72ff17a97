/*
 * Computes a customer's planned sales between the parameter's two dates, optionally summed over
 * all earlier periods. create turns the dates into PureDates, asks the pmcore Customer for its
 * planned sales in that range, and stores the number in a result. If accumulation is requested and
 * the customer's first sales precede the period start, the result of this same figure for the
 * previous period is fetched through the FiguresManager and added. Since that lookup calls this
 * method again, periods are walked back one by one until a period no longer starts after the first
 * sales.
 */
package de.norvovex.figures.customer;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleDatedValue;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.FigureSource;
import com.cyteto.v20.figures.FigureType;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.ResultId;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.figures.project.AbstractProjectFigure;
import de.norvovex.pmcore.Customer;
import de.norvovex.pmcore.PmCore;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

/**
 * Determines the planned sales for a given customer.
 *
 *
 */
public class SalesPlannedCustomer extends AbstractProjectFigure {
    
    public static final FigureType TYPE =
            ProjectileFigureType.SALES;
    public static final FigureSource SOURCE =
            ProjectileFigureSource.PLANNED;
    public static final FigureId ID =
            new SimpleFigureId( TYPE, SOURCE, "Customer" );
    


    /**
     * {@inheritDoc}
     */
    @Override
    public Result create( String clientId, FigureParam param, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
    	
    	ResultId resultId =
    			new SimpleResultId( ID, param.getId() );
    	
    	PureDate start = null;
    	// An absent date is left null, so getPlannedSales treats that side of the range as open.
    	if( param.getDate1() != null ) {
    		start = new PureDate( param.getDate1() );
    	}
    	PureDate end = null;
    	if( param.getDate2() != null ) {
    		end = new PureDate( param.getDate2() );
    	}
    	
    	Customer customer = PmCore.getCustomer( param.getDocument() );
    	
    	double sales = customer.getPlannedSales
    			( start, end );
        
    	BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value(sales), new Date() ) );
    	if( param.isAccumulated() ) {

    		PureDate firstSales = customer.getFirstSales();
    		// Stops walking back: when the period begins on or before the first sales there is
    		// nothing earlier to add.
    		if( firstSales != null && firstSales.before( start ) ) {

    			// The previous-period parameter is requested under this class's own id, so the
    			// manager computes it here again.
    			FigureParam previousPeriod=BasicParam.previousPeriod(param);
    			Result previousResult = figuresManager.getFigure
			    		( clientId, new SimpleFigureId( TYPE, SOURCE, "Customer" ), previousPeriod, maxAge, true );
    			
    			// With 300 planned this period and 500 accumulated before it, the result holds
    			// 800.
    			result.add(previousResult);
    		}
    	}
    	
    	return result;
    }
    

    
    
    @Override
    public FigureId getFigureId() {
        return ID;
    }
    
    
    @Override
    public Result createInitialTotal( DocumentId documentId, Document document ) {
        // The initial total is zero, the neutral start for accumulated sums.
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }

}
