// Stand-in for the platform's access control keys of workflows (the parent of the application's workflow keys),
// written from the application's callers.
package com.cyteto.v20.workflow.access;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.RootKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

public interface WorkflowAcl
{
   AccessControlKey WORKFLOW = new SimpleKey( RootKey.ROOT, "workflow", new LocalizedString( "ACL", "Workflow" ) );
}
