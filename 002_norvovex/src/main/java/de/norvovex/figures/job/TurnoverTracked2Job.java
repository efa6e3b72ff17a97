/*
 * Reuses the chargeable-turnover computation of TurnoverChargeableJob, but selects the ACTUAL_TIME
 * pricing mode and reports under its own id with the TRACKED2 source.
 */
package de.norvovex.figures.job;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureSource;
import com.cyteto.v20.figures.FigureType;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;

import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

/**
 * Chargeable job turnover priced by actual time.
 */
public class TurnoverTracked2Job extends TurnoverChargeableJob {

	private static final FigureType TYPE = ProjectileFigureType.TURNOVER;

	private static final FigureSource SOURCE = ProjectileFigureSource.TRACKED2;

	private static final FigureId ID = new SimpleFigureId( TYPE,
			SOURCE,
			"Job" );

	/**
	 * The parent computation reads the pricing mode through this hook, which is the only
	 * behavioural difference from TurnoverChargeableJob shown here.
	 */
	@Override
	protected ExternalJobPricing.PricingMode getPricingMode() {
		return ExternalJobPricing.PricingMode.ACTUAL_TIME;
	}

	@Override
	public FigureId getFigureId() {
		return ID;
	}
	
	@Override
	public Result createInitialTotal( DocumentId documentId, Document document ) {
		// Uses getFigureId() instead of the field, so the zero total carries whatever id this
		// figure reports.
		return new InitialTotalResult( getFigureId(), documentId, new Value( 0 ) );
	}

}
