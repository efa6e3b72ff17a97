/*
 * Static factories for the project planning view; they hold no state. createDefaultConfiguration
 * builds a SimpleConfiguration with a fixed core column list. It adds optional columns only when
 * the server's default Job or Milestone template defines the matching field, and attaches a
 * default Gantt configuration. createFieldColumn and createButtonColumn each build one generic
 * column, and createConfigurationDocument gives a new configuration document after fetching its
 * rights.
 */
package de.norvovex.projectPlanning;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.gantt.impl.SimpleGanttConfiguration;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.computation.ProjectPlanningStrategyImpl;
import de.norvovex.projectPlanning.config.BeginDatePlanningColumn;
import de.norvovex.projectPlanning.config.DescriptionColumn;
import de.norvovex.projectPlanning.config.DocumentBasedConfiguration;
import de.norvovex.projectPlanning.config.EmployeeColumn;
import de.norvovex.projectPlanning.config.EndDatePlanningColumn;
import de.norvovex.projectPlanning.config.EntityTypeColumnImpl;
import de.norvovex.projectPlanning.config.EstimatedTimeColumn;
import de.norvovex.projectPlanning.config.ExternalDayRateColumn;
import de.norvovex.projectPlanning.config.ExternalDayRateTypeColumn;
import de.norvovex.projectPlanning.config.FixedColumn;
import de.norvovex.projectPlanning.config.InternalNoteColumn;
import de.norvovex.projectPlanning.config.JobModulesColumn;
import de.norvovex.projectPlanning.config.MilestoneCategoryColumn;
import de.norvovex.projectPlanning.config.OccupationColumn;
import de.norvovex.projectPlanning.config.OccupationPriceColumn;
import de.norvovex.projectPlanning.config.OccupationSkillLevelsColumn;
import de.norvovex.projectPlanning.config.ProjectColumn;
import de.norvovex.projectPlanning.config.SimpleButtonColumn;
import de.norvovex.projectPlanning.config.SimpleConfiguration;
import de.norvovex.projectPlanning.config.SimpleFieldColumn;
import de.norvovex.projectPlanning.config.UnitColumn;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationUtils {


    public static PlanViewConfiguration createDefaultConfiguration() {

        // Uses the server-wide Projectile instance rather than a user application, and builds the
        // planning strategy from its defaults.
        Projectile projectile = ProjectileImpl.getInstance( Server.getServer() );
        ProjectileDefault pm = projectile.getDefault();
        
        SimpleConfiguration config = new SimpleConfiguration(
                new ProjectPlanningStrategyImpl( pm ) );

        List<PlanViewColumn> columns = new ArrayList<>();
        // Columns appear in the plan view in the order they are added below.
        config.setColumns( columns );

        // The ten core columns are added every time, in this order, whatever the templates define.
        columns.add( new EntityTypeColumnImpl() );
        columns.add( new FixedColumn() );
        columns.add( createFieldColumn( "Number", 10 ) );
        columns.add( new DescriptionColumn() );
        columns.add( new EstimatedTimeColumn() );
        columns.add( new BeginDatePlanningColumn() );
        columns.add( new EndDatePlanningColumn() );
        columns.add( new ProjectColumn() );
        columns.add( new EmployeeColumn() );
        columns.add( new OccupationColumn() );
        
        // Each optional column appears only if the default Job template has the matching field, so
        // installations without that field get no empty column. The order of these checks fixes
        // the order of the optional columns.
        if( Server.getServer().getTemplate( "Default", "Job" ).hasValue( "JobModules" ) ) {
            columns.add( new JobModulesColumn() );
        }

        if( Server.getServer().getTemplate( "Default", "Job" ).hasValue( "Unit" ) ) {
            columns.add( new UnitColumn() );
        }

        if( Server.getServer().getTemplate( "Default", "Job" ).hasValue( "ExternalDayRate" ) ) {
            columns.add( new ExternalDayRateColumn() );
        }

        if( Server.getServer().getTemplate( "Default", "Job" ).hasValue( "ExternalDayRateType" ) ) {
            columns.add( new ExternalDayRateTypeColumn() );
        }

        if( Server.getServer().getTemplate( "Default", "Job" ).hasValue( "InternalNote" ) ) {
            columns.add( new InternalNoteColumn() );
        }

        // Unlike the other checks, this one tests the Milestone template.
        if( Server.getServer().getTemplate( "Default", "Milestone" ).hasValue( "MilestoneCategory" ) ) {
            columns.add( new MilestoneCategoryColumn() );
        }
        
        if( Server.getServer().getTemplate( "Default", "Job" ).hasValue( "OccupationPrice" ) ) {
            columns.add( new OccupationPriceColumn() );
        }
        
        if( Server.getServer().getTemplate( "Default", "Job" ).hasValue( "OccupationSkillLevels" ) ) {
            columns.add( new OccupationSkillLevelsColumn() );
        }
        
        config.setGanttConfiguration( new SimpleGanttConfiguration() );

        return config;
    }


    /**
     * Builds a text column bound to the given field. The caption is a LocalizedString with group
     * "Document" and the field name as key. Example: ("Number", 10) gives a column for field
     * Number that is 10 text columns wide.
     */
    public static PlanViewColumn createFieldColumn(
        String field, int textColumns ) {

        SimpleFieldColumn column = new SimpleFieldColumn();
        column.setCaption( new LocalizedString( "Document", field ) );
        column.setField( field );
        column.setTextColumns( textColumns );

        return column;
    }


    /**
     * Builds an icon button column with an empty caption that runs the given action. Its tooltip
     * is a LocalizedString with group "ProjectPlanning" and the action name as key.
     */
    public static PlanViewColumn createButtonColumn(
            String action, String image ) {

        SimpleButtonColumn column = null;
        // SplitJob is shown only on the first row of a job group. It is absent where there is no
        // entity, on milestones, on projects and on job rows after the first. Entity types other
        // than these three are not hidden by this check.
        if( action.equals( "SplitJob" ) ) {
            // make the column inactive for mileston and projects.
            column = new SimpleButtonColumn() {
                @Override
                public boolean getAbsent(
                        Entity entity,
                        boolean firstOfGroup )
                {
                    return entity == null
                            || entity.getEntityType() == EntityType.MILESTONE
                            || entity.getEntityType() == EntityType.PROJECT
                            || ( entity.getEntityType() == EntityType.JOB
                                 && ! firstOfGroup );
                }
            };
        } else {
            // Any other action is hidden only on rows without an entity.
            column = new SimpleButtonColumn() {
                @Override
                public boolean getAbsent(
                        Entity entity,
                        boolean firstOfGroup )
                {
                    return entity == null;
                }
            };
        }

        // The button shows only its image, so the header caption is empty.
        column.setCaption( new LocalizedString( null, "" ) );
        column.setAction( action );
        column.setImage( image );
        column.setToolTip( new LocalizedString( "ProjectPlanning", action ) );

        return column;
    }


    /**
     * Creates a configuration document.
     */
    public static Document createConfigurationDocument( Application application ) {
        // Rights for the new document are fetched, with flag true, before it is returned.
        Document result = DocumentBasedConfiguration.createConfigurationDocument( application );
        AccessManager.getRights( result, true );
        return result;
    }


}
