/*
 * Named-query relation ProjectOfferHeaders whose idql query selects OfferHeader entities whose
 * Project equals the context; ProjectileRelations.install registers it at startup.
 */
package de.norvovex.relation;

import com.cyteto.v20.document.relation.NamedQueryRelation;
import com.cyteto.v20.locale.Loc;

public class ProjectOfferHeadersRelation extends NamedQueryRelation
{
  public ProjectOfferHeadersRelation()
  {
    super( "ProjectOfferHeaders", Loc.name( 2, "OfferHeader" ), "Subprojects", "idql: Default.OfferHeader: Project = $Context", true, "Default", new String[] { "Project" } );
  }
}
