/*
 * Named-query relation ProjectForeignInvoiceLines whose idql query selects ForeignInvoiceLine
 * entities whose Project equals the context; ProjectileRelations.install registers it alongside
 * the other project relations.
 */
package de.norvovex.relation;

import com.cyteto.v20.document.relation.NamedQueryRelation;
import com.cyteto.v20.locale.Loc;

public class ProjectForeignInvoiceLinesRelation
  extends NamedQueryRelation
{
  public ProjectForeignInvoiceLinesRelation()
  {
    super( "ProjectForeignInvoiceLines", Loc.name( 2, "ForeignInvoiceLine" ), "Subprojects", "idql: Default.ForeignInvoiceLine: Project = $Context", true, "Default", new String[] { "Project" } );
  }
}
