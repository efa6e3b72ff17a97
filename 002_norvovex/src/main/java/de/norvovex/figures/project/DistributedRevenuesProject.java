/*
 * Sums the monthly revenue amounts of billed invoices that belong to a project within an optional
 * date window; unless the parameter is flat, invoices of its subprojects count too. create builds
 * one datastore query over MonthlyRevenue rows joined to their invoice header. It adds an OR of
 * project links and an optional interval condition, then totals MonthlyRevenueAmount over every
 * row returned. When accumulation is requested and the project's first billed date lies before the
 * period start, the figures manager supplies the previous period's figure, which is added to the
 * result.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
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
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.Project;
import de.norvovex.project.pricing.Turnover;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;
import de.norvovex.util.QueryUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DistributedRevenuesProject
		extends
		AbstractProjectFigure {

	public final static FigureType TYPE = ProjectileFigureType.REVENUE;

	public final static FigureSource SOURCE = ProjectileFigureSource.DISTRIBUTED;
	
	public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

	
	
	public DistributedRevenuesProject() {
	}



	@Override
	public Result create( String clientId, FigureParam param, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
		
		Document document = param.getDocument();

		Application application = document.getApplication();
		
		ResultId resultId = new SimpleResultId( ID, param.getId() );

		DateTime start = null;
		
		DateTime end = null;
		
		// A total figure leaves both bounds null. Otherwise a missing date leaves that side of the
		// window open.
		if( !param.isTotal() ) {
			
			if( param.getDate1() != null ) {
				
				start = new DateTime( param.getDate1() );
			}
			
			if( param.getDate2() != null ) {
				
				end = new DateTime( param.getDate2() );
			}
		}
		
		boolean deep = !param.isFlat();
		
		double revenue = 0;
		
		// The joins restrict the rows to monthly revenues whose invoice header is billed and
		// belongs to this project document or, unless flat, to one of its subprojects.
		Query query = Query.create( false, "MonthlyRevenue" );
		query.add( "MonthlyRevenue.InvoiceHeader", "->", "InvoiceHeader" );
		query.add( "InvoiceHeader.InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) );
		List<QueryExpression> projectExps = new ArrayList<QueryExpression>();
		// The project itself is always one alternative, so the OR is never empty, even when flat
		// or without subprojects.
		projectExps.add( Query.exp( "InvoiceHeader.Project", "=", new Value( document.createDocumentLink() ) ) );
		if( deep ) {
			
			// Each subproject document returned by the helper gets its own equality test on the
			// invoice's project link.
			for( Document subproject : new Project( document ).getSubprojects( true, false ) ) {
				
				projectExps.add( Query.exp( "InvoiceHeader.Project", "=", new Value( subproject.createDocumentLink() ) ) );
			}
		}
		// The alternatives form one OR, so a revenue row matches if its invoice belongs to any
		// listed project.
		query.add( Query.or( projectExps.toArray( new QueryExpression[projectExps.size()] ) ) );
		// QueryUtils matches the rows' DateBegin and DateEnd against the window. Because it can
		// return null, the condition is added only when one is returned.
		QueryExpression exp = QueryUtils.getIntervalQuery( start, end, "DateBegin", "DateEnd" );
		if( exp != null ) {
			
			query.add( exp );
		}
		CollectionDocument monthlyRevenues = application.performQuery( query );
		for( Document mr : monthlyRevenues ) {
			
			// Each row adds its amount, so an empty query result leaves revenue at zero.
			revenue += mr.doubleValue( "MonthlyRevenueAmount" );
		}
		
		BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( revenue ), new Date() ) );
		
		if( param.isAccumulated() ) {
			
			Date trackingStart = null;
			
			// The deep flag is passed here as well, so subprojects' bills count as in the query above.
			DateTime firstBilledDate = Turnover.getFirstBilledDate( application, document, deep, true );
			if( firstBilledDate != null ) {

				trackingStart = firstBilledDate.getTime();
			}
			
			// Example: with first billing in January and a March period, February's figure is
			// added. A null first billed date skips accumulation entirely.
			if( trackingStart != null && trackingStart.before( param.getDate1() ) ) {
				
				FigureParam previousPeriod = BasicParam.previousPeriod( param );
				Result previousResult = figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Project" ), previousPeriod, maxAge, true );
				result.add( previousResult );
			}
		}
		
		return result;
	}



	@Override
	public FigureId getFigureId() {
		
		return ID;
	}



	@Override
	public Result createInitialTotal( DocumentId documentId, Document document ) {

		// The initial total starts at zero.
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
	}

}
