/*
 * View of an employee: identity, caption, units, user, jobs, contracts and workload, with a flag
 * for employees that stand for a unit.
 */
package de.norvovex.entity.entities;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.entity.EntitySnapshot;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.info.WorkLoadInfo;
import de.norvovex.projectile.Projectile;

import java.util.Date;
import java.util.List;
import java.util.SortedMap;

public interface EmployeeSnapshot extends EntitySnapshot {

	boolean representsUnit();
	UnitLink getRepresentedUnit();

	/**
	 * Work load is computed over an inclusive date range, with a cache supplied by the caller.
	 */
	WorkLoadInfo calculateWorkLoad( Projectile projectile, Date fromInclusive, Date toInclusive,
			ComputationCache cache );

	String getClientId();
	String getId();
	String getCaption();

	List<UnitLink> getUnits();
	
	List<JobSnapshot> loadJobs( Application application );

	DocumentLink createDocumentLink();
	
	User getUser();

	boolean hasEmployeeContracts();
	/**
	 * Contract accessors that take an Application resolve data on demand; getContractsSorted keys
	 * contracts by a PureDate.
	 */
	EmployeeContractLink getLatestEmployeeContract( Application application );
	List<EmployeeContractLink> getContracts();
	SortedMap<PureDate, EmployeeContractLink> getContractsSorted( Application application );
	String getBranchOffice();
	String getEmail();
	String getDecriptiveName();
	boolean getActive();
}
