/*
 * Runs the same online check as ImageCheckServer over a list of image records on a background
 * thread. It then prepends all of them to an ImageListGridAdapter on the UI thread. Each record's
 * status is set from the HTTP response code of a GET on its URI. The list handed to the adapter is
 * the same list passed to the constructor.
 */
package com.cyvorio.mobileserver.adapters;

import android.os.AsyncTask;

import com.cyvorio.mobileserver.data.MBFileUploadInfo;
import com.cyvorio.mobileserver.data.MBServiceImageRecord;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ImageListGridTask extends AsyncTask<Void, Void, ArrayList<MBServiceImageRecord>> {

    private final ImageListGridAdapter mAdapter;
    /**
     * Records are updated in place, and the adapter receives this same list instance.
     */
    private final ArrayList<MBServiceImageRecord> mDeletedRecords;

    public ImageListGridTask(ImageListGridAdapter adapter, ArrayList<MBServiceImageRecord> deletedRecords) {
        this.mAdapter = adapter;
        this.mDeletedRecords = deletedRecords;
    }

    @Override
    protected void onPostExecute(ArrayList<MBServiceImageRecord> updateImageRecord) {
        // Runs on the UI thread, where changing the adapter and notifying its view is allowed.
        this.mAdapter.insertResult(updateImageRecord);
    }

    private void IsFileOnline(MBServiceImageRecord rec)
    {
        MBFileUploadInfo result = new MBFileUploadInfo();
        result.setResponseCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
        HttpURLConnection connection = null;

        try {
            // The rewritten URI stays in the record after the check.
            rec.setUriLocation(rec.getUriLocation().replace("uploadlargefile2", "uploadlargefile"));
            URL url = new URL(rec.getUriLocation());
            connection =(HttpURLConnection) url.openConnection();
            connection.setDoOutput(false);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.addRequestProperty("PO-Token", rec.getToken());
            connection.setRequestProperty("Connection", "Keep-Alive");
            // 200 gives ONLINE, 500 or 503 gives SERVER OFFLINE, and any other code, such as 404,
            // gives NOT FOUND.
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
            // Failures are caught per record, so a failing record keeps its old status and the
            // loop moves on to the next one.
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.disconnect();
        }

    }

    @Override
    protected ArrayList<MBServiceImageRecord> doInBackground(Void... voids) {
        // Records are checked one at a time, each over its own connection.
        for (MBServiceImageRecord imageRec : mDeletedRecords) {
             IsFileOnline(imageRec);
        }

        return mDeletedRecords;
    }
}
