/*
 * Computes a customer's tracked profitability in percent from two per-project values. For each
 * project of the customer (sub-projects included unless the parameter is flat) it fetches the
 * normalized cost figure through the FiguresManager and adds the estimated turnover from
 * Turnover.getEstimatedTurnover for the same project parameter. Only after the loop is (turnover −
 * cost) / turnover taken over the two sums, so large projects weigh more than small ones instead
 * of averaging per-project ratios. The result is a fresh value; nothing from earlier periods is
 * added.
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
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;

import de.norvovex.figures.project.AbstractProjectFigure;
import de.norvovex.pmkernel.Customer;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.CustomerDocument;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.project.pricing.Turnover;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

/**
 * Determines the tracked profitability (in percent) for a given customer.
 *
 *
 */
public class ProfitabilityTrackedCustomer extends AbstractProjectFigure {
    
    public static final FigureType TYPE =
            ProjectileFigureType.PROFITABILITY;
    public static final FigureSource SOURCE =
            ProjectileFigureSource.TRACKED;
    public static final FigureId ID =
            new SimpleFigureId( TYPE, SOURCE, "Customer" );
    


    /**
     * {@inheritDoc}
     */
    @Override
    public Result create( String clientId, FigureParam param, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
    	
    	Document document = param.getDocument();

    	ResultId resultId =
    			new SimpleResultId( ID, param.getId() );
    	
    	Customer customer = new CustomerDocument( document );
    	EntityList<Project> projects = customer.findProjects( !param.isFlat() );
    	
    	double turnover = 0;
    	double cost = 0;
    	for( Project project : projects ) {
    	
    		Document projectDoc = ((ProjectDocument)project).getDocument();
    		FigureParam projectParam = param.forDocument( projectDoc );
    		// Each project is asked flat because the list already holds any sub-projects, so their
    		// costs and turnover are not counted twice.
    		projectParam.setFlat( true );
    		
    		FigureId costFigureId =
    				new SimpleFigureId( ProjectileFigureType.COST, ProjectileFigureSource.NORMALIZED, "Project" );
    		Result costResult =
    				figuresManager.getFigure( clientId, costFigureId, projectParam, maxAge, true );
    		// Only the numeric part of the cost result is used; its date and any other data are
    		// dropped.
    		cost = cost + costResult.getValue().getValue().doubleValue();
    		
    		// Turnover comes from a helper rather than a figure id, but gets the same project
    		// parameter and age limit as the cost lookup.
    		turnover = turnover + Turnover.getEstimatedTurnover( clientId, projectParam, figuresManager, maxAge, projectDoc );
    	}
    	
    	double profitablility = 0;
    	// Without turnover the ratio would divide by zero, so the figure stays 0 even when costs
    	// exist.
    	if( turnover != 0 ) {
    		// Turnover 200 and cost 150 give (200 − 150) / 200 = 0.25; cost above turnover gives a
    		// negative ratio.
    		profitablility = ( turnover - cost ) / turnover;
    	}
    	
    	// The ratio is scaled to percent only here, so 0.25 is stored as 25.
    	BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value(profitablility * 100), new Date() ) );
        
    	return result;
    }
    

    
    
    @Override
    public FigureId getFigureId() {
        return ID;
    }
    
    
    @Override
    public Result createInitialTotal( DocumentId documentId, Document document ) {
        // The initial total is zero, the same value create yields for a customer without turnover.
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }

}
