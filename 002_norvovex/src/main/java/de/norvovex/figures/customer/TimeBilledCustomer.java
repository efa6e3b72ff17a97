/*
 * Computes a customer's billed time figure from the figures of its projects. The customer's
 * projects are found, and for each one the figures manager is asked for the "Project" figure with
 * the same type and source, using a parameter derived for that project and set to flat. Each
 * project result is added into one result that starts at zero. createInitialTotal gives a zero
 * starting value under the same figure id.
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

public class TimeBilledCustomer
        extends AbstractProjectFigure
{

    public final static FigureType TYPE = ProjectileFigureType.TIME;
    public final static FigureSource SOURCE = ProjectileFigureSource.BILLED;
    /**
     * The name part "Customer" keeps this id apart from the "Project" id with the same type and
     * source that create asks the figures manager for.
     */
    public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Customer" );

    public Result create( String clientId, FigureParam param, FiguresManager figuresManager, FigureAgeDefinition maxAge )
    {

        Document document = param.getDocument();

        ResultId resultId = new SimpleResultId( ID, param.getId() );
        // The result starts at 0.0 and is dated with the time of computing, so a customer with no
        // projects still returns a result of zero.
        BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( 0.0 ), new Date() ) );

        Customer customer = new CustomerDocument( document );

        // The argument is the negation of the parameter's flat flag: a non-flat request passes
        // true and a flat one passes false.
        EntityList<Project> projects = customer.findProjects( !param.isFlat() );
        for ( Project projectDoc : projects )
        {
            // The cast requires every Project in the list to be a ProjectDocument; any other kind
            // would throw ClassCastException here.
            FigureParam projectParam = param.forDocument( ( ( ProjectDocument ) projectDoc ).getDocument() );
            projectParam.setFlat( true );

            Result projectResult =
                    figuresManager.getFigure( clientId,
                                              new SimpleFigureId( TYPE,
                                                                  SOURCE,
                                                                  "Project" ),
                                              projectParam, maxAge, true );

            // Each project result is added under this customer's result id, so the returned result
            // is built from all project figures found above.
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
    public Result createInitialTotal( DocumentId didInitialHours, Document project )
    {
        // The starting value is the integer 0, tied to the given document id.
        return new InitialTotalResult( ID, didInitialHours, new Value( 0 ) );
    }

}
