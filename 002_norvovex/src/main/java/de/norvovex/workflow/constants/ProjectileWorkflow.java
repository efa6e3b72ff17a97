/*
 * Builds a named server collection that holds the names of the nested Type enum constants, added
 * in declaration order at construction. The Startable hooks are empty, since all values are added
 * in the constructor.
 */
package de.norvovex.workflow.constants;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.document.Value;

import org.picocontainer.Startable;

public class ProjectileWorkflow extends SimpleServerCollection implements Startable, ServerComponent {


    /**
     * Constant names become the stored strings exactly, underscore included, so
     * OfferConfirmation_Secondary is stored as "OfferConfirmation_Secondary". The trailing comma
     * after the last constant is legal Java and adds no value.
     */
    public static enum Type {
        TimetrackingConfirmation,
        TravelApplication,
        TravelApplicationNew,
        TravelApplicationDraft,
        TravelConfirmation,
        OfficialTravelConfirmation,
        CompoundTravelConfirmation,
        TravelHeaderApplication,
        AbsenceApplication,
        AbsenceApplicationPast,
        AbsenceRemovalApplication,
        AdditionalManager,
        PAC,
        ProjectActivityConfirmation,
        ProjectTimetrackingConfirmation,
        OfferConfirmation,
        OfferConfirmation_Secondary,
        InvoiceConfirmation,
        TimeEntryInvitation,
        ForeignInvoiceLineConfirmation,
        TrainingConfirmation,
        OverTimeConfirmation,
        ReceiptApplication,
        TimeShortFallConfirmation,
        NewOverTimeConfirmation,
        SalesPipelineConfirmation,
        SalesPipelineConfirmationManagementDecision,
        OfferValidation,
        OrderValidation,
        ProjectHandoverDecision,
        ProjectHandoverConfirmation,
        OtherUnitResources,
    }


    /**
     * Collection name handed to the superclass constructor.
     */
    public static String NAME = "ProjectileWorkflow";

    public ProjectileWorkflow( ServerCollectionManager serverCollectionManager ) {
        super( serverCollectionManager, NAME );
        // Adds one Value per constant, in declaration order, starting with
        // TimetrackingConfirmation.
        for ( Type type : Type.values() ) {
            add( new Value( type.name() ) );
        }
    }


    @Override
    public void start() {
    }


    @Override
    public void stop() {
    }
}
