/*
 * Implements an employee-contract entity whose state lives entirely in the inherited named-data
 * holder `data`, keyed by field-name strings such as "Salary" or "PlannedTimeMonday". The four
 * constructors differ only in where that holder comes from: a given holder, a wrapped document, a
 * fresh empty holder, or another entity's data. Every field has the same four accessors: a typed
 * getter, a setter, a null test and a null setter, all addressing one shared key string. The
 * "EmployeeContract" field doubles as the entity id, so getId and setId read and write the same
 * slot as the primary-key accessors.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.EmployeeContract;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

import java.util.Date;

/**
 * Employee contract entity backed by named data fields.
 *
 * The field "EmployeeContract" serves as the entity id.
 */
public class EmployeeContractImpl extends AbstractEntityImpl implements EmployeeContract {

	// Constructor from NamedDataSupport
	public EmployeeContractImpl(
		final EntityRealm realm,
		final NamedDataSupport data
	) {
		// Uses the caller's holder as is; the last argument names the field the base class treats
		// as the key.
		super( realm, PMKernelEntityRealmType.EMPLOYEE_CONTRACT, data, "EmployeeContract" );
	}

	// Constructor from Document
	public EmployeeContractImpl(
		final EntityRealm realm,
		final Document document
	) {
		// The document is wrapped in a DocumentNamedDataSupport, which needs the realm as an
		// AbstractEntityRealm; any other EntityRealm implementation makes this cast throw
		// ClassCastException before the base constructor runs.
		super(
			realm,
			PMKernelEntityRealmType.EMPLOYEE_CONTRACT,
			new DocumentNamedDataSupport(
				( AbstractEntityRealm ) realm,
				document
			),
			"EmployeeContract"
		);
	}

	/**
	 * Starts from a newly created SimpleNamedDataSupport, so values set on this instance go into a
	 * holder that no other entity was given at construction.
	 */
	public EmployeeContractImpl(
		final EntityRealm realm
	) {
		super(
			realm,
			PMKernelEntityRealmType.EMPLOYEE_CONTRACT,
			new SimpleNamedDataSupport(),
			"EmployeeContract"
		);
	}

	/**
	 * Builds this entity from whatever impl.getData() returns and types it as EMPLOYEE_CONTRACT
	 * regardless of impl's own type; a null impl throws NullPointerException at the getData call.
	 */
	public EmployeeContractImpl(
		final EntityRealm realm,
		final AbstractEntityImpl impl
	) {
		super(
			realm,
			PMKernelEntityRealmType.EMPLOYEE_CONTRACT,
			impl.getData(),
			"EmployeeContract"
		);
	}

	// ========== Primary Key ==========

	@Override
	public String getEmployeeContract() {
		// This is also the value getId returns, so changing the key string here changes the
		// identity used wherever getId is consulted.
		return data.stringValue("EmployeeContract");
	}

	@Override
	public void setEmployeeContract(
		final String value
	) {
		// Writing this field is the same as calling setId, since setId delegates here.
		data.setValue("EmployeeContract", value);
	}

	@Override
	public boolean getNull_EmployeeContract() {
		// The null test is separate from the getter because the getters return values such as
		// String, Date, double or boolean; for the primitive types a return value alone cannot
		// show that the field is unset.
		return data.getNull("EmployeeContract");
	}

	@Override
	public void setNull_EmployeeContract() {
		data.setNull("EmployeeContract");
	}

	@Override
	public Employee getEmployee() 
		throws DataNotFoundException
	{
		// Whatever entityValue yields for "Employee" is cast to Employee; any other entity type
		// stored under that key ends in ClassCastException, and a DataNotFoundException from the
		// lookup passes straight to the caller.
		return (Employee) data.entityValue("Employee");
	}

	@Override
	public void setEmployee(
		final Employee value
	) {
		// Stores the entity reference under the same "Employee" key that getEmployee resolves, so
		// the two must keep identical spelling.
		data.setValue("Employee", value);
	}

	@Override
	public boolean getNull_Employee() {
		return data.getNull("Employee");
	}

	@Override
	public void setNull_Employee() {
		data.setNull("Employee");
	}

	@Override
	public Date getContractBegin() {
		// Begin and end are independent Date fields; nothing here checks that ContractBegin
		// precedes ContractEnd or that either is set.
		return data.dateValue("ContractBegin");
	}

	@Override
	public void setContractBegin(
		final Date value
	) {
		data.setValue("ContractBegin", value);
	}

	@Override
	public boolean getNull_ContractBegin() {
		return data.getNull("ContractBegin");
	}

	@Override
	public void setNull_ContractBegin() {
		data.setNull("ContractBegin");
	}

	@Override
	public Date getContractEnd() {
		// Callers that treat the contract as open-ended must check getNull_ContractEnd, as this
		// getter gives no separate signal for an absent end.
		return data.dateValue("ContractEnd");
	}

	@Override
	public void setContractEnd(
		final Date value
	) {
		data.setValue("ContractEnd", value);
	}

	@Override
	public boolean getNull_ContractEnd() {
		return data.getNull("ContractEnd");
	}

	@Override
	public void setNull_ContractEnd() {
		data.setNull("ContractEnd");
	}

	@Override
	public double getSalary() {
		// The double return cannot carry null, so getNull_Salary is the only way shown here to
		// tell an unset salary from a stored value.
		return data.doubleValue("Salary");
	}

	@Override
	public void setSalary(
		final double value
	) {
		data.setValue("Salary", value);
	}

	@Override
	public boolean getNull_Salary() {
		return data.getNull("Salary");
	}

	@Override
	public void setNull_Salary() {
		data.setNull("Salary");
	}

	@Override
	public double getInternalPrice() {
		// InternalPrice and ExternalPrice are separate fields; neither accessor derives one from
		// the other.
		return data.doubleValue("InternalPrice");
	}

	@Override
	public void setInternalPrice(
		final double value
	) {
		data.setValue("InternalPrice", value);
	}

	@Override
	public boolean getNull_InternalPrice() {
		return data.getNull("InternalPrice");
	}

	@Override
	public void setNull_InternalPrice() {
		data.setNull("InternalPrice");
	}

	@Override
	public double getExternalPrice() {
		return data.doubleValue("ExternalPrice");
	}

	@Override
	public void setExternalPrice(
		final double value
	) {
		data.setValue("ExternalPrice", value);
	}

	@Override
	public boolean getNull_ExternalPrice() {
		return data.getNull("ExternalPrice");
	}

	@Override
	public void setNull_ExternalPrice() {
		data.setNull("ExternalPrice");
	}

	@Override
	public double getYearlyVacation() {
		// YearlyVacation and TotalVacation are stored side by side; no code here keeps
		// TotalVacation in step with YearlyVacation.
		return data.doubleValue("YearlyVacation");
	}

	@Override
	public void setYearlyVacation(
		final double value
	) {
		data.setValue("YearlyVacation", value);
	}

	@Override
	public boolean getNull_YearlyVacation() {
		return data.getNull("YearlyVacation");
	}

	@Override
	public void setNull_YearlyVacation() {
		data.setNull("YearlyVacation");
	}

	@Override
	public double getTotalVacation() {
		return data.doubleValue("TotalVacation");
	}

	@Override
	public void setTotalVacation(
		final double value
	) {
		data.setValue("TotalVacation", value);
	}

	@Override
	public boolean getNull_TotalVacation() {
		return data.getNull("TotalVacation");
	}

	@Override
	public void setNull_TotalVacation() {
		data.setNull("TotalVacation");
	}

	@Override
	public double getMaxFlexibleWorkingHours() {
		// The Max/Min pairs for flexible hours and special time are stored without any check that
		// the minimum stays at or below the maximum; a setter accepts any double.
		return data.doubleValue("MaxFlexibleWorkingHours");
	}

	@Override
	public void setMaxFlexibleWorkingHours(
		final double value
	) {
		data.setValue("MaxFlexibleWorkingHours", value);
	}

	@Override
	public boolean getNull_MaxFlexibleWorkingHours() {
		return data.getNull("MaxFlexibleWorkingHours");
	}

	@Override
	public void setNull_MaxFlexibleWorkingHours() {
		data.setNull("MaxFlexibleWorkingHours");
	}

	@Override
	public double getMinFlexibleWorkingHours() {
		return data.doubleValue("MinFlexibleWorkingHours");
	}

	@Override
	public void setMinFlexibleWorkingHours(
		final double value
	) {
		data.setValue("MinFlexibleWorkingHours", value);
	}

	@Override
	public boolean getNull_MinFlexibleWorkingHours() {
		return data.getNull("MinFlexibleWorkingHours");
	}

	@Override
	public void setNull_MinFlexibleWorkingHours() {
		data.setNull("MinFlexibleWorkingHours");
	}

	@Override
	public double getMaxSpecialTime() {
		return data.doubleValue("MaxSpecialTime");
	}

	@Override
	public void setMaxSpecialTime(
		final double value
	) {
		data.setValue("MaxSpecialTime", value);
	}

	@Override
	public boolean getNull_MaxSpecialTime() {
		return data.getNull("MaxSpecialTime");
	}

	@Override
	public void setNull_MaxSpecialTime() {
		data.setNull("MaxSpecialTime");
	}

	@Override
	public double getMinSpecialTime() {
		return data.doubleValue("MinSpecialTime");
	}

	@Override
	public void setMinSpecialTime(
		final double value
	) {
		data.setValue("MinSpecialTime", value);
	}

	@Override
	public boolean getNull_MinSpecialTime() {
		return data.getNull("MinSpecialTime");
	}

	@Override
	public void setNull_MinSpecialTime() {
		data.setNull("MinSpecialTime");
	}

	@Override
	public double getPlannedTimeMonday() {
		// First of seven weekday fields, Monday through Sunday, each with the same four accessors
		// over its own key; a typo in one key string would split a getter and its setter onto
		// different slots.
		return data.doubleValue("PlannedTimeMonday");
	}

	@Override
	public void setPlannedTimeMonday(
		final double value
	) {
		data.setValue("PlannedTimeMonday", value);
	}

	@Override
	public boolean getNull_PlannedTimeMonday() {
		return data.getNull("PlannedTimeMonday");
	}

	@Override
	public void setNull_PlannedTimeMonday() {
		data.setNull("PlannedTimeMonday");
	}

	@Override
	public double getPlannedTimeTuesday() {
		return data.doubleValue("PlannedTimeTuesday");
	}

	@Override
	public void setPlannedTimeTuesday(
		final double value
	) {
		data.setValue("PlannedTimeTuesday", value);
	}

	@Override
	public boolean getNull_PlannedTimeTuesday() {
		return data.getNull("PlannedTimeTuesday");
	}

	@Override
	public void setNull_PlannedTimeTuesday() {
		data.setNull("PlannedTimeTuesday");
	}

	@Override
	public double getPlannedTimeWednesday() {
		return data.doubleValue("PlannedTimeWednesday");
	}

	@Override
	public void setPlannedTimeWednesday(
		final double value
	) {
		data.setValue("PlannedTimeWednesday", value);
	}

	@Override
	public boolean getNull_PlannedTimeWednesday() {
		return data.getNull("PlannedTimeWednesday");
	}

	@Override
	public void setNull_PlannedTimeWednesday() {
		data.setNull("PlannedTimeWednesday");
	}

	@Override
	public double getPlannedTimeThursday() {
		return data.doubleValue("PlannedTimeThursday");
	}

	@Override
	public void setPlannedTimeThursday(
		final double value
	) {
		data.setValue("PlannedTimeThursday", value);
	}

	@Override
	public boolean getNull_PlannedTimeThursday() {
		return data.getNull("PlannedTimeThursday");
	}

	@Override
	public void setNull_PlannedTimeThursday() {
		data.setNull("PlannedTimeThursday");
	}

	@Override
	public double getPlannedTimeFriday() {
		return data.doubleValue("PlannedTimeFriday");
	}

	@Override
	public void setPlannedTimeFriday(
		final double value
	) {
		data.setValue("PlannedTimeFriday", value);
	}

	@Override
	public boolean getNull_PlannedTimeFriday() {
		return data.getNull("PlannedTimeFriday");
	}

	@Override
	public void setNull_PlannedTimeFriday() {
		data.setNull("PlannedTimeFriday");
	}

	@Override
	public double getPlannedTimeSaturday() {
		return data.doubleValue("PlannedTimeSaturday");
	}

	@Override
	public void setPlannedTimeSaturday(
		final double value
	) {
		data.setValue("PlannedTimeSaturday", value);
	}

	@Override
	public boolean getNull_PlannedTimeSaturday() {
		return data.getNull("PlannedTimeSaturday");
	}

	@Override
	public void setNull_PlannedTimeSaturday() {
		data.setNull("PlannedTimeSaturday");
	}

	@Override
	public double getPlannedTimeSunday() {
		return data.doubleValue("PlannedTimeSunday");
	}

	@Override
	public void setPlannedTimeSunday(
		final double value
	) {
		data.setValue("PlannedTimeSunday", value);
	}

	@Override
	public boolean getNull_PlannedTimeSunday() {
		return data.getNull("PlannedTimeSunday");
	}

	@Override
	public void setNull_PlannedTimeSunday() {
		data.setNull("PlannedTimeSunday");
	}

	@Override
	public String getPeriod() {
		// Period is kept as a free string; no format is checked when it is set.
		return data.stringValue("Period");
	}

	@Override
	public void setPeriod(
		final String value
	) {
		data.setValue("Period", value);
	}

	@Override
	public boolean getNull_Period() {
		return data.getNull("Period");
	}

	@Override
	public void setNull_Period() {
		data.setNull("Period");
	}

	@Override
	public double getMaxCapability() {
		// Like the other doubles, a zero here may be a stored value, so use getNull_MaxCapability
		// to detect absence.
		return data.doubleValue("MaxCapability");
	}

	@Override
	public void setMaxCapability(
		final double value
	) {
		data.setValue("MaxCapability", value);
	}

	@Override
	public boolean getNull_MaxCapability() {
		return data.getNull("MaxCapability");
	}

	@Override
	public void setNull_MaxCapability() {
		data.setNull("MaxCapability");
	}

	@Override
	public double getWorkTime() {
		// WorkTime is independent of the seven PlannedTime fields; their sum is never written
		// here.
		return data.doubleValue("WorkTime");
	}

	@Override
	public void setWorkTime(
		final double value
	) {
		data.setValue("WorkTime", value);
	}

	@Override
	public boolean getNull_WorkTime() {
		return data.getNull("WorkTime");
	}

	@Override
	public void setNull_WorkTime() {
		data.setNull("WorkTime");
	}

	@Override
	public String getNote() {
		// Note is a plain string field with the same null handling as Period.
		return data.stringValue("Note");
	}

	@Override
	public void setNote(
		final String value
	) {
		data.setValue("Note", value);
	}

	@Override
	public boolean getNull_Note() {
		return data.getNull("Note");
	}

	@Override
	public void setNull_Note() {
		data.setNull("Note");
	}

	@Override
	public double getMaxFlexibleTimeGrowth() {
		// Stored as its own field, separate from the Max/MinFlexibleWorkingHours limits.
		return data.doubleValue("MaxFlexibleTimeGrowth");
	}

	@Override
	public void setMaxFlexibleTimeGrowth(
		final double value
	) {
		data.setValue("MaxFlexibleTimeGrowth", value);
	}

	@Override
	public boolean getNull_MaxFlexibleTimeGrowth() {
		return data.getNull("MaxFlexibleTimeGrowth");
	}

	@Override
	public void setNull_MaxFlexibleTimeGrowth() {
		data.setNull("MaxFlexibleTimeGrowth");
	}

	@Override
	public boolean getNoUnionContract() {
		// A false result does not mean the flag was set; only getNull_NoUnionContract
		// distinguishes an unset flag from a stored false.
		return data.booleanValue("NoUnionContract");
	}

	@Override
	public void setNoUnionContract(
		final boolean value
	) {
		data.setValue("NoUnionContract", value);
	}

	@Override
	public boolean getNull_NoUnionContract() {
		return data.getNull("NoUnionContract");
	}

	@Override
	public void setNull_NoUnionContract() {
		data.setNull("NoUnionContract");
	}

	// ========== Entity Interface Implementation ==========

	@Override
	public String getId() {
		// The id is the primary-key field itself, so an unset key yields whatever stringValue
		// gives for an unset field.
		return getEmployeeContract();
	}

	public void setId(String id) {
		// Writes through setEmployeeContract, so after setId("A") both getId and
		// getEmployeeContract read "A" from the same slot.
		setEmployeeContract(id);
	}


}
