/*
 * Static holder for an Android AssetManager that opens named assets as streams. init must be
 * called first; before that, or when opening fails (the error is logged), getResInputStream
 * returns null.
 */
package org.dalmevex.lib;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Res {

	private final static Logger log = LoggerFactory.getLogger(Res.class);

	private Res() {
	}

	public static InputStream getResInputStream(String filename) {
		InputStream stream = null;
		if (assetManager != null) {
			try {
				stream = assetManager.open(filename);
			} catch (IOException e) {
				log.error("Unable to load Res: " + filename, e);
			}
		}
		return stream;
	}

	private static AssetManager assetManager;

	public static void init(AssetManager assetManager) {
		Res.assetManager = assetManager;
	}
}
