/*
 * Models a DICOM person name as five string parts (family, given, middle, prefix, suffix) that are
 * never null. parse splits the caret-separated DICOM form into these parts and toDICOMString joins
 * them back. toString gives a space-separated display form. comparator orders names by family,
 * then given, then middle, using locale collation.
 */
package org.dalmevex.dicompasscamera.dicom;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;

public class PN implements Serializable {
	private String family="";
	private String given="";
	private String middle="";
	private String preffix="";
	/**
	 * All parts default to empty strings and the setters reject null, so the length checks below
	 * need no null test.
	 */
	private String suffix="";

	public PN() {

	}



	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(family);
		if(given.length()>0)
			sb.append(" "+given);
		if(middle.length()>0)
			sb.append(" "+middle);
		if(preffix.length()>0)
			sb.append(" "+preffix);
		if(suffix.length()>0)
			sb.append(" "+suffix);
		return sb.toString();
	}

	/**
	 * A caret is added only when some later part is non-empty, so trailing separators are dropped.
	 * Family "A" and given "B" with the rest empty give "A^B"; only given "B" gives "^B".
	 */
	public String toDICOMString() {
		StringBuilder sb=new StringBuilder();
		sb.append(family);
		if( (given.length()>0)||(middle.length()>0)||(preffix.length()>0)||(suffix.length()>0))
			sb.append("^");
		sb.append(given);
		if( (middle.length()>0)||(preffix.length()>0)||(suffix.length()>0))
			sb.append("^");
		sb.append(middle);
		if( (preffix.length()>0)||(suffix.length()>0))
			sb.append("^");
		sb.append(preffix);
		if(suffix.length() > 0)
			sb.append("^");
		sb.append(suffix);
		return sb.toString();
	}


	public static PN parse(String v) {
		PN pn = new PN();
		if(v!=null) {
			// split drops trailing empty strings, so "A^B^^" yields two values. Fields beyond the
			// array keep their empty defaults. Null input returns an all-empty name.
			String[] vals = v.split("\\^");
			if( vals.length >= 5)
				pn.suffix = vals[4];
			if( vals.length >= 4)
				pn.preffix = vals[3];
			if( vals.length >= 3)
				pn.middle = vals[2];
			if( vals.length >= 2)
				pn.given = vals[1];
			if( vals.length >= 1)
				pn.family = vals[0];
		}
		return pn;
	}

	public String getFamily() {
		return family;
	}

	public void setFamily(String family) {
		if (family == null)
			throw new IllegalArgumentException("PN part can not be null");
			
		this.family = family;
	}

	public String getGiven() {
		return given;
	}

	public void setGiven(String given)  {
		if (given == null)
			throw new IllegalArgumentException("PN part can not be null");
			
		this.given = given;
	}

	public String getMiddle() {
		return middle;
	}

	public void setMiddle(String middle) {
		if (middle == null)
			throw new IllegalArgumentException("PN part can not be null");
			
		this.middle = middle;
	}

	public String getPreffix() {
		return preffix;
	}

	public void setPreffix(String preffix) {
		if (preffix == null)
			throw new IllegalArgumentException("PN part can not be null");
			
		this.preffix = preffix;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		if (suffix == null)
			throw new IllegalArgumentException("PN part can not be null");
			
		this.suffix = suffix;
	}

	/**
	 * Takes the first letters of given, middle and family, in that order; given "b" and family "a"
	 * give "BA".
	 */
	public String getInitials() {
		StringBuilder res = new StringBuilder();
		for (String part : new String[]{given, middle, family}) {
			if ((part != null) && !part.isEmpty())
				res.append(part.charAt(0));
		}
		return res.toString().toUpperCase();
	}

	public static Comparator<PN> comparator() {
		return new Comparator<PN>() {
			private Collator collator = Collator.getInstance();

			@Override
			public int compare(PN lhs, PN rhs) {
				// Null names sort after non-null ones. Prefix and suffix do not affect the order.
				int cmp = 0;
				if ((lhs == null) && (rhs == null)) {
					cmp = 0;
				} else if (lhs == null) {
					cmp = 1;
				} else if (rhs == null) {
					cmp = -1;
				} else {
					cmp = collator.compare(lhs.getFamily(), rhs.getFamily());
					if (cmp == 0) {
						cmp = collator.compare(lhs.getGiven(), rhs.getGiven());
						if (cmp == 0) {
							cmp = collator.compare(lhs.getMiddle(), rhs.getMiddle());
						}
					}
				}
				return cmp;
			}
		};
	}
	
}
