// Stand-in for the platform's workflow config, filled by the host (one voter group per ballot level).
package com.cyteto.v20.workflow.base;

import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowGroup;

import java.util.ArrayList;
import java.util.List;

public class SimpleWorkflowConfig implements WorkflowConfig
{
   private final String name;
   private final String workflowName;
   private final List<WorkflowGroup> levels = new ArrayList<WorkflowGroup>();
   private final List<WorkflowGroup> notifications = new ArrayList<WorkflowGroup>();
   private boolean commentRequired;
   private boolean logOnApproval;

   public SimpleWorkflowConfig( String name, String workflowName )
   {
      this.name = name;
      this.workflowName = workflowName;
   }

   public String getName()
   {
      return name;
   }

   public String getWorkflowName()
   {
      return workflowName;
   }

   /** Adds the next ballot level, decided by the group. */
   public SimpleWorkflowConfig addLevel( WorkflowGroup group )
   {
      levels.add( group );
      return this;
   }

   public List<WorkflowGroup> getLevels()
   {
      return levels;
   }

   public boolean getCommentRequired()
   {
      return commentRequired;
   }

   public boolean getLogOnApproval()
   {
      return logOnApproval;
   }

   public List<WorkflowGroup> getNotificationsOnApproval()
   {
      return notifications;
   }
}
