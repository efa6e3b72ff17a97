// Stand-in for the platform's field of a workflow (a value shown in the ballot and the messages), written from
// the application's callers. The document field is typed Object until the platform's template stand-ins exist.
package com.cyteto.v20.workflow;

public interface WorkflowField
{
   String getPropertyName();

   Object getDocumentField();

   boolean getShowInBallotView();

   boolean getShowInShortMessage();

   boolean getShowInLongMessage();
}
