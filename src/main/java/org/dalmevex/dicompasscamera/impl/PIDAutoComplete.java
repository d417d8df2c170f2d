/*
 * attaches to an AutoCompleteTextView as its text watcher and starts the view with an empty
 * patient adapter. Each qualifying edit replaces the running PIDQuery with a new one. When that
 * query finishes, its results become a fresh PatientAdapter on the view.
 */
package org.dalmevex.dicompasscamera.impl;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.AutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;

import org.dalmevex.dicompasscamera.data.Patient;
import org.dalmevex.dicompasscamera.net.AEAddress;

/**
 * this auto complete suggests patients for the typed patient ID by running a
 * PIDQuery on each text change
 */
public class PIDAutoComplete implements TextWatcher
{
  private AutoCompleteTextView        autoCompleteTextView;
  private AEAddress                   aeAddress;
  private String                      apiAddress;
  private Context                     context;
  private PIDQuery                    pidQuery;
  /**
   * while false, text changes start no lookup.
   */
  private boolean                     enabled = true;

  public PIDAutoComplete(Context context, AutoCompleteTextView autoCompleteTextView, AEAddress aeAddress, String apiAddress)
  {
    this.autoCompleteTextView = autoCompleteTextView;
    this.context = context;
    this.aeAddress = aeAddress;
    this.apiAddress = apiAddress;
    autoCompleteTextView.addTextChangedListener(this);
    // an empty adapter is set so the view has one before the first query returns.
    autoCompleteTextView.setAdapter(new PatientAdapter(context, new ArrayList<Patient>(0)));
  }

  @Override
  public void afterTextChanged(Editable s)
  {
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after)
  {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count)
  {
    // a lookup starts once the text is at least one character shorter than the view's threshold,
    // e.g. a threshold of 3 starts queries from 2 characters.
    if(isEnabled())
    if (s.length() >= autoCompleteTextView.getThreshold() - 1)
    {
      // the lock keeps the cancel-and-replace of pidQuery from interleaving with another call on
      // this object.
      synchronized (this)
      {
        if (pidQuery != null)
        {
          // the previous lookup is cancelled before its replacement starts.
          pidQuery.cancel(false);
        }
        pidQuery = new PIDQuery(aeAddress, apiAddress)
        {
          @Override
          protected void onPostExecute(List<Patient> patients)
          {
            super.onPostExecute(patients);
            // each finished query installs a new adapter holding its own list instead of changing
            // the old one.
            autoCompleteTextView.setAdapter(new PatientAdapter(context, patients));
          }
        };
        pidQuery.execute(s.toString());
      }
    }
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  public boolean isEnabled()
  {
    return enabled;
  }
}
