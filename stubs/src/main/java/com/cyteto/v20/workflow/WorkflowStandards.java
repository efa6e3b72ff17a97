package com.cyteto.v20.workflow;

// Stand-in for the platform's workflow standards marker, written from the application's implementers.
public interface WorkflowStandards
{
}
