/*
 * Computes a project's contract-based chargeable turnover as a figure result. create takes the
 * project document from the param and turns the param's optional period into start and end
 * DateTime values. For projects whose TypeCommision ends with the "Festpreis" suffix, it loads
 * contracts and payment plans through Turnover before asking Turnover for the chargeable amount.
 * In accumulated mode it adds the previous period's figure if time tracking began before this
 * period. Unless the param is flat, it requests the same figure for every subproject document and
 * adds each of those results as well.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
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

import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.project.pricing.Turnover;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class TurnoverChargeableContractProject
    extends
    AbstractProjectFigure {

  /**
   * TYPE, SOURCE and the "Project" suffix together form ID; create rebuilds this id from the same
   * three parts when it asks the manager for the previous period and for subprojects.
   */
  public final static FigureType TYPE = ProjectileFigureType.TURNOVER;
  public final static FigureSource SOURCE = ProjectileFigureSource.CHARGEABLE_CONTRACT;
  public final static FigureId ID = new SimpleFigureId(
      TYPE, SOURCE, "Project" );

  @Override
  public Result create(String clientId,
                      FigureParam param,
                      FiguresManager figuresManager,
                      FigureAgeDefinition maxAge) {

    Document document = param.getDocument();
    ResultId resultId = new SimpleResultId(ID, param.getId());
    // Both bounds stay null for a total figure or when the param lacks that date; e.g. date1 set
    // and date2 null yields a start and a null end.
    DateTime start = null;
    DateTime end = null;
    if (!param.isTotal()) {
      if (param.getDate1()!=null) {
        start = new DateTime(param.getDate1());
      }
      if (param.getDate2()!=null) {
        end = new DateTime(param.getDate2());
      }
    }
    Application application = document.getApplication();
    Project project = new ProjectDocument( document );
    // Not flat means deep: the figures of the subprojects are added after this project's own
    // amount.
    boolean deep = !param.isFlat();

    // get contracts, if pricing type is fixed price
    CollectionDocument contracts = new CollectionDocument(application);
    CollectionDocument paymentPlans = new CollectionDocument(application);
    // Without the suffix both collections stay empty but non-null, so Turnover still receives
    // usable collection arguments.
    if (!document.getValue("TypeCommision").isNull() &&
        document.stringValue("TypeCommision").endsWith("Festpreis")) {
      CollectionDocument projects = new CollectionDocument(application);
      projects.addDocument(document);
      // The project goes into a one-element collection for Turnover.getContracts, together with
      // the same start, end and the "all" selector; the returned array holds contracts at index 0
      // and payment plans at index 1.
      final CollectionDocument[] temp = Turnover.getContracts(projects, start, end, "all", application);
      contracts = temp[0];
      paymentPlans = temp[1];
    }
    // Computed once for this project only; subproject amounts are added further down through
    // result.add.
    double turnover = Turnover.getChargeableAmountContract(document, contracts, paymentPlans, start, end);
    BasicResult result = new BasicResult(
        resultId,
        new SimpleDatedValue(
            new Value( turnover ),
            new Date() ) );

    // In accumulated mode, the project's tracked START figure decides whether any earlier period
    // can hold turnover.
    if (param.isAccumulated()) {
      Date trackingStart = null;
      Result jobStartResult = figuresManager.getFigure(clientId,
          new SimpleFigureId(
              ProjectileFigureType.START,
              ProjectileFigureSource.TRACKED,
              "Project"),
          param,
          maxAge,
          true);
      // A null result, a null value or a null inner value each leave trackingStart null, which
      // skips the previous-period lookup.
      if ((jobStartResult!=null)&&(jobStartResult.getValue()!=null)&&
          (!jobStartResult.getValue().getValue().isNull()))
        trackingStart = jobStartResult.getValue().getValue().dateValue().getTime();

      // E.g. tracking from March with date1 in June: before() is true, so the previous period's
      // figure is requested; if that param is still accumulated, the same check runs there,
      // stepping back until a period starts no later than the tracking start.
      if ((trackingStart!=null)&&(trackingStart.before(param.getDate1()))) {
        FigureParam previousPeriod = BasicParam.previousPeriod(param);
        final Result previousResult = figuresManager.getFigure(clientId,
            new SimpleFigureId(TYPE, SOURCE, "Project"),
            previousPeriod,
            maxAge,
            true);
        result.add(previousResult);
      }
    }

    if( deep ) {
      // children
      EntityList subprojects = project.getSubprojects();
      // Each subproject gets the param rebound to its own document through forDocument, and the
      // manager's result for it is added here.
      for(int subprojectIndex = 0; subprojectIndex < subprojects.size(); subprojectIndex++ ) {
        Project subproject = (Project)subprojects.get( subprojectIndex );
        FigureParam projectParam = param.forDocument( ((ProjectDocument)subproject).getDocument() );
        Result projectResult = figuresManager.getFigure( clientId,
                                                new SimpleFigureId( TYPE, SOURCE, "Project" ),
                                                projectParam, maxAge, true );
        result.add( projectResult );
      }
    }

    return result;
  }

  @Override
  public FigureId getFigureId() {
    return ID;
  }

	/**
	 * The initial total is a zero value under this figure's id.
	 */
	@Override
	public Result createInitialTotal(DocumentId documentId, Document document) {
		return new InitialTotalResult(ID, documentId, new Value(0));
	}
}
