package com.cyteto.v20.workflow.osworkflow.util;

// Stand-in for the platform's OsWorkflowUtils (com.cyteto.v20.workflow.osworkflow.util), written from the application's callers.
public class OsWorkflowUtils
{
}
