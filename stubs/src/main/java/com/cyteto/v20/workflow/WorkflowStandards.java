// Stand-in for the platform's workflow standards marker, written from the application's implementers.
package com.cyteto.v20.workflow;

public interface WorkflowStandards
{
}
