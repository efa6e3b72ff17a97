/*
 * Reports a project's fee surcharge figure. When the application has the module named by
 * HOAIModule.MODULE_NAME, the value comes from HOAIUtils.projectFigures, which is given the
 * FeeChSurchargeSumView name, the interval and the date window; without the module the value is
 * zero. The parameter's flat and accumulated flags are not read here.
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

public class FeeChSurchargeTrackedProject
		extends
		AbstractProjectFigure {

	public final static FigureType TYPE = ProjectileFigureType.FEE_CH_SURCHARGE;

	public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED;
	
	public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

	
	
	public FeeChSurchargeTrackedProject() {
	}

	

	@Override
	public Result create( String clientId, 
			FigureParam param, 
			FiguresManager figuresManager,
			FigureAgeDefinition maxAge ) {

		Document project = param.getDocument();
		
		Application application = project.getApplication();
		
		ResultId resultId = new SimpleResultId( ID, param.getId() );
		
		DateTime start = null;
		
		DateTime end = null;
		
		// A total figure passes null bounds. Otherwise each given date bounds one side of the
		// window.
		if( !param.isTotal() ) {
			
			if( param.getDate1() != null ) {
				
				start = new DateTime( param.getDate1() );
			}
			
			if( param.getDate2() != null ) {
				
				end = new DateTime( param.getDate2() );
			}
		}
		
		// A missing interval falls back to monthly, so projectFigures never receives a null
		// interval.
		TimeInterval period = param.getInterval();
		if( period == null ) {
			
			period = TimeInterval.MONTHLY;
		}
		
		double amountValue = 0;
		
		// Without the module the result is zero rather than an error.
		if( application.hasModule( HOAIModule.MODULE_NAME ) ) {
			
			amountValue = HOAIUtils.projectFigures( application, project, period, "FeeChSurchargeSumView", start, end );
		}
		
		return new BasicResult( resultId, new SimpleDatedValue( new Value( amountValue ), new Date() ) );
	}

	
	
	@Override
	public FigureId getFigureId() {

		return ID;
	}



	@Override
	public Result createInitialTotal( DocumentId documentId, Document document ) {
	
		// The initial total starts at zero, matching the value reported when the module is absent.
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
	}

}
