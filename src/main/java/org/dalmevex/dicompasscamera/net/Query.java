/*
 * Builds C-FIND identifiers for a query/retrieve level and runs the query. setQueryLevel() creates
 * a fresh key set with charset, level code and empty return keys for the level, and can also add
 * keys for upper levels. performQuery(Attributes) merges the caller's keys into that set before
 * running the inherited query. The constructor selects PATIENT, so keys exist before the first
 * query, and offerCuids() follows the current level.
 */
package org.dalmevex.dicompasscamera.net;

import java.io.IOException;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Query extends AbstractQuery {
	private static final Logger logger = LoggerFactory.getLogger(Query.class);
	private QueryRetrieve.Level qrlevel;

	public Query() {
		setQueryLevel(QueryRetrieve.Level.PATIENT);
	}

	/**
	 * Sets query level.
	 * @param qrlevel
	 */
	public void setQueryLevel(QueryRetrieve.Level qrlevel) {
		setQueryLevel(qrlevel, false, 0);
	}

	/**
	 * Sets keys for given query level.
	 * @param qrlevel
	 * @param returnUpperLevels
	 * @param maxLevels
	 */
	public void setQueryLevel(QueryRetrieve.Level qrlevel, boolean returnUpperLevels, int maxLevels) {
		// Stored before the loop because the loop reuses the parameter to walk upward, so the
		// field keeps the requested level.
		this.qrlevel = qrlevel;

		Attributes keys = new Attributes();
		keys.setString(Tag.SpecificCharacterSet, VR.CS, "ISO_IR 192"); 	// UTF-8
		keys.setString(Tag.QueryRetrieveLevel, VR.CS, qrlevel.getCode());
		int level = 0; 
		while (qrlevel!=null) {
			for (int tag : qrlevel.getReturnKeys()) {
				keys.setNull(tag, ElementDictionary.getStandardElementDictionary().vrOf(tag));	
			}
			// maxLevels of 0 or less climbs until getUpperLevel() gives null. With maxLevels 1 it
			// adds the level's keys and its parent's keys, then stops because 1 < 1 fails.
			if (returnUpperLevels && ( maxLevels <=0 || level < maxLevels)) {
		    	qrlevel = qrlevel.getUpperLevel();
			} else
				break;
			level++;
	    }
		setKeys(keys);
	}

	/**
	 * Performs query.
	 * @param keys
	 * @see org.dalmevex.dicompasscamera.net.IQuery#performQuery()
	 */
	public void performQuery(Attributes keys) {
		// Changes the stored keys in place, so keys from earlier calls stay until setQueryLevel()
		// replaces the set. Caller values override same-tag return keys.
		getKeys().addAll(keys);
		logger.debug("Query: " + getKeys());

		try {
			performQuery();
		} catch (InterruptedException e) {
			throw new DicompassNetException("Query interrupted");
	    } catch (IOException e) {
            throw new DicompassNetException("Query failed", e);
        }
	}

	public QueryRetrieve.Level getQueryLevel() {
		return qrlevel;
	}

	@Override
	protected String[] offerCuids() {
		// Depends on qrlevel, so the proposed SOP classes change with setQueryLevel().
		return qrlevel.getFindClassUids();
	}

}
