/*
 * Keeps one instance of each settings section, keyed by its class, and moves them to and from the
 * CONFIG table as Gson JSON, one row per section under its simple class name. The constructor
 * supplies the defaults; load replaces each section that has a stored row, and save writes every
 * section back. Single sections can also be read from or written to streams.
 */
package org.dalmevex.dicompasscamera.config;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.h2.jdbc.JdbcClob;
import org.dalmevex.dicompasscamera.db.DBConn;
import org.dalmevex.dicompasscamera.db.Transaction;
import org.dalmevex.lib.db.DB;
import org.dalmevex.lib.db.SQLInsertOrUpdate;
import org.dalmevex.lib.db.SQLUpdate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Config {
	private final static Logger log = LoggerFactory.getLogger(Config.class);
	/**
	 * LinkedHashMap keeps constructor order, so load and save visit the sections in that order.
	 */
	private Map<Class<?>, Object> sections = new LinkedHashMap<>();
	
	public Config() {
		add(new AEConfig());
		add(new ConnectionConfig());
		add(new RemoteConfig());
		add(new MetaDataConfig());
		add(new OutputDataConfig());
		add(new CameraConfig());
		add(new AppConfig());
		add(new BodyParts());
		add(new CategConfig());
	}
	
	private void add(Object section) {
		sections.put(section.getClass(), section);
	}
	
	@SuppressWarnings("unchecked")
	public <T> T get(Class<T> cls) {
		// Lookup is by exact class; a class never added returns null.
		return (T) sections.get(cls);
	}
	
	public void save() {
		final Gson gson = new Gson();
		Connection conn = DBConn.getConnection();
		try {
			for (final Map.Entry<Class<?>, Object> entry : sections.entrySet()) {
				// Update the section's row if it exists, insert it otherwise
				new Transaction(conn) {		
					@Override
					protected void transaction() throws Exception {
						boolean exists = DB.select("CONFIG_PK").from("CONFIG")
								.where("CONFIG_PK={}", entry.getKey().getSimpleName())
								.fetchSingle(conn)!=null;
						SQLInsertOrUpdate<?> sql = exists ? DB.update("CONFIG") : DB.insert("CONFIG");
						sql.set("CONFIG_PK", entry.getKey().getSimpleName());
						sql.set("CONFIG", gson.toJson(entry.getValue()));
						// The where clause only applies to updates; inserts carry the key in
						// CONFIG_PK.
						if (exists) ((SQLUpdate)sql).where("CONFIG_PK={}", entry.getKey().getSimpleName());
						sql.execute(conn);
					}
				}.perform();
			}
		} finally {
			DBConn.close(conn);
		}
	}
	
	public void load() {
		Connection conn = DBConn.getConnection();
		try {
			for (Map.Entry<Class<?>, Object> entry : sections.entrySet()) {
				JdbcClob clob = (JdbcClob) DB.select("CONFIG")
						.from("CONFIG")
						.where("CONFIG_PK={}", entry.getKey().getSimpleName())
						.fetchSingle(conn);
				// Sections without a stored row keep their constructor defaults.
				if (clob!=null) {
					try {
						Gson gson = new Gson();
						entry.setValue(gson.fromJson(new InputStreamReader(clob.getAsciiStream(), "UTF-8"), entry.getKey()));
					} catch (Exception e) {
						// A row that fails to parse is logged and the default instance stays in
						// place.
						log.error("Unable to load config: "+entry.getKey().getSimpleName(), e);
					}
				}
			}
		} finally {
			DBConn.close(conn);
		}
		
	}

	public void load(Class<?> cls, InputStream is) throws IOException {
		Gson gson = new Gson();
		// Replaces the section, or adds one for a class the constructor did not register, which
		// later save calls then also write.
		sections.put(cls, gson.fromJson(new InputStreamReader(is, "UTF-8"), cls));
	}

	public void save(Class<?> cls, OutputStream os) throws IOException {
		Object obj = sections.get(cls);
		// Nothing is written for a class with no section; otherwise closing the writer also closes
		// os.
		if (obj!=null) {
			Gson gson = new Gson();
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			try {
				out.write(gson.toJson(obj));
			} finally {
				out.close();
			}
		}
	}

}
