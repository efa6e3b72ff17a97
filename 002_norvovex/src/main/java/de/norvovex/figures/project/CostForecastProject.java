/*
 * Produces a project's cost figure for a period by wrapping the project document in a one-element
 * collection and asking the earned-value report utilities for its actual costs. The period comes
 * from the parameter's dates. For a total figure it runs instead from a fixed start date up to the
 * project's planned end date. Accumulated figures add the same figure for the previous period,
 * which repeats period by period while the fixed start lies before each period's first date. An
 * exception while reading costs is logged and leaves the zero value.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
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

import de.norvovex.charts.earnedValue.ReportEarnedUtils;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class CostForecastProject extends AbstractProjectFigure
{

    public static final FigureType TYPE = ProjectileFigureType.COST;
    public static final FigureSource SOURCE = ProjectileFigureSource.FORECAST;
    public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

    public CostForecastProject()
    {
    }

    public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge )
    {
        Document project = figureParam.getDocument();
        Application application = project.getApplication();
        Projectile projectile = application.getComponentOfType( Projectile.class );
        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
        // This zero-valued default is what gets returned when the cost lookup throws.
        BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( 0.0d ), new Date() ) );

        // The computation cache from the Projectile component is passed on to the cost lookup.
        ComputationCache recalculateCache = projectile.getComputationCache();
        DateTime start = null;
        DateTime end = null;
        boolean deep = !figureParam.isFlat();

        // begin from 2010
        Date initialBegin = new Date();
        // If parsing the fixed date throws, initialBegin keeps the current time, which moves both
        // the total start and the accumulation cutoff to now.
        try
        {
            DateTime init = new DateTime( "01.01.2010", true );
            initialBegin = init.getTime();
        }
        catch ( Exception ex )
        {
            // ignore
        }

        // For a non-total figure each period date that is set becomes a bound and a missing one
        // stays null. A total figure runs from the fixed start to the document's
        // "ProjectEndDatePlanning" date.
        if ( !figureParam.isTotal() )
        {
            if ( figureParam.getDate1() != null )
            {
                start = new DateTime( figureParam.getDate1() );
            }
            if ( figureParam.getDate2() != null )
            {
                end = new DateTime( figureParam.getDate2() );
            }
        }
        else
        {
            start = new DateTime( initialBegin );
            end = project.dateValue( "ProjectEndDatePlanning" );
        }

        try
        {
            // The cost utility works on a collection, so the single project is wrapped in a new
            // CollectionDocument.
            CollectionDocument projects = new CollectionDocument( application );
            projects.addDocument( project );

            double amount = ReportEarnedUtils.getActualCosts( application, projectile, projects, start, end, recalculateCache );
            // The result is replaced rather than added to, so the amount is the figure's own
            // value; if getActualCosts throws, the zero default stays.
            result = new BasicResult( resultId, new SimpleDatedValue( new Value( amount ), new Date() ) );

        }
        catch ( Exception ex )
        {
            application.log( ex );
        }

        // Each previous-period request makes the same check against its own first date. For
        // example, a request for the third period after the fixed start adds the second, which
        // adds the first; the first stops the chain because its first date no longer lies after
        // initialBegin.
        if ( figureParam.isAccumulated() && initialBegin != null && initialBegin.before( figureParam.getDate1() ) )
        {
            FigureParam previousPeriod = BasicParam.previousPeriod( figureParam );
            Result previousResult = figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Project" ), previousPeriod, maxAge, true );
            result.add( previousResult );
        }
        return result;
    }

    public FigureId getFigureId()
    {
        return ID;
    }

    /**
     * The initial total is zero for the given document id, and the document is not read.
     */
    public Result createInitialTotal( DocumentId documentId, Document document )
    {
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }

}
