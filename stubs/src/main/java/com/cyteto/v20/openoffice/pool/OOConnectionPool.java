// Stand-in for the platform's com.cyteto.v20.openoffice.pool.OOConnectionPool (the pool of office
// suite connections that renders documents; no office suite here). A plain component that the
// TemplateProcessor stand-in is handed.
package com.cyteto.v20.openoffice.pool;

public class OOConnectionPool {

}
