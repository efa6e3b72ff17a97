package de.norvovex.modules.multiCurrency;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.pojo.PersistentField;
import com.cyteto.v20.document.pojo.PersistentObject;
import com.cyteto.v20.document.pojo.PojoDocument;
import com.cyteto.v20.document.pojo.StringCollectionAdapter;

import de.norvovex.entity.entities.EmployeeSnapshot;
import de.norvovex.entity.entities.Employees;
import de.norvovex.entity.entities.UnitLink;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;

import java.util.List;

@PersistentObject
public class MultiCurrency {

  /**
   * Key under which the single instance per application is cached.
   */
  private static final String KEY = MultiCurrency.class.getSimpleName();

  private Application application;
  private Projectile projectile;

  /**
   * Returns the cached instance or builds one from the "MultiCurrency"/"Default" config document.
   * Without that config the defaults apply: inactive, fixed if cashed up, no travel states.
   */
  public static MultiCurrency getInstance( Application application ) {

    MultiCurrency multiCurrency = ( MultiCurrency ) application.getData( KEY );

    if( multiCurrency == null ) {

      ClientsDatastore clientsDatastore = ClientsDatastore.getInstance( application );

      Document configDocument = clientsDatastore.getConfigDocument( "MultiCurrency", "Default" );

      multiCurrency = new MultiCurrency( application );
      // Stored before the config is applied, so a failure while reading the config still leaves a
      // partly set up instance cached.
      application.putData( MultiCurrency.class.getSimpleName(), multiCurrency );

      if( configDocument != null ) {

        PojoDocument.fromDocument( configDocument, multiCurrency );

      } else {

        BsmLogger.logger.debug( "No config document found for multi currency configuration in config/clients" );

      }

    }

    return multiCurrency;

  }

  public MultiCurrency( Application application ) {

    this.application = application;
    this.projectile = ProjectileImpl.getInstance( application );

  }

  public MultiCurrency( Projectile projectile ) {

    this.application = projectile.getApplication();
    this.projectile = projectile;

  }

  /**
   * Stays inactive unless the config sets it, so recalculate changes nothing by default.
   */
  private boolean active = false;

  @PersistentField
  public boolean getActive() {

    return active;

  }

  public void setActive( boolean active ) {

    this.active = active;

  }

  private boolean fixedIfCashUp = true;

  /**
   * Null means no travel state fixes a document.
   */
  private List<String> fixedForTravelStates;

  @PersistentField
  public boolean getFixedIfCashUp() {

    return fixedIfCashUp;

  }

  public void setFixedIfCashUp( boolean receiptFixedIfCashUp ) {

    this.fixedIfCashUp = receiptFixedIfCashUp;

  }

  @PersistentField( valueAdapter = StringCollectionAdapter.class )
  public List<String> getFixedForTravelStates() {

    return fixedForTravelStates;

  }

  public void setFixedForTravelStates( List<String> receiptFixedForTravelStates ) {

    this.fixedForTravelStates = receiptFixedForTravelStates;

  }

  /**
   * Re-calculates multi-currency data for receipts.
   *
   * @param document The receipt document.
   * @return true if a field value was changed by the re-calculation, false if
   * not.
   */
  public boolean recalculate( Document document )
      throws NoExchangeRateException, DataNotFoundException {

    return recalculate( document, false );

  }

  /**
   * Re-calculates multi-currency data for receipts.
   *
   * @param document The receipt document.
   * @param testOnly If true, the field values will be calculated, but not
   * set.
   * @return true if a field value was changed by the re-calculation, false if
   * not.
   */
  public boolean recalculate( Document document, boolean testOnly )
      throws NoExchangeRateException, DataNotFoundException {

    boolean changed = false;

    // If multi currency is active and the document is not fixed for recalculation
    if( active && !isFixedForRecalculation( document )) {

      Context context = new Context( document.getTemplate(), projectile );

      // Operations run in sort order, so a later one can read a field written by an earlier one.
      // The first operation whose inputs are missing stops the loop, and no later operation runs.
      for( Operation operation : context ) {

        if( operation.inputsFilled( context, document )) {

          // Uses |= so that an unchanged later operation does not hide an earlier change.
          changed |= operation.perform( context, document, testOnly );

        } else {

          break;

        }

      }

    }

    return changed;

  }

  /**
   * Checks whether a docment is fixed for currency re-calculation.
   *
   * @param document The document (receipt or drive).
   * @return true if the document is fixed for re-calculation, false if not.
   */
  public boolean isFixedForRecalculation( Document document ) {

    if( fixedIfCashUp && document.has( "CashUp" ) && document.booleanValue( "CashUp" )) {

      return true;

    }

    if( document.has( "Travel" ) && !document.get( "Travel" ).isNull() ) {

      Document travel = null;

      try {

        // A travel link that cannot be loaded is treated the same as having no travel.
        travel = application.load( document.documentLinkValue( "Travel" ));

      } catch( DataNotFoundException ex ) {
        // Ok. no travel
      }

      if( ( travel != null )  && ( fixedForTravelStates != null )
          && ( fixedForTravelStates.contains( travel.stringValue( "TravelChecked" )))) {

        return true;

      }

    }

    // If the user does not have enough access to change the document, skip re-calculation
    if( document.getAccess() < 3 ) {

      return true;

    }

    return false;

  }

  /**
   * Determines the local currency of the current user.
   */
  public static DocumentLink getLocalCurrency( Application application ) {

    Projectile projectile = ProjectileImpl.getInstance( application );

    return getLocalCurrency( application, projectile.getUser() );

  }

  /**
   * Determines the local currency of the linked document.
   */
  public static DocumentLink getLocalCurrency( Application application, DocumentLink documentLink ) {

    Document document = null;

    try {

      document = application.load( documentLink );

    } catch( DataNotFoundException ex ) {
      // Ok. no document found
    }

    return getLocalCurrency( application, document );

  }

  /**
   * Determines the local currency. This is the currency of the unit, if
   * defined, else the secondary currency, if defined, else the default
   * currency.
   */
  public static DocumentLink getLocalCurrency( Application application, Document document ) {

    if( document != null ) {

      if( document.getType().equals( "Employee" )) {

        EmployeeSnapshot employee = Employees.createSnapshot( document );

        List<UnitLink> units = employee.getUnits();

        for( int u=0; u<units.size(); u++ ) {

          UnitLink unitLink = units.get( u );

          try {

            // A unit that cannot be loaded is skipped so the next unit can be tried.
            Document unitDocument = application.load( unitLink.createDocumentLink() );

            if( unitDocument.has( "Currency" ) && !unitDocument.get( "Currency" ).isNull() ) {

              return unitDocument.documentLinkValue( "Currency" );

            }

          } catch( DataNotFoundException ex ) {
            // Ok, try next unit
          }

        }

      } else if( document.getType().equals( "Project" )) {

        try {

          Document unitDocument = application.load(
              document.documentLinkValue( "Unit" )
          );

          return getLocalCurrency( application, unitDocument );

        } catch( DataNotFoundException ex ) {
          // Ok. no unit -> use projectile currency
        }

      } else if( document.getType().equals( "Unit" )) {

        if( document.has( "Currency" ) && !document.get( "Currency" ).isNull() ) {

          return document.documentLinkValue( "Currency" );

        }

      }

    }

    Projectile projectile = ProjectileImpl.getInstance( application );
    if( projectile.getSecondaryCurrency() != null ) {

      return projectile.getSecondaryCurrency().createLink();

    }

    return projectile.getDefaultCurrency().createLink();

  }

  /**
   * Same rules as isFixedForRecalculation, but this method assumes the drive has the CashUp and
   * Travel fields and does not check for them.
   */
  public boolean isDriveFixed( Document drive ) {

    if( fixedIfCashUp && drive.booleanValue( "CashUp" )) {

      return true;

    }

    if( !drive.get( "Travel" ).isNull() ) {

      Document travel = null;

      try {

        travel = application.load( drive.documentLinkValue( "Travel" ));

      } catch( DataNotFoundException ex ) {
        // Ok. no travel
      }

      if( ( travel != null )  && ( fixedForTravelStates != null )
          && ( fixedForTravelStates.contains( travel.stringValue( "TravelChecked" )))) {

        return true;

      }

    }

    if( drive.getAccess() < 3 ) {

      return true;

    }

    return false;

  }

  /**
   * Replaces any cached instance with an unconfigured one, with the default flag values.
   */
  public static void registerInstance( Projectile projectile ) {

    projectile.getApplication().putData( KEY, new MultiCurrency( projectile ));

  }

}
