/*
 * Binds the ticket endpoint to ProjectileBackend with both read and write operations: createBean
 * returns a TicketBean, list builds a TicketFilter from the request's query, and each other method
 * hands its id, entity or field to the matching ticket call and returns the backend's reply as is.
 */
package de.norvovex.api.productmanagement;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class TicketResource extends EntityResource<Ticket> {

    @Override
    protected DynaBean createBean() {
        return new TicketBean();
    }

    @Override
    protected Reply<Ticket> list( ProjectileBackend backend ) {
        // TicketFilter reads customerId, statuses, standardNew, versionFrom and versionTo from
        // this resource's query in its constructor.
        TicketFilter filter = new TicketFilter( this );
        return backend.listTickets( filter, getBsmExtraFields( this ) );
    }

    @Override
    protected EntityReply<Ticket> create( ProjectileBackend backend, Object entity ) {
        // The cast needs entity to implement Ticket, which a TicketBean from createBean does;
        // otherwise it throws ClassCastException.
        return backend.createTicket( (Ticket) entity );
    }

    @Override
    protected EntityReply<Ticket> get( ProjectileBackend backend, String id ) {
        return backend.getTicket( id, getBsmExtraFields( this ) );
    }

    @Override
    protected EntityReply<Ticket> update( ProjectileBackend backend, String id, Object entity ) {
        return backend.updateTicket( id, (Ticket) entity );
    }

    @Override
    protected Reply<?> delete( ProjectileBackend backend, String id ) {
        return backend.deleteTicket( id );
    }

    @Override
    protected Reply<?> meta( ProjectileBackend backend, String id, String field ) {
        return backend.metaTicket( id, field );
    }

    @Override
    protected Reply<?> local( ProjectileBackend backend, String id, String field ) {
        return backend.localTicket( id, field );
    }

}
