/*
 * Runs one DICOM application entity on top of dcm4che and opens outgoing associations from it,
 * with a shared instance available through getInstance(). start() builds a Device with one
 * Connection on all interfaces, a C-ECHO service and thread pools, and binds the port only when
 * asked to listen. connect() opens associations from that AE, and close() unbinds it and shuts the
 * pools down. The closing and listening flags carry state between these calls: connect() refuses
 * once close() has run, and close() unbinds only if start() really bound. echo() combines the
 * shared instance with createRemoteAE() to test a remote AE, so start() must run first.
 */
package org.dalmevex.dicompasscamera.net;

import java.io.IOException;
import java.net.BindException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.ConnectionMonitor;
import org.dcm4che3.net.Device;
import org.dcm4che3.net.DimseRSP;
import org.dcm4che3.net.IncompatibleConnectionException;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.TransferCapability;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dcm4che3.net.service.BasicCEchoSCP;
import org.dcm4che3.net.service.DicomServiceRegistry;
import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.config.AEConfig;
import org.dalmevex.lib.concurrency.NamedThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class represents Dicompass application entity. Must be started by its
 * aet, port and connection settings. It can also manage outcoming connections.
 */
public class DicompassAE {
	private static final boolean STORAGE_COMMITMENT_ENABLED = false;
	private static final Logger logger = LoggerFactory.getLogger(DicompassAE.class);

	/**
	 * Shared instance; echo() connects through this object rather than through the one it is
	 * called on.
	 */
	private final static DicompassAE instance = new DicompassAE();

    private ApplicationEntity 		ae;
    private Device 					device;
	private String 					aet;
	private int 					port;
	private StgCmtResultHandler 	stgCmtResultHandler;
	private boolean					listening = false;		// True if connections were bound
	private boolean					closing = false;		// Disable new connections if this is true

    /**
     * Creates new connection to be applied to an application entity.
     * @param host host name or IP address, where service should be bound to.
     * @return {@link Connection} instance to be applied to an application entity
     */
	private Connection createConnection(String host, AEConfig aeConfig) {
	    // Reads the port from the field, not from a parameter, so start() must assign this.port
	    // before calling this method.
	    Connection conn = new Connection();
		conn.setHostname(host);
		conn.setPort(port);
		conn.setAcceptTimeout(aeConfig.getAcceptTimeout());
		conn.setConnectTimeout(aeConfig.getConnectTimeout());
		conn.setMaxOpsInvoked(aeConfig.getMaxOpsInvoked());
		conn.setMaxOpsPerformed(aeConfig.getMaxOpsPerformed());
		conn.setReleaseTimeout(aeConfig.getReleaseTimeout());
		conn.setRequestTimeout(aeConfig.getRequestTimeout());
		conn.setReceivePDULength(aeConfig.getReceivePDULength());
		conn.setSendPDULength(aeConfig.getSendPDULength());
		conn.setPackPDV(aeConfig.getPackPDV());
		return conn;
    }

    /**
     * Starts listening on defined port for incoming connections
     * @param aet application entity title
     * @param port listening port
     * @param aeConfig configuration
     * @param listen  if the AE should listen for incoming connections
     * @throws DicompassNetException Port cannot be bind or connection problem
     */
	public void start(String aet, int port, AEConfig aeConfig, boolean listen) {
		// Reset here so that after close() a new start() lets connect() work again.
		closing = false;
		ExecutorService executorService = Executors.newCachedThreadPool(new NamedThreadFactory(getClass().getSimpleName()));
		ScheduledExecutorService
			scheduledExecutorService = Executors.newScheduledThreadPool(10);
		this.aet = aet;
		this.port = port;
        // The AE starts with the title "*" and only gets the real aet after it is attached to the
        // device and its connection.
        ae = new ApplicationEntity("*");
        device = new Device("Dicompass Camera");
        // Applies the configured socket read timeout to each established association socket. A
        // value of zero or less leaves the socket default, and a failure is only logged, so the
        // connection still proceeds.
        device.setConnectionMonitor(new ConnectionMonitor() {
			@Override
			public void onConnectionEstablished(Connection connection, Connection remote, Socket socket) {
				logger.info("Connection estabilished: " + connection.getHostname() + "->" + remote.getHostname());
				if (aeConfig.getSoTimeout()>0) {
					try {
						socket.setSoTimeout(aeConfig.getSoTimeout());
					} catch (Exception e) {
						logger.error("Unable to set socket SO timeout", e);
					}
				}
			}
			@Override
			public void onConnectionFailed(Connection connection, Connection remote, Socket socket, Throwable throwable) {
				logger.info("Connection failed: " + connection.getHostname() + "->" + remote.getHostname(), throwable);
			}
			// Rejected and accepted events are deliberately ignored.
			@Override
			public void onConnectionRejectedBlacklisted(Connection connection, Socket socket) {}
			@Override
			public void onConnectionRejected(Connection connection, Socket socket, Throwable throwable) {}
			@Override
			public void onConnectionAccepted(Connection connection, Socket socket) {}
        });
		// Incoming requests go to a registry that answers only C-ECHO.
		device.setDimseRQHandler(createServiceRegistry());

		Connection conn = createConnection("0.0.0.0", aeConfig);
		device.addConnection(conn);
		device.addApplicationEntity(ae);
        ae.setAssociationAcceptor(true);
        ae.setAssociationInitiator(true);
		ae.setAETitle(aet);
		// Copies every supported charset except the first entry, e.g. a 3-entry array yields a
		// 2-entry array of entries 1 and 2.
		String[] charsets = new String[DicompassCamera.SUPPORTED_CHARSETS_DICOM.length-1];
		System.arraycopy(DicompassCamera.SUPPORTED_CHARSETS_DICOM, 1, charsets, 0, charsets.length);
		ae.setSupportedCharacterSets(charsets);
		ae.addConnection(conn);
		logger.info("Listening on " + conn.getHostname());
        device.setManufacturer("Dalmevex s.r.o.");
        device.setManufacturerModelName("Dicompass Camera " + DicompassCamera.VERSION);
		device.setExecutor(executorService);
        device.setScheduledExecutor(scheduledExecutorService);
        configureTransferCapabilities(aeConfig);

        // With listen false everything is configured but nothing is bound, so the AE can still
        // initiate associations but accepts none.
        if (listen) {
			try {
				device.bindConnections();
				listening = true;
			} catch (BindException e) {
		        throw new DicompassNetException("Unable to bind port " + port, e);
		    } catch (IOException e) {
				throw new DicompassNetException("Unable to bind connections");
		    } catch (GeneralSecurityException e) {
		        logger.error("Network security problem", e);
				throw new DicompassNetException("Network security problem");
		    }
		}
    }

	/**
	 * Closes DicompassAE. 
	 */
	public void close() {
	    logger.info("Closing DicompassAE");
	    // A null device makes a second close(), or a close() before start(), a no-op.
	    if (device!=null) {
		    // Set before unbinding so connect() calls start failing right away.
		    closing = true;
			// Unbinds only if start() actually bound, that is when it was called with listen true
			// and the bind succeeded.
			if (listening)
				device.unbindConnections();
		    if (device.getScheduledExecutor()!=null)
		    	device.getScheduledExecutor().shutdown();
		    if (device.getExecutor()!=null)
		    	((ExecutorService)device.getExecutor()).shutdown();
		    device = null;
	    }
	}

	/**
	 * Connects to remote AE.
	 * @param remoteAE remote application entity
	 * @param assocReq association request
	 * @return opened association
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws IncompatibleConnectionException
	 * @throws GeneralSecurityException
	 */
	public Association connect(
			ApplicationEntity remoteAE,
			org.dcm4che3.net.pdu.AAssociateRQ assocReq)
	throws IOException, InterruptedException, IncompatibleConnectionException,
	GeneralSecurityException {
		// Checked before the AE check: a closed AE gives IOException, while one that was never
		// started gives IllegalStateException.
		if (closing)
			throw new IOException("DicompassAE closing");
		if (ae==null)
			throw new IllegalStateException("AE was not started");
		return ae.connect(remoteAE, assocReq);
	}

	public static DicompassAE getInstance() {
	    return instance;
    }
	
    private void configureTransferCapabilities(AEConfig aeConfig) {
       	// The only capability: the Verification SOP class as SCP, accepting any transfer syntax
       	// ("*").
       	ae.addTransferCapability(new TransferCapability(null, "1.2.840.10008.1.1", TransferCapability.Role.SCP, "*")); // Verification SCP
    }

    private DicomServiceRegistry createServiceRegistry() {
        DicomServiceRegistry serviceRegistry = new DicomServiceRegistry();
        serviceRegistry.addDicomService(new BasicCEchoSCP());
        return serviceRegistry;
    }

    public StgCmtResultHandler getStgCmtResultHandler() {
    	return stgCmtResultHandler;
    }
    
    /**
     * Builds an in-memory description of a peer from host, port and AE title, attached to its own
     * new Device. Nothing is opened here.
     */
    public static ApplicationEntity createRemoteAE(AEAddress aeAddr)
    {
        Connection remoteConn = new Connection();
        remoteConn.setHostname(aeAddr.getHost());
        remoteConn.setPort(aeAddr.getPort());
        ApplicationEntity remoteAE = new ApplicationEntity(aeAddr.getAet());
        remoteAE.setAssociationAcceptor(true);
        remoteAE.addConnection(remoteConn);
        remoteAE.setAETitle(aeAddr.getAet());

        Device remoteDevice = new Device(aeAddr.getAet());
        remoteDevice.addConnection(remoteConn);
        remoteDevice.addApplicationEntity(remoteAE);
		return remoteAE;
    }
    
	public String getAet() {
	    return aet;
    }
	
	public int getPort() {
	    return port;
    }
     
    /**
     * Tries to echo remote aet.
     * @param ae address of remote AE
     * @return true if remote DICOM is available.
     */
    public boolean echo(AEAddress ae) {
		// Proposes a single presentation context, ID 1, for Verification in Implicit VR Little
		// Endian.
		AAssociateRQ req = new AAssociateRQ();
		req.addPresentationContext(
        		new PresentationContext(
        			1, 
        			"1.2.840.10008.1.1",		// Verification
        			UID.ImplicitVRLittleEndian));
		try {
			Association assoc = DicompassAE.getInstance().connect(DicompassAE.createRemoteAE(ae), req);
			try {
				DimseRSP rsp = assoc.cecho();
				// True only if a response arrives and its status is Success. A missing Status
				// reads as -1 and gives false.
				return rsp.next() && rsp.getCommand().getInt(Tag.Status, -1) == Status.Success;
			} finally {
				// The association is released whether or not the echo throws.
				assoc.release();
			}
		} catch (Exception e) {
			// Any failure, including connect() before start(), is logged and turned into false.
			logger.warn("Echo to " + ae + " failed!", e);
		}
		return false;
    }
    
 
}
