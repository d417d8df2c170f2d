/*
 * Removes one queued image. It reads the IMAGES row by primary key, deletes the file at its
 * FILEPATH if that file exists, then deletes the row. One connection serves all steps and is
 * closed in the finally block.
 */
package org.dalmevex.dicompasscamera.api;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;

import java.io.File;
import java.sql.Connection;
import java.util.Map;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.db.DBConn;
import org.dalmevex.lib.db.DB;
import org.dalmevex.lib.utils.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteQueueItemServlet extends JSONServlet<DeleteQueueItemRq, GeneralRs>{

	@SuppressWarnings("unused")
	private static final Logger log = LoggerFactory.getLogger(DeleteQueueItemServlet.class);

	@Override
	protected GeneralRs serve(DicompassCamera app, DeleteQueueItemRq rq, IHTTPSession session) {
		Connection conn = DBConn.getConnection();
		
		try {
			Map<String, Object> values = DB
					.select("*")
					.from("IMAGES")
					.where("IMAGE_PK={}", rq.getPk())
					.fetchRow(conn);
			
			if (values != null){
				// Any failure while deleting the file is only logged, so the database row is still
				// removed.
				try {
					String path = (String) values.get("FILEPATH");
	
					if (path != null) {
						File file = new File(path);
						if (file.exists())
							IOUtils.delete(file);
					}
				} catch (Throwable e) {
					log.warn("Unable to delete file " + values.get("FILEPATH") + ". Deleting from database only");
				}
	
				DB.delete("IMAGES").where("IMAGE_PK={}", rq.getPk())
						.execute(conn);
			} else {
				log.warn("Unable to delete non existent queue item " + rq.getPk());
				// A missing row yields a 400 code inside the JSON body, and the finally block
				// still closes the connection.
				return new GeneralRs(400, "Unable to delete non existent queue item " + rq.getPk());
			}
		} finally {
			DBConn.close(conn);
		}
		
		return new GeneralRs(200, "OK");
	}

}
