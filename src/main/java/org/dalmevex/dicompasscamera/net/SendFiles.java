/*
 * Sends DICOM files to a remote application entity with C-STORE and reports byte-based progress.
 * Files and directories queued with addFile are expanded in initAssociateReq, which also reads
 * each file's header to record its transfer syntax and its SOP class and instance UIDs, and
 * proposes matching presentation contexts. initAssociateReq must therefore run before send, which
 * walks the recorded entries. Each C-STORE response updates the shared success, error and byte
 * counters and fires a status event with the percentage of scanned bytes stored so far.
 */
package org.dalmevex.dicompasscamera.net;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.io.BulkDataDescriptor;
import org.dcm4che3.io.DicomEncodingOptions;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.DataWriter;
import org.dcm4che3.net.DataWriterAdapter;
import org.dcm4che3.net.DimseRSPHandler;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dcm4che3.util.SafeClose;
import org.dcm4che3.util.TagUtils;
import org.dalmevex.lib.utils.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendFiles extends AbstractSend {

	private static final Logger log = LoggerFactory
			.getLogger(SendFiles.class);

	/**
	 * Holds the caller's files and directories until initAssociateReq replaces it with the
	 * flattened list of regular files.
	 */
	private List<File> files = new Vector<File>();

	/**
	 * Only files whose header could be parsed end up here, in scan order; send iterates this list.
	 */
	private final List<FileInfo> fileInfos = new Vector<FileInfo>();

    /**
     * Sum of the lengths of all scanned regular files, including any whose header later fails to
     * parse; this is the progress denominator.
     */
    private long totalSize = 0;

    /**
     * Bytes of files acknowledged with a success or warning status.
     */
    private long successSize = 0;

	public SendFiles() {
		super();
	}

    private void send(String cuid, String iuid, String ts, File file) throws IOException, InterruptedException {
        DicomInputStream in = new DicomInputStream(file);
        try {
            in.setIncludeBulkData(DicomInputStream.IncludeBulkData.URI);
            // With URI bulk data and the pixel-data descriptor, pixel data is kept as a reference
            // into the file instead of being read into memory.
            in.setBulkDataDescriptor(BulkDataDescriptor.PIXELDATA);

            Attributes data = in.readDataset(-1, -1);
            log.info("CStore " + StringUtils.bytes(data.calcLength(DicomEncodingOptions.DEFAULT, true)));
            // The dataset is sent in the transfer syntax recorded from the file; the response is
            // handled by rspHandler, not returned here.
            assoc.cstore(cuid, iuid, getPriority(), createDataWriter(data), ts, rspHandler(file));
            log.info("CStore ends");
        } finally {
            SafeClose.close(in);
        }
    }

    protected DataWriter createDataWriter(Attributes data) {
        return new DataWriterAdapter(data);
    }

    /**
     * The handler takes the next message ID and captures the file so its name and length are
     * available when the response is counted.
     */
    private DimseRSPHandler rspHandler(final File f) {
        return new DimseRSPHandler(assoc.nextMessageID()) {
			@Override
			public void onDimseRSP(Association as, Attributes cmd, Attributes data) {
				super.onDimseRSP(as, cmd, data);
				// Uses the on-disk length, the same value scan added to totalSize, so progress
				// reaches 100 when every file succeeds.
				onCStoreRSP(cmd, f.getName(), f.length());
			}
        };
    }

    private void onCStoreRSP(Attributes cmd, String name, long size) {
        int status = cmd.getInt(Tag.Status, -1);
        log.info("Response handler: " + status );
        // Warning statuses count as successes; any other status, including -1 when the Status
        // element is absent, counts as an error.
        switch (status) {
            case Status.Success:
                successSize += size;
                success++;
                break;
            case Status.CoercionOfDataElements:
            case Status.ElementsDiscarded:
            case Status.DataSetDoesNotMatchSOPClassWarning:
                successSize += size;
                success++;
                log.warn("File " + name + " sent to "
                        + getRemoteApplicationEntityTitle() + " with warning (status: "
                        + TagUtils.shortToHexString(status) + ")");
                break;
            default:
                errors++;
                log.error("Unable to send file " + name + " to "
                        + getRemoteApplicationEntityTitle() + " (status: "
                        + TagUtils.shortToHexString(status) + ")\n" + cmd);
                String errComment = cmd.getString(Tag.ErrorComment);
                // Only a non-empty comment replaces lastError, so an earlier message is kept when
                // a failure carries none.
                if (errComment != null && !errComment.isEmpty()) {
                    lastError = errComment;
                }
                break;
        }
        // Example: 3,000,000 of 4,000,000 bytes stored gives 75; the guard skips the event when
        // all scanned files were empty.
        if (totalSize > 0) {
            fireSendStatus((int)(successSize * 100 / totalSize), success, errors);
        }
    }

	@Override
	protected void initAssociateReq(AAssociateRQ req) {
		// The list is swapped so that scan appends to a fresh list while the original entries are
		// iterated.
		List<File> files = this.files;
		this.files = new Vector<File>();
		for (File file : files) {
			scan(file);
		}
		for (File f : this.files) {
			DicomInputStream in = null;
			try {
				FileInfo fi = new FileInfo();
				fi.file = f;
				in = new DicomInputStream(f);
				in.setIncludeBulkData(DicomInputStream.IncludeBulkData.NO);
				Attributes fmi = in.readFileMetaInformation();
				// Without file meta information, the syntax is inferred from the stream's detected
				// encoding: implicit VR, explicit big endian, or explicit little endian.
				fi.tsuid = fmi != null ? fmi
						.getString(Tag.TransferSyntaxUID, null)
						: !in.explicitVR() ? UID.ImplicitVRLittleEndian
								: in.bigEndian() ? UID.ExplicitVRBigEndian
										: UID.ExplicitVRLittleEndian;
				// Reading stops before pixel data, since only header attributes are needed here.
				Attributes ds = in.readDataset(-1, Tag.PixelData);
				fi.cuid = ds.getString(Tag.SOPClassUID);
				fi.iuid = ds.getString(Tag.SOPInstanceUID);
				// For a new class/syntax pair a context is added; the first time a SOP class
				// appears with a non-implicit syntax, Implicit VR Little Endian is also proposed.
				// IDs stay odd: with 2 contexts the next ID is 5.
				if (!req.containsPresentationContextFor(fi.cuid, fi.tsuid)) {
					if (!req.containsPresentationContextFor(fi.cuid)
							&& !fi.tsuid.equals(UID.ImplicitVRLittleEndian)) {
						req.addPresentationContext(new PresentationContext(
								req.getNumberOfPresentationContexts() * 2 + 1,
								fi.cuid, UID.ImplicitVRLittleEndian));
					}
					req.addPresentationContext(new PresentationContext(req
							.getNumberOfPresentationContexts() * 2 + 1,
							fi.cuid, fi.tsuid));
				}
				fileInfos.add(fi);
			} catch (Exception ex) {
				log.warn("Failed to scan file " + f + ": "
						+ ex.getMessage(), ex);
			} finally {
				SafeClose.close(in);
			}
		}
	}


    @Override
    public void send() {
        if (assoc == null)
            throw new IllegalStateException("Connection is not opened");

        for (FileInfo fi : fileInfos) {
            // Cancellation is checked only between files, so a file already being stored
            // completes.
            if (isCancelled()) {
                break;
            }
            try {
                send(fi.cuid, fi.iuid, fi.tsuid, fi.file);
            } catch (IOException e) {
                // An I/O failure counts one error, reports progress at once, and sending continues
                // with the next file.
                errors++;
                log.error("Error while sending file "
                        + fi.file + " to "
                        + getRemoteApplicationEntityTitle(), e);
                fireSendStatus((int)(successSize * 100 / totalSize), success, errors);
            } catch (InterruptedException e) {
                log.warn("Sending interrupted");
                // Restores the interrupt flag and stops sending the remaining files.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

	static class FileInfo {
		private String cuid;
		private String iuid;
		private String tsuid;
		private File file;
	}

	/**
	 * Recurses through directories without a depth limit; each regular file is appended and its
	 * length added to totalSize.
	 */
	private void scan(File file) {
		if (file.isDirectory()) {
			// listFiles() returns null for a directory it cannot read, which is then skipped.
			File[] subFiles = file.listFiles();
			if (subFiles == null) {
				log.warn("Failed to scan directory " + file);
				return;
			}
			for (File subFile : subFiles) {
				scan(subFile);
			}
		} else {
            totalSize  += file.length();
			files.add(file);
		}
	}

	/**
	 * A path added twice is scanned and sent once per addition.
	 */
	public void addFile(File file) {
		files.add(file);
	}

	/**
	 * Acts on whatever list is current: the caller's entries before initAssociateReq, the
	 * flattened files after it.
	 */
	public void removeFile(File file) {
		files.remove(file);
	}

	public File[] getFiles() {
		return files.toArray(new File[files.size()]);
	}
}
