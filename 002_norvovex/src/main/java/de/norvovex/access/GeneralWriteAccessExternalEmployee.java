package de.norvovex.access;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.ValueList;

/**
 * General GroupsWriteAccessEmployee access implementation for external employees.  
 *
 */
public class GeneralWriteAccessExternalEmployee extends GeneralWriteAccessEmployee {   
  
  /**
   * Constructor for groups, which have rights to add, copy or delete external employee objects.
   * 
   * @param application The application.
   * @param generalWriteAccessEmployee The groups, which have rights to add, copy or delete employee objects.
   */
  public GeneralWriteAccessExternalEmployee( Application application, ValueList generalWriteAccessEmployee ) {  
    
    // Restricts write access to employees whose Status is exactly "External".
    super( application, generalWriteAccessEmployee, "External" );
  }  
}
