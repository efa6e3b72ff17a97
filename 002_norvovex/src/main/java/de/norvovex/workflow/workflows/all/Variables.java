package de.norvovex.workflow.workflows.all;

/**
 * Marks the functions and conditions of the workflows that work on the workflow's variables
 * (its ballots "unit_manager" and "project_manager"). The functions name their variables
 * themselves, so it holds no members.
 */
public interface Variables {
}
