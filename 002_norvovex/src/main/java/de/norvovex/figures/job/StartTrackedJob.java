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

import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

/**
 * Returns the start date of the job's tracking, or an empty value if
 * job has no tracking, yet.
 */
public class StartTrackedJob extends AbstractJobFigure {
	
	/**
	 * The type and source together select this figure; StartPurchasedJob shares the START type and
	 * differs only in source.
	 */
	public static final FigureType TYPE = ProjectileFigureType.START;
	public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
	public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Job" );

	public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

		Document document = figureParam.getDocument();
		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

		// Find first start date
		
		Job job = new JobDocument( document );
		// A null here means the job has no tracking yet.
		Date start = job.findFirstTracking();
		
		// Other job figures read this result, test isNull on it and then call dateValue, so both
		// branches must keep the type code 4.
		if ( start != null ) {
			
			// The date is wrapped again with type TYPE_DATE so that a present value and an empty one
			// have the same type.
			return new BasicResult( resultId, new SimpleDatedValue( new Value( new Value( start ), Value.TYPE_DATE ), new Date() ) );
		
		} 
		else {
			
			// No start date yet
			return new BasicResult( resultId, new SimpleDatedValue( Value.create( (byte) 4 ), new Date() ) );
			
		}
		
	}

	@Override
	public FigureId getFigureId() {
		return ID;
	}

	@Override
	public Result createInitialTotal(DocumentId documentId, Document document) {
		// The initial total uses the same type TYPE_DATE as create.
		return new InitialTotalResult( ID, documentId, new Value( Value.TYPE_DATE ) );
	}

}
