/*
 * Caches employee contract documents per transaction and thread so that repeated date lookups do
 * not reload them. Callers fetch or create the instance through the transaction. Each employee's
 * contracts are then loaded once into a map from date range to contract, and get and hasContracts
 * reuse that map. A lazily computed flag for the StaffContractType template field is kept in the
 * same instance.
 */
package de.norvovex.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Transaction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.range.Range;
import com.cyteto.v20.util.range.SimpleRange;
import com.cyteto.v20.util.time.PureDate;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class EmployeeContractCache {

  public static EmployeeContractCache createInstance() {
    return new EmployeeContractCache();
  }
  /**
   * The cache is stored in the transaction under the current thread and this class, so each thread
   * of a transaction gets its own instance, created on the first request.
   */
  public static EmployeeContractCache getEmployeeContractsCache(Transaction ta) {
    EmployeeContractCache c =(EmployeeContractCache)ta.get(Thread.currentThread(), EmployeeContractCache.class);

    if (c==null) {
      c = createInstance();
      ta.put(Thread.currentThread(), EmployeeContractCache.class, c);
    }
    return c;
  }

  /**
   * Keyed by the employee's Employee string value; each value maps the inclusive
   * ContractBegin–ContractEnd ranges to their contract documents.
   */
  private Map<String, SortedMap<Range<PureDate>,Document>> employees = new HashMap<>();

  /**
   * Scans the ranges in map order and returns the contract of the first range containing the date.
   * If no range contains it, for example a date before every ContractBegin, the result is null.
   */
  public Document get(Employee employee, PureDate c) {
    SortedMap<Range<PureDate>,Document> contracts = load(employee);
    for (Range<PureDate> r: contracts.keySet()) {
      if (r.isInside(c)) return contracts.get(r);
    }
    return null;
  }

  public boolean hasContracts(Employee employee) {
    return load(employee).size()>0;
  }

  private SortedMap<Range<PureDate>,Document> load(Employee employee) {
    String id = employee.getDocument().stringValue("Employee");
    SortedMap<Range<PureDate>,Document> contracts = employees.get(id);
    // The empty map is cached before loading, so after a DatastoreException the employee keeps an
    // empty or partial map and later calls do not retry.
    if (contracts==null) {
      contracts = new TreeMap<>();
      employees.put(id, contracts);
      try {
	for (Document c: employee.getContracts()) {
	  PureDate start = new PureDate(c.dateValue("ContractBegin"));
	  PureDate end = new PureDate(c.dateValue("ContractEnd"));
	  Range<PureDate> r = new SimpleRange<>(start, true, end, true);
	  contracts.put(r, c);
	}
      } catch (DatastoreException ex) {
	BsmLogger.logger.fatal("Error loading employee contracts for '"+employee.getDocument()+"'",
			       ex);
      }
    }
    return contracts;
  }

  private Boolean useAUFeature;

  /**
   * Computed once per cache instance from the first application passed in, then returned for every
   * later call.
   */
  public boolean useAUFeature(Application app) {
    if (useAUFeature == null) {
      useAUFeature = app.getTemplate("Default","EmployeeContract").hasValue("StaffContractType");
    }
    return useAUFeature;
  }
}
