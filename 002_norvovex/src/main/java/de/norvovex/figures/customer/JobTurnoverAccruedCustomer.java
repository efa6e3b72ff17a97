/*
 * Builds a customer's accrued job turnover by adding up, for each project the customer has, the
 * Project variant of this same type and source. Nothing is queried directly; each project value
 * comes from the figures manager. A non-flat parameter lists sub-projects too. Each project
 * request is then set to flat, so every listed project contributes only its own value. Initial
 * totals start at zero.
 */
package de.norvovex.figures.customer;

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

import de.norvovex.figures.project.AbstractProjectFigure;
import de.norvovex.pmkernel.Customer;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.CustomerDocument;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class JobTurnoverAccruedCustomer extends AbstractProjectFigure {

	public static final FigureType TYPE = ProjectileFigureType.JOB_TURNOVER;
	public static final FigureSource SOURCE = ProjectileFigureSource.ACCRUED;
	public static final FigureId ID = new SimpleFigureId(
		TYPE, SOURCE, "Customer");

	
	@Override
	public Result create(
		String clientId, FigureParam param,
		FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
		
		Document document = param.getDocument();
		ResultId resultId = new SimpleResultId( ID, param.getId() );
		
		// Sum up all project job turnover figures
		BasicResult result = new BasicResult( 
			resultId,
			new SimpleDatedValue( new Value( 0.0 ), new Date() ) );

		// Wraps the document as a CustomerDocument to reach its projects.
		Customer customer = new CustomerDocument( document );
		// A non-flat parameter lists the sub-projects as well.
		EntityList<Project> projects = customer.findProjects( !param.isFlat() );
		for ( Project project : projects ) {
			
			// forDocument gives a parameter for the project's document; the cast requires each
			// listed Project to be a ProjectDocument.
			FigureParam projectParam = param.forDocument( ( ( ProjectDocument )project ).getDocument() );
			projectParam.setFlat( true );
			Result projectResult = figuresManager.getFigure( 
				clientId,
				new SimpleFigureId( TYPE, SOURCE, "Project" ),
				projectParam,
				maxAge, true );
			// Each project's figure is added into the running result, which started at 0.0.
			result.add( projectResult );
		}
		
		// With no projects the result keeps its starting value of 0.0, dated at creation.
		return result;
		
	}

	@Override
	public FigureId getFigureId() {
		
		return ID;
		
	}

	@Override
	public Result createInitialTotal( DocumentId documentId, Document document ) {
		// A new total starts at zero for the given document id.
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
	}
	
}
