/*
 * Declares a project-level figure whose ID pairs the COST type with the PERFORMANCE_INDEX source,
 * and gives it an initial total of zero for any document.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;

import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

public class SchedulePerformanceIndex extends AbstractProjectFigure {

    /**
     * Identifier returned by getFigureId and stamped on the initial total result.
     */
    public static final FigureId ID
            = new SimpleFigureId(
            ProjectileFigureType.COST,
            ProjectileFigureSource.PERFORMANCE_INDEX,
            "Project"
    );


    @Override
    public Result create(
    		String clientId,
            final FigureParam pFigureParam,
            final FiguresManager pFiguresManager,
            final FigureAgeDefinition pMaxAge
    ) {
        return null;
    }


    @Override
    public FigureId getFigureId() {
        return ID;
    }


	@Override
	public Result createInitialTotal( DocumentId pDocumentId, Document pDocument ) {
		// The starting total is the integer value zero, whatever document is passed in.
		return new InitialTotalResult( 
				ID, 
				pDocumentId,
				new Value( 0 )
		);
	}

}
