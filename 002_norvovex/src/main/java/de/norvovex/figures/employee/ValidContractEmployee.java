/*
 * Returns a document link to the employee contract that Employee.getContract finds for a single
 * day. That day is today for total requests, otherwise the period start, or today when no start is
 * given. If no contract is found, the value is an empty value of document-link type, so callers
 * always receive the same kind of value.
 */
package de.norvovex.figures.employee;

import com.cyteto.v20.application.Application;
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

import de.norvovex.project.Employee;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class ValidContractEmployee extends AbstractEmployeeFigure {

	public static final FigureType TYPE = ProjectileFigureType.CONTRACT;
	public static final FigureSource SOURCE = ProjectileFigureSource.VALID;
	public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Employee" );

	@Override
	public Result create( String clientId, FigureParam figureParam,
			FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
		Document document = figureParam.getDocument();
		Application application = document.getApplication();
		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

		// Default result
		BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value(
				Value.TYPE_DOCUMENT_LINK ), new Date() ) );

		// Contract lookup goes through the Employee helper, which wraps the figure's document.
		Employee empUtil = new Employee( document );

		/*
		 * Contract valid today if total or no begin date
		 */
		DateTime today = application.getLocalTime().today();
		// A total request returns right after looking up today's contract.
		if( figureParam.isTotal() ) {

			Value value = new Value( Value.TYPE_DOCUMENT_LINK );
			Document contract = empUtil.getContract( today );
			if( contract != null )
				value = new Value( contract.createDocumentLink() );

			return new BasicResult( resultId, new SimpleDatedValue( value, new Date() ) );
		}

		// Today is kept as the lookup day when the parameter has no start date.
		DateTime start = today;
		if( !figureParam.isTotal() )
			if( figureParam.getDate1() != null )
				start = new DateTime( figureParam.getDate1() );

		// A contract that is found replaces this empty link value. Otherwise the empty value of
		// document-link type is returned as is.
		Value value = new Value( Value.TYPE_DOCUMENT_LINK );
		// Only the start day is passed to getContract; the period end plays no part.
		Document contract = empUtil.getContract( start );
		if( contract != null )
			value = new Value( contract.createDocumentLink() );

		return new BasicResult( resultId, new SimpleDatedValue( value, new Date() ) );

	}

	@Override
	public FigureId getFigureId() {
		return ID;
	}

	/**
	 * The initial total is an empty document link rather than a number, to match the values that
	 * create returns.
	 */
	public Result createInitialTotal( DocumentId documentId,
			Document document ) {
		return new InitialTotalResult( ID, documentId, new Value( Value.TYPE_DOCUMENT_LINK ) );
	}

}
