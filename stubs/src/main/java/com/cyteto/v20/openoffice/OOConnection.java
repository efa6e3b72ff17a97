// Stand-in for the platform's com.cyteto.v20.openoffice.OOConnection (a connection to an office suite;
// no office suite here): the handle an OOConnectionPool hands out and a DocCreator writes with. The
// documents are written without a suite (see editing.DocCreator).
package com.cyteto.v20.openoffice;

public class OOConnection {

}
