/*
 * Builds the human-resources area of the navigation tree. The constructor registers the area under
 * the areas build key. It then adds child nodes keyed below EMPLOYEE_AREA_KEY: the all-employees
 * action, a filters node, a queries node when the QueryManager feature is on, and a create-new
 * node. Events sent to the area go to an ActionListenerHelper bound to it, and the area returns
 * itself as its action.
 */
package de.norvovex.area.employee;

import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.RegisteredCollection;
import com.cyteto.v20.area.base.AbstractArea;
import com.cyteto.v20.area.base.AreaFiltersNode;
import com.cyteto.v20.area.base.CreateDocumentsNode;
import com.cyteto.v20.area.gui.AreaQueryManagerNode;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.impl.ActionBuildNode;
import com.cyteto.v20.build.impl.SimpleBuildKey;
import com.cyteto.v20.build.standard.StandardApplicationBuilder;
import com.cyteto.v20.datastore.gui.QueryManagerAction;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ActionListenerHelper;

import de.norvovex.access.acl.ProjectileAcl;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public class EmployeeArea extends AbstractArea implements ProjectileAcl {

    private static final long serialVersionUID = 1L;
    public static final String NAME = "employeearea";
    
    /**
     * Root key of this area, nested under the standard areas key. Each key below is built as a
     * child of it, so changing NAME moves all of them.
     */
    public static final BuildKey EMPLOYEE_AREA_KEY = new SimpleBuildKey( StandardApplicationBuilder.AREAS_KEY, NAME );
    public static final BuildKey EMPLOYEE_QUERIES_KEY = new SimpleBuildKey( EMPLOYEE_AREA_KEY, "employeequeries" );
    
    public static final BuildKey EMPLOYEES_KEY = new SimpleBuildKey( EMPLOYEE_AREA_KEY, "employees" );

    public static final BuildKey EMPLOYEE_CREATE_NEW_KEY = new SimpleBuildKey( EMPLOYEE_AREA_KEY, "employeecreatenew" );

    public static final BuildKey EMPLOYEE_FILTERS_KEY = new SimpleBuildKey( EMPLOYEE_AREA_KEY, "employeefilters" );

    public static final LocalizedString CAPTION = new LocalizedString( "Menu", "Human resorces" );

    /**
     * Filled once in the static block. The same list instance is passed to the superclass and to
     * every child node built in the constructor.
     */
    public static final List<String> SUPPORTED_TYPES = new ArrayList<String>();
    static {
        SUPPORTED_TYPES.add( "Employee" );
        SUPPORTED_TYPES.add( "EmployeeContract" );
        SUPPORTED_TYPES.add( "Unit" );
        SUPPORTED_TYPES.add( "Travel" );
    }

    private static final String ICON = "person";

    private static final String COLOR = "#d73e2a";

    /**
     * Java runs field initializers only after super(...) has returned, so this helper is bound to
     * the area before the constructor body runs. actionPerformed delegates every event to it.
     */
    private ActionListenerHelper actionListenerHelper = new ActionListenerHelper( this );


    public EmployeeArea( Application application ) {

        // The hex string in COLOR is turned into a color value by Value before it is handed to the
        // base area.
        super( application, NAME, CAPTION, EMPLOYEE_AREA_KEY, EMPLOYEE_AREA, ICON, SUPPORTED_TYPES, new Value( COLOR ).colorValue() );

        // The action is fetched from the application by class, so it must already be registered as
        // a component when this constructor runs.
        AllEmployeesAction employeesAction =  (AllEmployeesAction) application.getComponentOfType( AllEmployeesAction.class );
        
        ActionBuildNode contacts = new ActionBuildNode( EMPLOYEES_KEY, employeesAction  );
        add( contacts );


        AreaFiltersNode filters = new AreaFiltersNode(
            application,
            this,
            EMPLOYEE_FILTERS_KEY,
            "filter",
            new LocalizedString( "System", "Filter" ),
            EMPLOYEE_FILTERS,
            "Default",
            SUPPORTED_TYPES );
        add( filters );

        // The queries node needs both the IDQL query manager and the query manager action. It is
        // built only when the QueryManager feature is enabled; otherwise no queries node is added.
        if ( application.hasFeature( "QueryManager" ) ) {
            IdqlQueryManager idqlQueryManager =
                application.getComponentOfType( IdqlQueryManager.class );
            QueryManagerAction queryManagerAction =
                application.getComponentOfType( QueryManagerAction.class );

            AreaQueryManagerNode queries = new AreaQueryManagerNode(
                application,
                this,
                idqlQueryManager,
                queryManagerAction,
                EMPLOYEE_QUERIES_KEY,
                "find",
                new LocalizedString( "System", "Queries" ),
                EMPLOYEE_QUERIES,
                SUPPORTED_TYPES );

            add( queries );
        }



        CreateDocumentsNode createNew =
            new CreateDocumentsNode(
                application,
                this,
                EMPLOYEE_CREATE_NEW_KEY,
                "new",
                new LocalizedString( "Intro", "Create" ),
                EMPLOYEE_CREATE_NEW,
                "Default",
                SUPPORTED_TYPES );

        add( createNew );
    }


    @Override
    public String getChartDocumentType() {
        // Both chart methods return null, so this area supplies no chart document type and no
        // chart collection.
        return null;
    }


    public RegisteredCollection getCharts() {
        return null;
    }


    /**
     * Both hooks are empty, so nothing runs before the area's own action or a child's action.
     */
    protected void beforeAction() {
    }


    protected void beforeChildAction() {
    }


    public void actionPerformed( ActionEvent actionEvent ) throws Exception {
        actionListenerHelper.handle( actionEvent );
    }


    public Action getAction() {
        return this;
    }


    public View getParamView() {
        return null;
    }

}
