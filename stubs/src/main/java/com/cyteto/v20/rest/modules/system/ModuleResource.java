// Stand-in for the platform's REST layer (com.cyteto.v20.rest, not available here): lists the
// modules of the REST application (all, or the one whose name is the id).
package com.cyteto.v20.rest.modules.system;

import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.v20.rest.Entity;
import com.cyteto.v20.rest.restlet.BaseRestletApplication;
import com.cyteto.v20.rest.restlet.BsmResource;

import java.util.ArrayList;
import java.util.List;

import org.restlet.representation.Representation;
import org.restlet.resource.Get;

public class ModuleResource extends BsmResource {

   @Get
   public Representation doGet( Representation data ) {
      String format = decode( (String) getRequest().getAttributes().get( "format" ) );
      String id = decode( (String) getRequest().getAttributes().get( "id" ) );
      BaseRestletApplication application =
         (BaseRestletApplication) getRequest().getAttributes().get( BaseRestletApplication.class.getName() );
      Reply<Module> reply = new Reply<Module>( Module.class );
      for( com.cyteto.v20.rest.Module module : application.getModules() ) {
         if( id != null && !id.equalsIgnoreCase( module.getName() ) ) {
            continue;
         }
         Module info = new Module();
         info.setId( module.getName() );
         for( Entity entity : module.getEntities() ) {
            List<String> offers = new ArrayList<String>();
            if( entity.isList() ) {
               offers.add( "list" );
            }
            if( entity.isCreate() ) {
               offers.add( "create" );
            }
            if( entity.isRead() ) {
               offers.add( "read" );
            }
            if( entity.isUpdate() ) {
               offers.add( "update" );
            }
            if( entity.isDelete() ) {
               offers.add( "delete" );
            }
            info.getEntities().add( entity.getName() + " " + offers );
         }
         reply.add( info );
      }
      if( id != null && reply.getEntries().isEmpty() ) {
         reply = Reply.notFound( "Module " + id );
      }
      return representation( format, reply );
   }

}
