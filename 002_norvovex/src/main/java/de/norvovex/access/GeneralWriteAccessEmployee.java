package de.norvovex.access;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.AccessRule;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;

import de.norvovex.projectile.Projectile;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * General GroupsWriteAccessEmployee access implementation. The group, which is instantiated with this
 * code, has rights to add, copy or delete employee objects.
 *
 */
public class GeneralWriteAccessEmployee implements AccessRule {

  private static final long serialVersionUID = 1L;
  
  /**
   * The access rights of the group.
   */
  byte access = 3;

  /**
   * The current employee.
   */
  private String employee;
  
  /**
   * The groups, which have rights to add, copy or delete employee objects.
   * Every element represents the id of a group.
   */
  private List<Integer> generalWriteAccessEmployee;
  
  /**
   * The status of the employee for which we want to find the access rights.
   * null if not restricted on one status value.
   */
  private String employeeStatus;

  /**
   * Constructor for groups, which have rights to add, copy or delete employee objects independent of their status.
   * 
   * @param application The application.
   * @param generalWriteAccessEmployee The groups, which have rights to add, copy or delete employee objects.
   */
  public GeneralWriteAccessEmployee( Application application, ValueList generalWriteAccessEmployee ) {
    
    Projectile projectile = application.getComponentOfType( Projectile.class );
    // Both constructors share this setup; employeeStatus stays null in the first one, which means
    // any status is accepted.
    this.employee = projectile.getUser().stringValue("Employee");
    this.generalWriteAccessEmployee = load( application, generalWriteAccessEmployee );    
  }
  
  /**
   * Constructor for groups, which have rights to add, copy or delete employee objects. In this case 
   * we pass on the status of the employees, for which we want to find access rights. 
   * 
   * @param application The application.
   * @param generalWriteAccessEmployee The groups, which have rights to add, copy or delete employee objects.
   * @param employeeStatus The status with which an employee may only be saved.
   */
  public GeneralWriteAccessEmployee( Application application, ValueList generalWriteAccessEmployee, String employeeStatus ) {
    
    Projectile projectile = application.getComponentOfType( Projectile.class );
    this.employee = projectile.getUser().stringValue("Employee");
    this.generalWriteAccessEmployee = load( application, generalWriteAccessEmployee );
    this.employeeStatus = employeeStatus;
  }
  
  /**
   * Loads the ids of the groups, which have rights to add, copy or delete employee objects.
   * 
   * @param application The application.
   * @param groupLinks The document links of the groups, whose ids are requested.
   * @return List of group ids.
   */
  private List<Integer> load( Application application, ValueList groupLinks ) {
    
    List<Integer> groupIds = new ArrayList<Integer>();

    for( Value value : groupLinks ) {
      
      try {        
        DocumentLink link = value.documentLinkValue();
        // The first key of a group link is expected to be its numeric group id.
        String groupId = Links.getFirstKey( application, link );               
        // A key that is not numeric throws NumberFormatException, which is not caught here.
        groupIds.add( new Integer( groupId ) );
      } 
      catch (DataNotFoundException ex) {        
        // NOP        
      }      
    }    
    return groupIds;
  }

  @Override
  public byte evaluate( Document document ) {
    
    String type = document.getType();
    
    if( type.equals( "Employee" ) ) {
      
      // A missing or null Status is treated as "", which only equals a configured status that is
      // also "".
      String currentEmployeeStatus = "";
      if( document.hasValue( "Status" ) && !document.getValue( "Status" ).isNull() ) {
        currentEmployeeStatus = document.stringValue( "Status" );
      }
      
      if( this.employeeStatus == null || this.employeeStatus.equals( currentEmployeeStatus ) ) {      
       
        Application application = document.getApplication();
        AccessManager accessManager = application.getAccessManager();
        String clientId = application.getClientId();
        // The user lookup goes by the employee string, so that string must also be the user name
        // in the access manager.
        User user = accessManager.getUserByName( clientId, this.employee );
        
        for( Integer groupId : this.generalWriteAccessEmployee ) {
          
          Group group = accessManager.getGroupById( clientId, groupId );
          if( group != null ) {
            
            Set<Integer> users = group.getUsers();
            // No access is granted if no user has that name.
            if( user != null && users.contains( user.getId() ) ) {
              return this.access; 
            }            
          }
        }
      }
    }
    
    return 0;
  }

}
