/*
 * Named-query relation ProjectInvoiceHeaders whose idql query selects InvoiceHeader entities whose
 * Project equals the context; ProjectileRelations.install registers it at startup.
 */
package de.norvovex.relation;

import com.cyteto.v20.document.relation.NamedQueryRelation;
import com.cyteto.v20.locale.Loc;

public class ProjectInvoiceHeadersRelation extends NamedQueryRelation
{
  public ProjectInvoiceHeadersRelation()
  {
    super( "ProjectInvoiceHeaders", Loc.name( 2, "InvoiceHeader" ), "Subprojects", "idql: Default.InvoiceHeader: Project = $Context", true, "Default", new String[] { "Project" } );
  }
}
