/*
 * Runs a project plan calculation as a background user task. The constructor captures every input
 * and builds a caption naming the direction and the project. callImpl later points the project at
 * the executing application and passes the captured flags to ProjectPlanner.calulateImpl. It then
 * wraps the same project, configuration, columns, protocol and version in a
 * PresentCalculationResult. The planner and the result receive one protocol instance, so both work
 * on the same object.
 */
package de.norvovex.projectPlanning;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.background.task.BsmUserTask;
import com.cyteto.v20.background.task.PresentResultAction;
import com.cyteto.v20.locale.LocalizeableObject;

import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ProjectPlanner;
import de.norvovex.projectPlanning.column.PlanningColumns;

import java.util.Date;

public class CalculateTask extends BsmUserTask implements ProjectPlanningCaptions {

    private static final long serialVersionUID = 1L;
    private Project             project;
    private PlanViewConfiguration configuration;
    private boolean applyEmployeeRestrictions;
    private boolean usePassiveEmployees;
    private boolean addOnlyActiveJobs;
    private boolean removeClosedJobs;
    /**
     * Date the calculation starts from, handed to the planner unchanged.
     */
    private Date    startPoint;
    /**
     * True calculates forward, false backward; the constructor also uses it to pick between the
     * CALCULATE_FORWARD and CALCULATE_BACKWARD captions.
     */
    private boolean forward;
    private double workingHoursDay;
    private CalculationProtocol protocol;
    /**
     * Not used by the calculation; it is passed on only to PresentCalculationResult.
     */
    private byte version;
    private LocalizeableObject caption;
    private String projectName;
    private PlanningColumns planningColumns;


    public CalculateTask(
            String  clientId,
            int     userId,
            Project project,
            PlanViewConfiguration configuration,
            PlanningColumns planningColumns,
            boolean applyEmployeeRestrictions,
            boolean usePassiveEmployees,
            boolean addOnlyActiveJobs,
            boolean removeClosedJobs,
            Date    startPoint,
            boolean forward,
            double  workingHoursDay,
            CalculationProtocol protocol,
            byte version,
            String projectName )
    {
        // Ties the background task to the client and user it runs for.
        super( clientId, userId );
        
        this.project = project;
        this.configuration = configuration;
        this.planningColumns = planningColumns;
        this.applyEmployeeRestrictions = applyEmployeeRestrictions;
        this.usePassiveEmployees = usePassiveEmployees;
        this.addOnlyActiveJobs = addOnlyActiveJobs;
        this.removeClosedJobs = removeClosedJobs;
        this.startPoint = startPoint;
        this.forward = forward;
        this.workingHoursDay = workingHoursDay;
        this.protocol = protocol;
        this.version = version;
        this.projectName = projectName;
        
        // Built once here, so describe() keeps showing the project caption as it was at
        // construction. Example: forward=true gives CALCULATE_FORWARD, then ": ", then the project
        // caption.
        caption = ( forward ? CALCULATE_FORWARD : CALCULATE_BACKWARD ).
                append( ": ", project.getCaption( true ) );
    }


    public LocalizeableObject describe() {
        return caption;
    }


    public String getIcon() {
        return "timing";
    }


    @Override
    public PresentResultAction callImpl( Application application )
        throws Exception
    {
        // The task stores no application of its own, so the project is pointed at the one passed
        // to callImpl before planning starts.
        project.resetApplication( application );
        // The result below receives the same project and protocol objects that go into this call,
        // so it presents the state they hold after the planner returns.
        ProjectPlanner.calulateImpl(
                application,
                project,
                configuration,
                applyEmployeeRestrictions,
                usePassiveEmployees,
                addOnlyActiveJobs,
                removeClosedJobs,
                startPoint,
                forward,
                workingHoursDay,
                protocol );
        
        return new PresentCalculationResult(
                projectName,
                project,
                configuration,
                planningColumns,
                protocol,
                version );
    }


    /**
     * Nothing to detach: the task keeps no application reference.
     */
    public void unlink() {
        // empty
    }


    /**
     * Nothing to attach; callImpl receives its application directly.
     */
    public void link( Application application ) {
        // empty
    }
}
