/*
 * Estimates the turnover still to come for a job by multiplying the employee-estimated remaining
 * time by the job's valid external price. Both inputs are fetched as other figures through the
 * FiguresManager, and the price is asked for at the current local time rather than for the
 * requested period. For example, 12 remaining hours at a price of 90 give 1080.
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
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class TurnoverEmployeeEstimatedJob extends AbstractJobFigure {

	public static final FigureType TYPE = ProjectileFigureType.TURNOVER;
	public static final FigureSource SOURCE = ProjectileFigureSource.EMPLOYEE_ESTIMATED;
	public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Job" );

	
	@Override
	public FigureId getFigureId() {
		return ID;
	}
	@Override
	public Result createInitialTotal(DocumentId documentId, Document document) {
		return new InitialTotalResult(ID, documentId, new Value(0));
	}

	@Override
	public Result create(
			String clientId, 
			FigureParam figureParam,
			FiguresManager figuresManager,
			FigureAgeDefinition maxAge) {
		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

		Document job = figureParam.getDocument();
		
		// The remaining time is requested with the caller's parameter unchanged, so its range and
		// dates follow the request.
		double remainingTime = figuresManager.getFigure(
			clientId, 
			new SimpleFigureId(
					ProjectileFigureType.REMAINING_TIME, 
					ProjectileFigureSource.EMPLOYEE_ESTIMATED, 
					"Job"
					), 
			figureParam, 
			maxAge,
			true)
			.getValue().getValue().doubleValue();
		DateTime now = job.getApplication().getLocalTime().now();
		// A zero-length period at now with isFlat false, so the price looked up is the one valid
		// at the moment of the call, whatever period was requested.
		BasicParam total = new BasicParam( 
				job, 
				figureParam.getRange(),
				figureParam.getInterval(),
				now.getTime(),
				now.getTime(),
				false
				);
		double price = figuresManager.getFigure(
			clientId, 
			new SimpleFigureId(
					ProjectileFigureType.EXTERNAL_PRICE, 
					ProjectileFigureSource.VALID, 
					"Job"
					), 
			total, 
			maxAge,
			true)
			.getValue().getValue().doubleValue();
		double turnover = 0;
		turnover = remainingTime * price;
		// No accumulation is done, so an accumulated parameter still gets the same single product.
		BasicResult result=new BasicResult(resultId, new SimpleDatedValue( new Value(turnover), new Date()) );
		return result;
	}

}
