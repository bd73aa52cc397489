/*
 * Fetches the current account data in the background while a progress dialog is shown, then hands
 * the result to a listener. Any exception in the request becomes a null result. A null result is
 * reported with an error box and the listener is not called, so the listener only ever receives a
 * non-null map.
 */
package com.syvavex.base.authorization;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.zenberel.utils.MessageBox;
import com.zenberel.utils.SafeProgressDialog;

import java.util.Map;

public class RefreshUserDataTask extends AsyncTask<Void, Void, Map<String, String>> {

    private final Context context;
    private final OnRefreshUserDataListener listener;

    private ProgressDialog progressDialog;


    public RefreshUserDataTask(Context context, OnRefreshUserDataListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = SafeProgressDialog.show(context, context.getString(R.string.loading), context.getString(R.string.wait));
    }

    @Override
    protected Map<String, String> doInBackground(Void... params) {
        try {
            // Any exception is turned into null, which onPostExecute treats as failure.
            return ApiWrapper.requestAction("account", null);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Map<String, String> result) {
        super.onPostExecute(result);

        // The dialog may already be gone, so it is dismissed only while still showing.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (result == null) {
            MessageBox.show(context, R.string.error, R.string.try_again);
        } else {
            listener.onRefreshSuccess(result);
        }
    }


    public interface OnRefreshUserDataListener {
        void onRefreshSuccess(Map<String, String> userData);
    }

}
