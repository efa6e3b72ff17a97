/*
 * Keeps the derived money fields of a sales pipeline document consistent as it is created, edited
 * and saved. Creation stamps Date. Before insert and update, documents holding both
 * WeightedVolumeOfSales and LicensesSale get the full service, licence and maintenance margin
 * calculation, while other documents only get ExternalCost from hours times price. The field
 * change handlers recompute WeightedOrderValue or stamp date fields for a sales phase, and the two
 * order-value handlers save the document themselves while datastore actions are paused. Validation
 * also checks that the parent catalog is not listed among the derivative sales.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.J;
import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.awt.event.ActionEvent;
import java.text.DecimalFormat;

public class ActionListener_SalesPipeline extends DefaultTemplateActionListener
{

  @Override
  public void actionPerformed ( ActionEvent actionEvent )
    throws Exception
  {
    super.actionPerformed ( actionEvent );
  }



  public void afterCreate ( ActionEvent actionEvent, Document document )
    throws Exception
  {
    Application application = document.getApplication ();
    // Takes the time from the application's local time, while beforeUpdate and onChange_SalesPhase
    // use application.now() for their timestamps.
    document.setValue ( "Date", application.getLocalTime ().now () );
  }



  public void beforeInsert ( ActionEvent actionEvent, Document document )
    throws Exception
  {
    // Documents carrying the pipeline fields get the full recalculation; all others only derive
    // ExternalCost and VolumeOfSales.
    if ( version2481 ( document ) )
    {
      calculateSalePipeline ( document );
    }
    else
    {
      calculateExternalCost ( document );
    }
  }



  public void beforeUpdate ( ActionEvent actionEvent, Document document )
    throws Exception
  {
    if ( version2481 ( document ) )
    {
      calculateSalePipeline ( document );
    }
    else
    {
      calculateExternalCost ( document );
    }
    // LastChange is refreshed on each update only for documents that have the field, and only
    // after the money fields are recalculated.
    if ( document.hasValue ( "LastChange" ) )
    {
      document.setValue ( "LastChange", document.getApplication ().now () );
    }

  }



  private boolean version2481 ( Document document )

  {
    // True only when both fields exist on the document, whatever their values, so it picks the
    // calculation path rather than checking whether data is filled in.
    return document.hasValue ( "WeightedVolumeOfSales" ) && document.hasValue ( "LicensesSale" );
  }



  public void onChange_SalesProbability ( ActionEvent actionEvent,
                                          Document document )
    throws Exception
  {
    Application application = document.getApplication ();
    // Runs only when the document has both the target field and the other factor; otherwise the
    // change triggers neither a recalculation nor a save.
    if ( document.hasValue ( "WeightedOrderValue" ) && document.hasValue ( "VolumeOfSales" ) )
    {
      if ( ( document.getValue ( "SalesProbability" ).isNull () ) ||
           ( document.getValue ( "VolumeOfSales" ).isNull () ) )
      {

        // An empty double Value clears the result when either factor is null, instead of treating
        // the missing factor as zero.
        document.setValue ( "WeightedOrderValue", new Value ( Value.TYPE_DOUBLE ) );

      }
      else
      {
        // SalesProbability is a percentage: 25 with a VolumeOfSales of 8000 gives 0.01 × 25 × 8000
        // = 2000.
        double weightedOrderValue = 0.01 * document.doubleValue ( "SalesProbability" ) *
                                    document.doubleValue ( "VolumeOfSales" );
        document.setValue ( "WeightedOrderValue", weightedOrderValue );
      }
      // Actions are switched off around the save so saving does not fire this listener again, and
      // are switched back on even if save throws.
      application.getDatastore ( "Default" ).activateActions ( false );
      try
      {
        document.save ( true );
      }
      finally
      {
        application.getDatastore ( "Default" ).activateActions ( true );
      }

    }

  }



  public void onChange_VolumeOfSales ( ActionEvent actionEvent, Document document )
    throws Exception
  {
    Application application = document.getApplication ();
    // Uses the same formula and null handling as onChange_SalesProbability; only the factor field
    // whose existence is checked differs.
    if ( document.hasValue ( "WeightedOrderValue" ) && document.hasValue ( "SalesProbability" ) )
    {
      if ( ( document.getValue ( "SalesProbability" ).isNull () ) ||
           ( document.getValue ( "VolumeOfSales" ).isNull () ) )
      {
        document.setValue ( "WeightedOrderValue", new Value ( Value.TYPE_DOUBLE ) );
      }
      else
      {
        double weightedOrderValue = 0.01 * document.doubleValue ( "SalesProbability" ) *
                                    document.doubleValue ( "VolumeOfSales" );
        document.setValue ( "WeightedOrderValue", weightedOrderValue );
      }
      // Actions are switched off around the save so saving does not fire this listener again, and
      // are switched back on even if save throws.
      application.getDatastore ( "Default" ).activateActions ( false );
      try
      {
        document.save ( true );
      }
      finally
      {
        application.getDatastore ( "Default" ).activateActions ( true );
      }

    }

  }



  public void onChange_SalesPhase ( ActionEvent actionEvent, Document document )
    throws Exception
  {

    // A cleared phase stamps nothing.
    if ( !document.getValue ( "SalesPhase" ).isNull () )
    {
      String salesPhase = document.stringValue ( "SalesPhase" );
      // Walks every field by index, and any field whose SalesPhaseForSetCurrentDate property
      // equals the new phase gets the current time, so one change can stamp several date fields.
      for ( int i = 0; i < document.size (); i++ )
      {
        Value specialPropery = document.getProperty ( i, "SalesPhaseForSetCurrentDate" );
        if ( J.notNull ( specialPropery ) &&
             specialPropery.stringValue ().equals ( salesPhase ) )
        {
          document.setValue ( i, document.getApplication ().now () );
        }
      }
    }

  }



  private boolean acceptChange ( Document document )
  {
    DocumentValidity validity = null;

    if ( validity != null )
    {
      document.setValidity ( validity );
      return false;
    }
    return true;
  }



  @Override
  public boolean validityChecking ( ActionEvent actionEvent, Document document )
  {
    DocumentValidator validator = new DocumentValidator ();

    DocumentValidity validity = validator.validate ( document );
    // Both fields must exist and be non-null; if either is missing or null, the duplicate check is
    // skipped.
    if ( document.hasValue ( "DerivativesSales" ) &&
         !document.getValue ( "DerivativesSales" ).isNull () &&
         document.hasValue ( "ParentCatalog" ) &&
         !document.getValue ( "ParentCatalog" ).isNull () )
    {

      ValueList l = document.getValue ( "DerivativesSales" ).collectionValue ();
      if ( l.contains ( document.getValue ( "ParentCatalog" ) ) )
      {
        validity = new DocumentValidity ( document, (byte) 2,
                                          "This SPI is already in the field Derivatives Sales" );

      }

    }

    acceptChange ( document );

    // A null validator result falls back to the validity already stored on the document; otherwise
    // that stored validity is added to the new one.
    if ( validity == null )
    {
      validity = document.getValidity ();
    }
    else
    {
      validity.add ( document.getValidity () );
    }

    // Any non-null merged validity is written back and blocks the change, whatever its level.
    if ( validity != null )
    {
      document.setValidity ( validity );
      return false;
    }
    return true;
  }



  private void calculateExternalCost ( Document document )
  {
    // All three fields must exist, and Hours and Price must be non-null. For example, 12 hours at
    // a price of 80 give 960 in both ExternalCost and VolumeOfSales.
    if ( document.hasValue ( "Hours" ) && document.hasValue ( "Price" ) &&
         document.hasValue ( "ExternalCost" ) && !document.getValue ( "Hours" ).isNull () &&
         !document.getValue ( "Price" ).isNull () )
    {
      double ext = document.doubleValue ( "Hours" ) * document.doubleValue ( "Price" );
      document.setValue ( "ExternalCost", ext );
      document.setValue ( "VolumeOfSales", ext );
    }
  }



  private void calculateSalePipeline ( Document document )
  {
    // service
    if ( ( !J.isNull ( document.getValue ( "Hours" ) ) ) == true &&
         ( !J.isNull ( document.getValue ( "Price" ) ) ) == true &&
         ( !J.isNull ( document.getValue ( "SalesProbability" ) ) ) == true )
    {
      // service
      double ext1 = document.doubleValue ( "Hours" ) * document.doubleValue ( "Price" );
      // Service is hours × price, and WeightedServiceSales scales it by the probability
      // percentage: 10 hours at 100 with 50 give 1000 and 500.
      double probability = document.getValue ( "SalesProbability" ).doubleValue ();
      double ext2 = document.doubleValue ( "Hours" ) * document.doubleValue ( "Price" ) *
                    ( probability / 100.0 );
      document.setValue ( "Service", ext1 );
      document.setValue ( "WeightedServiceSales", ext2 );
      // margin
      if ( ( !J.isNull ( document.getValue ( "CostRateService" ) ) ) == true )
      {
        // With a CostRateService of 60 and 10 hours, the cost is 600, MarginService is 1000 − 600
        // = 400, and the percentage is 100 / 1000 × 400 = 40.
        double smp = document.doubleValue ( "CostRateService" ) *
                     document.doubleValue ( "Hours" );
        double sm = ext1 - smp;
        // Margin as a percent of the service.
        smp = ( 100. / ext1 ) * sm;
        // The pattern keeps at most two decimals, so 33.333 becomes 33.33. The percentage is
        // stored as text in the default locale's number format, not as a number.
        DecimalFormat myFormatter = new DecimalFormat ( "###.##" );
        String smpformat = myFormatter.format ( smp );
        document.setValue ( "MarginServicePercent", smpformat );
        document.setValue ( "MarginService", sm );
      }
    }
    // licences
    double lm = 0;
    // For LicensesType 1 the licence margin is sale minus purchase, e.g. 5000 − 3000 = 2000.
    if ( ( !J.isNull ( document.getValue ( "LicensesSale" ) ) ) == true &&
         ( !J.isNull ( document.getValue ( "LicensesPurchase" ) ) ) == true &&
         document.doubleValue ( "LicensesType" ) == 1 )
    {
      lm = document.doubleValue ( "LicensesSale" ) - document.doubleValue ( "LicensesPurchase" );

    }
    // For LicensesType 0 the margin is a percentage of the sale, e.g. 5000 with a reference of 20
    // gives 1000. With any other type or missing inputs, LicensesMargin stays 0.
    if ( ( !J.isNull ( document.getValue ( "LicensesSale" ) ) ) == true &&
         ( !J.isNull ( document.getValue ( "LicensesReference" ) ) ) == true &&
         document.getValue ( "LicensesType" ).doubleValue () == 0 )
    {
      double ref = document.getValue ( "LicensesReference" ).doubleValue ();
      lm = document.doubleValue ( "LicensesSale" ) * ( ref / 100 );
    }
    document.setValue ( "LicensesMargin", lm );
    //maintainance
    double mm = 0;
    // Maintenance follows the same two rules as licences, using MaintenanceType,
    // MaintenancePurchase and MaintenanceReference, and defaults to 0.
    if ( ( !J.isNull ( document.getValue ( "MaintenanceSale" ) ) ) == true &&
         ( !J.isNull ( document.getValue ( "MaintenancePurchase" ) ) ) == true &&
         document.getValue ( "MaintenanceType" ).doubleValue () == 1 )
    {
      mm = document.doubleValue ( "MaintenanceSale" ) -
           document.doubleValue ( "MaintenancePurchase" );
    }
    if ( ( !J.isNull ( document.getValue ( "MaintenanceSale" ) ) ) == true &&
         ( !J.isNull ( document.getValue ( "MaintenanceReference" ) ) ) == true &&
         document.doubleValue ( "MaintenanceType" ) == 0 )
    {
      double ref = document.getValue ( "MaintenanceReference" ).doubleValue ();
      mm = document.doubleValue ( "MaintenanceSale" ) * ( ref / 100 );
    }
    document.setValue ( "MaintenanceMargin", mm );
    //Total

    double tm = document.getValue ( "MarginService" ).doubleValue () +
                document.getValue ( "LicensesMargin" ).doubleValue () +
                document.getValue ( "MaintenanceMargin" ).doubleValue ();
    // The total margin adds the three stored margins, and its weighted form applies the
    // probability percentage, e.g. 400 + 2000 + 0 = 2400, weighted at 50 to 1200.
    double tmp = tm * ( document.getValue ( "SalesProbability" ).doubleValue () / 100 );
    document.setValue ( "TotalMargin", tm );
    document.setValue ( "WeightedTotalMargin", tmp );
    //Order value
    double vos = document.getValue ( "Service" ).doubleValue () +
                 document.getValue ( "LicensesSale" ).doubleValue () +
                 document.getValue ( "MaintenanceSale" ).doubleValue ();

    // The order volume sums Service, LicensesSale and MaintenanceSale as stored on the document,
    // so the VolumeOfSales written here replaces any earlier value.
    double vosp = vos * ( document.getValue ( "SalesProbability" ).doubleValue () / 100 );
    document.setValue ( "VolumeOfSales", vos );
    document.setValue ( "WeightedVolumeOfSales", vosp );

  }

}
