/*
 * Produces the purchased start figure for a job document. create asks JobUtils for the first
 * purchased time and wraps it, stamped with the current time, in a result keyed by ID and the
 * parameter's id. When no such time is found, the result holds a Value built from the same byte
 * constant that createInitialTotal uses, so a job without purchases and a fresh initial total
 * carry the same value.
 */
package de.norvovex.figures.job;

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

import de.norvovex.pmkernel.util.JobUtils;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

/** 
 * Returns the first purchased time of the job, or an empty value if there is 
 * none yet.
 */
public class StartPurchasedJob extends AbstractJobFigure {
	
	public static final FigureType TYPE = ProjectileFigureType.START;
	public static final FigureSource SOURCE = ProjectileFigureSource.PURCHASED;
	/**
	 * Every result of this figure is keyed by this combination of TYPE, SOURCE and "Job", and
	 * getFigureId hands it to callers.
	 */
	public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Job" );

	public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

		Document document = figureParam.getDocument();
		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

		// Find first start date
		
		DateTime start = JobUtils.findFirstPurchasedTime( document );
		
		// A null time is the only case that falls back to the byte constant; clientId,
		// figuresManager and maxAge play no part on either path.
		if ( start != null ) {
			
			return new BasicResult( resultId, new SimpleDatedValue( new Value( start ), new Date() ) );
		
		} 
		else {
			
			// No start date yet
			return new BasicResult( resultId, new SimpleDatedValue( Value.create( (byte) 5 ), new Date() ) );
			
		}
		
	}

	@Override
	public FigureId getFigureId() {
		return ID;
	}

	@Override
	public Result createInitialTotal(DocumentId documentId, Document document) {
		return new InitialTotalResult( ID, documentId, new Value( (byte) 5 ) );
	}

}
