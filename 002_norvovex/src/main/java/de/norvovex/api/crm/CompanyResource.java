/*
 * Serves companies over REST: EntityResource calls these hooks and each one forwards to the
 * matching company method on ProjectileBackend. List builds a CompanyFilter from this request, and
 * list and get also pass the extra fields asked for.
 */
package de.norvovex.api.crm;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class CompanyResource
    extends
    EntityResource<Company>
{

    @Override
    protected DynaBean createBean() {
        return new CompanyBean();
    }


    @Override
    protected Reply<Company> list( ProjectileBackend backend ) {
        CompanyFilter filter = new CompanyFilter( this );
        return backend.listCompanies( filter, getBsmExtraFields( this ) );
    }


    @Override
    protected EntityReply<Company> create( ProjectileBackend backend, Object entity ) {
        // Any entity not implementing Company fails this cast with ClassCastException; a
        // CompanyBean from createBean passes.
        return backend.createCompany( (Company) entity );
    }


    @Override
    protected EntityReply<Company> get( ProjectileBackend backend, String id ) {
        return backend.getCompany( id, getBsmExtraFields( this ) );
    }


    @Override
    protected EntityReply<Company> update( ProjectileBackend backend, String id, Object entity ) {
        return backend.updateCompany( id, (Company) entity );
    }


    @Override
    protected Reply<?> delete( ProjectileBackend backend, String id ) {
        return backend.deleteCompany( id );
    }


    @Override
    protected Reply<?> meta( ProjectileBackend backend, String id, String field ) {
        // The raw cast lets a backend reply of any type parameter be returned as Reply<?>.
        return (Reply) backend.metaCompany( id, field );
    }


    @Override
    protected Reply<?> local( ProjectileBackend backend, String id, String field ) {
        return (Reply) backend.localCompany( id, field );
    }

}
