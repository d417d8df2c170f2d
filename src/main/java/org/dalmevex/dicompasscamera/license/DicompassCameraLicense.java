package org.dalmevex.dicompasscamera.license;

/**
 * The public key that verifies this app's licences (gzipped X.509, see org.dalmevex.license.License).
 * The key is not part of this source and none is made for it: it stays empty, so no licence
 * verifies and the app runs unlicensed.
 */
public class DicompassCameraLicense {

    public static final byte[] PUBLIC_KEY = new byte[0];
}
