/*
 * Small stand-in for the dcm4che3 class of this name, written for this project (dcm4che3 is served
 * by no registry here): holds the application entities and connections of one DICOM node, the
 * executors its associations run on and the handler of incoming DIMSE requests.
 */
package org.dcm4che3.net;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

public class Device {

    private final String name;
    private final List<Connection> conns = new ArrayList<Connection>();
    private final List<ApplicationEntity> aes = new ArrayList<ApplicationEntity>();
    private ConnectionMonitor connectionMonitor;
    private DimseRQHandler dimseRQHandler;
    private String manufacturer;
    private String manufacturerModelName;
    private Executor executor;
    private ScheduledExecutorService scheduledExecutor;

    public Device(String name) {
        this.name = name;
    }

    public ConnectionMonitor getConnectionMonitor() {
        return connectionMonitor;
    }

    public void setConnectionMonitor(ConnectionMonitor connectionMonitor) {
        this.connectionMonitor = connectionMonitor;
    }

    public DimseRQHandler getDimseRQHandler() {
        return dimseRQHandler;
    }

    public void setDimseRQHandler(DimseRQHandler dimseRQHandler) {
        this.dimseRQHandler = dimseRQHandler;
    }

    public void addConnection(Connection conn) {
        conn.setDevice(this);
        conns.add(conn);
    }

    public void addApplicationEntity(ApplicationEntity ae) {
        ae.setDevice(this);
        aes.add(ae);
    }

    /** The AE with that title (looked up by its current title), or null. */
    public ApplicationEntity getApplicationEntity(String aet) {
        for (ApplicationEntity ae : aes)
            if (ae.getAETitle().equals(aet))
                return ae;
        return null;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setManufacturerModelName(String manufacturerModelName) {
        this.manufacturerModelName = manufacturerModelName;
    }

    public Executor getExecutor() {
        return executor;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public ScheduledExecutorService getScheduledExecutor() {
        return scheduledExecutor;
    }

    public void setScheduledExecutor(ScheduledExecutorService scheduledExecutor) {
        this.scheduledExecutor = scheduledExecutor;
    }

    /**
     * Without an executor this starts a new thread named after the device; dcm4che3 throws
     * IllegalStateException instead.
     */
    void execute(Runnable r) {
        if (executor != null)
            executor.execute(r);
        else
            new Thread(r, name).start();
    }

    public void bindConnections() throws IOException, GeneralSecurityException {
        for (Connection conn : conns)
            conn.bind();
    }

    public void unbindConnections() {
        for (Connection conn : conns)
            conn.unbind();
    }
}
