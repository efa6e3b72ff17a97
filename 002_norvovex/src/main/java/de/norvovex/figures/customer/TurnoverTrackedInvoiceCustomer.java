/*
 * Computes a customer's tracked invoice turnover by delegating to the project-level "Project"
 * figure with the same type and source for each of the customer's projects. Each project is
 * requested with a parameter derived from the incoming one and set to flat. The project results
 * are added into a single result that starts at zero. The project search always passes false.
 * createInitialTotal supplies a zero starting value under the same figure id.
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

public class TurnoverTrackedInvoiceCustomer
        extends AbstractProjectFigure
{

    public final static FigureType TYPE = ProjectileFigureType.TURNOVER_INVOICE;
    public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED;
    /**
     * Only the type differs from TurnoverTrackedCustomer, so the two figures share their source
     * but are kept apart by their ids.
     */
    public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Customer" );

    public Result create( String clientId, FigureParam param, FiguresManager figuresManager, FigureAgeDefinition maxAge )
    {

        Document document = param.getDocument();

        ResultId resultId = new SimpleResultId( ID, param.getId() );
        // The result starts at 0.0 and is dated with the time of computing, which makes a customer
        // without projects return zero.
        BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( 0.0 ), new Date() ) );

        Customer customer = new CustomerDocument( document );

        // false is passed regardless of the request's flat flag, so a flat request and a non-flat
        // one walk the same project list.
        EntityList<Project> projects = customer.findProjects( false );
        for ( Project projectDoc : projects )
        {
            // The cast requires every Project returned to be a ProjectDocument; any other kind
            // would throw ClassCastException.
            FigureParam projectParam = param.forDocument( ( ( ProjectDocument ) projectDoc ).getDocument() );
            projectParam.setFlat( true );

            Result projectResult =
                    figuresManager.getFigure( clientId,
                                              new SimpleFigureId( TYPE,
                                                                  SOURCE,
                                                                  "Project" ),
                                              projectParam, maxAge, true );

            // Every project result is added under this customer's result id, so the returned value
            // collects all project figures found.
            result.add( projectResult );
        }

        return result;
    }

    @Override
    public FigureId getFigureId()
    {
        return ID;
    }

    @Override
    public Result createInitialTotal( DocumentId documentId, Document query )
    {
        // The starting value is the integer 0 for the given document id.
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }

}
