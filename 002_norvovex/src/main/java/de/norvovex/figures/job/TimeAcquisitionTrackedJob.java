/*
 * Produces the acquisition time of a job by reusing the tracked time figure. create starts from a
 * result of 0.0 stamped with the current time. It replaces that result only when the job document
 * holds an "AcquisitionJob" value that reads true. In that case the whole result comes from the
 * FiguresManager for the TIME/TRACKED "Job" figure, with the same client, parameters and age
 * limit.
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

import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

/**
 * Computes the acquisition time of a job.
 */
public class TimeAcquisitionTrackedJob extends AbstractJobFigure {
	
	public static final FigureType TYPE = ProjectileFigureType.TIME_ACQUISITION;
	public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
	public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Job" );

	public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
		
		Document document = figureParam.getDocument();
		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
		
		Result result = new BasicResult( resultId, new SimpleDatedValue( new Value( 0.0 ), new Date() ) );
		// hasValue is tested first, so getIndex is only asked for a field the document actually
		// has. A missing or false flag keeps the 0.0 result for any period.
		if ( document.hasValue( "AcquisitionJob" ) && document.getValueForView( document.getIndex( "AcquisitionJob" ) ).booleanValue() ) {
			
			// Time in acquisition is the tracking time during the period
			result = figuresManager.getFigure( clientId, new SimpleFigureId( ProjectileFigureType.TIME, SOURCE, "Job" ), 
					figureParam, maxAge, true );
			
		}
		
		return result;
		
		
	}

	@Override
	public FigureId getFigureId() {
		return ID;
	}

	@Override
	public Result createInitialTotal(DocumentId documentId, Document document) {
		
		// The initial total starts at 0, matching the default that create returns for jobs without
		// the flag.
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
		
	}

}
