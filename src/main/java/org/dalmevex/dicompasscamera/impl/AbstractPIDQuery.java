/*
 * Looks up patients in the background. It fills a result list from the local database first,
 * capped at five. The subclass's searchRemote is asked to add more only when fewer than five were
 * found and the task was not cancelled.
 */
package org.dalmevex.dicompasscamera.impl;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.dalmevex.dicompasscamera.data.Patient;

public abstract class AbstractPIDQuery extends AsyncTask<String, Void, List<Patient>> {

    protected static final int MAX_RESULTS = 5;

    @Override
    protected List<Patient> doInBackground(String... params) {
        List<Patient> res = new ArrayList<>();
        PIDAutoCompleteImpl.searchDB(res, params[0], MAX_RESULTS);
        if (res.size() < MAX_RESULTS && !isCancelled()) {
            searchRemote(res, params[0]);
        }
        return res;
    }

    protected abstract void searchRemote(List<Patient> res, String query);
}
