/*
 * Computes a project's tracked offer amount for a period with Turnover.getOffersAmount. For
 * accumulated requests it adds the previous period's figure when the project's tracked start lies
 * before date1; that request keeps the caller's flat setting. Subprojects are handled in one of
 * two ways. Accumulated requests sum each subproject tree's offers directly for the current window
 * through a private recursive helper. Other requests ask the figures manager for each direct
 * subproject's figure.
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

public class OfferTrackedProject
    extends AbstractProjectFigure
{

    public final static FigureType TYPE = ProjectileFigureType.OFFER;
    public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED;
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

        // The own amount uses the parameter's dates as given; an accumulated request keeps its
        // start bound.
        double offerAmount = Turnover.getOffersAmount( document, start, end );
        BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( offerAmount ), new Date() ) );

        if( param.isAccumulated() )
        {
            Date trackingStart = null;

            // The tracked start is read from the START figure with the same TRACKED source and the
            // same parameter.
            Result jobStartResult = figuresManager.getFigure( clientId,
                                                              new SimpleFigureId( ProjectileFigureType.START, SOURCE,
                                                                                  "Project" ), param, maxAge, true );

            // A null start value leaves trackingStart null, so no earlier period is added.
            if( !jobStartResult.getValue().getValue().isNull() )
            {
                trackingStart = jobStartResult.getValue().getValue().dateValue().getTime();
            }

            // If tracking began in March and the period starts in June, the previous period's
            // figure is added. If tracking began in June or later, only the current window counts.
            if( trackingStart != null && trackingStart.before( param.getDate1() ) )
            {
                // Unlike the distributed variant, the flat flag is not changed here, so the
                // previous-period request also runs the subproject step.
                FigureParam previousPeriod = BasicParam.previousPeriod( param );

                Result previousResult = figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Project" ),
                                                                  previousPeriod, maxAge, true );
                result.add( previousResult );
            }
        }

        if( deep )
        {
            EntityList subprojects = project.getSubprojects();

            for( int subIndex = 0; subIndex < subprojects.size(); subIndex++ )
            {
                Project subproject = ( (Project)subprojects.get( subIndex ) );
                Document subDoc = ( (ProjectDocument)subproject ).getDocument();

                // Accumulated deep requests bypass the figures manager for subprojects. Each
                // subtree contributes only its offers within start and end, with no earlier
                // periods of its own.
                if( param.isAccumulated() )
                {
                    double offerAmountSub = getDeepOffersAmount( subproject, start, end );
                    // The subtree amount is wrapped under this project's resultId rather than an
                    // id of the subproject.
                    BasicResult subResult = new BasicResult( resultId, new SimpleDatedValue( new Value( offerAmountSub ),
                                                   new Date() ) );
                    result.add( subResult );
                }
                else
                {
                    // Otherwise the subproject gets the same parameter through forDocument, and
                    // its own figure recurses further when not flat.
                    FigureParam projectParam = param.forDocument( subDoc );
                    Result projectResult = figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE,
                                                                 "Project" ), projectParam, maxAge, true );

                    result.add( projectResult );
                }
            }
        }

        return result;
    }

    /**
     * Sums the offers of the given project and every descendant depth-first over the same window.
     * A subproject with 100 whose two children have 20 and 30 yields 150. Recursion ends at
     * projects with an empty subproject list.
     */
    private static double getDeepOffersAmount( Project project, DateTime start, DateTime end )
    {
        double amount = Turnover.getOffersAmount( ( (ProjectDocument)project ).getDocument(), start, end );
        EntityList subprojects = project.getSubprojects();
        for( int subIndex = 0; subIndex < subprojects.size(); subIndex++ )
        {
            amount += getDeepOffersAmount( (Project)subprojects.get( subIndex ), start, end );
        }
        return amount;
    }

    @Override
    public FigureId getFigureId()
    {
        return ID;
    }

    @Override
    public Result createInitialTotal( DocumentId documentId, Document document )
    {
        // The initial total is zero whatever the document holds.
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }

}
