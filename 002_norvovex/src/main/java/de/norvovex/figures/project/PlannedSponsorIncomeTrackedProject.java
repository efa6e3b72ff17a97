/*
 * Sums the AmountHeader values of the PlannedSponsorIncome documents that the project utility
 * returns for a project, optionally restricted to a range on their Date field. create turns the
 * parameter's dates into two query expressions, hands them to getActualOfType and adds up the
 * amounts of the returned documents.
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

public class PlannedSponsorIncomeTrackedProject extends AbstractProjectFigure {

    public final static FigureType TYPE = ProjectileFigureType.PLANNED_SPONSOR_INCOME;
    public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED;
    public final static FigureId ID = new SimpleFigureId(TYPE, SOURCE, "Project");

    @Override
    public Result create(String clientId, FigureParam param, FiguresManager figuresManager, FigureAgeDefinition maxAge) {
        Document project = param.getDocument();
        ResultId resultId = new SimpleResultId(ID, param.getId());
        Double amountValue = 0d;
        
        DateTime start = null;
		DateTime end = null;

        // A total leaves both bounds null and so applies no date filter.
        if( !param.isTotal() ) {
			if( param.getDate1() != null )
				start = new DateTime( param.getDate1() );
			if( param.getDate2() != null )
				end = new DateTime( param.getDate2() );
		} 
		
        // Project here is the utility from de.norvovex.project wrapping the raw document, not the
        // pmkernel Project used by the other figures.
        Project projectUtil = new Project( project );
        
        List<QueryExpression> queryExpressions = new ArrayList<QueryExpression>();
        
        // add DateValue constraints
        if( start != null && end != null ) {
	        QueryExpression exp = new QueryExpression( "Date", (byte) 5, new Value( start ) );
            queryExpressions.add( exp );
	        exp = new QueryExpression( "Date", (byte) 3, new Value( end ) );
            queryExpressions.add( exp );
        }        
        
		// The date expressions are the only constraints passed; an empty collection leaves the
		// amount at 0.
		CollectionDocument plannedSponsorIncomes = projectUtil.getActualOfType( true, false, "PlannedSponsorIncome", new ArrayList(), queryExpressions );
		for( int i = 0; i < plannedSponsorIncomes.getDocumentCount(); i++ ) {
			Document plannedSponsorIncomeDoc = plannedSponsorIncomes.getDocument( i );
			// amountValue is a boxed Double, unboxed and reboxed on each addition; amounts of 100
			// and 250 give 350.
			amountValue = amountValue + plannedSponsorIncomeDoc.doubleValue( "AmountHeader" );
		}
        
        BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( amountValue.doubleValue() ), new Date() ) );
        
        return result;
    }

    @Override
    public FigureId getFigureId() {
        return ID;
    }

    @Override
    public Result createInitialTotal(DocumentId documentId, Document document) {
        return new InitialTotalResult(ID, documentId, new Value(0));
    }
}
