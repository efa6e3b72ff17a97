// Stand-in for the platform's query manager component com.cyteto.v20.datastore.idql.IdqlQueryManager (the
// platform's stored queries are not available here): a plain stand-in that lets the project's code run.
package com.cyteto.v20.datastore.idql;

public class IdqlQueryManager {

}
