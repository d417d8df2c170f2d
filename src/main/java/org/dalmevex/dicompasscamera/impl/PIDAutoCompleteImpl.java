/*
 * static patient-ID prefix searches against three sources: the local PATIENTS table, a PACS at
 * patient level and an HTTP JSON API. Each appends Patient objects to a list the caller owns and
 * caps how many it adds. Only the PACS search skips patients already in the list. The PACS and API
 * searches log and swallow failures, keeping whatever was already added, while a database error is
 * not caught here.
 */
package org.dalmevex.dicompasscamera.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dalmevex.dicompasscamera.data.Patient;
import org.dalmevex.dicompasscamera.db.DBConn;
import org.dalmevex.dicompasscamera.dicom.DicomUtils;
import org.dalmevex.dicompasscamera.dicom.PN;
import org.dalmevex.dicompasscamera.net.AEAddress;
import org.dalmevex.dicompasscamera.net.Query;
import org.dalmevex.dicompasscamera.net.QueryRetrieve;
import org.dalmevex.lib.db.DB;
import org.dalmevex.lib.db.RS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PIDAutoCompleteImpl
{
  private static final Logger log = LoggerFactory.getLogger(PIDAutoCompleteImpl.class);

  public static void searchDB(final List<Patient> patients, String pid, int maxResults)
  {
    Connection conn = DBConn.getConnection();
    try
    {
      // prefix match through LIKE, e.g. pid "12" finds "12" and "1234"; at most maxResults rows
      // are read, each holding the patient's DICOM attributes as a binary column.
      DB.select("ATTRIBUTES")
      .from("PATIENTS")
      .where("PID LIKE {}", pid+"%")
      .limit(maxResults)
      .fetch(conn, new RS()
      {
        @Override
        public void row(ResultSet rs) throws SQLException
        {

          InputStream is = rs.getBinaryStream("ATTRIBUTES");
          // rows without stored attributes are skipped, so fewer than maxResults patients may be
          // added.
          if (is != null)
          {
            Attributes attr = DicomUtils.getAttributes(is);
            Patient patient = new Patient();
            patient.loadFromDicomObject(attr);
            patients.add(patient);
          }
        }

      });
    }
    finally
    {
      // the connection is closed even when the query or a row callback throws.
      DBConn.close(conn);
    }
  }

  public static void searchPACS(final List<Patient> patients, String pid, AEAddress aeAddress, final int limit)
  {
    // a one-element array lets the anonymous Query decrement the count.
    final int[] remaining = { limit };
    
    Query query = new Query()
    {
      @Override
      public void onResult(Attributes data)
      {
        if (remaining[0] > 0)
        {
          Patient patient = new Patient();
          patient.loadFromDicomObject(data);
          if (!patients.contains(patient))
          {
            patients.add(patient);
          }
        }
        // with limit 2 the first two results are added (counter 1, then 0); the third drops the
        // counter to -1, is not added and cancels the query, and a duplicate still uses up one
        // count.
        remaining[0]--;
        if (remaining[0] < 0)
          cancel();
      }
    };
    query.setQueryLevel(QueryRetrieve.Level.PATIENT);
    
    Attributes keys = new Attributes();
    // the trailing * makes the PatientID key a prefix match in the DICOM query.
    keys.setString(Tag.PatientID, VR.LO, pid+"*");

    try
    {
      query.connect(aeAddress);
      try
      {
        // the limit is also handed to the query itself, alongside the counting in onResult.
        query.setCancelAfter(limit);
        query.performQuery(keys);
      }
      finally
      {
        query.close();
      }
    }
    catch (Exception e)
    {
      // failures to connect, query or close are only logged.
      log.warn("Unable to search list in PACS", e);
    }
  }
  
  /**
   * field names match the JSON keys one to one, as Gson maps fields by name; PatientBirthDate is
   * parsed with the yyyy-MM-dd format set in searchAPI.
   */
  class PatientJSON
  {
    public String IssuerOfPatientID;
    public Date PatientBirthDate;
    public String PatientID;
    public String PatientName;
    public String PatientSex;
  }

  public static void searchAPI(final List<Patient> patients, String pid, String apiAddress, int limit)
  {
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
    try
    {
      Reader reader = new InputStreamReader(new URL(
          (apiAddress.matches("(?i)https?://.*") ? "" : "http://") + apiAddress + "?field=pid&q=" + URLEncoder.encode(String.valueOf(pid), "UTF-8")).openStream(), "UTF-8");
      try
      {
        PatientJSON[] patientsApi = gson.fromJson(reader, PatientJSON[].class);
        // the response must be a JSON array; only its first limit entries are converted, in order.
        for (int i = 0; i < Math.min(limit, patientsApi.length); i++)
        {
          PatientJSON patj = patientsApi[i];
          Patient pat = new Patient();
          pat.setBirthDate(patj.PatientBirthDate);
          pat.setId(patj.PatientID);
          // the name string is parsed into a PN before it is set.
          pat.setName(PN.parse(patj.PatientName));
          pat.setSex(patj.PatientSex);
          pat.setIssuerOfPid(patj.IssuerOfPatientID);
          patients.add(pat);
        }
      }
      finally
      {
        reader.close();
      }
    }
    catch (Exception e)
    {
      log.warn("Unable to search via API", e);
    }
  }
}
