/*
 * Asks the server for version() and parses a PostgreSQL banner into brand, major and minor
 * numbers; toString then gives, for example, "PostgreSQL 9.6".
 */
package org.dalmevex.lib.db;

import java.sql.Connection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBVersion {

	public static final String POSTGRESQL = "PostgreSQL";

	private final String brand;

	private final int major;

	private final int minor;

	private DBVersion(String brand, int major, int minor) {
		this.brand = brand;
		this.major = major;
		this.minor = minor;
	}

	public static DBVersion get(Connection conn) {
		String version = (String) DB.query("SELECT version()").fetchSingle(conn);
		if (version != null && version.startsWith(POSTGRESQL)) {
			version = version.substring(POSTGRESQL.length()).trim();
			// After the brand is stripped, the text must start with three dot-separated numbers.
			// For "PostgreSQL 9.6.3 on x86_64", major is 9 and minor is 6; a two-part version or
			// any other brand yields null.
			Matcher m = Pattern.compile("^([0-9]+)\\.([0-9]+)\\.([0-9]+).*$").matcher(version);
			if (m.matches()) {
				return new DBVersion(POSTGRESQL, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
			}
		}
		return null;
	}

	public String getBrand() {
		return brand;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	@Override
	public String toString() {
		return brand + " " + major + "." + minor;
	}
}
