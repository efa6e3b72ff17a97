/*
 * Describes a span of time charged at one hourly price, with the hours, a time factor and a link
 * to the document the price came from. Consecutive periods can be merged with add, and getCost
 * derives the charge from the merged time and this period's hourly price.
 */
package de.norvovex.project.pricing;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.DateTime;

import java.util.ArrayList;
import java.util.List;

public class PricingPeriod {

    private DateTime begin;
    private DateTime end;
    private Value hourlyPrice;
    private double time;
    private double timeFactor;

    private DocumentLink source;

    public PricingPeriod(DateTime begin, DateTime end, Value hourlyPrice, double time, double timeFactor,
            DocumentLink source) {
        this.begin = begin;
        this.end = end;
        this.hourlyPrice = hourlyPrice;
        this.time = time;
        this.timeFactor = timeFactor;
        this.source = source;
    }

    public void add(PricingPeriod nextElement) {
        // Merge nextElement into this period; the hourly price of this period is kept
        this.time += nextElement.time;
        this.timeFactor += nextElement.timeFactor;
        this.end = nextElement.end;
    }

    public double getCost() {
        // The time factor does not enter the cost; only hours times the hourly price.
        return time * hourlyPrice.doubleValue();
    }

    /**
     * These getters return new DateTime and Value objects built from the fields.
     */
    public DateTime getBeginDate() {
        return new DateTime(begin);
    }

    public DateTime getEndDate() {
        return new DateTime(end);
    }

    public Value getHourlyPrice() {
        return new Value(hourlyPrice);
    }

    public Value getSource() {
        return new Value(source);
    }

    public double getTime() {
        return time;
    }

    public double getTimeFactor() {
        return timeFactor;
    }

    @Override
    public String toString() {
        List result = new ArrayList();
        result.add("Pricing Period " + getBeginDate().getDateString() + " - " + getEndDate().getDateString());
        result.add("Time = " + getTime());
        result.add("TimeFactor = " + getTimeFactor());
        result.add("HourlyPrice = " + getHourlyPrice());
        result.add("Cost = " + getCost());
        result.add("Source = " + getSource());

        return CollectionUtils.toString(result, "\n");
    }

}
