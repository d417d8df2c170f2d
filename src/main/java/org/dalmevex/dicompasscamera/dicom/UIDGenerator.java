/*
 * Generates DICOM UIDs and shorter IDs from a shared singleton that combines a fixed root, a
 * numeric device part, the current time and a rolling counter. setDeviceID should run before
 * generate so the device part is set; otherwise "0" is used. generateUserReadableID re-encodes a
 * UID's numeric parts with a 32-symbol alphabet.
 */
package org.dalmevex.dicompasscamera.dicom;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UIDGenerator {
	private static final int ID_COUNTER_LIMIT = 9999;
	private static final int COUNTER_LIMIT = 999;
	private static final int MAX_DEVICE_ID_LENGTH=15; //In hexadecimal
	private static final Logger logger = LoggerFactory.getLogger(UIDGenerator.class);
	private static final UIDGenerator instance=new UIDGenerator();
	private static final char[] USER_READABLE_CHARS = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L', 'M', 'N', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '2', '3', '4', '5', '6', '7', '8', '9'};

	/**
	 * Shared by generate and generateId, so both advance the same sequence.
	 */
	private long counter=1;

	private boolean userNotified = false;

	private final DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	private String devId="0";
	
	private UIDGenerator() {
	}
	
	public void setDeviceID(String id) {
		// Keeps the last 15 hex digits so the value fits in a signed long.
		if(id.length() > MAX_DEVICE_ID_LENGTH) {
			id=id.substring(id.length() - MAX_DEVICE_ID_LENGTH);
		}
		long idNum;
		try {
			idNum = Long.parseLong(id, 16);
		}catch(Throwable e) {
			logger.warn("Unable to parse device ID: "+id);
			idNum = new Random().nextLong();
		}
				
		// Reduced to at most eight decimal digits: id "1A" parses to 26 and gives "26". Unparsable
		// text gets a random number instead.
		devId=Integer.toString((int)Math.abs(idNum%100000000));
	}
	public static UIDGenerator getInstance() {
		return instance;
	}
	public synchronized String generate() {
		// The last part runs from 1 to 999 and then wraps back to 1.
		String uid = "1.2.826.0.1.3680043.8.1053.3."+devId+"."+dateFormat.format(new Date())+"."+(counter++%COUNTER_LIMIT+1);
		logger.debug("Dicompass generated UID: "+uid);
		return uid;
	}

	public String generateUserReadableID() {
		String uid = generate();
		if(uid.startsWith("1.2.826.0.1.3680043.8.1053.")) {
			// Only the part after the root is encoded.
			uid = uid.substring("1.2.826.0.1.3680043.8.1053.".length());
		}
		StringBuilder res = new StringBuilder();
		String[] parts = uid.split("\\.");
		for (int part = 0; part< parts.length; part++) {
			Long val = Long.parseLong(parts[part]);
			// Each numeric part is written in base 32, least significant symbol first, and a part
			// of 0 adds nothing. For example, 33 gives "BB".
			while (val>0) {
				res.append(USER_READABLE_CHARS[(int)(val%USER_READABLE_CHARS.length)]);
				val /= USER_READABLE_CHARS.length;
			}
		}
		return res.toString();
	}

	private String genShortId() {
		Calendar c = Calendar.getInstance();
		int num = c.get(Calendar.DAY_OF_YEAR)*24*60+c.get(Calendar.MINUTE)+c.get(Calendar.HOUR)*60;
		return Integer.toString(num);
	}
	public synchronized String generateId() {
		Calendar c = Calendar.getInstance();
		// The form is the last digit of the year, then the short time number, then a counter from
		// 1 to 9999.
		return (c.get(Calendar.YEAR)%10)+ "." + genShortId() + "." + (counter++%ID_COUNTER_LIMIT+1);
	}
}
