/*
 * Builds a named server collection whose values are the constant names of the nested Type enum,
 * added one by one in declaration order when the component is constructed. The Startable start and
 * stop hooks have no work to do, because every value is added in the constructor.
 */
package de.norvovex.workflow.constants;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.document.Value;

import org.picocontainer.Startable;

public class MetaGroup extends SimpleServerCollection implements Startable, ServerComponent {


    /**
     * Each constant's name() is stored verbatim as a collection value, so Self becomes the value
     * "Self". Renaming a constant changes the stored string, and reordering constants changes the
     * insertion order.
     */
    public static enum Type {
        UnitManagers,

        UnitManagersWithoutManagerAsMemberOfParentUnit,
        UnitManagersWF,
        ProjectManagers,
        ProjectManagersExternalProjects,
        ProjectTeam,
        NamedGroup,
        JobUnitManagers,
        ContextRelated,
        Self,
        ProjectManagersActiveJobs,
        ProjectManagersActiveExternalJobs,
        ProjectManagersActiveExternalJobsWithTimes,
        ProjectManagersActiveJobsWithTimes,
        Delegates,
        Participant,
        BDM,
        RelatedProjectManagers,
        ProjectUnitManagers,
        ProjectTeamUnitManagers,
        ApplicantDefaultRole,
        ProjectPartner,
        PersonalDeveloper,
        ProjectResponsibles,
        RelatedProjectResponsible,
        RelatedProjectTeam,
        RelatedProjectTeamUnitManagersActiveJobs,
        RelatedProjectTeamActiveJobs,
        AuthorisedOfficer,
        SubjectResponsible,
        ProjectWFUnitGroup,
        TravelWFUnitGroup,
        CommercialUnitEmployees,
        CommercialProjectUnitEmployees,
        Superior,
        Coach,
        SalesRepresentative,
        SalesRepresentativeUnitManagers,
        ProjectLeader,
        UnitVoters,

        Initiator,
        CommercialEmployees,
        TechnicalEmployees,
        OperatingManagement,
        OfferValidationGroup,
        OrderValidationGroup,
        ContextUnitLeader,
        ContextProjectLeader,
        ContextOfferProjectLeader,
        InitiatorUnitVoters,
        TopProjectManagers
    }

    /**
     * Passed to the superclass constructor as the collection's name.
     */
    public static String NAME = "MetaGroup";


    public MetaGroup( ServerCollectionManager serverCollectionManager ) {
        super( serverCollectionManager, NAME );
        // Type.values() yields the constants in declaration order, so UnitManagers is added first
        // and TopProjectManagers last.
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
