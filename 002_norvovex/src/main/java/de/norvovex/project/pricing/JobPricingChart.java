/*
 * Builds a worksheet chart that sets a job's salary periods (netto columns) beside its full-cost
 * periods (brutto columns). evaluate merges the begin dates of both period lists into one sorted
 * list, and each date becomes a row labelled with its range. Each period writes its cost, source,
 * time and time factor at the row of its own begin date. Those cells span down to the row before
 * the next period of the same list, so a period that the other list's dates split still shows as
 * one cell. format then prints the job's name in bold, followed by that worksheet.
 */
package de.norvovex.project.pricing;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.AbstractProjectileChart;
import de.norvovex.util.DoubleFormat;

/**
 * chart for highlighted information on JobPricing
 */
public class JobPricingChart extends AbstractProjectileChart {

	/**
	 * Supplies both period lists, plus the job whose name, planned end and periods fill the chart.
	 */
	private JobPricing jobPricing;
	
	public JobPricingChart( Application application, JobPricing jobPricing ) throws DatastoreException {
		super( application, "PricingInformationInternal" );
		this.jobPricing = jobPricing;
	}
	
    /**
     * create all columns and define all columnheaders
     * @param ignored
     * @param result
     * @return true if the evaluation was successful
     */
    public boolean evaluate( Document ignored, ChartResult result )
            throws DatastoreException {
        
    	// x hands each added column the next position, so the order of the addColumn calls fixes
    	// the column order.
    	int x = 0;
        
        //columnheaders
        addColumn( "default", x++, "Date", new TemplateBasedValueFormat() );
        
        addColumn( "default", x++, "Netto Cost", new DoubleFormat() );
        addColumn( "default", x++, "Netto Source", new TemplateBasedValueFormat() );
        
        addColumn( "default", x++, "Brutto Cost", new DoubleFormat() );
        addColumn( "default", x++, "Brutto Source", new TemplateBasedValueFormat() );
        
        //dates
        ValueList dates = new ValueListImpl( application );
        
        // Every begin date of both lists becomes a row key. After sorting, a date's index in dates
        // plus one is the row used below.
        for ( int i=0; i<jobPricing.getSalaryPeriodsSize(); i++ ) {
            PricingPeriod element = jobPricing.getSalaryPeriod( i );
            dates.add( new Value( element.getBeginDate() ), (byte) 2 );
        }
        
        for ( int i=0; i<jobPricing.getFullCostPeriodsSize(); i++ ) {
            PricingPeriod element = jobPricing.getFullCostPeriod( i );
            dates.add( new Value( element.getBeginDate() ), (byte) 2 );
        }
        
        dates.sort();
        
        //generate rowcounts
        int[] rowCountNetto = new int[jobPricing.getSalaryPeriodsSize()];
        
        // The span of period i-1 is the distance from its row to the row of period i, and the last
        // period spans to the end of dates. This expects periods in ascending begin order.
        // Example: dates d0, d1, d2, d3 with salary periods beginning at d0 and d2 give
        // rowCountNetto {2, 2}.
        int rowForLastElement = 0;
        
        for ( int i=0; i<jobPricing.getSalaryPeriodsSize(); i++ ) {
            PricingPeriod element = jobPricing.getSalaryPeriod( i );
            DateTime begin = element.getBeginDate();
            int rowForElement = dates.getIndex( new Value( begin ) );
                        
            //counts
            if ( i == jobPricing.getSalaryPeriodsSize()-1 ) {
                rowCountNetto[i] = dates.size() - rowForElement;
            }
            
            if ( i != 0 ) {
                rowCountNetto[i-1] = rowForElement - rowForLastElement;
            }
            
            rowForLastElement = rowForElement;
            
        }
        
        // Same counting for the full-cost periods, against the same combined dates.
        int[] rowCountBrutto = new int[jobPricing.getFullCostPeriodsSize()];
        
        rowForLastElement = 0;
        
        for ( int i=0; i<jobPricing.getFullCostPeriodsSize(); i++ ) {
            PricingPeriod element = jobPricing.getFullCostPeriod( i );
            DateTime begin = element.getBeginDate();
            int rowForElement = dates.getIndex( new Value( begin ) );
                        
            //counts
            if ( i == jobPricing.getFullCostPeriodsSize()-1 ) {
                rowCountBrutto[i] = dates.size() - rowForElement;
            }
            
            if ( i != 0 ) {
                rowCountBrutto[i-1] = rowForElement - rowForLastElement;
            }
            
            rowForLastElement = rowForElement;
            
        }
        
        //dates to string
        for ( int i=0; i<dates.size(); i++ ) {
            
            // Labels go into the Date column at row i+1, matching the rows used for the period
            // cells.
            DateTime begin = dates.get( i ).dateValue();
            String text = begin.getDateString();
            
            if ( i != dates.size()-1 ) {
                
                // The day is subtracted on a new DateTime built from the next row's date, not on
                // the value read from dates.
                DateTime otherDate = new DateTime( dates.get( i+1 ).dateValue() );
                // Each row label ends one day before the next row's begin date.
                otherDate.add( java.util.Calendar.DAY_OF_MONTH, -1 );
                text += " - " + otherDate.getDateString();
            
            } else {
                
                DateTime end = jobPricing.getJob().dateTimeValue( "EndDatePlanning" );
                
                // If the job's planned end lies before the last begin, the end date of the last
                // salary period, which spans the last row, is used instead.
                if ( end.compareTo( begin ) < 0 ) {
                    end = jobPricing.getSalaryPeriod( jobPricing.getSalaryPeriodsSize()-1 ).getEndDate();
                }
                
                text += " - " + end.getDateString();
                
            } 
            
            setFieldValue( "Date", i+1, text );
            
        }
        
        //add contents
        for ( int i=0; i<jobPricing.getSalaryPeriodsSize(); i++ ) {
            PricingPeriod element = jobPricing.getSalaryPeriod( i );
            DateTime begin = element.getBeginDate();
            // Adding one turns the date index into the row where this period's cells start.
            int rowForElement = dates.getIndex( new Value( begin ) ) + 1;
                        
            //costs
            Cell cell = new Cell( element.getHourlyPrice() );
            // The span from rowCountNetto merges the period's cells from its begin row down to the
            // row before the next salary period.
            cell.setRowSpan( rowCountNetto[i] );
            setFieldValue( "default", "Netto Cost", rowForElement, cell );
            
            //source
            cell = new Cell( application.getCaption( element.getSource().documentLinkValue(), true ) );
            cell.setRowSpan( rowCountNetto[i] );
            setFieldValue( "default", "Netto Source", rowForElement, cell );
            
            //Nettotime
            cell = new Cell( element.getTime() );
            cell.setRowSpan( rowCountNetto[i] );
            setFieldValue( "default", "Netto Time", rowForElement, cell );
            
            //Nettotimefactor
            cell = new Cell( element.getTimeFactor() );
            cell.setRowSpan( rowCountNetto[i] );
            setFieldValue( "default", "Netto TimeFactor", rowForElement, cell );
            
        }
        
        // Brutto cells are placed the same way, from the full-cost periods and rowCountBrutto.
        for ( int i=0; i<jobPricing.getFullCostPeriodsSize(); i++ ) {
            PricingPeriod element = jobPricing.getFullCostPeriod( i );
            DateTime begin = element.getBeginDate();
            int rowForElement = dates.getIndex( new Value( begin ) ) + 1;
            
            //costs
            Cell cell = new Cell( element.getHourlyPrice() );
            cell.setRowSpan( rowCountBrutto[i] );
            setFieldValue( "default", "Brutto Cost", rowForElement, cell );
            
            //source
            cell = new Cell( application.getCaption( element.getSource().documentLinkValue(), true ) );
            cell.setRowSpan( rowCountBrutto[i] );
            setFieldValue( "default", "Brutto Source", rowForElement, cell );
            
            //Bruttotime
            cell = new Cell( element.getTime() );
            cell.setRowSpan( rowCountBrutto[i] );
            setFieldValue( "default", "Brutto Time", rowForElement, cell );
            
            //Bruttotimefactor
            cell = new Cell( element.getTimeFactor() );
            cell.setRowSpan( rowCountBrutto[i] );
            setFieldValue( "default", "Brutto TimeFactor", rowForElement, cell );
            
        }
        
        //set column headers
        generateColumnHeaders();
        
        //evaluation was successful
        return true;           
   
    }
	
    /**
     * Writes the worksheet that evaluate filled, so evaluate must run first. It is preceded by the
     * job's display name in bold and an empty line.
     */
    public void format( DocumentWriter output ) {
        
        //first add a title
        Text title = new Text( jobPricing.getJob().getDisplayName() );
        title.setBold( true );
        output.add( title );
        
        //add an empty line
        output.add( new DocumentWriter.Space() );
        
        //add given worksheet to output
        ChartUtils.addWorksheet( this, output, null, "default" );
        
    }
    
    
    @Override
    public void registerChart() {
        ChartRegistry.registerChart( "???", "???", getClass() );
    }
    
}
