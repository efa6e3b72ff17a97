/*
 * Factory helpers for employee-contract snapshots and links, plus the routine that pushes contract
 * values onto the owning employee document. copyContractToEmployee runs a sequence of independent
 * blocks, each enabled by which fields the Employee or EmployeeContract templates define. Each
 * block loads its own documents, and an exception inside a block's try is logged so later blocks
 * still run. Most blocks act only when the passed contract is the relevant one for the employee,
 * but the CostCenter and Function blocks copy from the employee's latest contract.
 */
package de.norvovex.entity.entities;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;

import de.norvovex.entity.adapter.snapshot.EmployeeContractSnapshotImpl;
import de.norvovex.entity.link.EmployeeContractLinkImpl;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EmployeeContract;
import de.norvovex.pmkernel.document.EmployeeDocument;

import java.util.Date;

public class EmployeeContracts {

	public static EmployeeContractSnapshot createSnapshot( Document d ) {
		return new EmployeeContractSnapshotImpl( d );
	}


	/**
	 * A contract whose key cannot be resolved is logged, not thrown, and still produces a link,
	 * with a null id.
	 */
	public static EmployeeContractLink createLink( Application application, String clientId, DocumentLink l ) {
		String id = null;
		try {
			id = Links.getFirstKey( application, l );
		}
		catch( DataNotFoundException ex ) {
			application.log( ex );
		}
		return new EmployeeContractLinkImpl( clientId, id );
	}

	
	public static void copyContractToEmployee(Application application, EmployeeContractSnapshot employeeContract) {
		DocumentTemplate tEmployee = application.getTemplate( "Employee" );
		DocumentTemplate tEmployeeContract = application.getTemplate( "EmployeeContract" );

		// Only when the Employee template has BrokerageRate: if the passed contract is the
		// employee's latest, ten salary and contract fields are copied onto the employee verbatim,
		// null values included.
		if( tEmployee.hasValue( "BrokerageRate" ) ) {
			EmployeeSnapshot employee = employeeContract.getEmployee().snapshot( application );

			if( employee.hasEmployeeContracts() ) {
				if( employee.getLatestEmployeeContract( application ).getId().equals( employeeContract.getId() ) ) {
					try {
						// Both documents are loaded from their links rather than read from the
						// snapshots, so fields the snapshots do not expose can be copied.
						Document nc = application.load( employeeContract.createDocumentLink() );
						Document e = application.load( employee.createDocumentLink() );
						e.set( "ContractBegin", nc.get( "ContractBegin" ) );
						e.set( "ContractEnd", nc.get( "ContractEnd" ) );
						e.set( "MonthlySalary", nc.get( "MonthlySalary" ) );
						e.set( "YearlySalary", nc.get( "YearlySalary" ) );
						e.set( "AdditionalSalary", nc.get( "AdditionalSalary" ) );
						e.set( "RoyaltyRate", nc.get( "RoyaltyRate" ) );
						e.set( "OvertimeRate", nc.get( "OvertimeRate" ) );
						e.set( "Salary", nc.get( "Salary" ) );
						e.set( "InternalPrice", nc.get( "InternalPrice" ) );
						e.set( "BrokerageRate", nc.get( "BrokerageRate" ) );
						e.save( true, false );
					}
					catch( Exception ex ) {
						application.log( ex );
					}
				}
			}
		}

		// AutoFillSZ block: for the latest contract, a non-null Salary becomes the employee's
		// internal price if that field exists, and CostCenter is copied even when it is null.
		if( tEmployee.hasValue( "AutoFillSZ" ) ) {
			EmployeeSnapshot employee = employeeContract.getEmployee().snapshot( application );

			if( employee.hasEmployeeContracts() ) {
				if( employee.getLatestEmployeeContract( application ).getId().equals( employeeContract.getId() ) ) {
					try {
						Document nc = application.load( employeeContract.createDocumentLink() );
						Document e = application.load( employee.createDocumentLink() );
						if( e.hasValue( "InternalPriceEmployeeContract" ) ) {
							if( !nc.getValue( "Salary" ).isNull() ) {
								Value v = nc.get( "Salary" );
								e.setValue( "InternalPriceEmployeeContract", v );
							}
						}
						e.set( "CostCenter", nc.get( "CostCenter" ) );
						e.save( true, false );
					}
					catch( Exception ex ) {
						application.log( ex );
					}
				}
			}
		}

		// Jobcode is copied only from the employee's latest contract, and only if the Employee
		// template defines it.
		if( tEmployee.hasValue( "Jobcode" ) ) {
			EmployeeSnapshot employee = employeeContract.getEmployee().snapshot( application );

			if( employee.hasEmployeeContracts() ) {
				if( employee.getLatestEmployeeContract( application ).getId().equals( employeeContract.getId() ) ) {
					try {
						Document nc = application.load( employeeContract.createDocumentLink() );
						Document e = application.load( employee.createDocumentLink() );
						e.set( "Jobcode", nc.get( "Jobcode" ) );
						e.save( true, false );
					}
					catch( Exception ex ) {
						application.log( ex );
					}
				}
			}
		}

		// Here the comparison uses the contract the employee document returns for today's date
		// with ONLY_SUITABLE, not the latest contract, so the passed contract must be that one.
		if( tEmployeeContract.hasValue( "CostCenter" ) && tEmployeeContract.hasValue( "HealthInsurName" ) && tEmployeeContract.hasValue( "Bav" ) ) {
			try {
				Document empDoc = application.load( employeeContract.getEmployee().createDocumentLink() );
				EmployeeDocument employee = new EmployeeDocument( empDoc );
				if( employee.getHasContracts() ) {
					Date today = application.getLocalTime().today().getTime();

					EmployeeContract contract = employee.getContract( today, Employee.FindContract.ONLY_SUITABLE );
					if( contract != null && contract.getId().equals( employeeContract.getId() ) ) {
						Document nc = application.load( employeeContract.createDocumentLink() );

						// Stundensatz Intern
						if( empDoc.hasValue( "InternalPriceEmployeeContract" ) ) {
							if( !nc.getValue( "Salary" ).isNull() ) {
								Value v = nc.get( "Salary" );
								empDoc.setValue( "InternalPriceEmployeeContract", v );
								empDoc.save( true, false );
							}
						}

						// Unlike the AutoFillSZ block, a null CostCenter here leaves the
						// employee's value untouched; each change is saved on its own.
						Value v = nc.get( "CostCenter" );
						if( !v.isNull() ) {
							empDoc.set( "CostCenter", v );
							empDoc.save( true, false );
						}

					}
				}
			}
			catch( Exception ex ) {
				application.log( ex );
			}
		}
		
		// Runs when the CostCenter field carries a true ToEmployee property; the null check keeps
		// booleanValue from being called on a missing property.
		if( tEmployeeContract.hasValue( "CostCenter" ) ) {
			DocumentField fieldCC = tEmployeeContract.getField( "CostCenter" );
			if(fieldCC != null) {
				if(fieldCC.getProperty( "ToEmployee" ) != null && fieldCC.getProperty( "ToEmployee" ).booleanValue()) {
					EmployeeSnapshot employee = employeeContract.getEmployee().snapshot( application );
					if( employee.hasEmployeeContracts() ) {
						// The source is the employee's latest contract, whatever contract was
						// passed in, so calling this for an older contract still copies from the
						// latest one.
						DocumentLink eccLink = employee.getLatestEmployeeContract( application ).createDocumentLink();
						
						try {
							eccLink.setAccessControl(false);
							Document nc = application.getDocument( eccLink );
							Document e = application.load( employee.createDocumentLink() );
							
							if( e.hasValue( "InternalPriceEmployeeContract" ) ) {
								if( !nc.getValue( "Salary" ).isNull() ) {
									Value v = nc.get( "Salary" );
									e.setValue( "InternalPriceEmployeeContract", v );
									e.save( true, false );
								}
							}
							
							Value v = nc.get( "CostCenter" );
							if( !v.isNull() ) {
								e.set( "CostCenter", v );
								e.save( true, false );
							}
							
						}
						catch( Exception ex ) {
							application.log( ex );
						}
					}
				}
			}
		}
		
		if( tEmployeeContract.hasValue( "Function" ) ) {
			DocumentField fieldFunc = tEmployeeContract.getField( "Function" );
			if(fieldFunc != null) {
				// Same pattern as the CostCenter block: Function is copied from the latest
				// contract when ToEmployee is set, and a null value is not copied.
				if(fieldFunc.getProperty( "ToEmployee" ) != null && fieldFunc.getProperty( "ToEmployee" ).booleanValue()) {
					EmployeeSnapshot employee = employeeContract.getEmployee().snapshot( application );
					if( employee.hasEmployeeContracts() ) {
						DocumentLink eccLink = employee.getLatestEmployeeContract( application ).createDocumentLink();
						
						try {
							eccLink.setAccessControl(false);
							Document nc = application.getDocument( eccLink );
							Document e = application.load( employee.createDocumentLink() );
							Value v = nc.get( "Function" );
							if( !v.isNull() ) {
								e.set( "Function", v );
								e.save( true, false );
							}
							
						}
						catch( Exception ex ) {
							application.log( ex );
						}
					}
				}
			}
		}
	}


}
