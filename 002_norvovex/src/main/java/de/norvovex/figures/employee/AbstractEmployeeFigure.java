/*
 * Base for the employee figure factories. Subclasses supply create, getFigureId and
 * createInitialTotal. This class fixes two shared answers: flat figures are not supported, and
 * bulk creation yields null.
 */
package de.norvovex.figures.employee;

import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureFactory;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.util.TimePeriod;

import java.util.Collection;

/**
 * Basic implementation of FigureFactory for employee stuff. To be extended
 * to make life easier.
 */
abstract public class AbstractEmployeeFigure
    implements FigureFactory
{


  @Override
  public boolean supportsFlatFigure() {
    return false;
  }



  @Override
  public Collection<Result> createBulk( String clientId,
                                        FigureRange range,
                                        TimeInterval interval,
                                        Collection<Document> documents,
                                        Collection<TimePeriod> timePeriods,
                                        FiguresManager figuresManager,
                                        FigureAgeDefinition maxAge,
                                        boolean isFlat ) {
    // Every subclass that does not override createBulk inherits this null, and none of the
    // employee figures here override it, so they offer no bulk path.
    return null;
  }



}
