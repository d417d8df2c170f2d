package org.dalmevex.dicompasscamera.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Czech/Slovak birth number (rodné číslo) given as digits only: YYMMDD plus a 3-digit serial
 * (issued before 1954) or a 3-digit serial and a check digit (from 1954). Women have 50 added to
 * the month; from 2004 an overflow series adds 20 (men) or 70 (women).
 */
public class RC {

	private String sex;

	private Date birthDate;

	public RC(String digits) {
		if (digits == null || !digits.matches("[0-9]{9,10}"))
			return;

		int yy = Integer.parseInt(digits.substring(0, 2));
		int mm = Integer.parseInt(digits.substring(2, 4));
		int dd = Integer.parseInt(digits.substring(4, 6));
		int year;
		if (digits.length() == 9) {
			// Nine digits were issued only up to 1953.
			if (yy >= 54)
				return;
			year = 1900 + yy;
		} else {
			// The whole number is divisible by 11; a remainder of 10 of the first nine digits
			// gives the check digit 0.
			long mod = Long.parseLong(digits.substring(0, 9)) % 11;
			if (mod % 10 != digits.charAt(9) - '0')
				return;
			year = yy >= 54 ? 1900 + yy : 2000 + yy;
		}

		boolean female = mm > 50;
		if (female)
			mm -= 50;
		// e.g. month 73 is a woman born in March (73 - 50 - 20), valid only from 2004.
		if (mm > 20) {
			if (year < 2004)
				return;
			mm -= 20;
		}

		Calendar cal = Calendar.getInstance();
		cal.clear();
		// Non-lenient, so getTime throws for 31 April instead of rolling into May. clear() leaves
		// the time at midnight.
		cal.setLenient(false);
		cal.set(year, mm - 1, dd);
		try {
			birthDate = cal.getTime();
		} catch (IllegalArgumentException e) {
			// Not a calendar date, e.g. month 13 or 31 April.
			return;
		}
		// Set only after the date passes, so sex and birthDate are either both null or both set.
		sex = female ? "F" : "M";
	}

	public boolean isValid() {
		return birthDate != null;
	}

	/**
	 * "M" or "F"; null when the number is not valid.
	 */
	public String getSex() {
		return sex;
	}

	/**
	 * Midnight of the birth day in the default time zone; null when the number is not valid.
	 */
	public Date getBirthDate() {
		return birthDate;
	}
}
