/*
 * Computes a job's internal hourly price either as a total priced today or as a weighted average
 * over a requested period. For periods, JobPricing splits the range into pricing periods: one
 * period gives its price directly, and several are merged through a map from price to weight, with
 * weights from getPriceWeighting so subclasses can change them. For totals, an empty price for
 * today falls back to the price on the end or begin date of the contract found before today.
 * Errors are logged and the result built so far is returned.
 */
package de.norvovex.figures.job;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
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
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Employee;
import de.norvovex.project.pricing.JobPricing;
import de.norvovex.project.pricing.PricingPeriod;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class calculates the correct internal price object for total or
 * periodic.
 */
public class ValidInternalPricePeriodicJob
extends AbstractJobFigure {

    public static final FigureType TYPE = ProjectileFigureType.INTERNAL_PRICE;
    public static final FigureSource SOURCE = ProjectileFigureSource.VALID2;
    public static final FigureId ID = new SimpleFigureId(TYPE, SOURCE, "Job");
    
    /**
     * create assigns these on every call before any weighting is computed, so overrides of
     * getPriceWeighting can read them.
     */
    public Application application;
    public Projectile projectile;
    public Document document; 

    public Result create(String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge) {
        document = figureParam.getDocument();
        application = document.getApplication();
        this.projectile = application.getComponentOfType(Projectile.class);
        ComputationCache computationCache = ComputationCache.getInstance(application);
        boolean isTotal = figureParam.isTotal();
        DateTime start = null;
        DateTime end = null;
        if (!isTotal) {
            if (figureParam.getDate1()!=null) {
                start = new DateTime(figureParam.getDate1());
            }
            if (figureParam.getDate2()!=null) {
                end = new DateTime(figureParam.getDate2());
            }
        }

        // A missing bound, and both bounds for totals, default to today. After this point start
        // and end are never null, so the periodic test below depends only on isTotal.
        DateTime today = application.now().dateOnly();
        if (start == null)
        start = today;
        if (end == null)
        end = today;

        // Calculate correct price 
        ResultId resultId = new SimpleResultId(getFigureId(), figureParam.getId());
        // This zero result is kept when the pricing has no periods or when building it throws.
        Result result = new BasicResult(resultId, new SimpleDatedValue(new Value(0.0), new Date()));
        if (!isTotal && (start != null || end != null)) {
            // For periodic data
            Projectile projectile = application.getComponentOfType(Projectile.class);
            try {
                JobPricing pricing = new JobPricing(document, projectile.getComputationCache(), true, start, end, false);
                // Check if only one element exists - if yes take this price and not the calculated price
                int max = pricing.getSalaryPeriodsSize();
                if (max == 1) {
                    PricingPeriod element = pricing.getSalaryPeriod(0);
                    Value internalPrice = element.getHourlyPrice();
                    result = new BasicResult(resultId, new SimpleDatedValue(internalPrice, new Date()));
                }
                else
                if (max > 1) {
                    // For more than one element:
                    // Calculate the weighting of the individual price elements:
                    Map<Double, Double> priceWeightingMap = new HashMap<Double, Double>();
                    TimePeriod allPeriod = new TimePeriod(start, end);
                    PricingPeriod lastElement = null;
                    for (int e=0; e<pricing.getSalaryPeriodsSize(); e++) {
                        PricingPeriod element = pricing.getSalaryPeriod(e);
                        // Periods without a price are skipped entirely and are not remembered as
                        // the last element.
                        if (!element.getHourlyPrice().isNull()) {
                            // Calculate period of price-element:
                            DateTime periodStart = element.getBeginDate();
                            DateTime periodEnd = element.getEndDate();
                            TimePeriod elementPeriod = new TimePeriod(periodStart, periodEnd);
                            if (allPeriod.overlaps(elementPeriod)) {
                                // Add weighting for all days in this period (default weighting is 1.0)
                                Iterator<Date> i = DateUtils.iterator(periodStart.getTime(), periodEnd.getTime());
                                while (i.hasNext()) {
                                    Date date = i.next();
                                    if (allPeriod.isInside(date)) {
                                        priceWeightingMap.put(
                                            element.getHourlyPrice().doubleValue(),
                                                        getPriceWeighting(periodStart.getTime(), periodEnd.getTime()));
                                    }
                                }
                            }
                            lastElement = element;
                        }
                    }

                    // Calculate price based on weighting-map:
                    Value internalPrice = new Value(0.0);

                    // Check if there is no price-element available: Take last element to use at least this price
                    if (priceWeightingMap.size() == 0 && lastElement != null) {
                        DateTime periodStart = lastElement.getBeginDate();
                        DateTime periodEnd = lastElement.getEndDate();
                        Iterator<Date> i = DateUtils.iterator(periodStart.getTime(), periodEnd.getTime());
                        while (i.hasNext()) {
                            Date date = i.next();
                            priceWeightingMap.put(
                                lastElement.getHourlyPrice().doubleValue(),
                                                getPriceWeighting(periodStart.getTime(), periodEnd.getTime()));
                        }
                    }

                    // This is a weighted mean over the map: for prices 50 and 70 with the default
                    // weight 1.0 each, the sums are 2.0 and 120, giving 60.
                    if (priceWeightingMap.size() > 0) {
                        // Declared double, so fractional weights such as 0.5 and 0.5 sum to 1.0.
                        double sumPriceWeightings = 0;
                        double weighted = 0;
                        for (Double totalPrice : priceWeightingMap.keySet()) {
                            double priceWeightings = priceWeightingMap.get(totalPrice);
                            sumPriceWeightings += priceWeightings;
                            weighted += priceWeightings * totalPrice.doubleValue();
                        }
                        // A zero weight sum, which is possible when an override returns zero
                        // working time, leaves the price at 0.0 instead of dividing by zero.
                        if (sumPriceWeightings > 0) {
                            internalPrice = new Value(weighted / sumPriceWeightings);
                        }
                    }
                    result = new BasicResult(resultId, new SimpleDatedValue(internalPrice, new Date()));
                }
            } catch (Exception ex) {
                application.log(ex);
            }
        }
        else {
            // For total data
            Value internalPrice = new Value(Value.TYPE_DOUBLE);
            try {
                // Today's price is tried first, and only a null or empty answer triggers the
                // contract fallback.
                internalPrice = JobPricing.getHourlyPrice(application, document, today, true, computationCache, false, true);
                if (internalPrice == null || internalPrice.isNull()) {
                    try {
                        // take price of employee contract
                        Document employee = document.followLink("Employee", false);
                        if(employee != null){
                            Employee empUtil = new Employee(employee);
                            Document contract = empUtil.getContractBefore(today);
                            if(contract != null) {
                                // A contract with an end date is priced on that end date,
                                // otherwise on its begin date, so the initial today value is
                                // always replaced.
                                DateTime contractDate = new DateTime(today); 
                                if(!contract.getValue("ContractEnd").isNull()) {
                                    contractDate = contract.dateValue("ContractEnd");
                                } else {
                                    contractDate = contract.dateValue("ContractBegin");
                                }
                                internalPrice = JobPricing.getHourlyPrice(application, document, contractDate, true, computationCache, false, true);
                            }
                        }
                    } catch(Exception ex) {
                        application.log(ex);
                    }
                }
            }
            catch (DatastoreException ex) {
                application.log(ex);
            }

            result = new BasicResult(resultId, new SimpleDatedValue(internalPrice, new Date()));
        }

        return result;
    }

    /**
     * The default of 1.0 makes every overlapping priced period count equally, regardless of its
     * length.
     */
    protected double getPriceWeighting(Date date1, Date date2) {
        // Default weighting; subclasses may override
        return 1.0;
    }

    public FigureId getFigureId() {
        return ID;
    }

    /**
     * This uses ID directly, not getFigureId, so a subclass that does not override it reports this
     * class's figure.
     */
    public Result createInitialTotal(DocumentId documentId, Document document) {
        return new InitialTotalResult(ID, documentId, new Value(0));
    }

}
