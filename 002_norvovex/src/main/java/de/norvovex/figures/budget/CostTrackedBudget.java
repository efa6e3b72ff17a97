/*
 * Computes the tracked cost budget of a document from the external costs of the jobs in processes
 * reached through its cost distributions. create follows each CostDistributions link to a
 * distribution document and then to its Process document, wraps that process's ProcessId in a
 * ProcessDocument, and prices each job through ExternalJobPricing for the requested range in
 * ACTUAL_TIME mode. Each job cost is scaled by the distribution's Percentage and summed, and the
 * sum is added to a zero-valued result. Accumulated requests starting after DateBegin also add the
 * previous period's value of this figure.
 */
package de.norvovex.figures.budget;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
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

import de.norvovex.config.ProjectileSettings;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.ProcessDocument;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class CostTrackedBudget extends AbstractBudgetFigure {
	
	public static final FigureType TYPE = ProjectileFigureType.COST;
	public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
	public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Budget" );
	

	@Override
	public Result create(
	        String clientId,
			FigureParam figureParam,
			FiguresManager figuresManager,
			FigureAgeDefinition maxAge ) {

		Document document = figureParam.getDocument();
		Application application = document.getApplication();

		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
		
		BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( 0.0 ), new Date() ) ); 
		
		DateTime start = null;
		DateTime end = null;
		
		// A total request leaves both bounds null, so job costs are priced without a date limit; a
		// single missing date leaves only that bound open.
		if ( !figureParam.isTotal() ) {
			if ( figureParam.getDate1() != null ) {
				start = new DateTime( figureParam.getDate1() );
			}
			if ( figureParam.getDate2() != null ) {
				end = new DateTime( figureParam.getDate2() );
			}
		}

        // Remains 0.0 when there are no CostDistributions or no distribution reaches a process.
        double budgetCost = 0.0;

        if ( document.hasValue( "CostDistributions" ) ) {
            // The settings and computation cache are fetched once, only when distributions exist,
            // and then shared by every job pricing call in the loop.
            Projectile projectile = application.getComponentOfType( Projectile.class );
            ComputationCache computationCache = ComputationCache.getInstance( application );
            ProjectileSettings projectileSettings = projectile.getSettings();
            ValueList cds = document.collectionValue( "CostDistributions" );
            for ( int c = 0; c<cds.size(); c++ ) {
                try {
                    DocumentLink cl = cds.get( c ).documentLinkValue();
                    // Links are loaded with access control switched off, so distributions and
                    // processes are read whatever the caller's rights.
                    cl.setAccessControl( false );
                    Document cd = application.getDocument( cl );
                    // Distributions without a Process value, or with a null one, contribute
                    // nothing.
                    if ( cd != null && cd.hasValue( "Process" ) && !cd.getValue( "Process" ).isNull() ) {
                        DocumentLink pl = cd.documentLinkValue( "Process" );
                        pl.setAccessControl( false );
                        Document process = application.getDocument( pl );
                        if ( process != null ) {
                            de.norvovex.pmkernel.Process p = new ProcessDocument( document.getDatastore(), process.stringValue( "ProcessId" )  );
                            EntityList<Job> jobs = p.getJobs();
                            double trackedCost = 0.0;
                            for ( int j = 0; j<jobs.size(); j++ ) {
                                Job job = jobs.get( j );
                                Document jd = job.getDocument();
                                // Each job is priced with the same start and end as the figure, so
                                // a period request counts only that period's costs.
                                trackedCost = ExternalJobPricing.getExternalCost( jd, projectileSettings, start, end, computationCache, false, ExternalJobPricing.PricingMode.ACTUAL_TIME );
                                // Worked example: job costs of 200 and 300 with a Percentage of 50
                                // add (200 + 300) * 50 / 100 = 250.
                                budgetCost += trackedCost * ( cd.doubleValue( "Percentage" ) / 100.0 );
                            }
                        }
                    }
                } catch ( Exception ex ) {
                    application.log( ex );
                }
            }
        }

		BasicResult br = new BasicResult( 
		        resultId, 
		        new SimpleDatedValue( new Value( budgetCost ), new Date() ) 
        );
		
		result.add( br );

        if ( figureParam.isAccumulated() ) {
            Date planningStart = document.dateValue("DateBegin").getTime();
            if ( planningStart != null ) {
                // The previous period's tracked cost is added only when DateBegin is strictly
                // before date1, e.g. a plan begun in March adds the March value to an April
                // request.
                if (planningStart.before(figureParam.getDate1()) ) {
                	FigureParam previousPeriod = BasicParam.previousPeriod(figureParam);
                    Result previousResult = figuresManager.getFigure(clientId, new SimpleFigureId(TYPE, SOURCE, "Budget"), previousPeriod, maxAge, true);
                    result.add( previousResult );
                }
            }
		}
		
		return result;
		
	}


	@Override
	public FigureId getFigureId() {
		return ID;
	}
	

	@Override
	public Result createInitialTotal(
	        DocumentId documentId, 
	        Document document ) {
		// The initial total is zero for every document.
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
	}
	
}
