// Stand-in for the platform's REST layer (com.cyteto.v20.rest, not available here): the Restlet
// application of a REST API. It routes
//    /{format}/{Module}/{Entity or plural}[/{id}[/{subCommand}[/{field}]]]
// (format "json" or "xml", sub-commands "meta" and "local") to the resource of each entity that
// the configuration's modules declare, and answers only while the activation property is true.
package com.cyteto.v20.rest.restlet;

import com.cyteto.v20.rest.Entity;
import com.cyteto.v20.rest.Module;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.restlet.Application;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.ServerResource;
import org.restlet.routing.Router;

public class BaseRestletApplication extends Application {

   private final AppConfig config;
   private final List<Module> modules;

   public BaseRestletApplication( AppConfig config ) throws SecurityException, NoSuchMethodException {
      this.config = config;
      this.modules = new ArrayList<Module>( config.getModules() );
   }

   public AppConfig getConfig() {
      return config;
   }

   public Collection<Module> getModules() {
      return modules;
   }

   public boolean isActive() {
      return RestletUtils.isTrue( System.getProperty( config.getSystemPropertyForActivation(), "false" ) );
   }

   @Override
   public Restlet createInboundRoot() {
      final Router router = new Router();
      for( Module module : modules ) {
         for( Entity entity : module.getEntities() ) {
            attach( router, module.getName(), entity.getName(), entity.getResourceClass() );
            if( !entity.getPluralName().equalsIgnoreCase( entity.getName() ) ) {
               attach( router, module.getName(), entity.getPluralName(), entity.getResourceClass() );
            }
         }
      }
      return new Restlet() {

         @Override
         public void handle( Request request, Response response ) {
            if( !isActive() ) {
               response.setStatus( Status.SERVER_ERROR_SERVICE_UNAVAILABLE );
               response.setEntity( new StringRepresentation( config.getTitle() + " is not active (system property "
                  + config.getSystemPropertyForActivation() + ")", MediaType.TEXT_PLAIN ) );
               return;
            }
            request.getAttributes().put( BaseRestletApplication.class.getName(), BaseRestletApplication.this );
            router.handle( request, response );
         }
      };
   }

   private static void attach( Router router, String module, String entity,
      Class<? extends ServerResource> resource ) {
      String base = "/{format}/" + module + "/" + entity;
      router.attach( base, resource );
      router.attach( base + "/{id}", resource );
      router.attach( base + "/{id}/{subCommand}", resource );
      router.attach( base + "/{id}/{subCommand}/{field}", resource );
   }

}
