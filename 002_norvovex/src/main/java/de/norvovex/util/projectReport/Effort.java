/*
 * Holds the time and cost figures of one job, or of a summed group of jobs, for a project report,
 * and writes them out as table cells. createEffort turns a job into an Effort: it derives a
 * progress percentage and calls the six-argument constructor, which prices every hour at one
 * internal rate. add combines two Efforts through the nine-argument constructor and weights their
 * progress by estimated time. Both constructors share commonConstructor, which fills the time
 * fields, the earned value progress and the status text. The two print methods each write one row
 * of cells to an IOWriter and register each cell's token under a placeholder name with a
 * TemplateReplacer, so the order of the write calls sets the column order.
 */
package de.norvovex.util.projectReport;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.writer.IOWriter;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Progress;
import de.norvovex.pmkernel.cache.TimeTrackingCache;

import java.text.DecimalFormat;

/**
 * The class is used to streamline data generation for project reports. Should return time and costs.
 */
public class Effort {
    /**
     * Times are in hours, as printEffortTimes divides them by hoursPerDay to show days;
     * createEffort fills targetTime and estimatedTime from the same job value.
     */
    private double targetTime;
    private double estimatedTime;
    private double actualTime;
    private double timeToCompletion;
    /**
     * Actual plus remaining hours; diffTime is this sum minus the estimate, and diffPercent is the
     * overrun in percent of the estimate, or 0 when the estimate is not above zero.
     */
    private double actualAndRestTime;
    private double diffTime;
    private double diffPercent;
    /**
     * Progress in percent, where 100 means complete, kept after passing through Value.round(3).
     */
    private double earnedValueProgress;
    /**
     * One of "completed > Plan", "completed", "in progress" or "planned", or empty when the
     * progress is negative.
     */
    private String status;

    /**
     * The six-argument constructor derives each cost from the matching time; the nine-argument
     * constructor takes them as passed.
     */
    private double targetCost;
    private double estimatedCost;
    private double actualCost;
    private double restCost;
    private double actualAndRestCost;
    private double diffCost;
    private double diffCostPercent;

        /**
         * Takes costs and progress as given, which lets add build a sum from figures that were
         * already priced.
         */
        public Effort(double targetTime, double estimatedTime, double actualTime, double timeToCompletion,
                      double targetCost, double estimatedCost, double actualCost, double restCost, double earnedValueProgress){
                // Must be set before commonConstructor runs, because it is called with a null
                // progress and so rounds and classifies whatever this field already holds.
                this.earnedValueProgress = earnedValueProgress;
      commonConstructor( targetTime,  estimatedTime,  actualTime,  null,  timeToCompletion);

                this.targetCost = targetCost;
                this.estimatedCost = estimatedCost;
                this.actualCost = actualCost;
                this.restCost = restCost;
                actualAndRestCost = actualCost + restCost;
                // Here the difference is the estimate minus actual-plus-rest, and the percent is
                // actual-plus-rest as a share of the estimate; for example, estimate 2000, actual
                // 1500 and rest 1000 give -500 and 125.
                diffCost = this.estimatedCost - actualAndRestCost;
                diffCostPercent = 0;
                if(this.estimatedCost > 0)diffCostPercent = actualAndRestCost * 100/this.estimatedCost;
        }

       /**
        * @param progress could be passed null if not used.
        * */
        public Effort(double targetTime, double estimatedTime,  double actualTime, double timeToCompletion, Double progress, double internalPrice){

                // A null progress leaves earnedValueProgress at its default of 0, so the status
                // becomes planned, or in progress if actualTime is above zero.
                commonConstructor( targetTime,  estimatedTime,  actualTime,  progress,  timeToCompletion);

                // Each cost is the matching hour figure times internalPrice, for example 12 hours
                // at 80 gives 960. The sum and the difference use time fields that
                // commonConstructor has already set, so that call must come first.
                targetCost = targetTime * internalPrice;
                estimatedCost = estimatedTime * internalPrice;
                actualCost = actualTime * internalPrice;
                restCost =  timeToCompletion * internalPrice;
                actualAndRestCost = actualAndRestTime * internalPrice;
                diffCost = diffTime * internalPrice;
                diffCostPercent = 0;
                if(estimatedCost > 0)diffCostPercent = actualAndRestCost * 100/ estimatedCost;

        }

        /**
         * Sets the time fields, the time differences, the rounded progress and the status shared
         * by both constructors; a non-null progress replaces the field, a null one keeps the value
         * already there.
         */
        private void commonConstructor(double targetTime, double estimatedTime, double actualTime, Double progress,double timeToCompletion){

                this.targetTime = targetTime;
                this.estimatedTime = estimatedTime;
                this.actualTime = actualTime;
                this.timeToCompletion = timeToCompletion;
                // Example: actual 6 and remaining 5 against an estimate of 10 give 11, a diffTime
                // of 1 and a diffPercent of 11 / 10 * 100 - 100 = 10.
                actualAndRestTime = actualTime + timeToCompletion;
                diffTime = actualAndRestTime - estimatedTime;
                diffPercent = 0;
                if(estimatedTime > 0){
                        diffPercent = actualAndRestTime / estimatedTime * 100 - 100;
                        if(progress != null) earnedValueProgress =  actualTime * 100/estimatedTime;
                }

                // A given progress overrides any value set earlier in this method or before the
                // call.
                if(progress != null) earnedValueProgress = progress;

                // Rounding happens before the status checks, so the exact comparison with 100.0
                // sees the rounded number.
                Value temp = new Value(earnedValueProgress);
                temp.round(3);
                earnedValueProgress = temp.doubleValue();

                status = "";
                // Above 100 means the work went past the plan, exactly 100 means done, and
                // anything above 0 means running.
                if(earnedValueProgress > 100.0) status = "completed > Plan";
                else if(earnedValueProgress == 100.0) status = "completed";
                else if(earnedValueProgress > 0) status = "in progress";
                else if(earnedValueProgress == 0) {
                        // Zero progress with booked time still counts as in progress; only no time
                        // at all gives planned.
                        if(this.actualTime > 0)status = "in progress";
                        else status = "planned";
                }
        }

        /**
         * Creates an Effort for a single job. The progress is taken from the job's closed state or,
         * depending on its progress calculation setting, from the ratio of actual to estimated time.
         */
        public static Effort createEffort(Job job, Application app, double jobPrice, TimeTrackingCache dbCache) {

                double targetTime = job.getEstimatedTime();
                double estimatedTime =  job.getEstimatedTime();
                double actualTime = job.getActualTime();
                Double state = new Double(0);

                Progress progress = job.findProgress(app.now().getTime(),dbCache);

                // When the job has progress calculation and its setting is not "1", only the
                // closed state counts: 1 if closed, otherwise 0.
                if(job.getHasProgressCalculation() &&
                   (job.getProgressCalculation() == null || !job.getProgressCalculation().equals("1"))
                       )
                    {
                         if(job.getClosed() != null){
                            state= new Double(1);
                         }
                }else{
                        // Otherwise a closed job counts as 1, and an open job counts as actual
                        // over estimated time, capped at 1; an estimate of 0 leaves the progress
                        // at 0.
                        if (job.getClosed() != null){
                            state = new Double(1);
                        }else if (estimatedTime > 0){
                                // For example, actual 3 and estimate 4 give 0.75, while actual 5
                                // and estimate 4 give 1.
                                if (actualTime > estimatedTime) {
                                    state = new Double(1);
                                }else{
                                    state = new Double(actualTime / estimatedTime);
                                }
                        }
                 }
                 // The remaining hours come from the Progress that findProgress returns for the
                 // current time.
                 double timeToCompletion = progress.getTimeToCompletion();

                 // Converts the fraction to percent, for example 0.75 becomes 75, which the
                 // constructor then classifies.
                 if(state != null) state = new Double(state.doubleValue() * 100);

                return new Effort(targetTime, estimatedTime, actualTime,timeToCompletion, state, jobPrice);
        }

        public double getTargetTime() {

                return targetTime;
        }

        public double getEstimatedTime() {

                return estimatedTime;
        }

        public double getActualTime() {

                return actualTime;
        }

        public double getTimeToCompletion() {

                return timeToCompletion;
        }

        public double getActualAndRestTime() {

                return actualAndRestTime;
        }

        public double getDiffTime() {

                return diffTime;
        }

        public double getDiffPercent() {

                return diffPercent;
        }

        public double getEarnedValueProgress() {

                return earnedValueProgress;
        }

        public String getStatus() {

                return status;
        }

        public double getTargetCost() {

                return targetCost;
        }

        public double getEstimatedCost() {

                return estimatedCost;
        }


        public double getActualCost() {

                return actualCost;
        }

        public double getRestCost() {

                return restCost;
        }

        public double getActualAndRestCost() {

                return actualAndRestCost;
        }

     /**
      * Sums every time and cost of the two parts and builds a new Effort through the nine-argument
      * constructor; neither input is changed.
      */
     public  static Effort add(Effort effort1, Effort effort2){

        double targetTime = effort1.getTargetTime() + effort2.getTargetTime();
        double estimatedTime1 = effort1.getEstimatedTime();
        double estimatedTime2 = effort2.getEstimatedTime();
        double estimatedTime = estimatedTime1 + estimatedTime2;
        double actualTime = effort1.getActualTime() + effort2.getActualTime();
        double timeToCompletion = effort1.getTimeToCompletion() + effort2.getTimeToCompletion();

       double targetCost = effort1.getTargetCost() + effort2.getTargetCost();
       double estimatedCost = effort1.getEstimatedCost() + effort2.getEstimatedCost();
       double actualCost = effort1.getActualCost() + effort2.getActualCost();
       double restCost = effort1.getRestCost() + effort2.getRestCost();

       // progress of the sum is weighted by each part's share of the estimated time
       double state1 = effort1.getEarnedValueProgress();
                double state2 = effort2.getEarnedValueProgress();
                double weighting = 0;
                // Each part's progress counts by its share of the summed estimate; for example,
                // estimates 30 and 10 with progress 100 and 40 give 75 + 10 = 85. A part with no
                // estimate adds nothing, and if both are zero the division is never reached and
                // the result is 0.
                if(estimatedTime1 > 0) weighting = estimatedTime1 / estimatedTime;
       state1 *= weighting;
                // The else resets weighting, which would otherwise still hold the first part's
                // share.
                if(estimatedTime2 > 0) weighting = estimatedTime2 / estimatedTime;
                else weighting = 0;
       state2 *= weighting;

       double overallState = state1 + state2;

       // The status of the sum is derived from the weighted progress inside commonConstructor.
       Effort effortSum = new Effort(targetTime, estimatedTime, actualTime, timeToCompletion,
                targetCost, estimatedCost, actualCost, restCost, overallState);
                return effortSum;

    }

        /**
         * Writes the same row, with the volume, profit contribution and percent columns filled
         * with zeros.
         */
        public static void printEffortCosts(Effort effort, String caption, Application app, IOWriter writer, TemplateReplacer templateReplacer) throws FormatterException{

                printEffortCosts(effort, caption, 0.0, 0.0, false, app, writer, templateReplacer);
        }

        public static void printEffortCosts(Effort effort, String caption, double volumen, double costs, boolean useVolumen, Application app, IOWriter writer,
                                        TemplateReplacer templateReplacer) throws FormatterException
    {
            // With no effort, the method writes the caption and ten "0,00" text cells, matching
            // the ten value cells of a normal row, and fills no template placeholders.
            if (effort == null) {
        SimpleCell sc = new SimpleCell (caption);
        sc.setBorder (1);
        writer.write (sc);
        for (int i = 0; i < 10; i++)
        {
             sc = new SimpleCell ("0,00");
             sc.setBorder (1);
             writer.write (sc);
      }
      return;
    }

 // Amounts are divided by 1000, so the row shows thousands with digit grouping and two decimals.
 DecimalFormat numberFormat = new DecimalFormat("#,##0.00");
 double thousand =  1000;
 String tableName = "EffortCosts";

 SimpleCell sc  = new SimpleCell (caption);

 sc.setBorder(1);
 writer.write(sc);
 // Right after each cell is written, its token string is stored under the table EffortCosts and a
 // placeholder name.
 templateReplacer.replacePosition(tableName, "_ProjectStatus", sc.getTokenString());

 sc  = new SimpleCell(effort.getTargetCost() / thousand);
 sc.setBorder(1);
 sc.setNumberFormat(numberFormat);
 writer.write(sc);
 templateReplacer.replacePosition(tableName, "_TargetTime", sc.getTokenString());

 double estimatedCost = effort.getEstimatedCost();
 sc  = new SimpleCell(estimatedCost / thousand);
 sc.setBorder(1);
 sc.setNumberFormat(numberFormat);
 writer.write(sc);
 templateReplacer.replacePosition(tableName, "_EstimatedTime", sc.getTokenString());

 sc  = new SimpleCell(effort.getActualCost() / thousand);
 sc.setBorder(1);
 sc.setNumberFormat(numberFormat);
 writer.write(sc);
 templateReplacer.replacePosition(tableName, "_ActualTime", sc.getTokenString());

 sc  = new SimpleCell(effort.getRestCost() / thousand);
 sc.setBorder(1);
 sc.setNumberFormat(numberFormat);
 writer.write(sc);
 templateReplacer.replacePosition(tableName, "_RemainingTime", sc.getTokenString());

 double actAndRestCost = effort.getActualAndRestCost();
 sc  = new SimpleCell(actAndRestCost / thousand);
 sc.setBorder(1);
 sc.setNumberFormat(numberFormat);
 writer.write(sc);
 templateReplacer.replacePosition(tableName, "_ActualAndRemainingCost", sc.getTokenString());

 // The difference is recomputed from the cost fields; for example, 2500 against an estimate of
 // 2000 shows 0.50.
 sc  = new SimpleCell((actAndRestCost - estimatedCost) / thousand);
 sc.setBorder(1);
 sc.setNumberFormat(numberFormat);
 writer.write(sc);
 templateReplacer.replacePosition(tableName, "_DifferenceTime", sc.getTokenString());

 double diffCostPercent = 0;
 // For example, 2500 against 2000 gives 25; with no estimate the cell shows 0.
 if(estimatedCost > 0) diffCostPercent = (actAndRestCost / estimatedCost) * 100 - 100;

 sc  = new SimpleCell(diffCostPercent);
 sc.setBorder(1);
 sc.setNumberFormat(numberFormat);
 writer.write(sc);
 templateReplacer.replacePosition(tableName, "_DifferencePercent", sc.getTokenString());

 if(useVolumen == true){
         sc  = new SimpleCell(volumen / thousand);
         sc.setBorder(1);
         sc.setNumberFormat(numberFormat);
         writer.write(sc);
         templateReplacer.replacePosition(tableName, "_Volumen", sc.getTokenString());

         // Cover is the volume minus the other costs and this effort's actual and remaining cost;
         // for example, 10000 - (1000 + 3000 + 2000) = 4000, which shows as 4.00.
         double cover =  volumen - (costs + effort.getActualCost() + effort.getRestCost());
         sc  = new SimpleCell(cover / thousand);
         sc.setBorder(1);
         sc.setNumberFormat(numberFormat);
         writer.write(sc);
         templateReplacer.replacePosition(tableName, "_ProfitContributionCost", sc.getTokenString());

         double coverPercent = 0;
         // A fraction, not multiplied by 100: 4000 / 10000 shows as 0.40, and a volume of 0 gives
         // 0.
         if(volumen > 0) coverPercent = cover / volumen;
         sc  = new SimpleCell(coverPercent);
         sc.setBorder(1);
         sc.setNumberFormat(numberFormat);
         writer.write(sc);
         templateReplacer.replacePosition(tableName, "_ProfitContributionPercent", sc.getTokenString());
 }else{
         // Without a volume, three zero cells keep the column count and still fill all three
         // placeholders.
         sc  = new SimpleCell(0.0);
         sc.setBorder(1);
         sc.setNumberFormat(numberFormat);
         writer.write(sc);
         templateReplacer.replacePosition(tableName, "_Volumen", sc.getTokenString());

         sc  = new SimpleCell(0.0);
         sc.setBorder(1);
         sc.setNumberFormat(numberFormat);
         writer.write(sc);
         templateReplacer.replacePosition(tableName, "_ProfitContributionCost", sc.getTokenString());

         sc  = new SimpleCell(0.0);
         sc.setBorder(1);
         sc.setNumberFormat(numberFormat);
         writer.write(sc);
         templateReplacer.replacePosition(tableName, "_ProfitContributionPercent", sc.getTokenString());
 }
    }

         /**
          * Writes one row in days to the table EffortTimes followed by tableNumber, so several
          * such tables can be filled apart from each other.
          */
         public static void printEffortTimes(Effort effort, String phase, Application app, double hoursPerDay, IOWriter writer,
                                            TemplateReplacer templateReplacer, int tableNumber) throws FormatterException{

     String tableName = "EffortTimes" + tableNumber;
     DecimalFormat numberFormat = new DecimalFormat("0.00");
        SimpleCell sc  = new SimpleCell(phase);

        sc.setBorder (1);
        writer.write(sc);
        templateReplacer.replacePosition(tableName, "_ProjectStatus", sc.getTokenString());

        // The blank cell is the fallback when effort is null; that same cell object is written
        // again for every later column and also gets the border and number format.
        sc = new SimpleCell(" ");
        // Hours become days, for example 16 hours at 8 hours per day shows 2.00.
        sc = effort != null ? new SimpleCell(effort.getTargetTime() / hoursPerDay) :sc;
        sc.setBorder(1);
        sc.setNumberFormat(numberFormat);
        writer.write(sc);
        templateReplacer.replacePosition(tableName, "_TargetTime", sc.getTokenString());


        sc = effort != null ? new SimpleCell(effort.getEstimatedTime() / hoursPerDay) : sc;
        sc.setBorder(1);
        sc.setNumberFormat(numberFormat);
        writer.write(sc);
        templateReplacer.replacePosition(tableName, "_EstimatedTime", sc.getTokenString());

        sc = effort != null ? new SimpleCell(effort.getActualTime() / hoursPerDay) : sc;
        sc.setBorder(1);
        sc.setNumberFormat(numberFormat);
        writer.write(sc);
        templateReplacer.replacePosition(tableName, "_ActualTime", sc.getTokenString());


        sc = effort != null ? new SimpleCell(effort.getTimeToCompletion() / hoursPerDay) : sc;
        sc.setBorder(1);
        sc.setNumberFormat(numberFormat);
        writer.write(sc);
        templateReplacer.replacePosition(tableName, "_RemainingTime", sc.getTokenString());

        sc = effort != null ? new SimpleCell(effort.getActualAndRestTime() / hoursPerDay) : sc;
        sc.setBorder(1);
        sc.setNumberFormat(numberFormat);
        writer.write(sc);
        templateReplacer.replacePosition(tableName, "_ActualAndRemainingTime", sc.getTokenString());


        sc = effort != null ? new SimpleCell(effort.getDiffTime() / hoursPerDay) : sc;
        sc.setBorder(1);
        sc.setNumberFormat(numberFormat);
        writer.write(sc);
        templateReplacer.replacePosition(tableName, "_DifferenceTime", sc.getTokenString());


        // The percent columns are written as they are, without dividing by hoursPerDay.
        sc = effort != null ? new SimpleCell(effort.getDiffPercent()) : sc;
        sc.setBorder(1);
        sc.setNumberFormat(numberFormat);
        writer.write(sc);
        templateReplacer.replacePosition(tableName, "_DifferencePercent", sc.getTokenString());

        sc = effort != null ? new SimpleCell(effort.getEarnedValueProgress()) : sc;
        sc.setBorder(1);
        sc.setNumberFormat(numberFormat);
        writer.write(sc);
        templateReplacer.replacePosition(tableName, "_EarnedValueProgress", sc.getTokenString());

        // The status text goes through app.getCaption under the EarnedValue group before it is
        // shown.
        sc = effort != null ? new SimpleCell(app.getCaption("EarnedValue", effort.getStatus())) : sc;
        sc.setBorder(1);
        writer.write(sc);
        templateReplacer.replacePosition(tableName, "_Status", sc.getTokenString());

    }

}
