/*
 * Holds one phone number of a contact with an optional label, a detail text, type flags and a
 * selected flag, and gives the number a display name and a sort order. The four-argument
 * constructor adds a type prefix to the stored number and keeps the plain number as the label.
 * compareTo, equals and hashCode all work from the display name or, for numeric entries, from the
 * number.
 */
package com.drabenia.eqall.contact;

import java.io.Serializable;

public class PhoneNumber implements Serializable, Comparable<PhoneNumber> {
	private String number;
	private  String detail;
	private final String label;
	private final boolean numeric;

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(final boolean selected) {
		this.selected = selected;
	}

	private boolean office, other,mobile, selected;

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(final String number) {
		this.number = number;
	}

	public boolean isNumeric() {
		return numeric;
	}

	public PhoneNumber(final String number, final String label) {
		this.number = number;
		// A null label falls back to the number, so the display name is null only when the number
		// is.
		this.label = (label != null) ? label : number;
		numeric = false;
		office = false;
		other = false;
		mobile = false;
		selected = false;
		detail = null;
	}
	public PhoneNumber(final String number, final boolean numeric) {
		this.number = number;
		this.numeric = numeric;
		selected = false;
		detail = null;

		// With no label, the display name is the number itself.
		label = null;
		office = false;
		other = false;
		mobile = false;
	}
	public PhoneNumber(final String number, final boolean numeric, final String detail) {
		this(number, numeric);
		this.detail = detail;
	}

	public PhoneNumber(final String phoneNumber, final boolean office, final boolean mobile, final boolean other) {
		// Mobile wins over office, and office wins over other. A call with number 100 and only
		// office set stores %%office%%100 with label 100, so getNumber() gives the prefixed value
		// while getDisplayName() gives 100.
		number = (mobile? "%%mobile%%": office? "%%office%%": other? "%%other%%":"") + phoneNumber;
		label = phoneNumber;
		numeric = false;
		selected = false;
		detail = null;
		this.mobile = mobile;
		this.office = office;
		this.other = other;
	}

	public String toString() {
		return getDisplayName();
	}

	@Override
	public boolean equals(final Object o) {
		// Only exact PhoneNumber instances can be equal; a subclass instance never is.
		if (o.getClass() != PhoneNumber.class) return false;
		final PhoneNumber p = (PhoneNumber) o;
		return compareTo(p) == 0;
	}

	@Override
	public int hashCode() {
		// Equal entries share a display name (a numeric entry's is its number).
		return getDisplayName() == null ? 0 : getDisplayName().hashCode();
	}

	@Override
	public int compareTo(final PhoneNumber phoneNumber) {
		if (number == null) return -1;
		// Two numeric entries compare by number. When exactly one is numeric it comes first.
		// Otherwise they compare by display name.
		if (phoneNumber.isNumeric() && isNumeric()) {
			return number.compareTo(phoneNumber.getNumber());
		} else if (phoneNumber.isNumeric() || isNumeric()) {
			return isNumeric() ? -1 : 1;
		}

		return getDisplayName().compareTo(phoneNumber.getDisplayName());
	}

	public String getDisplayName() {
		// Uses the label when set, otherwise the raw number.
		return (label == null) ? number : label;
	}

	public boolean isMobile() {
		return mobile;
	}

	public boolean isOffice() {
		return office;
	}

	public boolean isOther() {
		return other;
	}
}
