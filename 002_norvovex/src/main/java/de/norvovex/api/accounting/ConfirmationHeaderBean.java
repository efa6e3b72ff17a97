/*
 * Holds a confirmation header as a keyed property bag. Each getter reads one named property
 * through the inherited get and casts it, and each setter writes it back under the same name
 * through set. The shared renames and retypes maps reach the base through getRenames and
 * getRetypes; one rename and no converter are registered. The key string inside each accessor is
 * the only link between a Java property and its stored value, so a getter and its setter must use
 * the identical string.
 */
package de.norvovex.api.accounting;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;
import com.cyteto.v20.util.time.PureDate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfirmationHeaderBean
	extends EntityBean<ConfirmationHeader>
	implements ConfirmationHeader {

	private static final long serialVersionUID = 1L;

	/**
	 * Static, so one map is shared by every instance. The static block fills it once when the
	 * class loads, and any later put would change the mapping for all beans.
	 */
	private static Map<String, String> renames = new HashMap<>();
	/**
	 * Left empty, so no converter is registered for any property of this bean.
	 */
	private static Map<String, TwoWayConverter> retypes = new HashMap<>();
	
	static {
		// Pairs the name confirmation with id, the key that getId and setId read and write. The
		// line bean instead keeps confirmation as an ordinary property of its own.
		renames.put("confirmation", "id");
	}

	public ConfirmationHeaderBean() {
		// Passes the interface type explicitly because the generic parameter is erased at runtime,
		// so this Class object is the only runtime handle on it that the base receives.
		super(ConfirmationHeader.class);
	}

	protected Map<String, String> getRenames() {
		// Returns the shared static map itself, not a copy, so a caller that modifies the result
		// changes it for every instance.
		return renames;
	}

	protected Map<String, TwoWayConverter> getRetypes() {
		return retypes;
	}

	@Override
	public String getId() {
		// The cast throws ClassCastException if something other than a String is stored under id.
		// A null stored value passes the cast and is returned as null.
		return (String) get("id");
	}

	@Override
	public void setId(String value) {
		set("id", value);
	}

	@Override
	public String getDescription() {
		return (String) get("description");
	}

	@Override
	public void setDescription(String value) {
		set("description", value);
	}

	@Override
	public String getProject() {
		return (String) get("project");
	}

	@Override
	public void setProject(String value) {
		set("project", value);
	}

	@Override
	public String getGroupingOption() {
		return (String) get("groupingOption");
	}

	@Override
	public void setGroupingOption(String value) {
		set("groupingOption", value);
	}

	@Override
	public Double getAmount() {
		// Boxed Double, so a null stored value comes back as null, and unboxing that result into a
		// primitive double would throw NullPointerException.
		return (Double) get("amount");
	}

	@Override
	public void setAmount(Double value) {
		set("amount", value);
	}

	@Override
	public String getValueAddedTax() {
		return (String) get("valueAddedTax");
	}

	@Override
	public void setValueAddedTax(String value) {
		set("valueAddedTax", value);
	}

	@Override
	public Double getGrossMargin() {
		return (Double) get("grossMargin");
	}

	@Override
	public void setGrossMargin(Double value) {
		set("grossMargin", value);
	}

	@Override
	public Double getRate() {
		return (Double) get("rate");
	}

	@Override
	public void setRate(Double value) {
		set("rate", value);
	}

	@Override
	public String getEmployee() {
		return (String) get("employee");
	}

	@Override
	public void setEmployee(String value) {
		set("employee", value);
	}

	@Override
	public PureDate getConfirmationDate() {
		// A value of any other type under confirmationDate fails this cast with
		// ClassCastException.
		return (PureDate) get("confirmationDate");
	}

	@Override
	public void setConfirmationDate(PureDate value) {
		set("confirmationDate", value);
	}

	@Override
	public PureDate getValidUntilDate() {
		return (PureDate) get("validUntilDate");
	}

	@Override
	public void setValidUntilDate(PureDate value) {
		set("validUntilDate", value);
	}

	@Override
	public String getOriginalOffer() {
		return (String) get("originalOffer");
	}

	@Override
	public void setOriginalOffer(String value) {
		set("originalOffer", value);
	}

	@Override
	public String getNote() {
		return (String) get("note");
	}

	@Override
	public void setNote(String value) {
		set("note", value);
	}

	@Override
	public List<String> getConfirmationLines() {
		// Unchecked cast: only the List itself is checked, so a list holding non-String elements
		// passes here and fails later, when an element is read as a String.
		return (List<String>) get("confirmationLines");
	}

	@Override
	public void setConfirmationLines(List<String> value) {
		set("confirmationLines", value);
	}

	@Override
	public String getOrderContact() {
		return (String) get("orderContact");
	}

	@Override
	public void setOrderContact(String value) {
		set("orderContact", value);
	}

	@Override
	public String getConfirmationStatus() {
		return (String) get("confirmationStatus");
	}

	@Override
	public void setConfirmationStatus(String value) {
		set("confirmationStatus", value);
	}

	@Override
	public Double getConfirmationTotal() {
		// confirmationTotal is stored independently of amount and rate, and nothing in this bean
		// computes one from the others.
		return (Double) get("confirmationTotal");
	}

	@Override
	public void setConfirmationTotal(Double value) {
		set("confirmationTotal", value);
	}

	@Override
	public List<String> getResponsibleEmployees() {
		// Same unchecked cast as getConfirmationLines. responsibleEmployee1 and
		// responsibleEmployee2 live under separate keys, so nothing here keeps them in step with
		// this list.
		return (List<String>) get("responsibleEmployees");
	}

	@Override
	public void setResponsibleEmployees(List<String> value) {
		set("responsibleEmployees", value);
	}

	@Override
	public String getResponsibleEmployee1() {
		return (String) get("responsibleEmployee1");
	}

	@Override
	public void setResponsibleEmployee1(String value) {
		set("responsibleEmployee1", value);
	}

	@Override
	public String getResponsibleEmployee2() {
		return (String) get("responsibleEmployee2");
	}

	@Override
	public void setResponsibleEmployee2(String value) {
		set("responsibleEmployee2", value);
	}

	@Override
	public String getOrderNumber() {
		return (String) get("orderNumber");
	}

	@Override
	public void setOrderNumber(String value) {
		set("orderNumber", value);
	}

	@Override
	public String getOrderDate() {
		// Unlike confirmationDate and validUntilDate, orderDate is held and returned as a String,
		// so no date type is involved.
		return (String) get("orderDate");
	}

	@Override
	public void setOrderDate(String value) {
		set("orderDate", value);
	}

	@Override
	public String getOriginalConfirmation() {
		return (String) get("originalConfirmation");
	}

	@Override
	public void setOriginalConfirmation(String value) {
		set("originalConfirmation", value);
	}

}
