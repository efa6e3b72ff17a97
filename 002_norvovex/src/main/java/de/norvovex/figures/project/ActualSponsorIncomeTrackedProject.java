/*
 * Sums the AmountHeader field of a project's ActualSponsorIncome documents into a tracked figure.
 * Unless the param asks for a total, create turns the param's two dates into a date filter. It
 * then fetches the matching documents through Project.getActualOfType, adds up their amounts and
 * returns the sum dated now. createInitialTotal starts the total at 0.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.datastore.QueryExpression;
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

import de.norvovex.project.Project;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * AcutalSponsorIncome nur berücksichtigen
 */
public class ActualSponsorIncomeTrackedProject extends AbstractProjectFigure {

    public static final FigureType TYPE = ProjectileFigureType.ACTUAL_SPONSOR_INCOME;

    public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;

    public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );


    @Override
    public Result create( String clientId, FigureParam param, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

        Document project = param.getDocument();
        ResultId resultId = new SimpleResultId( ID, param.getId() );

        // This is a boxed Double, so each += unboxes, adds and reboxes. An empty collection leaves
        // it at 0.0.
        Double amountValue = 0.0;

        DateTime start = null;
        DateTime end = null;
        // For a total request both dates stay null, so no date filter is added. Otherwise each
        // date is converted only when it is present.
        if ( !param.isTotal() ) {
            if ( param.getDate1() != null ) {
                start = new DateTime( param.getDate1() );
            }
            if ( param.getDate2() != null ) {
                end = new DateTime( param.getDate2() );
            }
        }

        Project projectUtil = new Project( project );

        // restrict to the date range
        List<QueryExpression> queryExpressions = new ArrayList<>();
        // The filter needs both bounds. With only Date1 or only Date2 set, no expression is added,
        // as in the total case.
        if ( start != null && end != null ) {
            // One bound on the Date field is built from start and the other from end; both
            // expressions go to the query together.
            QueryExpression exp = new QueryExpression( "Date", (byte) 5, new Value( start ) );
            queryExpressions.add( exp );
            exp = new QueryExpression( "Date", (byte) 3, new Value( end ) );
            queryExpressions.add( exp );
        }

        // Fetches documents of type ActualSponsorIncome with the collected date expressions and an
        // empty list as the other list argument.
        CollectionDocument actualSponsorIncomes = projectUtil.getActualOfType( true, false, "ActualSponsorIncome", new ArrayList<>(), queryExpressions );

        for (int i = 0; i < actualSponsorIncomes.getDocumentCount() ; i++) {
            Document actualSponsorIncomeDoc = actualSponsorIncomes.getDocument( i );
            // Example: two incomes with AmountHeader 100.0 and 250.5 give 350.5.
            amountValue += actualSponsorIncomeDoc.doubleValue( "AmountHeader" );
        }

        // Unboxes the sum. The date is the moment of calculation, not the filter range.
        BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( amountValue.doubleValue() ), new Date() ) );

        return result;

    }


    @Override
    public FigureId getFigureId() {
        return ID;
    }


    @Override
    public Result createInitialTotal( DocumentId documentId, Document document ) {
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }


}
