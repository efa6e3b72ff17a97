/*
 * Computes a project's distributed offer amount for a period with
 * Turnover.getOffersDistributedAmount. For accumulated requests it asks the figures manager for
 * the project's tracked start. When tracking began before the period start, it adds this figure
 * for the previous period as a flat request. Unless the parameter is flat, each direct
 * subproject's figure is then requested with the same parameter and combined into the result.
 */
package de.norvovex.figures.project;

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
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.project.pricing.Turnover;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class OfferDistributedProject
    extends AbstractProjectFigure
{

    public final static FigureType TYPE = ProjectileFigureType.OFFER;
    public final static FigureSource SOURCE = ProjectileFigureSource.DISTRIBUTED;
    public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

    @Override
    public Result create( String clientId,
                          FigureParam param, FiguresManager figuresManager, FigureAgeDefinition maxAge )
    {
        Document document = param.getDocument();
        ResultId resultId = new SimpleResultId( ID, param.getId() );

        DateTime start = null;
        DateTime end = null;

        if( !param.isTotal() )
        {
            if( param.getDate1() != null )
            {
                start = new DateTime( param.getDate1() );
            }

            if( param.getDate2() != null )
            {
                end = new DateTime( param.getDate2() );
            }
        }

        Project project = new ProjectDocument( document );

        boolean deep = !param.isFlat();

        // The own amount uses the parameter's dates as given, so an accumulated request keeps its
        // start bound here.
        double offerAmount = Turnover.getOffersDistributedAmount( document, start, end );
        BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( offerAmount ), new Date() ) );

        if( param.isAccumulated() )
        {
            Date trackingStart = null;

            // The start comes from the START figure with TRACKED source, independent of this
            // figure's own DISTRIBUTED source, and is fetched with the same parameter.
            Result jobStartResult = figuresManager.getFigure( clientId,
                                                              new SimpleFigureId( ProjectileFigureType.START, ProjectileFigureSource.TRACKED,
                                                                                  "Project" ), param, maxAge, true );

            // A null start value leaves trackingStart null, which skips the previous-period step.
            if( !jobStartResult.getValue().getValue().isNull() )
            {
                trackingStart = jobStartResult.getValue().getValue().dateValue().getTime();
            }

            // If tracking began in March and the period starts in June, the previous period is
            // requested and added. If tracking began in June or later, nothing earlier is added.
            if( trackingStart != null && trackingStart.before( param.getDate1() ) )
            {
                FigureParam previousPeriod = BasicParam.previousPeriod( param );
                // Subprojects bring their earlier periods in their own accumulated results, so only
                // this project's own earlier periods are added here.
                previousPeriod.setFlat( true );

                // The previous period is requested under this same figure id, so that request runs
                // this method again with the previous-period parameter.
                Result previousResult = figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Project" ),
                                                                  previousPeriod, maxAge, true );
                result.add( previousResult );
            }
        }

        // Subprojects get the caller's parameter through forDocument, not the flattened copy, so
        // each runs its own accumulated and deep steps.
        if( deep )
        {
            EntityList subprojects = project.getSubprojects();

            for( int subIndex = 0; subIndex < subprojects.size(); subIndex++ )
            {
                Project subproject = ( (Project)subprojects.get( subIndex ) );

                FigureParam projectParam = param.forDocument( ( (ProjectDocument)subproject ).getDocument() );
                Result projectResult = figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Project" ),
                                                                 projectParam, maxAge, true );

                result.add( projectResult );
            }
        }

        return result;
    }

    @Override
    public FigureId getFigureId()
    {
        return ID;
    }

    @Override
    public Result createInitialTotal( DocumentId documentId, Document document )
    {
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }

}
