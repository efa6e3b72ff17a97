// Stand-in for the platform's BallotActionKey (com.cyteto.v20.workflow.access), written from the application's callers.
package com.cyteto.v20.workflow.access;

public class BallotActionKey
{
}
