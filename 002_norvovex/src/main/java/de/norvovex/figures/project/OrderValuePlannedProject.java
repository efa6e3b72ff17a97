/*
 * Computes OrderValue2 minus ProjectTurnover for a project document. When the parameter is not
 * flat, it adds the same figure for each direct subproject, requested from the figures manager.
 * The difference and the subproject results are all added into a zero-valued base result.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.J;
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

import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class OrderValuePlannedProject extends AbstractProjectFigure {

    public final static FigureType TYPE = ProjectileFigureType.ORDER_VALUE;
    public final static FigureSource SOURCE = ProjectileFigureSource.PLANNED;
    public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

    //~--- methods ------------------------------------------------------------


    @Override
    public Result create(
            String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge)
    {

        Document document = figureParam.getDocument();
        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
        // The base holds 0.0; everything the result reports comes from the entries added below.
        BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( 0.0 ), new Date() ) );
        boolean deep = !figureParam.isFlat();
        Project project = new ProjectDocument( document );
        double diff = 0.0;

        // Find and prepare info

        if ( document.hasValue( "OrderValue2" ) && document.hasValue( "ProjectTurnover" ) &&!J.isNull(
                document.getValue( "OrderValue2" ) ) &&!J.isNull( document.getValue( "ProjectTurnover" ) ) ) {
            // The values are read with doubleValue only after getValue has shown both to be
            // present and non-null. For example, 8000 and 6500 give a difference of 1500.
            double orderValue = document.doubleValue( "OrderValue2" );
            double projectTurnover = document.doubleValue( "ProjectTurnover" );

            diff = orderValue - projectTurnover;
        }

        // The difference is 0.0 when either field is missing or null, and this entry is added in
        // every case.
        BasicResult diffResult = new BasicResult( resultId, new SimpleDatedValue( new Value( diff ), new Date() ) );

        result.add( diffResult );

        // Deep

        if ( deep ) {

            // Only direct subprojects are iterated here. Deeper levels enter only through each
            // subproject's own figure as the manager returns it.
            EntityList<Project> subProjects = project.getSubprojects();

            for ( int subIndex = 0; subIndex < subProjects.size(); subIndex++ ) {
                Project subProject = subProjects.get( subIndex );
                // The cast expects each subproject to be a ProjectDocument; anything else throws
                // ClassCastException.
                FigureParam projectParam =
                    figureParam.forDocument( ( (ProjectDocument) subProject ).getDocument() );
                Result projectResult =
                    figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Project" ), projectParam,
                                              maxAge, true );

                result.add( projectResult );
            }

        }

        return result;
    }

    @Override
    public FigureId getFigureId() {
        return ID;
    }

    /**
     *  Creates the initial total figure for the document.
     *  It's only a 0 initialised result.
     */
    public Result createInitialTotal( DocumentId documentId, Document document ) {
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }

}
