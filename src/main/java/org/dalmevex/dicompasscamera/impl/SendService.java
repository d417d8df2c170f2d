/*
 * Drains the local queue of unsent captured images and videos to a flash folder and/or a DICOM
 * archive, then prunes what was delivered. onHandleIntent opens a database connection and hands it
 * to sendData, which finds one row per study that still has unsent images. sendStudy walks each
 * series of that study and its unsent images, sets per-target flags as each target succeeds, and
 * stamps SENT once every enabled target is satisfied. deleteSeries then removes delivered files
 * and rows. Progress, patient name, send errors and HL7 errors go out as broadcasts, and an HL7
 * procedure-close message follows each study that has extra attributes when HL7 is enabled.
 */
package org.dalmevex.dicompasscamera.impl;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.net.DataWriter;
import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.config.Config;
import org.dalmevex.dicompasscamera.config.MetaDataConfig;
import org.dalmevex.dicompasscamera.config.RemoteConfig;
import org.dalmevex.dicompasscamera.data.Patient;
import org.dalmevex.dicompasscamera.data.Study;
import org.dalmevex.dicompasscamera.db.DBConn;
import org.dalmevex.dicompasscamera.dicom.DicomUtils;
import org.dalmevex.dicompasscamera.dicom.PN;
import org.dalmevex.dicompasscamera.hl7.HL7Client;
import org.dalmevex.dicompasscamera.net.AEAddress;
import org.dalmevex.dicompasscamera.net.AbstractSend;
import org.dalmevex.dicompasscamera.net.SendAttributes;
import org.dalmevex.dicompasscamera.net.SendFiles;
import org.dalmevex.dicompasscamera.net.TrafficMonitorDataWriterAdapter;
import org.dalmevex.dicompasscamera.util.AsciifyUtils;
import org.dalmevex.lib.db.DB;
import org.dalmevex.lib.db.RS;
import org.dalmevex.lib.db.SQL;
import org.dalmevex.lib.utils.IOUtils;
import org.dalmevex.lib.utils.StringUtils;
import org.dalmevex.license.License;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * As an IntentService, each queued intent is handled one at a time on a worker thread, so two send
 * passes never run against the database at once.
 */
public class SendService extends IntentService {

	private final static Logger log = LoggerFactory
			.getLogger(SendService.class);

	/**
	 * Intent extra keys: HL7_ERROR carries the HL7 client's error text, SENDING the boolean queue
	 * state and PATIENT the name of the patient being sent.
	 */
	public final static String HL7_ERROR = "HL7_ERROR";
	public final static String SENDING = "SENDING";
	public final static String PATIENT = "PATIENT";

	public SendService() {
		super("SendService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		log.info("Send HandleIntent");
		// The connection is closed even when sendData throws, and any exception, including one
		// from opening the connection, is logged and broadcast as SENDING_ERROR.
		try {
			Connection conn = DBConn.getConnection();
			try {
				sendData(conn);
			} finally {
				DBConn.close(conn);
			}
		} catch (Exception e) {
			log.error("SendService failed", e);
			sendingError(this);
		} finally {
			// Runs in every outcome, so each intent delivered through WakefulTaskReceiver is
			// completed exactly once.
			WakefulTaskReceiver.completeWakefulIntent(intent);
		}

	}

	/**
	 * Broadcasts SENDING=true before the query and SENDING=false in the finally block. The join
	 * limited to images with SENT NULL, grouped by study, yields one row per study with the count
	 * and total byte size of its pending images. sendStudy runs further queries and updates on the
	 * same connection while this result set is still being read.
	 */
	private void sendData(final Connection conn) {
		sendStatusChanged(this, true);
		try {
			DB.select("P.NAME AS PAT_NAME,P.PID AS PAT_ID")
					.select("P.ATTRIBUTES AS PAT_ATTRIBUTES")
					.select("ST.UID AS STU_UID,ST.STUDY_PK")
					.select("ST.ATTRIBUTES AS STU_ATTRIBUTES,ST.EXTRA AS STU_EXTRA")
					.select("COUNT(I.IMAGE_PK) AS IMG_COUNT")
					.select("SUM(I.FILESIZE) AS IMG_SIZE")
					.from("PATIENTS AS P,STUDIES AS ST,SERIES AS SE,IMAGES AS I")
					.where("ST.PATIENT_PK=P.PATIENT_PK AND SE.STUDY_PK=ST.STUDY_PK AND I.SERIES_PK=SE.SERIES_PK AND I.SENT IS NULL")
					.groupBy("P.NAME,P.PID,P.ATTRIBUTES,ST.UID,ST.ATTRIBUTES,ST.EXTRA,ST.STUDY_PK")
					.fetch(conn, new RS() {

						@Override
						public void row(ResultSet rs) throws SQLException {
							log.info("Send patient " + rs.getString("PAT_NAME")
									+ " (" + rs.getString("PAT_ID")
									+ "), study: " + rs.getString("STU_UID")
									+ ", images: " + rs.getInt("IMG_COUNT")
									+ " " + StringUtils.bytes(rs.getLong("IMG_SIZE")));
							sendingPatientNotify(SendService.this, rs.getString("PAT_NAME"));
							Attributes patient = DicomUtils.getAttributes(rs
									.getBinaryStream("PAT_ATTRIBUTES"));
							Attributes study = DicomUtils.getAttributes(rs
									.getBinaryStream("STU_ATTRIBUTES"));
							// STU_EXTRA may be NULL; studyExtra then stays null, and sendStudy
							// skips the HL7 message for that study.
							InputStream isStudyExtra = rs.getBinaryStream("STU_EXTRA");
							Attributes studyExtra = null;
							if(isStudyExtra!=null) {
								studyExtra = DicomUtils.getAttributes(isStudyExtra);
							}
							// Throwable is caught per study, so one failing study is logged and
							// the loop moves on to the next study row.
							try {
								sendStudy(conn, rs.getInt("STUDY_PK"), patient,
										study, studyExtra);
							} catch (Throwable e) {
								log.error("Error while storing study "
										+ rs.getInt("STUDY_PK"), e);
							}
						}
					});
		} finally {
			sendStatusChanged(this, false);
		}
	}

	/**
	 * Only the lower-cased path suffix decides, so "a.JPG" counts as an image, while every other
	 * file, even a ".png", takes the video path.
	 */
	private boolean isImageFile(File file) {
		return file.getAbsolutePath().toLowerCase().endsWith(".jpg");
	}

	private void asciify(Attributes attrs, int tag) {
		// An absent tag has no VR to write it with, and nothing to convert.
		if (attrs.getString(tag) != null) {
			attrs.setString(tag, attrs.getVR(tag),
					AsciifyUtils.asciify(attrs.getString(tag)));
		}
	}

	/**
	 * With AddRCSlash TRUE, a patient ID of exactly 9 or 10 digits gets a slash after its sixth
	 * digit, e.g. "1234567890" becomes "123456/7890" and "123456789" becomes "123456/789"; any
	 * other ID is left as it is. The result is written back as LO.
	 */
	private void metaPatientPreprocessing(MetaDataConfig cfg,
			Attributes patientAttr) {
		if (Boolean.TRUE.equals(cfg.getAddRCSlash())) {
			String pid = patientAttr.getString(Tag.PatientID);
			if (pid.matches("^[0-9]{9,10}$")) {
				pid = pid.substring(0, 6) + "/" + pid.substring(6);
				patientAttr.setString(Tag.PatientID, VR.LO, pid);
			}
		}
		if (Boolean.TRUE.equals(cfg.getAsciify())) {
			asciify(patientAttr, Tag.PatientName);
		}
	}

	private void metaStudyPreprocessing(MetaDataConfig cfg, Attributes studyAttr) {
		if (Boolean.TRUE.equals(cfg.getAsciify())) {
			asciify(studyAttr, Tag.StudyDescription);
		}
	}

	private void metaSeriesPreprocessing(MetaDataConfig cfg,
			Attributes seriesAttr) {
		if (Boolean.TRUE.equals(cfg.getAsciify())) {
			asciify(seriesAttr, Tag.SeriesDescription);
		}
	}

	/**
	 * The preprocessing steps change the patientAttr and studyAttr objects in place before any
	 * series is read, so every instance created below carries the converted values. patientName is
	 * used only in the log line and stays "" if the name cannot be parsed.
	 */
	private void sendStudy(final Connection conn, int studyPk,
			final Attributes patientAttr, final Attributes studyAttr, Attributes studyExtraAttributes) {
		final Config config = ((DicompassCamera) getApplication()).getConfig();
		final License license = ((DicompassCamera) getApplication())
				.getLicense();
		final RemoteConfig rcfg = config.get(RemoteConfig.class);
		final MetaDataConfig mdCfg = config.get(MetaDataConfig.class);

		metaPatientPreprocessing(mdCfg, patientAttr);
		metaStudyPreprocessing(mdCfg, studyAttr);

		String patientName = "";
		try {
			patientName = PN.parse(patientAttr.getString(Tag.PatientName))
					.toString();
		} catch (Throwable e) {
		}

		log.info("Sending study " + patientName + " (" + studyPk + ")...");

		try {
			DB.select("SERIES_PK,ATTRIBUTES").from("SERIES")
					.where("STUDY_PK={}", studyPk).fetch(conn, new RS() {

				@Override
				public void row(ResultSet rs) throws SQLException {
					final Attributes seriesAttr = DicomUtils
							.getAttributes(rs
									.getBinaryStream("ATTRIBUTES"));
					metaSeriesPreprocessing(mdCfg, seriesAttr);
					final int seriesPk = rs
							.getInt("SERIES_PK");
					// A one-element array lets the anonymous row handler increment the counter;
					// numbering restarts at 1 for each series.
					final int instanceNum[] = new int[1];
					instanceNum[0] = 1;

					log.debug("Sending series " + seriesPk);

					// A single FlashWriter is shared by every image of this series.
					final FlashWriter flashWriter = new FlashWriter(new File(rcfg
							.getFlashPath()), patientAttr, studyAttr, seriesAttr);

					DB.select("*")
							.from("IMAGES")
							.where("SERIES_PK={} AND SENT IS NULL", seriesPk)
							.orderBy("CREATED ASC")
							.fetch(conn, new RS() {

								@Override
								public void row(ResultSet rs)
										throws SQLException {
									// The per-target flags let a later pass skip a target that
									// already succeeded for this image.
									boolean sentFlash = rs.getInt("SENT_FLASH") != 0 ? true
											: false;
									boolean sentPACS = rs.getInt("SENT_PACS") != 0 ? true
											: false;

									final int imagePk = rs
											.getInt("IMAGE_PK");

									// SEND_TRIES is incremented before any attempt, so attempts
									// that fail or throw are counted too.
									DB.update("IMAGES").set("SEND_TRIES=SEND_TRIES+1").where("IMAGE_PK={}", imagePk).execute(conn);

									final File file = new File(rs.getString("FILEPATH"));
									final Date created = rs
											.getDate("CREATED");
									final String uid = rs.getString("UID");
									final int effect = rs.getInt("EFFECT");
									// The creator type follows isImageFile; only the image creator
									// receives the EFFECT value and this service.
									final DicomCreator creator = isImageFile(file) ? new DicomImageCreator(
											(DicompassCamera) getApplication(),
											file, instanceNum[0], created, uid,
											seriesAttr, studyAttr, patientAttr,
											effect,
											SendService.this)
											: new DicomVideoCreator(
													(DicompassCamera) getApplication(),
													file, instanceNum[0], created,
													uid, seriesAttr, studyAttr, patientAttr);

									// A flash failure is logged and broadcast but does not stop
									// the archive step for the same image.
									if (Boolean.TRUE.equals(rcfg
											.getStoreFlash()) && !sentFlash) {
										log.debug("Storing to flash "
												+ file.getName());
										try {
											flashWriter.write(
													file, isImageFile(file) ? FlashWriter.TYPE_IMAGE : FlashWriter.TYPE_VIDEO);
											DB.update("IMAGES").set("SENT_FLASH=1").where("IMAGE_PK={}", imagePk).execute(conn);
											sentFlash = true;
										} catch (Throwable e) {
											log.error(
													"Unable to store data on flash (size: " + file.length() + " " + file.getAbsolutePath() + ")",
													e);
											sendingError(SendService.this);
										}
									}

									if (Boolean.TRUE.equals(rcfg
											.getStoreArchive()) && !sentPACS) {

										log.debug("Storing to PACS "
												+ file.getName());
										
										// A license whose "nodicom" value is 1 blocks archive
										// sending; with no license at all, sending goes ahead.
										if(license!=null && Integer.valueOf(1).equals(license.getInteger("nodicom"))) {
											log.error("Trying to send data to PACS with no license to DICOM store. License ID: " + 
												(license==null?"no license":license.getString("id")));
										} else {
											try {
												// The inner finally deletes the creator's temporary
												// files whether dicomSend returns or throws.
												try {
													// Videos are skipped when DontSendVideosToArchive is
													// TRUE, and sentPACS then stays false.
													if (isImageFile(file)
															|| !Boolean.TRUE.equals(rcfg
																	.getDontSendVideosToArchive())) {
														if (dicomSend(
																createDicomAttributeSend(
																		creator.createAttributes(),
																		creator.getTsuid()),
																uid, imagePk,
																config,
																conn)) {
															DB.update(
																	"IMAGES")
																	.set("SENT_PACS=1")
																	.where("IMAGE_PK={}",
																			imagePk)
																	.execute(conn);
															sentPACS = true;
														}
													}
												} finally {
													creator.deleteTempFiles();
												}
											} catch (Throwable e) {
												log.error(
														"Unable to write and send temporary DICOM file for dicomSend",
														e);
												sendingError(SendService.this);
											}
										}
									}

									// The archive counts as pending only when enabled, not yet
									// done, not blocked by the license and the file kind is
									// eligible; flash counts as pending when enabled and not done.
									// Example: archive on, flash off, a video with
									// DontSendVideosToArchive TRUE gives sent=true, so the row is
									// stamped SENT without reaching the archive. An image whose
									// archive send failed keeps SENT NULL and is retried on the
									// next pass.
									boolean sent = true;
									if (Boolean.TRUE.equals(rcfg
											.getStoreArchive())) {
										if (!sentPACS && 
											(license==null || 
											 !Integer.valueOf(1).equals(license.getInteger("nodicom"))) && 
											(isImageFile(file) || 
											!Boolean.TRUE.equals(rcfg
													.getDontSendVideosToArchive()))) {
											sent = false;
										}
									}
									if (Boolean.TRUE.equals(rcfg.getStoreFlash())
											&& !sentFlash) {
										sent = false;
									}

									if (sent) {
										DB.update("IMAGES")
												.set("SENT", SQL.NOW)
												.where("IMAGE_PK={}", imagePk)
												.execute(conn);
									}
									// Increments for every processed row, so a failed image still
									// consumes an instance number.
									instanceNum[0]++;
								}
							});

					// Runs after all image rows of the series are processed, so it sees the SENT
					// stamps set above.
					deleteSeries(conn, seriesPk);

				}
			});

			// Runs after all series, once per study.
			if (rcfg.getUseHL7() && studyExtraAttributes != null) {
				/* HL7 messages only for studies with extra attributes */
				
				Patient patient = new Patient();
				Study study = new Study();
				patient.loadFromDicomObject(patientAttr);
				study.loadFromDicomObject(studyAttr);
				study.setExtra(studyExtraAttributes);
				
				try {
					hl7ProcedureClose(rcfg, patient, study);
				} catch (Throwable e) {
					log.error("Unable to close procedure with HL7 message", e);
				}
				
			}

		} finally {
			log.info("Sending study " + studyPk + " completed");
		}
	}

	/**
	 * OrderDateTime comes from the scheduled procedure step start in the study's extra attributes.
	 * When the study has no accession number, the scheduled procedure step ID is used as the
	 * placer order number. A failed send is logged and broadcast as HL7_ERROR with the client's
	 * error text.
	 */
	private void hl7ProcedureClose(RemoteConfig rcfg, Patient patient, Study study) {
		HL7Client client = new HL7Client(rcfg);
		client.setPatient(patient);
		client.set("OrderDateTime", study.getExtra().getDate(Tag.ScheduledProcedureStepStartDateAndTime));

		String placerOrderNumber  = study.getAccessionNumber();
		if(placerOrderNumber==null) {
			log.warn("Accession number of study " + study + " is null");
			placerOrderNumber = study.getExtra().getString(Tag.ScheduledProcedureStepID);
		}
		client.set("PlacerOrderNumber", placerOrderNumber);
		if(!client.send(rcfg.getHl7ProcedureClose())) {
			log.error("HL7 error: " + client.getError());
			hl7Error(SendService.this, client.getError());
		}
	}

	/**
	 * Deletes the file and row of every image in the series whose SENT is set. Only when
	 * DontStorePatientData is TRUE (null counts as false) and no image rows remain does it delete
	 * the series, then its study if that has no series left, then its patient if that has no
	 * studies left. The study and patient keys are read before their child rows are deleted, since
	 * those rows are the only place they are found.
	 */
	private void deleteSeries(final Connection conn, Integer seriesPk) {
		MetaDataConfig metaCfg = ((DicompassCamera) getApplication())
				.getConfig().get(MetaDataConfig.class);
		boolean dontStorePatientData = metaCfg.getDontStorePatientData() != null
				&& metaCfg.getDontStorePatientData().booleanValue() ? true
				: false;

		DB.select("IMAGE_PK,FILEPATH").from("IMAGES")
				.where("SERIES_PK={} AND SENT IS NOT NULL", seriesPk)
				.fetch(conn, new RS() {

					@Override
					public void row(ResultSet rs) throws SQLException {
						File file = new File(rs.getString("FILEPATH"));
						// A file already missing from disk is skipped, but its row is still
						// deleted.
						if (file.exists()) {
							IOUtils.delete(file);
						}
						DB.delete("IMAGES")
								.where("IMAGE_PK={}", rs.getInt("IMAGE_PK"))
								.execute(conn);
					}
				});

		if (dontStorePatientData
				&& DB.select("COUNT(*)").from("IMAGES")
						.where("SERIES_PK={}", seriesPk).fetchSingleInt(conn) == 0) {

			Integer studyPk = DB.select("STUDY_PK").from("SERIES")
					.where("SERIES_PK={}", seriesPk).fetchSingleInteger(conn);
			DB.delete("SERIES").where("SERIES_PK={}", seriesPk).execute(conn);

			if (studyPk != null
					&& DB.select("COUNT(*)").from("SERIES")
							.where("STUDY_PK={}", studyPk).fetchSingleInt(conn) == 0) {
				Integer patientPk = DB.select("PATIENT_PK").from("STUDIES")
						.where("STUDY_PK={}", studyPk).fetchSingleInteger(conn);
				DB.delete("STUDIES").where("STUDY_PK={}", studyPk).execute(conn);
				if (patientPk != null
						&& DB.select("COUNT(*)").from("STUDIES")
								.where("PATIENT_PK={}", patientPk)
								.fetchSingleInt(conn) == 0) {
					DB.delete("PATIENTS")
							.where("PATIENT_PK={}", patientPk)
							.execute(conn);
				}
			}

		}
	}

	/**
	 * Same API-level split as createDicomAttributeSend, but queues a file on disk instead of an
	 * in-memory dataset.
	 */
	@SuppressWarnings("unused")
	private AbstractSend createDicomFileSend(File file) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			SendFiles send = new SendFiles();
			send.addFile(file);
			return send;
		} else {
			SendFiles send = new SendFiles() {

				@Override
				protected DataWriter createDataWriter(Attributes attrs) {
					return new TrafficMonitorDataWriterAdapter(attrs);
				}
			};
			send.addFile(file);
			return send;
		}
	}

	/**
	 * Below API 18 (JELLY_BEAN_MR2) the sender's data writer is wrapped in
	 * TrafficMonitorDataWriterAdapter; from API 18 on, the default writer is used.
	 */
	private AbstractSend createDicomAttributeSend(Attributes attrs, String tsuid) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			SendAttributes send = new SendAttributes();
			send.addItem(attrs, tsuid);
			return send;
		} else {
			// Create custom DataWriter to monitor traffic
			SendAttributes send = new SendAttributes() {
				@Override
				protected DataWriter createDataWriter(Attributes attrs) {
					return new TrafficMonitorDataWriterAdapter(attrs);
				}
			};
			send.addItem(attrs, tsuid);
			return send;
		}
	}

	/**
	 * An archive address that AEAddress cannot parse makes the result false without connecting.
	 * The association is closed even if send throws. Success requires zero errors and exactly one
	 * success, matching the single item each sender holds; any thrown error is logged and also
	 * gives false.
	 */
	private boolean dicomSend(AbstractSend send, String fileId, int imagePk,
			Config config, Connection conn) {
		AEAddress ae;
		try {
			ae = AEAddress.parse(config.get(RemoteConfig.class)
					.getArchive());
		} catch (IllegalArgumentException e) {
			log.error("Unable to parse archive address: "
					+ config.get(RemoteConfig.class).getArchive());
			return false;
		}
		try {
			log.info("Connecting..");
			send.connect(ae);
			try {
				log.info("Sending...");
				send.send();
				log.info("Send");
			} finally {
				send.close();
			}
			if (send.getErrors() == 0 && send.getSuccess() == 1) {
				return true;
			} else {
				log.error("DICOM send error: " + send.getLastError());
				return false;
			}
		} catch (Throwable e) {
			log.error("Unable to dicomSend data to PACS", e);
		}
		return false;
	}

	/**
	 * Builds an implicit broadcast intent carrying only an action and the default category.
	 */
	private static Intent createIntent(String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private static void sendingError(Context context) {
		final Intent intent = createIntent("org.dalmevex.dicompasscamera.intent.action.SENDING_ERROR");
		context.sendBroadcast(intent);
	}

	private static void hl7Error(Context context, String message) {
		final Intent intent = createIntent("org.dalmevex.dicompasscamera.intent.action.HL7_ERROR");
		intent.putExtra(HL7_ERROR, message);
		context.sendBroadcast(intent);
	}

	private static void sendingPatientNotify(Context context, String patientName) {
		final Intent intent = createIntent("org.dalmevex.dicompasscamera.intent.action.SENDING_PATIENT");
		intent.putExtra(PATIENT, patientName);
		context.sendBroadcast(intent);
	}

	/**
	 * Public so other components can also announce whether the send queue is active.
	 */
	public static void sendStatusChanged(Context context, boolean sending) {
		Intent intent = createIntent("org.dalmevex.dicompasscamera.intent.action.DATA_QUEUE_CHANGED");
		intent.putExtra(SENDING, sending);
		context.sendBroadcast(intent);
	}

	/**
	 * Pairs a file with its IMAGES primary key.
	 */
	class DicomFile {
		Integer imagePk;
		File file;

		DicomFile(File file, Integer imagePk) {
			this.file = file;
			this.imagePk = imagePk;
		}
	}
}
