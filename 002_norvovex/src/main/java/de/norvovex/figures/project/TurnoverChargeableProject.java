/*
 * Computes a project's chargeable turnover by adding three parts to a zero-seeded result. The
 * first part is the per-job figures, fetched from the figures manager. The second is the project's
 * own invoiceable costs, such as receipts, travels, drives, item sheets and foreign invoice lines.
 * The third, unless the param is flat, is the figure of each subproject. getChargeableCost
 * produces the own costs: it fills a temporary InvoiceHeader document with the project link and
 * the period, hands it to the InvoiceHeader listing helpers, and sums one amount field from each
 * listed document. Jobs and subprojects are requested by figure id, so their amounts are worked
 * out in their own figure calls.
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
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class TurnoverChargeableProject
    extends
    AbstractProjectFigure {

  /**
   * Shares TYPE with the contract-based figure but uses the CHARGEABLE source, so the two ids
   * differ.
   */
  public final static FigureType TYPE = ProjectileFigureType.TURNOVER;
  public final static FigureSource SOURCE = ProjectileFigureSource.CHARGEABLE;
  public final static FigureId ID = new SimpleFigureId(
      TYPE, SOURCE, "Project" );

  @Override
  public Result create(String clientId,
                      FigureParam figureParam,
                      FiguresManager figuresManager,
                      FigureAgeDefinition maxAge) {

    Document document = figureParam.getDocument();
    ResultId resultId = new SimpleResultId(ID, figureParam.getId());
    BasicResult result = new BasicResult(
        resultId,
        new SimpleDatedValue(
            new Value( 0.0 ),
            new Date() ) );
    boolean deep = !figureParam.isFlat();

    Project project = new ProjectDocument( document );

    // add jobs
    EntityList<Job> jobs = project.getJobs();
    // Jobs are added even for flat params; each job figure uses the "Job" suffix with the param
    // moved to that job's document.
    for( Job job : jobs ) {
      FigureParam jobParam = figureParam.forDocument( job.getDocument() );
      Result jobResult = figuresManager.getFigure( clientId,
                                              new SimpleFigureId( TYPE, SOURCE, "Job" ),
                                              jobParam, maxAge, true );
      result.add( jobResult );
    }

    // Dates are taken only for a period figure; a total figure passes null for both bounds, and a
    // missing date1 or date2 also stays null.
    DateTime start = null;
    DateTime end = null;
    if (!figureParam.isTotal()) {
      if (figureParam.getDate1()!=null) {
        start = new DateTime(figureParam.getDate1());
      }
      if (figureParam.getDate2()!=null) {
        end = new DateTime(figureParam.getDate2());
      }
    }
    // add other chargeable costs (e.g. travels)
    final double otherCosts = getChargeableCost(document, start, end);
    // The own costs are wrapped in a second BasicResult under the same resultId, so they combine
    // through add just like the job results.
    result.add(new BasicResult(
        resultId,
        new SimpleDatedValue(
            new Value(otherCosts),
            new Date())));

    if( deep ) {
      // children
      EntityList<Project> subprojects = project.getSubprojects();
      // Each subproject is requested under this class's id on its own document, so
      // getChargeableCost runs again inside that call for the subproject.
      for( Project subproject : subprojects ) {
        FigureParam projectParam = figureParam.forDocument( ((ProjectDocument)subproject).getDocument() );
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

	@Override
	public Result createInitialTotal(DocumentId documentId, Document document) {
		return new InitialTotalResult(ID, documentId, new Value(0));
	}


    /**
     * Convenience overload that includes all five cost kinds.
     */
    public static double getChargeableCost(Document project, DateTime start, DateTime end) {
      return getChargeableCost(project, start, end, true, true, true, true, true);
    }

    /**
     * Each flag enables one listing and its sum; a false flag skips that helper call entirely, so
     * e.g. only addReceipts true returns just the receipt total.
     */
    @SuppressWarnings("Duplicates")
    public static double getChargeableCost(Document project, DateTime start, DateTime end,
                                           boolean addReceipts, boolean addTravels, boolean addDrives,
                                           boolean addItemSheets, boolean addForeignInvoiceLines) {
      double cost = 0.0;
      // A null project yields 0.0 before any document is created.
      if (project==null) return cost;
      final Application application = project.getApplication();
      // Passed as false to every listing helper, while create separately adds the subproject
      // figures.
      boolean deep = false;
      // The header only carries the project link and the period into the helpers; this method
      // reads nothing back from it.
      Document dummyInvoice = application.create("InvoiceHeader");
      dummyInvoice.setValue("Project", project.createDocumentLink());
      dummyInvoice.setValue("DateBegin", start);
      dummyInvoice.setValue("DateEnd", end);

      // receipts
      if (addReceipts) {
        CollectionDocument receipts = InvoiceHeader.showInvoiceableReceipts(dummyInvoice, deep);
        for (int r=0; r<receipts.getDocumentCount(); r++) {
          Document receipt = receipts.getDocument(r);
          // Receipts add Amount, travels and drives add BillingAmount, and item sheets and foreign
          // invoice lines add CurrentAssessableCost; e.g. one receipt of 100, one travel of 30 and
          // one item sheet of 20 give 150.
          cost += receipt.doubleValue("Amount");
        }
      }

      // travels
      if (addTravels) {
        CollectionDocument travels = InvoiceHeader.showInvoiceableTravels(dummyInvoice, deep);
        for (int t = 0; t < travels.getDocumentCount(); t++) {
          Document travel = travels.getDocument(t);
          cost += travel.doubleValue("BillingAmount");
        }
      }

      // drives
      if (addDrives) {
        CollectionDocument drives = InvoiceHeader.showInvoiceableDrives(dummyInvoice, deep);
        for (int d=0; d<drives.getDocumentCount(); d++) {
          Document drive = drives.getDocument(d);
          cost += drive.doubleValue("BillingAmount");
        }
      }

      // item sheets
      if (addItemSheets) {
        CollectionDocument itemSheets = InvoiceHeader.showInvoiceableItemSheets(dummyInvoice, deep);
        for (int i=0; i<itemSheets.getDocumentCount(); i++) {
          Document itemSheet = itemSheets.getDocument(i);
          cost += itemSheet.doubleValue("CurrentAssessableCost");
        }
      }

      // foreign invoice lines
      if (addForeignInvoiceLines) {
        CollectionDocument foreignInvLines = InvoiceHeader.showInvoiceableForeignInvoiceLines(dummyInvoice, deep);
        for (int f=0; f<foreignInvLines.getDocumentCount(); f++) {
          final Document foreignInvLine = foreignInvLines.getDocument(f);
          cost += foreignInvLine.doubleValue("CurrentAssessableCost");
        }
      }

      // With every flag false, or with no listed documents, the result is 0.0.
      return cost;
    }
}
