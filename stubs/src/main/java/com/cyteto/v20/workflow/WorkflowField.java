// Stand-in for the platform's field of a workflow (a value shown in the ballot and the messages), written from
// the application's callers.
package com.cyteto.v20.workflow;

import com.cyteto.v20.document.template.DocumentField;

public interface WorkflowField
{
   String getPropertyName();

   DocumentField getDocumentField();

   boolean getShowInBallotView();

   boolean getShowInShortMessage();

   boolean getShowInLongMessage();
}
