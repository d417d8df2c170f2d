/*
 * remote part of the patient lookup, holding the PACS and API endpoints; an endpoint that is null
 * (or an empty API address) is skipped.
 */
package org.dalmevex.dicompasscamera.impl;

import java.util.List;

import org.dalmevex.dicompasscamera.data.Patient;
import org.dalmevex.dicompasscamera.net.AEAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PIDQuery extends AbstractPIDQuery
{
  private static final Logger log = LoggerFactory.getLogger(PIDQuery.class);

  private AEAddress aeAddress;
  private String apiAddress;

  public PIDQuery(AEAddress aeAddress, String apiAddress)
  {
    this.aeAddress = aeAddress;
    this.apiAddress = apiAddress;
  }
  
  // fills the list up to 5 patients, first from PACS, then from the API
  @Override
  protected void searchRemote(final List<Patient> patients, String pid)
  {
    // limit is what remains under MAX_RESULTS after the entries already in the list; it is
    // recomputed after the PACS search, so the API only fills slots PACS left free, and a full
    // list skips both searches.
    int limit = MAX_RESULTS-patients.size();
    if (aeAddress != null && limit > 0)
    {
      PIDAutoCompleteImpl.searchPACS(patients, pid, aeAddress, limit);
    }
    limit = MAX_RESULTS-patients.size();
    if (apiAddress != null && !apiAddress.isEmpty() && limit > 0) 
    {
      PIDAutoCompleteImpl.searchAPI(patients, pid, apiAddress, limit);
    }
  }
}
