/*
 * Named-query relation ProjectReceiptOfGoodsLines whose idql query selects ReceiptOfGoodsLine
 * entities whose Project equals the context; ProjectileRelations.install registers it alongside
 * the other project relations.
 */
package de.norvovex.relation;

import com.cyteto.v20.document.relation.NamedQueryRelation;
import com.cyteto.v20.locale.Loc;

public class ProjectReceiptOfGoodsLinesRelation extends NamedQueryRelation
{
  public ProjectReceiptOfGoodsLinesRelation()
  {
    super( "ProjectReceiptOfGoodsLines", Loc.name( 2, "ReceiptOfGoodsLine" ), "Subprojects", "idql: Default.ReceiptOfGoodsLine: Project = $Context", true, "Default",
      new String[] { "Project" } );
  }
}
