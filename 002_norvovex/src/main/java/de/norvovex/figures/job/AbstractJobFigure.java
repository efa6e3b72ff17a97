/*
 * Supplies two shared answers for job figure factories: flat figures are not supported, and
 * createBulk yields null. The shown subclasses add their own create, getFigureId and
 * createInitialTotal.
 */
package de.norvovex.figures.job;

import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureFactory;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.util.TimePeriod;

import java.util.Collection;

/**
 * Base class figure factory for jobs. 
 */
public abstract class AbstractJobFigure implements FigureFactory {
	

	
	@Override
	public boolean supportsFlatFigure() {
		return false;
	}
	
	

	/**
	 * Callers asking for bulk results from any job figure inheriting this get null, not an empty
	 * collection.
	 */
	@Override
	public Collection<Result> createBulk(
			String clientId,
			FigureRange range,
			TimeInterval interval,
			Collection<Document> documents,
			Collection<TimePeriod> timePeriods,
			FiguresManager figuresManager,
			FigureAgeDefinition maxAge,
			boolean isFlat ) {
		return null;
	}

}
