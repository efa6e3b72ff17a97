/*
 * Serves contacts over REST: EntityResource calls these hooks and each one forwards to the
 * matching contact method on ProjectileBackend. List passes a ContactFilter built from this
 * request, and list and get also pass the extra fields asked for.
 */
package de.norvovex.api.crm;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class ContactResource
    extends
    EntityResource<Contact>
{

    @Override
    protected DynaBean createBean() {
        return new ContactBean();
    }


    @Override
    protected Reply<Contact> list( ProjectileBackend backend ) {
        ContactFilter filter = new ContactFilter( this );
        return backend.listContacts( filter, getBsmExtraFields( this ) );
    }


    @Override
    protected EntityReply<Contact> create( ProjectileBackend backend, Object entity ) {
        // Casts the entity to Contact; a ContactBean from createBean passes, while any object not
        // implementing Contact throws ClassCastException.
        return backend.createContact( (Contact) entity );
    }


    @Override
    protected EntityReply<Contact> get( ProjectileBackend backend, String id ) {
        return backend.getContact( id, getBsmExtraFields( this ) );
    }


    @Override
    protected EntityReply<Contact> update( ProjectileBackend backend, String id, Object entity ) {
        return backend.updateContact( id, (Contact) entity );
    }


    @Override
    protected Reply<?> delete( ProjectileBackend backend, String id ) {
        return backend.deleteContact( id );
    }


    @Override
    protected Reply<?> meta( ProjectileBackend backend, String id, String field ) {
        // The raw Reply cast lets the backend's reply fit Reply<?> whatever its type parameter.
        return (Reply) backend.metaContact( id, field );
    }


    @Override
    protected Reply<?> local( ProjectileBackend backend, String id, String field ) {
        return (Reply) backend.localContact( id, field );
    }

}
