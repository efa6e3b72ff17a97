/*
 * Computes a project's checked turnover as a zero-seeded result. Added to it are the checked
 * figure of each job, the project's own invoiceable costs for the period, and, unless the param is
 * flat, the checked figure of each subproject. The job and subproject parts come from the figures
 * manager under the CHECKED source. The own-cost part is summed locally by a private
 * getChargeableCost, which lists receipts, travels, drives, item sheets and foreign invoice lines
 * through InvoiceHeader using a temporary invoice header document. That private method always
 * includes all five cost kinds and has no flags, unlike the public flagged variant in
 * TurnoverChargeableProject.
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
import java.util.Iterator;

public class TurnoverCheckedProject
    extends
    AbstractProjectFigure {

  /**
   * ID differs from the plain chargeable project figure only by the CHECKED source.
   */
  public final static FigureType TYPE = ProjectileFigureType.TURNOVER;
  public final static FigureSource SOURCE = ProjectileFigureSource.CHECKED;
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
    EntityList jobs = project.getJobs();
    // Job figures are added for flat and deep params alike; only the subproject step depends on
    // deep.
    for( Iterator i=jobs.iterator(); i.hasNext(); ) {
      Job job = (Job)i.next();
      FigureParam jobParam = figureParam.forDocument( job.getDocument() );
      Result jobResult = figuresManager.getFigure( clientId,
                                              new SimpleFigureId( TYPE, SOURCE, "Job" ),
                                              jobParam, maxAge, true );
      result.add( jobResult );
    }

    DateTime start = null;
    DateTime end = null;
    // For a total figure both bounds stay null; otherwise each is set only when its date is
    // present, e.g. only date2 given yields a null start and a set end.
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
    // Own costs enter as a separate BasicResult under the same resultId, so they combine through
    // add with the job results.
    result.add(new BasicResult(
        resultId,
        new SimpleDatedValue(
            new Value(otherCosts),
            new Date())));

    if( deep ) {
      // children
      EntityList subprojects = project.getSubprojects();
      // Each subproject is fetched under this class's id on its own document, so its own costs and
      // children come from that call.
      for(int subprojectIndex = 0; subprojectIndex < subprojects.size(); subprojectIndex++ ) {
        Project subproject = (Project)subprojects.get( subprojectIndex );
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
   * Returns 0.0 for a null project; otherwise it sums the listed documents of each kind, with deep
   * false passed to every helper.
   */
  private static double getChargeableCost(Document project, DateTime start, DateTime end) {
    double cost = 0.0;
    if (project==null) return cost;
    final Application application = project.getApplication();
    // The header is created only to pass the project link, start and end into the InvoiceHeader
    // helpers; nothing is read back from it.
    final Document dummyInvoice = application.create("InvoiceHeader");
    final boolean deep = false;
    dummyInvoice.setValue("Project", project.createDocumentLink());
    // For a total figure, start and end arrive as null and are set on the header as such.
    dummyInvoice.setValue("DateBegin", start);
    dummyInvoice.setValue("DateEnd", end);
    // receipts
    CollectionDocument receipts = InvoiceHeader.showInvoiceableReceipts(dummyInvoice, deep);
    // Receipts add Amount; e.g. receipts of 80 and 20 plus one drive with a BillingAmount of 15
    // give 115.
    for (int r=0; r<receipts.getDocumentCount(); r++) {
      Document receipt = receipts.getDocument(r);
      cost += receipt.doubleValue("Amount");
    }
    // travels
    CollectionDocument travels = InvoiceHeader.showInvoiceableTravels(dummyInvoice, deep);
    // Travels and drives both add BillingAmount rather than Amount.
    for (int t=0; t<travels.getDocumentCount(); t++) {
      Document travel = travels.getDocument(t);
      cost += travel.doubleValue("BillingAmount");
    }
    // drives
    CollectionDocument drives = InvoiceHeader.showInvoiceableDrives(dummyInvoice, deep);
    for (int d=0; d<drives.getDocumentCount(); d++) {
      Document drive = drives.getDocument(d);
      cost += drive.doubleValue("BillingAmount");
    }
    // item sheets
    CollectionDocument itemSheets = InvoiceHeader.showInvoiceableItemSheets(dummyInvoice, deep);
    // Item sheets and the foreign invoice lines below add CurrentAssessableCost.
    for (int i=0; i<itemSheets.getDocumentCount(); i++) {
      Document itemSheet = itemSheets.getDocument(i);
      cost += itemSheet.doubleValue("CurrentAssessableCost");
    }

    // foreign invoice lines
    CollectionDocument foreignInvLines = InvoiceHeader.showInvoiceableForeignInvoiceLines(dummyInvoice, deep);
    for (int f=0; f<foreignInvLines.getDocumentCount(); f++) {
      final Document foreignInvLine = foreignInvLines.getDocument(f);
      cost += foreignInvLine.doubleValue("CurrentAssessableCost");
    }
    return cost;
  }

}
