package de.norvovex.pmkernel.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;

import de.norvovex.projectile.ClientSettingsDocument;
import de.norvovex.projectile.Projectile;

/**
 * Steps on receipt documents.
 */
public class ReceiptUtils {

    /**
     * Private, so the class only carries static steps and is never instantiated.
     */
    private ReceiptUtils() {
    }

    /**
     * After the cost type (Cost) of the receipt was chosen: the receipt is to be billed
     * (ToBeBilled) when its project takes over costs of that kind, that is when one of the
     * project's travel cost flags (TravelCost...Yes) is set whose cost list of the client settings
     * holds the cost (TravelUtils.isCostIncluded). A receipt without a project or a ToBeBilled
     * field, or already on an invoice, keeps its flag. The view shows the change.
     */
    public static void costChanged( Document receipt, Application application, View view ) {
        // && binds tighter than ||, so InvoiceHeader is read only when the receipt has that field;
        // a receipt already on an invoice keeps its ToBeBilled.
        if ( !receipt.hasValue( "ToBeBilled" ) || receipt.getValue( "Project" ).isNull()
                || receipt.hasValue( "InvoiceHeader" ) && !receipt.getValue( "InvoiceHeader" ).isNull() ) {
            return;
        }
        Document project;
        try {
            // A failed lookup is logged and leaves both ToBeBilled and the view untouched.
            project = receipt.followLink( "Project", false );
        } catch ( Exception ex ) {
            application.log( ex );
            return;
        }
        ClientSettingsDocument settings = application.getComponentOfType( Projectile.class ).getClientSettings();
        // Short-circuit: the first flag whose cost list holds the cost ends the checks. If none
        // matches, ToBeBilled becomes false.
        boolean included = TravelUtils.isCostIncluded( "TravelCostExpensesYes", settings.getTravelCostExpenses(), project, receipt, application )
                || TravelUtils.isCostIncluded( "TravelCostTaxiYes", settings.getTravelCostTaxi(), project, receipt, application )
                || TravelUtils.isCostIncluded( "TravelCostFlightYes", settings.getTravelCostFlight(), project, receipt, application )
                || TravelUtils.isCostIncluded( "TravelCostHotelYes", settings.getTravelCostHotel(), project, receipt, application )
                || TravelUtils.isCostIncluded( "TravelCostTrainYes", settings.getTravelCostTrain(), project, receipt, application )
                || TravelUtils.isCostIncluded( "TravelCostVehicleYes", settings.getTravelCostVehicle(), project, receipt, application );
        receipt.setValue( "ToBeBilled", included );
        view.redisplay();
    }

}
