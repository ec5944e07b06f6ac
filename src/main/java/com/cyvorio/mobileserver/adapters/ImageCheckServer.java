/*
 * Checks on a background thread whether one image record's file can be fetched from the server,
 * and stores the outcome in the record's status. doInBackground runs an HTTP GET and hands the
 * same, now updated record to onPostExecute. onPostExecute passes it to the context on the UI
 * thread. The context given to the constructor must implement OnImageRecordValidated, or the cast
 * in onPostExecute throws.
 */
package com.cyvorio.mobileserver.adapters;

import android.content.Context;
import android.os.AsyncTask;

import com.cyvorio.mobileserver.data.MBFileUploadInfo;
import com.cyvorio.mobileserver.data.MBServiceImageRecord;
import com.cyvorio.mobileserver.listeners.OnImageRecordValidated;

import java.net.HttpURLConnection;
import java.net.URL;

public class ImageCheckServer extends AsyncTask<Void, Void, MBServiceImageRecord> {

    private final Context mContext;
    private final MBServiceImageRecord mDeletedRecord;

    public ImageCheckServer( MBServiceImageRecord deletedRecord , Context context) {
        this.mContext = context;
        this.mDeletedRecord = deletedRecord;
    }

    @Override
    protected void onPostExecute(MBServiceImageRecord updateImageRecord) {

        ((OnImageRecordValidated)mContext).OnImageValidated(updateImageRecord);

    }

    private void IsFileOnline(MBServiceImageRecord rec)
    {
        MBFileUploadInfo result = new MBFileUploadInfo();
        result.setResponseCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
        HttpURLConnection connection = null;

        try {
            // The rewritten URI is stored back into the record, so it stays changed after the
            // check.
            rec.setUriLocation(rec.getUriLocation().replace("uploadlargefile2", "uploadlargefile"));
            URL url = new URL(rec.getUriLocation());
            connection =(HttpURLConnection) url.openConnection();
            connection.setDoOutput(false);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            // Sends the record's token as the PO-Token header.
            connection.addRequestProperty("PO-Token", rec.getToken());
            connection.setRequestProperty("Connection", "Keep-Alive");
            // 200 gives ONLINE, 500 or 503 gives SERVER OFFLINE, and any other code, such as 404,
            // gives NOT FOUND. The order of the cases inside the switch does not change which
            // branch matches.
            int responseCode = connection.getResponseCode();
            switch (responseCode)
            {
                case  HttpURLConnection.HTTP_OK:
                    result.setResponseCode(HttpURLConnection.HTTP_OK);
                    rec.setStatus("ONLINE");
                    break;

                default:
                    result.setResponseCode(responseCode);
                    rec.setStatus("NOT FOUND");
                    break;

                case  HttpURLConnection.HTTP_INTERNAL_ERROR:
                case  HttpURLConnection.HTTP_UNAVAILABLE:
                    result.setResponseCode(responseCode);
                    rec.setStatus("SERVER OFFLINE");
                    break;

            }
        } catch (Exception e) {
            // On any exception, such as a malformed URI or a network failure, the record's status
            // is left unchanged.
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.disconnect();
        }

    }

    @Override
    protected MBServiceImageRecord doInBackground(Void... voids) {
            IsFileOnline(mDeletedRecord);

        // Returns the same record instance the constructor received.
        return mDeletedRecord;
    }
}
