// Stand-in for the platform's com.cyteto.v20.datastore.gui.QueryManagerAction (the platform's stored
// queries GUI is not available here): a plain stand-in that lets the project's code run.
package com.cyteto.v20.datastore.gui;

public class QueryManagerAction {

}
