// Stand-in for the platform's com.cyteto.v20.datastore.DocumentFinder (the platform is not available
// here): something that finds documents in a datastore, such as a query. Holds only the members the
// project calls.
package com.cyteto.v20.datastore;

public interface DocumentFinder {

}
