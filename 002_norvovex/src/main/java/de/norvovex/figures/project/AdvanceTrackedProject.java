/*
 * Computes an advance amount for a main project from its budget and four other total figures:
 * tracked invoice turnover, actual time, planned project time and tracked cost. From these it
 * forms the invoiced share of the budget, the elapsed share of planned time and the cost per time
 * unit. It then estimates the progress value not yet invoiced and caps it at the budget left after
 * invoices. A null document, or one whose ParentProject value fails the J.isNull check, yields 0.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.J;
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
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;

import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

/**
 * Advance of a main project, derived from invoices, time and costs and limited by the remaining budget.
 */
public class AdvanceTrackedProject extends AbstractProjectFigure {

    public static final FigureType TYPE = ProjectileFigureType.ADVANCE;

    public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;

    public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );


    @Override
    public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
        Document projectDoc = figureParam.getDocument();
        // Stays 0 for documents that skip the calculation below.
        double result = 0;

        // Figure is not available for subprojects
        if ( projectDoc != null && J.isNull( projectDoc.getValue( "ParentProject" ) ) ) {

            // The calculation runs only for a non-null document whose ParentProject value passes
            // J.isNull; all other documents fall through with result 0.
            Application application = projectDoc.getApplication();
            // A maximum age of 0.0 is passed to each of the four figure lookups below.
            FigureAgeDefinition maxAgeActual = new FigureAgeDefinition( 0.0 );

            // Every input figure is requested as a project total via BasicParam.total, independent
            // of any dates in figureParam. The advance is therefore always computed from
            // whole-project values.
            FigureParam figureParamTotal = BasicParam.total( projectDoc, false );
            Result trackedInvoiceResult = projectDoc.getFigure( application.getFiguresManager(), projectDoc.getIndex( "TurnoverTrackedInvoice" ), figureParamTotal, maxAgeActual, true );
            Result actualTimeResult = projectDoc.getFigure( application.getFiguresManager(), projectDoc.getIndex( "ActualTime" ), figureParamTotal, maxAgeActual, true );
            Result projectTimePlanningResult = projectDoc.getFigure( application.getFiguresManager(), projectDoc.getIndex( "ProjectTimePlanning" ), figureParamTotal, maxAgeActual, true );
            Result costTrackedResult = projectDoc.getFigure( application.getFiguresManager(), projectDoc.getIndex( "CostTracked" ), figureParamTotal, maxAgeActual, true );

            // Each of the four results is unwrapped to a double. The figures are found by the
            // index of their field names on the project document.
            double actualTime = actualTimeResult.getValue().getValue().doubleValue();
            double projectTimePlanning = projectTimePlanningResult.getValue().getValue().doubleValue();
            double trackedInvoice = trackedInvoiceResult.getValue().getValue().doubleValue();
            double budget = projectDoc.doubleValue( "Budget" );

            double trackedInvoiceBudgetRatio = 0;
            double actualTimeRatio = 0;
            double costTracked = costTrackedResult.getValue().getValue().doubleValue();
            double costPerTimeUnit = 0;

            // Each of the three ratios falls back to 0 when either operand is 0, so no division by
            // zero occurs. They are the invoiced share of the budget, actual over planned time,
            // and tracked cost per unit of actual time.
            if ( budget != 0 && trackedInvoice != 0 ) {
                trackedInvoiceBudgetRatio = trackedInvoice / budget;
            }
            else {
                trackedInvoiceBudgetRatio = 0;
            }
            if ( actualTime != 0 && projectTimePlanning != 0 ) {
                actualTimeRatio = actualTime / projectTimePlanning;
            }
            else {
                actualTimeRatio = 0;
            }

            if ( costTracked != 0 && actualTime != 0 ) {
                costPerTimeUnit = costTracked / actualTime;
            }
            else {
                costPerTimeUnit = 0;
            }

            // limitAmountA is the not-yet-invoiced share of time progress, with the time ratio
            // capped at 1 by notOverOne, applied to the tracked cost. It is 0 when invoicing is
            // not behind time.
            double limitAmountA = 0;
            if ( trackedInvoiceBudgetRatio < actualTimeRatio ) {
                limitAmountA = ( notOverOne( actualTimeRatio ) - trackedInvoiceBudgetRatio ) * costTracked;
            }
            else {
                limitAmountA = 0;
            }

            double candidateResult = 0;

            // If the limit stays below the rest budget (budget - trackedInvoice), the candidate
            // scales planned time by the progress gap and the cost per unit. Otherwise it takes
            // the full uninvoiced share of planned cost. Example: budget 10000, invoice 2000
            // (ratio 0.2), planned 100, actual 50 (ratio 0.5), cost 4000 (80 per unit): limit 1200
            // is below rest 8000, so the candidate is 100 × 0.3 × 80 = 2400.
            if ( limitAmountA < budget - trackedInvoice ) {
                if ( trackedInvoiceBudgetRatio < actualTimeRatio ) {

                    double progressRatioA = 0;
                    // A time ratio above 1 is treated as 1, the same cap that notOverOne applies
                    // to the limit.
                    if ( actualTimeRatio < 1 ) {
                        progressRatioA = actualTimeRatio - trackedInvoiceBudgetRatio;
                    }
                    else {
                        progressRatioA = 1 - trackedInvoiceBudgetRatio;

                    }
                    candidateResult = projectTimePlanning * progressRatioA * costPerTimeUnit;

                }
                else {
                    candidateResult = 0;
                }
            }
            else {
                // This branch applies whether or not invoicing is behind time.
                candidateResult = projectTimePlanning * costPerTimeUnit * ( 1 - trackedInvoiceBudgetRatio );
            }

            // compare with rest budget
            if ( candidateResult > budget - trackedInvoice ) {
                // Capped at the rest budget. Example: budget 3000, invoice 2000 (ratio 2/3),
                // planned 100, actual 120, cost 6000 (50 per unit): the limit of 2000 is not below
                // the rest of 1000, the candidate is 100 × 50 × 1/3 ≈ 1666.67, so the result is
                // 1000.
                result = budget - trackedInvoice;
            }
            else {
                // Repeats the candidate computation with the same inputs and formulas, so in this
                // branch result equals candidateResult.
                double limitAmountB = 0;
                if ( trackedInvoiceBudgetRatio < actualTimeRatio ) {
                    limitAmountB = ( notOverOne( actualTimeRatio ) - trackedInvoiceBudgetRatio ) * costTracked;
                }
                else {
                    limitAmountB = 0;
                }

                if ( limitAmountB < budget - trackedInvoice ) {
                    if ( trackedInvoiceBudgetRatio < actualTimeRatio ) {
                        double progressRatioB = 0;
                        if ( actualTimeRatio < 1 ) {
                            progressRatioB = actualTimeRatio - trackedInvoiceBudgetRatio;
                        }
                        else {
                            progressRatioB = 1 - trackedInvoiceBudgetRatio;

                        }
                        result = projectTimePlanning * progressRatioB * costPerTimeUnit;
                    }
                    else {
                        result = 0;
                    }
                }
                else {
                    result = projectTimePlanning * costPerTimeUnit * ( 1 - trackedInvoiceBudgetRatio );

                }

            }


        }


        // Dated at the time of calculation; the value is 0 for documents that skipped the
        // calculation.
        return new BasicResult( resultId, new SimpleDatedValue( new Value( result ), new Date() ) );

    }


    /**
     * Caps a ratio at 1. Values at or below 1, negative ones included, pass unchanged.
     */
    private double notOverOne( double d ) {
        if ( d > 1 ) {
            return 1;
        }
        return d;
    }


    @Override
    public FigureId getFigureId() {
        return ID;
    }


    @Override
    public Result createInitialTotal( DocumentId documentId, Document document ) {
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }


}
