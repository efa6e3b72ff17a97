// Stand-in for the platform's standard workflow field, written from the application's callers.
package com.cyteto.v20.workflow.base;

import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.workflow.WorkflowField;

public class SimpleWorkflowField implements WorkflowField
{
   private final String propertyName;
   private final DocumentField documentField;
   private boolean showInBallotView;
   private boolean showInShortMessage;
   private boolean showInLongMessage;

   public SimpleWorkflowField( String propertyName, DocumentField documentField )
   {
      this.propertyName = propertyName;
      this.documentField = documentField;
   }

   public String getPropertyName()
   {
      return propertyName;
   }

   public DocumentField getDocumentField()
   {
      return documentField;
   }

   public boolean getShowInBallotView()
   {
      return showInBallotView;
   }

   public void setShowInBallotView( boolean show )
   {
      showInBallotView = show;
   }

   public boolean getShowInShortMessage()
   {
      return showInShortMessage;
   }

   public void setShowInShortMessage( boolean show )
   {
      showInShortMessage = show;
   }

   public boolean getShowInLongMessage()
   {
      return showInLongMessage;
   }

   public void setShowInLongMessage( boolean show )
   {
      showInLongMessage = show;
   }
}
