/*
 * Reads the manager-estimated completion of a project directly from the project utility, bounded
 * by the period end unless the figure is a total. No job-level figures are requested. The value
 * returned by Project.getCompletion for the document is added to a zero-valued result stamped with
 * the current time.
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
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.project.Project;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class CompletionManagerEstimatedProject extends AbstractProjectFigure
{

    public static final FigureType TYPE = ProjectileFigureType.COMPLETION;
    public static final FigureSource SOURCE = ProjectileFigureSource.MANAGER_ESTIMATED;
    public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

    public CompletionManagerEstimatedProject()
    {
    }

    public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge )
    {

        Document document = figureParam.getDocument();

        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
        BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( 0.0d ), new Date() ) );

        // For a total figure end stays null and getCompletion gets no bound; otherwise the
        // period's second date is converted and passed as that bound.
        DateTime end = null;
        if ( !figureParam.isTotal() )
        {
            end = new DateTime( figureParam.getDate2() );
        }

        Project projectUtil;
        double completion;
        projectUtil = new Project( document );
        // The completion comes straight from the project document via the project utility, with
        // the cutoff date as its only input.
        completion = projectUtil.getCompletion( end );

        result.add( new BasicResult( resultId, new SimpleDatedValue( new Value( completion ), new Date() ) ) );

        return result;
    }

    /**
     * Declares that this figure can also be computed in flat mode; create never reads the flat
     * flag, because getCompletion takes only the document and the end date.
     */
    @Override
    public boolean supportsFlatFigure()
    {
        return true;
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
