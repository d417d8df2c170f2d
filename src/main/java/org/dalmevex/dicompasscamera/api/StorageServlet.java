/*
 * Reports total and used bytes for the app storage directory and, when flash storage is enabled in
 * the remote config, for the flash path as well. getFileStats reads a StatFs for a path and
 * returns a two-element array of total then used bytes, which the servlet copies into the JSON
 * reply. This endpoint requires no authentication.
 */
package org.dalmevex.dicompasscamera.api;

import android.os.Build;
import android.os.StatFs;

import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.InputStream;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.config.RemoteConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageServlet extends Servlet {

    private static final Logger log = LoggerFactory.getLogger(StorageServlet.class);

  public static long[] getFileStats(File path) {
    final StatFs stat = new StatFs(path.getAbsolutePath());
    final long[] res;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      // Used counts all bytes that are not available, including blocks reserved for the system.
      res = new long[] {stat.getTotalBytes(), stat.getTotalBytes() - stat.getAvailableBytes()};
    } else {
      // Older platform versions have no byte getters, so block counts are multiplied by block
      // size. Casting to long first prevents int overflow: 1000000 blocks of 4096 bytes is
      // 4096000000, which is beyond the int range.
      res = new long[] {((long)stat.getBlockCount()) * stat.getBlockSize(), 0};
      res[1] =  res[0] - ((long)stat.getAvailableBlocks()) * stat.getBlockSize();
    }

    return res;
  }

  @Override
  public NanoHTTPD.Response serve(DicompassCamera app, Gson gson, InputStream is, NanoHTTPD.IHTTPSession session) throws Exception {

    final StorageRs rs = new StorageRs();

    final long[] storage = getFileStats(DicompassCamera.STORAGE_DIR);
    rs.setTotal(storage[0]);
    rs.setUsed(storage[1]);

    final RemoteConfig rcfg = app.getConfig().get(RemoteConfig.class);
    // Boolean.TRUE.equals treats a null getStoreFlash as false, which leaves the external fields
    // null.
    if (Boolean.TRUE.equals(rcfg.getStoreFlash())) {
      final long[] external = getFileStats(new File(rcfg.getFlashPath()));
      rs.setExternalTotal(external[0]);
      rs.setExternalUsed(external[1]);
    }

    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/json;charset=utf-8", gson.toJson(rs));
  }

  @Override
  public boolean requiresAuth(DicompassCamera app) {
    return false;
  }
}
