package de.norvovex.figures.job;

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

import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

/**
 * Type: job
 * Source: tracked
 * 
 * returns the date of the last tracking of the job, if there is one.
 * 
 */ 
public class EndTrackedJob
extends AbstractJobFigure {
  public static final FigureType TYPE = ProjectileFigureType.END;
  public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
  public static final FigureId ID = new SimpleFigureId(TYPE, SOURCE, "Job");
  

  @Override
  public Result create(String clientId, FigureParam figureParam, 
    FiguresManager figuresManager, FigureAgeDefinition ageDef) {
    Document jobDoc = figureParam.getDocument();
    ResultId resultId = new SimpleResultId(ID, figureParam.getId());
    
    Job job = new JobDocument(jobDoc);
    
    // wenn letztes Tracking, dann wird Figure mit letztem Tracking gefüllt
    Date fig = job.findLastTracking();
    // The found date is wrapped again with type TYPE_DATE, so filled and empty results carry one
    // value type.
    BasicResult result =  fig != null ? 
    new BasicResult(resultId, new SimpleDatedValue(
            new Value(new Value(fig), Value.TYPE_DATE), new Date()))
    : new BasicResult(resultId, new SimpleDatedValue(Value.create((byte) 4), new Date()));
    
    return result;
  }
  
  
  @Override
  public FigureId getFigureId() {
    return ID;
  }


  @Override
  public Result createInitialTotal(DocumentId documentId, Document document) {
    // The initial total is an empty value of type TYPE_DATE, matching the type used in create.
    return new InitialTotalResult(ID, documentId, 
            new Value(Value.TYPE_DATE));
  }
  
}
