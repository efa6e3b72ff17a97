/*
 * Computes, for a single project document, the value of OrderValue2 minus TimeBilled2. No period,
 * accumulation or subproject handling is applied. The difference is added as a child of a
 * zero-valued base result. When either field is absent or null, the child is 0.0.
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

import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

/**
 * Difference between order value (order value 2) and the billed time (time billed 2)
 */
public class OrderValueBilledProject extends AbstractProjectFigure {

    public final static FigureType TYPE = ProjectileFigureType.ORDER_VALUE;
    public final static FigureSource SOURCE = ProjectileFigureSource.BILLED;
    public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

    //~--- methods ------------------------------------------------------------


    @Override
    public Result create(
            String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge)
    {

        Document document = figureParam.getDocument();
        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
        // The base carries 0.0, so the result's content comes from the child added below.
        BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( 0.0 ), new Date() ) );
        boolean deep = !figureParam.isFlat();
        new ProjectDocument( document );
        double diff = 0.0;

        // Find and prepare info

        if ( document.hasValue( "OrderValue2" ) && document.hasValue( "TimeBilled2" ) &&!J.isNull(
                document.getValueForView( document.getIndex( "OrderValue2" ) ) ) &&!J.isNull(
                    document.getValueForView( document.getIndex( "TimeBilled2" ) ) ) ) {

            // Both fields are read through getValueForView with the field index, the same accessor
            // the null checks used. For example, OrderValue2 5000 and TimeBilled2 3200 give a
            // difference of 1800.
            double orderValue = document.getValueForView( document.getIndex( "OrderValue2" ) ).doubleValue();
            double timeBilled = document.getValueForView( document.getIndex( "TimeBilled2" ) ).doubleValue();

            diff = orderValue - timeBilled;
        }

        // The difference stays 0.0 when either field is missing or null. A negative value means
        // more was billed than the order value.
        BasicResult diffResult = new BasicResult( resultId, new SimpleDatedValue( new Value( diff ), new Date() ) );

        // The child is added even when it is zero, so the result always holds exactly this one
        // computed entry.
        result.add( diffResult );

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
