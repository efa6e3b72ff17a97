/*
 * Defines filter criteria for twelve document types, each mapping a document field to a chart
 * parameter. The constructor does all the work, creating FilterElement objects and attaching them
 * with addFilter keyed by document type, and several types receive more than one element. Date
 * ranges follow one pattern: an element comparing the field with Start using code 5 carries a
 * nested element comparing the same field with End using code 3. Drive and Travel combine three
 * such ranges in a Vector held by one wrapper element without a field.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;
import com.cyteto.v20.document.Value;

import java.util.Vector;

/**
 * FakturaChartFilter
 */

public class FakturaChartFilter extends Filter {

  /**
   * Konstruktor
   * 
   * @param application Application
   */
  public FakturaChartFilter(
          Application application
          ) {

    // The superclass receives the application before any addFilter call.
    super( application );

    // InvoiceHeader
    FilterElement temp = null;
    // temp holds the End side of a range and is reused for every range, so it must be rebuilt
    // before each Start-side element that takes it as last argument.
    FilterElement element = null;

    temp =
        new FilterElement(
                "InvoiceDate",
                "End",
                ( byte ) 3
                );
    // Every Start-side element that nests an End element also passes the byte 0.
    element =
        new FilterElement( 
                "InvoiceDate",
                "Start",
                ( byte ) 5,
                ( byte ) 0,
                temp
                );
    addFilter( "InvoiceHeader", element );

    // ConfirmationHeader
    temp =
        new FilterElement(
                "ConfirmationDate",
                "End",
                ( byte ) 3
                );
    element =
        new FilterElement( 
                "ConfirmationDate",
                "Start",
                ( byte ) 5,
                ( byte ) 0,
                temp
                );
    // ConfirmationHeader uses the same range pattern on ConfirmationDate.
    addFilter( "ConfirmationHeader", element );

    // Project
    element =
        new FilterElement(
                "Customer",
                "Customer",
                ( byte ) 9,
                true
                );
    // Project gets six separate elements compared with code 9; Customer and Unit pass an extra
    // true flag, as the Employee elements below do.
    addFilter( "Project", element );

    element =
        new FilterElement(
                "CostCenter",
                "CostCenter",
                ( byte ) 9
                );
    addFilter( "Project", element );

    // The field Category is read from the parameter CategoryProject, so field and parameter names
    // differ here.
    element =
        new FilterElement(
                "Category",
                "CategoryProject",
                ( byte ) 9
                );
    addFilter( "Project", element );

    element =
        new FilterElement(
                "Unit",
                "Unit",
                ( byte ) 9,
                true
                );
    addFilter( "Project", element );

    element =
        new FilterElement(
                "Active",
                "Activity",
                ( byte ) 9
                );
    // The field Active is read from the parameter Activity.
    addFilter( "Project", element );

    element =
        new FilterElement(
                "External",
                "External",
                ( byte ) 9
                );
    addFilter( "Project", element );

    // OfferHeader
    temp =
        new FilterElement(
                "OfferDate",
                "End",
                ( byte ) 3
                );
    element =
        new FilterElement( 
                "OfferDate",
                "Start",
                ( byte ) 5,
                ( byte ) 0,
                temp
                );
    // OfferHeader uses the range pattern on OfferDate.
    addFilter( "OfferHeader", element );

    // Payment
    temp =
        new FilterElement(
                "Date",
                "End",
                ( byte ) 3
                );
    element =
        new FilterElement( 
                "Date",
                "Start",
                ( byte ) 5,
                ( byte ) 0,
                temp
                );
    // Payment and ForeignPayment both use the range pattern on their Date field.
    addFilter( "Payment", element );

    // ForeignInvoice

    temp =
        new FilterElement(
                "InvoiceDate",
                "End",
                ( byte ) 3
                );
    element =
        new FilterElement( 
                "InvoiceDate",
                "Start",
                ( byte ) 5,
                ( byte ) 0,
                temp
                );
    // ForeignInvoice reuses the InvoiceDate range exactly as InvoiceHeader does.
    addFilter( "ForeignInvoice", element );

    // ForeignPayment
    temp =
        new FilterElement(
                "Date",
                "End",
                ( byte ) 3
                );
    element =
        new FilterElement( 
                "Date",
                "Start",
                ( byte ) 5,
                ( byte ) 0,
                temp
                );
    addFilter( "ForeignPayment", element );

    // Filter knotenweise
    java.util.Vector times = new java.util.Vector();

    // Drive

    element =
        new FilterElement(
                "Employee",
                "Employee",
                ( byte ) 9,
                true
                );
    // Drive first filters by Employee with the true flag, then by a grouped set of time ranges.
    addFilter( "Drive", element );

    // A fresh Vector collects the three Drive range elements.
    times = new java.util.Vector();

    temp =
        new FilterElement(
                "DriveBegin",
                "End",
                ( byte ) 3
                );
    element =
        new FilterElement( 
                "DriveBegin",
                "Start",
                ( byte ) 5,
                ( byte ) 0,
                temp
                );
    // The first element bounds DriveBegin by Start and End.
    times.addElement( element );

    temp =
        new FilterElement(
                "DriveEnd",
                "End",
                ( byte ) 3
                );
    element =
        new FilterElement( 
                "DriveEnd",
                "Start",
                ( byte ) 5,
                ( byte ) 0,
                temp
                );
    // The second element bounds DriveEnd the same way.
    times.addElement( element );

    temp =
        new FilterElement(
                "DriveEnd",
                "End",
                ( byte ) 5
                );
    // The third swaps the codes: DriveBegin is compared with Start using 3 and DriveEnd with End
    // using 5, mirroring the two ranges above.
    element =
        new FilterElement( 
                "DriveBegin",
                "Start",
                ( byte ) 3,
                ( byte ) 0,
                temp
                );
    times.addElement( element );

    element =
        new FilterElement(
                "",
                ( Value ) null,
                ( byte ) - 1,
                ( byte ) 1,
                times
                );
    // The wrapper has an empty field, a null value, the bytes -1 and 1, and the Vector as its
    // nested elements; Drive receives it as a single element.
    addFilter( "Drive", element );

    // A new Vector keeps the Travel elements apart from those already given to Drive.
    times = new java.util.Vector();

    // Travel

    temp =
        new FilterElement(
                "TimeBegin",
                "End",
                ( byte ) 3
                );
    element =
        new FilterElement( 
                "TimeBegin",
                "Start",
                ( byte ) 5,
                ( byte ) 0,
                temp
                );
    times.addElement( element );

    temp =
        new FilterElement(
                "TimeEnd",
                "End",
                ( byte ) 3
                );
    element =
        new FilterElement( 
                "TimeEnd",
                "Start",
                ( byte ) 5,
                ( byte ) 0,
                temp
                );
    times.addElement( element );

    temp =
        new FilterElement(
                "TimeEnd",
                "End",
                ( byte ) 5
                );
    element =
        new FilterElement( 
                "TimeBegin",
                "Start",
                ( byte ) 3,
                ( byte ) 0,
                temp
                );
    // Travel repeats the three-element Drive group on TimeBegin and TimeEnd.
    times.addElement( element );

    element =
        new FilterElement(
                "",
                ( Value ) null,
                ( byte ) - 1,
                ( byte ) 1,
                times
                );

    addFilter( "Travel", element );

    element =
        new FilterElement(
                "Employee",
                "Employee",
                ( byte ) 9,
                true
                );
    // Unlike Drive, Travel adds its time group before its Employee element.
    addFilter( "Travel", element );

    // DirectCost

    element =
        new FilterElement(
                "Employee",
                "Employee",
                ( byte ) 9,
                true
                );
    addFilter( "DirectCost", element );

    temp =
        new FilterElement(
                "Date",
                "End",
                ( byte ) 3
                );
    element =
        new FilterElement( 
                "Date",
                "Start",
                ( byte ) 5,
                ( byte ) 0,
                temp
                );
    // DirectCost, Receipt and ItemSheet each pair an Employee element with a range on Date.
    addFilter( "DirectCost", element );

    // Receipt

    element =
        new FilterElement(
                "Employee",
                "Employee",
                ( byte ) 9,
                true
                );
    addFilter( "Receipt", element );

    temp =
        new FilterElement(
                "Date",
                "End",
                ( byte ) 3
                );
    element =
        new FilterElement( 
                "Date",
                "Start",
                ( byte ) 5,
                ( byte ) 0,
                temp
                );
    // Receipt follows the DirectCost pattern unchanged.
    addFilter( "Receipt", element );

    // Item Sheet

    element =
        new FilterElement(
                "Employee",
                "Employee",
                ( byte ) 9,
                true
                );
    addFilter( "ItemSheet", element );

    temp =
        new FilterElement(
                "Date",
                "End",
                ( byte ) 3
                );
    element =
        new FilterElement( 
                "Date",
                "Start",
                ( byte ) 5,
                ( byte ) 0,
                temp
                );
    // ItemSheet is the last type and follows the same Employee plus Date pattern.
    addFilter( "ItemSheet", element );

  }

}
