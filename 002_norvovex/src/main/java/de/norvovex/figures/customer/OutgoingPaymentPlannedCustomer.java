/*
 * Computes a customer's planned outgoing payments as the sum of the same planned outgoing-payment
 * figure taken per project. create wraps the customer document, collects the customer's projects
 * (sub-projects too unless the parameter is flat), and asks the FiguresManager for the "Project"
 * variant of this type and source for each one. Every project result is added into a single result
 * that starts at zero. The project figure itself is reached only through the manager by its id, so
 * this class depends on that figure being registered there.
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
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

/**
 * Determines the planned outgoing payment volume for a given customer.
 *
 *
 */
public class OutgoingPaymentPlannedCustomer extends AbstractProjectFigure {
    
    public static final FigureType TYPE =
            ProjectileFigureType.OUTGOING_PAYMENT;
    public static final FigureSource SOURCE =
            ProjectileFigureSource.PLANNED;
    /**
     * Type, source and the "Customer" qualifier together form the key the manager uses to find
     * this figure; the per-project lookup below changes only the qualifier.
     */
    public static final FigureId ID =
            new SimpleFigureId( TYPE, SOURCE, "Customer" );
    


    /**
     * {@inheritDoc}
     */
    @Override
    public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
    	Document document = figureParam.getDocument();
    	ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
    	// The value starts at zero, so a customer without projects yields 0.0; the timestamp is
    	// the moment of computation.
    	BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( 0.0 ), new Date() ) );

    	Customer customer = new CustomerDocument( document );
    	// A non-flat parameter asks for the sub-projects as well; a flat one keeps only
    	// the customer's own projects.
    	EntityList<Project> projects = customer.findProjects( !figureParam.isFlat() );
    	for( Project project : projects ) {

    		// The parameter is derived with forDocument so the project figure is asked about the
    		// project's document instead of the customer's.
    		FigureParam projectParam = figureParam.forDocument( ((ProjectDocument)project).getDocument() );
    		// Asked flat, as the list already holds the sub-projects, which would otherwise count twice.
    		projectParam.setFlat( true );
    		Result jobResult = figuresManager.getFigure(
    				clientId, new SimpleFigureId( TYPE, SOURCE, "Project" ), projectParam, maxAge, true );
    		// Results accumulate in place: projects worth 100 and 250 give the customer 350.
    		result.add( jobResult );
    	}

    	return result;
    }
    

    
    
    @Override
    public FigureId getFigureId() {
        return ID;
    }
    
    
    
    @Override
    public Result createInitialTotal( DocumentId documentId, Document document ) {
        // The initial total is zero, the same value create starts from before adding projects.
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }

    
}
