/*
 * Restriction on Project documents that acts only in archiving or dependent access contexts. It is
 * driven by two switches in the "Projectile" customization. One switch catches projects whose
 * Active value is in the workflow's active states. The other catches projects in a passive state
 * that already have actual time recorded.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.constants.FigureAgeMode;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;

import java.util.Collection;

public class ActiveProject extends AbstractAccessRestriction {

    protected ActiveProject( String documentType ) {
        super( documentType, (byte) 0,
               new LocalizedString( "AccessRestriction", "delete active projects" )
        );
    }

    public ActiveProject() {
        this( "Project" );
    }

    public boolean applies( Document document, AccessContext accessContext ) {
        // Outside these two contexts nothing is checked, and the method ends at false.
        if ( AccessUtils.isArchiving( accessContext ) || AccessUtils.isDependentContext( accessContext ) ) {
            Application application = document.getApplication();
            Projectile projectile = application.getComponentOfType( Projectile.class );
            ProjectWorkflowConfig workflowConfig = application.getComponentOfType( ProjectWorkflowConfig.class );
            // Both components and the customization are looked up on every call. If the
            // customization is null, both checks are skipped.
            Document config = projectile.getCustomization( "Projectile" );

            // A switch counts only if it is present and true; an absent flag is treated as off.
            if ( config != null && config.hasValue( "DisallowDeleteActiveProjects" ) && config.booleanValue( "DisallowDeleteActiveProjects" ) ) {
                Collection activeStates = workflowConfig.getActiveStates();
                if ( activeStates.contains( document.getValue( "Active") ) ) {
                    return true;
                }
            }
            if ( config != null && config.hasValue( "DisallowDeletePassiveProjectsWithTimes" ) 
                    && config.booleanValue( "DisallowDeletePassiveProjectsWithTimes" ) ) 
            {
                Collection passiveStates = workflowConfig.getPassiveStates();
                if ( passiveStates.contains( document.getValue( "Active") ) ) {
                    // Reads the current figure of ActualTime, asking for it to be computed if
                    // needed.
                    Value times = document.getValueFor( 
                            document.getIndex( "ActualTime" ), FigureAgeMode.CURRENT, true
                            );
                    // A null value or one of 0.0 leaves the restriction off; any positive total,
                    // such as 2.5, turns it on.
                    if ( !J.isNull( times ) && times.doubleValue() > 0 ) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

}
