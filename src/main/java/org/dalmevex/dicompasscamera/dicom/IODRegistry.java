/*
 * Lazily loads IOD definitions from "iod/<name>.xml" resources and caches them by name in one
 * shared instance.
 */
package org.dalmevex.dicompasscamera.dicom;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.dalmevex.lib.Res;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IODRegistry {
	private static final Logger logger = LoggerFactory.getLogger(IODRegistry.class);
	private static final IODRegistry instance = new IODRegistry();
	private final Map<String,IOD> data = new HashMap<String,IOD>();

	public IOD get(String name) {
		IOD res = data.get(name);
		if(res == null) {
			res = new IOD();
			try {
				// If loading fails, the error is logged and the partly loaded IOD is still cached,
				// so later calls return it without retrying.
				res.load(Res.getResInputStream("iod/"+name+".xml"));
			} catch (IOException e) {
				logger.error("Unable to load IOD: "+name,e);
			}
			data.put(name, res);
		}
		return res;
	}
	public static IODRegistry getInstance() {
		return instance;
	}
}
