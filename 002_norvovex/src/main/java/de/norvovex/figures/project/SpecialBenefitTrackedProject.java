/*
 * Computes a project's tracked special-benefit amount by handing the project, interval and
 * optional period bounds to the HOAI utilities. When the application lacks the HOAI module the
 * figure is simply 0. Total requests pass no bounds, while other requests pass whichever of the
 * two dates are set. Jobs and subprojects are not visited here; the returned amount becomes the
 * result as it is.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.TimeInterval;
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

import de.norvovex.modules.hoai.HOAIModule;
import de.norvovex.modules.hoai.HOAIUtils;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class SpecialBenefitTrackedProject extends AbstractProjectFigure {


    public static final FigureType TYPE = ProjectileFigureType.SPECIAL_BENEFIT;
    public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
    public static final FigureId ID
            = new SimpleFigureId( TYPE, SOURCE, "Project" );


    @Override
    public Result create(
    			String clientId,
                final FigureParam param,
                final FiguresManager figuresManager,
                final FigureAgeDefinition maxAge
    ) {
        final Document project = param.getDocument();
        final Application application = project.getApplication();
        final ResultId resultId = new SimpleResultId(
                ID,
                param.getId()
        );
        
        DateTime start = null;
        DateTime end = null;
        // For a total request both bounds stay null, so the whole project is covered; otherwise
        // either date may still be missing, leaving that side of the period open.
        if( !param.isTotal() ) {
        	if( param.getDate1() != null ) {
        		start = new DateTime( param.getDate1() );
        	}
        	if( param.getDate2() != null ) {
        		end = new DateTime( param.getDate2() );
        	}
        }
        
        TimeInterval period = param.getInterval();
        // A missing interval falls back to monthly, so the HOAI call always receives a period.
        if( period == null ) period = TimeInterval.MONTHLY;
        
        
        double amountValue = 0;
        
        // Without the HOAI module the amount stays 0 and no HOAI code runs.
        if( application.hasModule( HOAIModule.MODULE_NAME ) ) {
        	// The string selects which HOAI project figure to compute; the returned double is used
        	// unchanged as the result value.
        	amountValue = HOAIUtils.projectFigures( application, project, period, "SpecialBenefit", start, end );
        }
        
        final BasicResult result = new BasicResult(
                resultId,
                new SimpleDatedValue( new Value( amountValue ), new Date() )
        );

        
        return result;
    }


    @Override
    public FigureId getFigureId() {
        return ID;
    }


	@Override
	public Result createInitialTotal( DocumentId pDocumentId, Document pDocument ) {
		// Zero is the starting total for this figure.
		return new InitialTotalResult( 
				ID, 
				pDocumentId,
				new Value( 0 )
		);
	}

}
