package org.dalmevex.dicompasscamera.net;

/**
 * Address of a remote DICOM application entity: AE title, host and port. The settings store it
 * as its toString() form AET@host:port, which parse() reads back.
 */
public class AEAddress {

	private final String aet;
	private final String host;
	private final int port;

	public AEAddress(String aet, String host, int port) {
		this.aet = aet;
		this.host = host;
		this.port = port;
	}

	/**
	 * Reads AET@host:port.
	 * @throws IllegalArgumentException if s is empty or not of that form
	 */
	public static AEAddress parse(String s) {
		// lastIndexOf lets the AE title itself contain '@', e.g. "A@B@host:104" gives AET "A@B",
		// host "host", port 104.
		int at = s == null ? -1 : s.lastIndexOf('@');
		int colon = s == null ? -1 : s.lastIndexOf(':');
		// Requires a non-empty AET and host. A bad port fails in parseInt with
		// NumberFormatException, which is an IllegalArgumentException.
		if (at < 1 || colon <= at + 1)
			throw new IllegalArgumentException("Not an AE address (AET@host:port): " + s);
		return new AEAddress(s.substring(0, at), s.substring(at + 1, colon), Integer.parseInt(s.substring(colon + 1)));
	}

	public String getAet() {
		return aet;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return aet + "@" + host + ":" + port;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AEAddress))
			return false;
		AEAddress a = (AEAddress) o;
		return aet.equals(a.aet) && host.equals(a.host) && port == a.port;
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}
}
