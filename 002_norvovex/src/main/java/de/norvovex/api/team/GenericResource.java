/*
 * REST resource for InfoNode entities: listing goes through InfoNodeFilter, and create, read,
 * update, meta and local go to the backend, while deletion is refused. Unlike the typed resources,
 * its bean is produced reflectively. A WrapDynaClass built once from InfoNode creates each new
 * instance and wraps it, so its properties can be read and written by name.
 */
package de.norvovex.api.team;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.infomarket.InfoNode;
import de.norvovex.api.infomarket.InfoNodeFilter;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.WrapDynaClass;

public class GenericResource
       extends EntityResource<InfoNode>
{


  /**
   * Static and shared, so InfoNode is introspected once when the class loads rather than on every
   * request.
   */
  static WrapDynaClass dynaClass = WrapDynaClass.createDynaClass( InfoNode.class );



  @Override
  protected DynaBean createBean()
  {
    try
    {
      // newInstance creates the wrapped class reflectively, which needs an accessible no-argument
      // constructor.
      return dynaClass.newInstance();
    }
    catch( IllegalAccessException ex )
    {
      // Both reflective failures are rethrown unchecked, so createBean does not have to declare
      // them.
      throw new RuntimeException( ex );
    }
    catch( InstantiationException ex )
    {
      throw new RuntimeException( ex );
    }
  }



  @Override
  protected Reply<?> meta( ProjectileBackend backend,
                           String id,
                           String field )
  {
    return backend.metaInfoNode( id, field );
  }



  @Override
  protected Reply<?> local( ProjectileBackend backend,
                            String id,
                            String field )
  {
    return backend.localInfoNode( id, field );
  }



  @Override
  protected Reply<InfoNode> list( ProjectileBackend backend )
  {
    InfoNodeFilter filter = new InfoNodeFilter( this );
    return backend.listInfoNodes( filter, getBsmExtraFields( this ) );
  }



  @Override
  protected Reply<InfoNode> create( ProjectileBackend backend, Object entity )
  {
    return backend.createInfoNode( (InfoNode) entity );
  }



  @Override
  protected Reply<InfoNode> get( ProjectileBackend backend, String id )
  {
    return backend.getInfoNode( id, getBsmExtraFields( this ) );
  }



  @Override
  protected Reply<InfoNode> update( ProjectileBackend backend,
                                    String id,
                                    Object entity )
  {
    return backend.updateInfoNode( id, (InfoNode) entity );
  }



  @Override
  protected Reply<?> delete( ProjectileBackend backend, String id )
  {
    // Reply.unsupported() is wrapped in an EntityReply to fit the declared return type.
    return new EntityReply( Reply.unsupported() );
  }

}
