/*
 * Wires the employee REST resource to ProjectileBackend, and new input beans are EmployeeBean
 * instances. Each of the seven entity operations passes straight to the matching employee method
 * of the backend.
 */
package de.norvovex.api.hr;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class EmployeeResource extends EntityResource<Employee> {

	
	@Override
	protected DynaBean createBean() {
		return new EmployeeBean();
	}


	
	@Override
	protected Reply<Employee> list(ProjectileBackend backend) {
		// The filter is built from this resource, and list and get ask the backend for the same
		// extra field selection.
		EmployeeFilter filter = new EmployeeFilter( this );
		return backend.listEmployees( filter, getBsmExtraFields( this ) );
	}



	@Override
	protected EntityReply<Employee> create(ProjectileBackend backend, Object bean) {
		// Casts the incoming bean to Employee, so an object that does not implement it fails with
		// ClassCastException; update does the same.
		return backend.createEmployee( (Employee) bean );
	}



	@Override
	protected EntityReply<Employee> get(ProjectileBackend backend, String id) {
		return backend.getEmployee( id, getBsmExtraFields(this) );
	}



	@Override
	protected EntityReply<Employee> update(ProjectileBackend backend, String id, Object bean) {
		return backend.updateEmployee( id, (Employee) bean );
	}



	@Override
	protected Reply<?> delete(ProjectileBackend backend, String id) {
		return backend.deleteEmployee( id );
	}



	@Override
	protected Reply<?> meta(ProjectileBackend backend, String id, String api) {
		return (Reply) backend.metaEmployee( id, api );
	}



	@Override
	protected Reply<?> local(ProjectileBackend backend, String id, String field) {
		return (Reply) backend.localEmployee( id, field );
	}



}
