/*
 * Computes a project's chargeable miscellaneous turnover from
 * TurnoverChargeableProject.getChargeableCost over the requested period. Cost kinds are chosen by
 * flags, and drives and item sheets are dropped for projects that have both a "CDNumber" and a
 * "Storeroom" value. Unless the parameter is flat, the same figure is requested for each direct
 * subproject through the figures manager and combined into the result with add. Deeper levels are
 * reached because each subproject's own request recurses in turn.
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

import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class MiscTurnoverChargeableProject
    extends AbstractProjectFigure
{

    public final static FigureType TYPE = ProjectileFigureType.MISC_TURNOVER;
    public final static FigureSource SOURCE = ProjectileFigureSource.CHARGEABLE;
    public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

    @Override
    public Result create( String clientId,
                          FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge )
    {
        Document document = figureParam.getDocument();
        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
        // The result starts at zero; the project's own cost and each subproject result are
        // combined into it through add.
        BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( 0.0 ), new Date() ) );

        boolean deep = !figureParam.isFlat();

        Project project = new ProjectDocument( document );

        DateTime start = null;
        DateTime end = null;

        // In total mode both bounds stay null. A missing date leaves that side open, so a
        // parameter with only date2 gives an interval open at the start.
        if( !figureParam.isTotal() )
        {
            if( figureParam.getDate1() != null )
            {
                start = new DateTime( figureParam.getDate1() );
            }

            if( figureParam.getDate2() != null )
            {
                end = new DateTime( figureParam.getDate2() );
            }
        }

        // Every cost kind is included by default; only the document check below turns any of them
        // off.
        boolean addReceipts = true;
        boolean addTravels = true;
        boolean addDrives = true;
        boolean addItemSheets = true;
        boolean addForeignInvoiceLines = true;

        if( document.hasValue( "CDNumber" ) && document.hasValue( "Storeroom" ) )
        {

            // Projekte mit CD-Nummer und Lager: Fahrten und Materialscheine nicht mitrechnen

            addDrives = false;

            addItemSheets = false;

        }

        // The five flags are passed in this order. Receipts, travels and foreign invoice lines are
        // counted for every project here.
        double otherCosts = TurnoverChargeableProject.getChargeableCost( document, start, end, addReceipts, addTravels,
                                                                         addDrives, addItemSheets,
                                                                         addForeignInvoiceLines );

        // The own amount is added as a separate result under the same result id rather than
        // replacing the zero start.
        result.add( new BasicResult( resultId, new SimpleDatedValue( new Value( otherCosts ), new Date() ) ) );

        if( deep )
        {
            EntityList<Project> subprojects = project.getSubprojects();

            for( Project subproject : subprojects )
            {
                // forDocument keeps the rest of the parameter, including the flat flag, so each
                // subproject in turn recurses into its own subprojects.
                FigureParam projectParam = figureParam.forDocument( ( (ProjectDocument)subproject ).getDocument() );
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
