/*
 * Resolves a user group by the name given in the "name" argument and stores its users as a Set in
 * the transient variable named by "variable". The optional "deep" flag is passed to the group
 * lookup. When no group is found, an error is logged and the variable is left unset, so the
 * function does not fail.
 */
package de.norvovex.workflow.osworkflow.function;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowUserGroup;
import com.cyteto.v20.workflow.osworkflow.BsmActionContext;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class UserGroupByName extends AbstractProjectileFunction {
    
    /**
     * This logger uses the shared "bsm.workflow" category, not a per-class name.
     */
    private static Logger logger = Logger.getLogger("bsm.workflow");   
    private static final boolean DEFAULT_DEEP = false;
   
    public void execute(
            Map transientVars, 
            Map args, 
            PropertySet ps) 
            throws WorkflowException{
            
	    BsmActionContext context = (BsmActionContext)transientVars.get("context");
	    Application  application = context.getApplication();      
	    DirectoryService directoryService  =
                application.getComponentOfType(DirectoryService.class);	
	    
        String name = OsWorkflowUtils.getArg(this, args, "name");
        // "deep" stays false when the argument is absent. When it is present, only the text "true"
        // in any letter case enables it.
        boolean deep = DEFAULT_DEEP;
        if (args.containsKey("deep")) {
            deep = Boolean.valueOf((String)args.get("deep")).booleanValue();
        }
        // The output variable name is read before the lookup, so its argument is resolved even
        // when the group later turns out to be missing.
        String variable = OsWorkflowUtils.getArg(this, args, "variable");

        WorkflowUserGroup group = getWorkflowUserGroup(name, deep, context);
	    
		if (group == null) {
			logger.error("Usergroup '" + name + "' does not exists");
        } else {

	        // add all users within the user group
	        Collection users =  group.getUsers();
	        Set result = new HashSet();
	        Iterator it = users.iterator();
	                
	        while (it.hasNext()) {
	            // Each member is cast to BsmWorkflowUser, so a group member of any other user type
	            // causes a ClassCastException here.
	            result.add(((BsmWorkflowUser) it.next()));
	        } 
	            
	        // The result is a new HashSet, so later changes to it do not alter the collection
	        // returned by the group.
	        transientVars.put(variable, result);
        }
  	}
    
    /**
     * @see com.cyteto.v20.workflow.ContextEventHandler#execute(com.cyteto.v20.workflow.ContextData)
     */
    public void execute(ContextData contextData) throws WorkflowException {
        // no nothing here
    }
}
