/*
 * Computes a project's chargeable external budget by summing BudgetExtern over the budgets that
 * InvoiceHeader.showInvoiceableBudgets offers for an unsaved invoice header. The header covers the
 * requested period and is created only for this lookup. The result starts at zero, and the own sum
 * is added to it. For non-flat figures, each direct sub-project's figure is requested from the
 * FiguresManager and added. Unlike the tracked figures, there is no accumulation over earlier
 * periods.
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
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

/**
 * Sums the external budget of the invoiceable budgets of a project.
 */
public class BudgetExternalChargeableProject extends AbstractProjectFigure {


    public static final FigureType TYPE = ProjectileFigureType.BUDGET_EXTERNAL;
    public static final FigureSource SOURCE = ProjectileFigureSource.CHARGEABLE;
    /**
     * Combines the external budget type with the chargeable source. The same triple is rebuilt
     * when sub-project figures are requested.
     */
    public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );


    @Override
    public Result create( String user, FigureParam figureParam, FiguresManager figureManager, FigureAgeDefinition maxAge ) {
        Document projectDocument = figureParam.getDocument();
        Application application = projectDocument.getApplication();
        ResultId projectResultId = new SimpleResultId( getFigureId(), figureParam.getId() );
        // Starts at 0.0 so that the own budget and all sub-project results can be added into one
        // result.
        BasicResult projectResult = new BasicResult( projectResultId, new SimpleDatedValue( new Value( 0.0 ), new Date() ) );
        boolean deep = !figureParam.isFlat();
        // The pmkernel project wrapper, needed only for getSubprojects when deep is true.
        Project project = new ProjectDocument( projectDocument );

        DateTime start = null;
        DateTime end = null;
        // For totals, start and end stay null and are passed that way as the dummy invoice's
        // dates.
        if ( !figureParam.isTotal() ) {
            if ( figureParam.getDate1() != null ) {
                start = new DateTime( figureParam.getDate1() );
            }
            if ( figureParam.getDate2() != null ) {
                end = new DateTime( figureParam.getDate2() );
            }
        }

        // Unsaved invoice header used only to look up the invoiceable budgets of the period
        double budgetCosts = 0;
        // The header is only created and filled, not saved here. Its Project, DateBegin and
        // DateEnd carry the query into showInvoiceableBudgets.
        Document dummyInvoice = application.create( "InvoiceHeader" );
        dummyInvoice.setValue( "Project", projectDocument.createDocumentLink() );
        dummyInvoice.setValue( "DateBegin", start );
        dummyInvoice.setValue( "DateEnd", end );
        CollectionDocument budgets = InvoiceHeader.showInvoiceableBudgets( dummyInvoice, false );
        // Adds BudgetExtern over every returned budget. For budgets of 1000 and 500, budgetCosts
        // is 1500. With none, it is 0.
        for ( Document budget : budgets ) {
            budgetCosts += budget.doubleValue( "BudgetExtern" );
        }
        // The own sum goes in as a separate result under the same result id.
        projectResult.add( new BasicResult( projectResultId, new SimpleDatedValue( new Value( budgetCosts ), new Date() ) ) );

        if ( deep ) {
            // Only direct sub-projects are visited here. Deeper levels depend on how the manager
            // evaluates each sub-project's parameter.
            EntityList<Project> subprojects = project.getSubprojects();

            for ( Project subproject : subprojects ) {
                // forDocument rebuilds the parameter for the sub-project document. The cast
                // assumes getSubprojects returns ProjectDocument instances.
                FigureParam figureParamOfSubproject = figureParam.forDocument( ( ( ProjectDocument ) subproject ).getDocument() );
                Result subresult = figureManager.getFigure(
                        user,
                        new SimpleFigureId( TYPE, SOURCE, "Project" ),
                        figureParamOfSubproject,
                        maxAge,
                        true );
                projectResult.add( subresult );
            }
        }
        return projectResult;
    }


    @Override
    public FigureId getFigureId() {
        return ID;
    }


    @Override
    public Result createInitialTotal( DocumentId documentId, Document document ) {
        // A total starts at zero.
        return new InitialTotalResult( getFigureId(), documentId, new Value( 0 ) );
    }
}
