/*
 * Uploads image and video records queued in the local database to the server in two stages, then
 * renames or re-queues the local file depending on what the server later reports. Records in READY
 * get a form POST of their metadata. A Created reply stores the server's Location and moves the
 * record to NEEDSFILE, and those records then send their bytes in PUT chunks to that location,
 * resuming from the byte the server reports. When the server answers Ok, the record becomes DONE
 * and an ImageCheckServer is started with this service as its listener. OnImageValidated then
 * deletes the record, or puts it back to NEEDSFILE. Local ACTION_COMPLETE broadcasts tell
 * listeners that sending is under way, that WiFi is required, or that the run has ended.
 */
package com.cyvorio.mobileserver.services;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.cyvorio.mobileserver.POHttpStatusCode;
import com.cyvorio.mobileserver.ProcessOrganizerApplication;
import com.cyvorio.mobileserver.adapters.ImageCheckServer;
import com.cyvorio.mobileserver.data.MBFileUploadInfo;
import com.cyvorio.mobileserver.data.MBServiceDatabase;
import com.cyvorio.mobileserver.data.MBServiceImageRecord;
import com.cyvorio.mobileserver.listeners.OnImageRecordValidated;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class MBServiceImageUpload extends IntentService implements OnImageRecordValidated {
    static final private String TAG = MBServiceImageUpload.class.getSimpleName();
    /**
     * Action of every local broadcast this service sends; in-progress broadcasts carry the
     * needswifi, partsSent and partsTotal extras, while the final broadcast of a run carries none.
     */
    static public final String ACTION_COMPLETE = "com.cyvorio.android.images.action.COMPLETE";
    /**
     * Refreshed from the "NEEDSWIFI" preference at the start of every pass in onHandleIntent, so a
     * setting change takes effect on the next pass.
     */
    private boolean requiresWiFiorBetter = false;
    /**
     * Upper bound, in bytes, of each chunk postLargeFile sends; a 2,500,000-byte file goes up as
     * 0-999999, 1000000-1999999 and 2000000-2499999.
     */
    private static final int BUFFER_SIZE = 1000000;

    /**
     * The name given to IntentService is used for its worker thread, on which onHandleIntent runs
     * one intent at a time.
     */
    public MBServiceImageUpload() {
        super(MBServiceImageUpload.class.getSimpleName());
    }

    /**
     * First stage of a pass: posts metadata for every READY record and moves each record on
     * according to the server's reply; records whose reply is not handled below keep READY and are
     * tried again on a later pass.
     */
    private void ProcessReadyFiles() {
        MBServiceDatabase db = null;
        try {
            db = new MBServiceDatabase(this);
            // The list is read once at the start, so status changes made inside the loop do not
            // affect which records this call visits.
            List<MBServiceImageRecord> lstRecords = db.getImagesToUpload("READY");
            for (MBServiceImageRecord rec : lstRecords) {
                // Failures are caught per record, so one bad record is logged and the loop moves
                // on to the next.
                try {
                    Log.d(TAG, rec.getPath() + " - " + Integer.toString(rec.getWorkorderid()));
                    // Broadcast once per record with needswifi false and zero parts, so a listener
                    // can clear any earlier WiFi notice while uploads run.
                    Intent bc = new Intent(ACTION_COMPLETE);
                    Bundle b = new Bundle();
                    b.putBoolean("needswifi", false);
                    b.putInt("partsSent", 0);
                    b.putInt("partsTotal", 0);
                    bc.putExtras(b);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(bc);
                    // The MIME type here only chooses Movies or Pictures when renameFile copies a
                    // content URI; it defaults to image/jpeg when the path's extension maps to
                    // nothing.
                    String mimeType = "image/jpeg";
                    String sCheckMimeType = getMimeType(rec.getPath());
                    if (sCheckMimeType != null)
                        mimeType = sCheckMimeType;

                    MBFileUploadInfo result = postFileMeta(rec);

                    switch (result.getResponseCode()) {
                        // Ok means the server needs nothing more, so the record becomes DONE and
                        // ImageCheckServer is started with this service as its
                        // OnImageRecordValidated listener.
                        case POHttpStatusCode.Ok:
                            rec.setStatus("DONE");
                            db.updateImageUpload(rec);
                            ImageCheckServer imageReadyToDelete = new ImageCheckServer(rec, this);
                            imageReadyToDelete.execute();
                            break;
                        case POHttpStatusCode.Created:
                            // The Location from the Created reply is where ProcessFilesNeeded
                            // sends its PUT chunks, so it must be saved together with the
                            // NEEDSFILE status.
                            rec.setUriLocation(result.getLocation());
                            rec.setStatus("NEEDSFILE");
                            db.updateImageUpload(rec);
                            break;
                        case POHttpStatusCode.BadRequest:
                            // ERROR is not one of the statuses either pass queries, so this record
                            // is not sent again; files whose path contains "mb_ps_" are renamed
                            // with the NOTSENT prefix.
                            rec.setStatus("ERROR");
                            db.updateImageUpload(rec);
                            if (rec.getPath().contains("mb_ps_"))
                                renameFile(rec, false, mimeType);
                            break;
                        case POHttpStatusCode.NotAuthorized:
                            // Same outcome as BadRequest, but here the file is renamed before the
                            // ERROR status is saved.
                            Log.e(TAG, "IMAGE USES OLD TOKEN");
                            if (rec.getPath().contains("mb_ps_"))
                                renameFile(rec, false, mimeType);
                            rec.setStatus("ERROR");
                            db.updateImageUpload(rec);
                            break;
                        case POHttpStatusCode.InternalServerError:
                            // postFileMeta also returns this code when its request throws, so the
                            // record stays READY and is retried on a later pass.
                            Log.e(TAG, "SERVER TIMEOUT OR OTHER NETWORKING ISSUE");
                            break;
                        default:
                            Log.e(TAG, String.format("RESPONSE CODE: %d", result.getResponseCode()));
                    }
                } catch (Exception ex) {
                    Log.e("SERVICE IMAGE UPLOAD", ex.getMessage() == null ? "Unknown" : ex.getMessage());
                }
            }
        } catch (Exception ex) {
            Log.e("SERVICE IMAGE UPLOAD", ex.getMessage() == null ? "Unknown" : ex.getMessage());
        } finally {
            // The finally block closes the database even when the query itself throws.
            Log.d("SERVICE IMAGE FINISHED", "DONE");
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Second stage of a pass: sends the bytes of every NEEDSFILE record to its stored location and
     * updates each record according to the final reply.
     */
    private void ProcessFilesNeeded() {
        MBServiceDatabase db = null;
        try {
            db = new MBServiceDatabase(this);
            List<MBServiceImageRecord> lstRecords = db.getImagesToUpload("NEEDSFILE");
            for (MBServiceImageRecord rec : lstRecords) {
                try {
                    Log.d(TAG, rec.getPath() + " - " + Integer.toString(rec.getWorkorderid()));
                    Intent bc = new Intent(ACTION_COMPLETE);
                    Bundle b = new Bundle();
                    b.putBoolean("needswifi", false);
                    b.putInt("partsSent", 0);
                    b.putInt("partsTotal", 0);
                    bc.putExtras(b);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(bc);
                    String mimeType = "image/jpeg";
                    String sCheckMimeType = getMimeType(rec.getPath());
                    if (sCheckMimeType != null)
                        mimeType = sCheckMimeType;

                    // postLargeFile resumes where the server says it stopped, so a record left in
                    // NEEDSFILE continues from its last acknowledged chunk on the next pass.
                    MBFileUploadInfo result = postLargeFile(rec);

                    switch (result.getResponseCode()) {
                        case POHttpStatusCode.Ok:
                            // The whole file has arrived, so the record is marked DONE and the
                            // same ImageCheckServer check as in ProcessReadyFiles is started.
                            rec.setStatus("DONE");
                            db.updateImageUpload(rec);
                            ImageCheckServer imageReadyToDelete = new ImageCheckServer(rec, this);
                            imageReadyToDelete.execute();
                            break;
                        case POHttpStatusCode.BadRequest:
                            // ERROR takes the record out of both queues; "mb_ps_" files get the
                            // NOTSENT name.
                            rec.setStatus("ERROR");
                            db.updateImageUpload(rec);
                            if (rec.getPath().contains("mb_ps_"))
                                renameFile(rec, false, mimeType);
                            break;
                        case POHttpStatusCode.NotAuthorized:
                            Log.e(TAG, "IMAGE USES OLD TOKEN");
                            rec.setStatus("ERROR");
                            db.updateImageUpload(rec);
                            if (rec.getPath().contains("mb_ps_"))
                                renameFile(rec, false, mimeType);
                            break;
                        case POHttpStatusCode.InternalServerError:
                            // postLargeFile sets BROKEN when the local file cannot be opened or
                            // sized; saving that status stops further attempts. Any other 500
                            // leaves NEEDSFILE for a retry.
                            if (result.getStatus().equalsIgnoreCase("BROKEN")) {
                                rec.setStatus(result.getStatus());
                                db.updateImageUpload(rec);
                                Log.e(TAG, "FILE NOT FOUND");
                            } else {
                                Log.e(TAG, "SERVER TIMEOUT OR OTHER NETWORKING ISSUE");
                            }
                            break;
                        case POHttpStatusCode.ServiceUnavailable:
                            // Status is left as NEEDSFILE so the upload is tried again on a later
                            // pass.
                            Log.e(TAG, "SERVER TIMEOUT OR OTHER NETWORKING ISSUE");
                            break;
                        default:
                            Log.e(TAG, String.format("RESPONSE CODE: %d", result.getResponseCode()));
                    }
                } catch (Exception ex) {
                    Log.e("SERVICE IMAGE UPLOAD", ex.getMessage() == null ? "Unknown" : ex.getMessage());
                }
            }
        } catch (Exception ex) {
            Log.e("SERVICE IMAGE UPLOAD", ex.getMessage() == null ? "Unknown" : ex.getMessage());
        } finally {
            Log.d("SERVICE IMAGE FINISHED", "DONE");
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Gives a local capture a name carrying the SENT or NOTSENT outcome and the work order number
     * and person-to-serve id, keeping the media index in step with the change.
     */
    private void renameFile(MBServiceImageRecord rec, boolean sentOk, String mimeType) {
        try {
            Uri selectedImage = Uri.parse(rec.getPath());
            // Paths that parse to file URIs are renamed in place; every other path is treated as a
            // content URI and copied.
            if (rec.getPath().startsWith("file")) {
                File file = new File(selectedImage.getPath());
                final String prefix;
                String fileTo;
                if (sentOk) {
                    // With work order number 1234 and person id 56 the prefix is "SENT-1234-56-",
                    // so ".../mb_ps_abc.jpg" becomes ".../SENT-1234-56-abc.jpg".
                    prefix = String.format(Locale.US, "SENT-%d-%d-", rec.getWorkOrderNumber(), rec.getPersontoserveid());
                } else {
                    prefix = String.format(Locale.US, "NOTSENT-%d-%d-", rec.getWorkOrderNumber(), rec.getPersontoserveid());
                }
                // String.replace changes every "mb_ps_" in the full path, not only the one in the
                // file name.
                fileTo = selectedImage.getPath().replace("mb_ps_", prefix);
                File filerename = new File(fileTo);
                // renameTo returns false on failure, and then the media index is left as it was.
                if (file.renameTo(filerename)) {
                    // The old path's MediaStore row is removed and the new file is scanned, so
                    // galleries show the new name only.
                    removeMedia(this, file);
                    addMedia(this, filerename, mimeType);
                }
            } else {
                ContentResolver cr = getContentResolver();
                final String prefix;
                if (sentOk) {
                    prefix = String.format(Locale.US, "SENT-%d-%d-", rec.getWorkOrderNumber(), rec.getPersontoserveid());
                } else {
                    prefix = String.format(Locale.US, "NOTSENT-%d-%d-", rec.getWorkOrderNumber(), rec.getPersontoserveid());
                }
                // A content URI has no usable file name, so the new name is the prefix plus the
                // current time in milliseconds, in the folder the forms save captures to.
                String fileTo = prefix + String.valueOf((new Date()).getTime());
                // The copy goes to an MBProcessOrganizer folder under the public Movies directory
                // for video MIME types, or under Pictures otherwise.
                File filerename = new File(new File(Environment.getExternalStoragePublicDirectory(mimeType.startsWith("video")
                        ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES), "MBProcessOrganizer"), fileTo); // the new path

                try (InputStream input = getContentResolver().openInputStream(selectedImage);
                     OutputStream stream = new FileOutputStream(filerename)) {
                    // Copy buffer of 2 MiB (2,097,152 bytes); each pass writes only the bytesRead
                    // that were actually filled.
                    int maxBufferSize = 2 * 1024 * 1024;
                    byte[] buffer = new byte[maxBufferSize];

                    int bytesRead = input.read(buffer, 0, maxBufferSize);
                    // read returns -1 at end of stream, which ends the loop.
                    while (bytesRead > 0) {
                        stream.write(buffer, 0, bytesRead);
                        bytesRead = input.read(buffer, 0, maxBufferSize);
                    }
                    input.close();
                    stream.flush();
                    stream.close();
                    // The new file is scanned and the source deleted through the resolver only
                    // after the copy finishes; any exception in the copy skips both steps, so the
                    // source is kept.
                    addMedia(this, filerename, mimeType);
                    cr.delete(selectedImage, null, null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks the media scanner to index the file at its file URI, so it appears in the device's
     * media collections.
     */
    private static void addMedia(Context context, File file, String mimeType) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Deletes MediaStore image rows whose DATA column equals the file's absolute path.
     */
    private static void removeMedia(Context c, File f) {
        ContentResolver resolver = c.getContentResolver();

        resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{f.getAbsolutePath()});

    }

    /**
     * Runs on the IntentService worker thread, so the blocking database and HTTP calls below stay
     * off the main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "SERVICE HAS BEEN CALLED");
        boolean stillSending = true;
        boolean breakDueToWifi = false;
        // Passes repeat until no READY or NEEDSFILE records remain, or a pass leaves as many as it
        // found; those wait for the service's next start. The WiFi preference and the network are
        // checked again at the start of every pass, so a lost WiFi link stops between passes.
        while (stillSending) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            requiresWiFiorBetter = prefs.getBoolean("NEEDSWIFI", false);
            // When WiFi is required but the active network is not WiFi-class, listeners are told
            // with needswifi true and the run stops at once; the flag set here suppresses the
            // final broadcast.
            if (requiresWiFiorBetter && !IsWiFiOrBetter()) {
                Intent bc = new Intent(ACTION_COMPLETE);
                Bundle b = new Bundle();
                b.putBoolean("needswifi", true);
                b.putInt("partsSent", 0);
                b.putInt("partsTotal", 0);
                bc.putExtras(b);
                LocalBroadcastManager.getInstance(this).sendBroadcast(bc);
                breakDueToWifi = true;
                break;
            }


            // The counts before and after a pass decide whether another pass is worth it: 5 before
            // and 2 after loops again, while 5 before and 5 after, or 0 after, stops.
            int filesBefore = CheckForFiles();
            Log.d(TAG, "PROCESS READY FILES");
            ProcessReadyFiles();
            Log.d(TAG, "PROCESS FILES NEEDED");
            ProcessFilesNeeded();
            int filesLeft = CheckForFiles();
            if (filesLeft == 0 || filesLeft >= filesBefore)
                stillSending = false;
            // Reaching here means the WiFi check passed, so a normal finish sends the final
            // broadcast.
            breakDueToWifi = false;
        }

        if (!breakDueToWifi) {
            // The final broadcast carries no extras, which sets it apart from the per-record
            // broadcasts sent during the passes.
            Intent bc = new Intent(ACTION_COMPLETE);
            LocalBroadcastManager.getInstance(this).sendBroadcast(bc);
        }
    }

    /**
     * Counts READY plus NEEDSFILE records; a database failure is logged and gives 0, which ends
     * the pass loop in onHandleIntent.
     */
    private int CheckForFiles() {
        int filesFound = 0;
        MBServiceDatabase db = null;
        try {
            db = new MBServiceDatabase(this);
            List<MBServiceImageRecord> lstRecords = db.getImagesToUpload("READY");
            filesFound += lstRecords.size();
            lstRecords = db.getImagesToUpload("NEEDSFILE");
            filesFound += lstRecords.size();
        } catch (Exception ex) {
            Log.e("SERVICE IMAGE UPLOAD", ex.getMessage() == null ? "Unknown" : ex.getMessage());
        } finally {
            Log.d("SERVICE IMAGE FINISHED", "DONE");
            if (db != null) {
                db.close();
            }
        }
        return filesFound;
    }

    private static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Sends a record in a single multipart/form-data POST to /mobile/Upload and returns the HTTP
     * status, or InternalServerError when the file cannot be read or the request throws.
     */
    private int postFile(MBServiceImageRecord rec) {
        int nResponseCode = POHttpStatusCode.InternalServerError;

        DataOutputStream dos;
        ByteArrayOutputStream stream;
        InputStream input;
        int maxBufferSize;
        Uri uri;
        uri = Uri.parse(rec.getPath());
        getContentResolver().getType(uri);
        String contentType = "image/jpeg";
        String sCheckMimeType = getMimeType(rec.getPath());
        if (sCheckMimeType != null)
            contentType = sCheckMimeType;
        try {
            String lineEnd = "\r\n";
            String twoHyphens = "--";

            // The file name sent in the upload part says Image or Video depending on whether the
            // MIME type starts with "video".
            String sFileName = "Image for WO " + Integer.toString(rec.getWorkorderid());
            if (contentType.startsWith("video")) {
                sFileName = "Video for WO " + Integer.toString(rec.getWorkorderid());
            }
            // Each form part opens with "--" plus this boundary and CRLF, and the body ends with
            // "--" + boundary + "--", matching the Content-Type header set below.
            String boundary = "xxxxxMBLLCxxxxx";

            String sURL = ProcessOrganizerApplication.getBaseURL() + "/mobile/Upload";
            URL url = new URL(sURL);
            HttpURLConnection client = (HttpURLConnection) url.openConnection();
            client.setDoOutput(true);
            client.setDoInput(true);
            client.setUseCaches(false);
            // Chunked streaming lets HttpURLConnection send the body without first buffering it to
            // compute a Content-Length.
            client.setChunkedStreamingMode(1024);
            client.setRequestMethod("POST");
            client.setRequestProperty("PO-Token", rec.getToken());
            client.setRequestProperty("Connection", "Keep-Alive");
            client.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            dos = new DataOutputStream(client.getOutputStream());
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"workorderid\"" + lineEnd);
            dos.writeBytes(lineEnd);
            dos.writeBytes(Integer.toString(rec.getWorkorderid()));
            dos.writeBytes(lineEnd);
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            // The attemptid part is written only when the record has one; the other fields are
            // always sent.
            if (rec.getAttemptid() != null) {
                dos.writeBytes("Content-Disposition: form-data; name=\"attemptid\"" + lineEnd);
                dos.writeBytes(lineEnd);
                dos.writeBytes(Integer.toString(rec.getAttemptid()));
                dos.writeBytes(lineEnd);
                dos.writeBytes(twoHyphens + boundary + lineEnd);
            }
            dos.writeBytes("Content-Disposition: form-data; name=\"workordernumber\"" + lineEnd);
            dos.writeBytes(lineEnd);
            dos.writeBytes(Integer.toString(rec.getWorkOrderNumber()));
            dos.writeBytes(lineEnd);
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"persontoserveid\"" + lineEnd);
            dos.writeBytes(lineEnd);
            dos.writeBytes(Integer.toString(rec.getPersontoserveid()));
            dos.writeBytes(lineEnd);
            dos.writeBytes(twoHyphens + boundary + lineEnd);

            // This is where we tell the service that we are going to send a file stream.
            dos.writeBytes("Content-Disposition: form-data; name=\"uploadfile\";filename=\"" + sFileName + "\"" + lineEnd);
            dos.writeBytes("Content-Type: " + contentType + lineEnd);
            dos.writeBytes(lineEnd);

            // The whole content stream is read into memory and then written as the file part; a
            // read failure returns InternalServerError without waiting for a response.
            boolean datawritten = true;
            try {
                maxBufferSize = 2 * 1024 * 1024;
                input = getContentResolver().openInputStream(uri);
                stream = new ByteArrayOutputStream();
                int buffersize = Math.min(input.available(), maxBufferSize);
                byte[] buffer = new byte[buffersize];
                int bytesRead = input.read(buffer, 0, buffersize);
                while (bytesRead > 0) {
                    stream.write(buffer);
                    buffersize = Math.min(input.available(), maxBufferSize);
                    bytesRead = input.read(buffer, 0, buffersize);
                }
                input.close();
                dos.write(stream.toByteArray());

            } catch (Exception ex) {
                datawritten = false;
                ex.printStackTrace();
            }
            if (!datawritten)
                return POHttpStatusCode.InternalServerError;
            dos.writeBytes(lineEnd);
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            dos.flush();
            // Response Code
            nResponseCode = client.getResponseCode();
            dos.close();
            client.disconnect();

        } catch (Exception ex) {
            Log.e("IMAGE UPLOAD ERROR", "Error: " + ex.getMessage());
            nResponseCode = POHttpStatusCode.InternalServerError;
        }
        return nResponseCode;
    }

    /**
     * Treats Ethernet, WiFi and WiMAX as good enough; every other network type, or having no
     * active network, returns false.
     */
    private boolean IsWiFiOrBetter() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network at all
        if (activeNetwork == null)
            return false;
        int networkType = activeNetwork.getType();
        switch (networkType) {
            case ConnectivityManager.TYPE_ETHERNET:
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_WIMAX:
                return true;
        }
        return false;
    }

    /**
     * POSTs form-encoded metadata to /mobile/UploadLargeMeta and returns the status, plus the
     * Location header when the reply is Created; the code stays InternalServerError if the request
     * throws.
     */
    private MBFileUploadInfo postFileMeta(MBServiceImageRecord rec) {
        MBFileUploadInfo result = new MBFileUploadInfo();
        result.setResponseCode(POHttpStatusCode.InternalServerError);
        Uri uri;
        uri = Uri.parse(rec.getPath());
        long fileSize = 0;

        if (rec.getPath().startsWith("content")) {
            Cursor rc = getContentResolver().query(uri, null, null, null, null);
            if (rc != null) {
                int sizeIndex = rc.getColumnIndex(OpenableColumns.SIZE);
                rc.moveToFirst();
                fileSize = rc.getLong(sizeIndex);
                rc.close();
            }
        } else if (rec.getPath().startsWith("/")) {
            rec.setPath("file://" + rec.getPath());
            uri = Uri.parse(rec.getPath());
        }

        // When no size was found, the stream's available() count is used instead; if opening fails
        // the size stays 0.
        if (fileSize == 0) {
            try (BufferedInputStream in = new BufferedInputStream(getContentResolver().openInputStream(uri))) {
                fileSize = in.available();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        getContentResolver().getType(uri);
        // The extension keeps its dot and case, e.g. "photo.JPG" gives ".JPG".
        String fileExtension = rec.getPath().substring(rec.getPath().lastIndexOf("."));
        String contentType = "image/jpeg";
        String sCheckMimeType = getMimeType(rec.getPath());
        if (sCheckMimeType != null)
            contentType = sCheckMimeType;


        try {
            String sURL = ProcessOrganizerApplication.getBaseURL() + "/mobile/UploadLargeMeta";
            URL url = new URL(sURL);
            HttpURLConnection client = (HttpURLConnection) url.openConnection();
            client.setDoOutput(true);
            client.setDoInput(true);
            client.setUseCaches(false);
            client.setChunkedStreamingMode(1024);
            client.setRequestMethod("POST");
            client.setRequestProperty("PO-Token", rec.getToken());
            client.setRequestProperty("Connection", "Keep-Alive");
            client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // Only MimeType and FileExtension are URL-encoded; the remaining fields are numbers
            // appended as they are.
            StringBuilder formdata = new StringBuilder();

            formdata.append("SecurityClientId=").append(rec.getSecurityclientid());
            formdata.append("&WorkOrderId=").append(rec.getWorkorderid());
            formdata.append("&WorkOrderNumber=").append(rec.getWorkOrderNumber());
            formdata.append("&PersonToServeId=").append(rec.getPersontoserveid());
            formdata.append("&MimeType=").append(URLEncoder.encode(contentType));
            formdata.append("&FileSize=").append(fileSize);
            formdata.append("&FileExtension=").append(URLEncoder.encode(fileExtension));
            if (rec.getAttemptid() != null) {
                formdata.append("&AttemptId=").append(rec.getAttemptid());
            }
            PrintWriter pw = new PrintWriter(client.getOutputStream());
            pw.print(formdata);
            pw.flush();
            pw.close();
            // Response Code
            int nResponseCode = client.getResponseCode();
            result.setResponseCode(nResponseCode);
            // Location is read only for Created, because that is the only reply that leads the
            // caller to store it for the chunk upload.
            if (nResponseCode == POHttpStatusCode.Created) {
                String location = client.getHeaderField("Location");
                result.setLocation(location);
            }
            client.disconnect();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Uploads the file to the record's stored location by first asking how much the server already
     * has, then sending PUT chunks of at most BUFFER_SIZE bytes until the server answers Ok or
     * returns another code.
     */
    private MBFileUploadInfo postLargeFile(MBServiceImageRecord rec) {
        MBFileUploadInfo result = new MBFileUploadInfo();

        result.setResponseCode(POHttpStatusCode.InternalServerError);

        // Uploads the file in chunks of up to BUFFER_SIZE bytes at a time.

        long fileSize = 0;
        Uri uri;

        try {
            uri = Uri.parse(rec.getPath());
            if (rec.getPath().startsWith("content")) {
                Cursor rc = getContentResolver().query(uri, null, null, null, null);
                if (rc != null) {
                    int sizeIndex = rc.getColumnIndex(OpenableColumns.SIZE);
                    rc.moveToFirst();
                    fileSize = rc.getLong(sizeIndex);
                    rc.close();
                }
            } else if (rec.getPath().startsWith("/")) {
                rec.setPath("file://" + rec.getPath());
                uri = Uri.parse(rec.getPath());
            }

            // If the file cannot be opened, both rec and result are marked BROKEN, so
            // ProcessFilesNeeded saves that status and stops retrying.
            if (fileSize == 0) {
                try (BufferedInputStream in = new BufferedInputStream(getContentResolver().openInputStream(uri))) {
                    fileSize = in.available();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    rec.setStatus("BROKEN");
                    result.setStatus("BROKEN");
                    return result;
                } catch (IOException e) {
                    e.printStackTrace();
                    rec.setStatus("BROKEN");
                    result.setStatus("BROKEN");
                    return result;
                }
            }
        } catch (Exception ex) {
            rec.setStatus("BROKEN");
            result.setStatus("BROKEN");
            return result;
        }

        try {
            // Ask the server where to resume this upload
            long lastByte = 0;
            // The URL is the Location saved from the Created reply in ProcessReadyFiles.
            URL url = new URL(rec.getUriLocation());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setDoOutput(false);
            connection.setDoInput(true);
            connection.setUseCaches(false);

            // The probe is an empty PUT whose X-Content-Range "0-0/size" asks the server to report
            // how many bytes it already holds.
            connection.setRequestMethod("PUT");
            connection.addRequestProperty("PO-Token", rec.getToken());
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Length", "0");
            // The byte ranges to upload will be based on the previous response byte range.
            // e.g. if no bytes uploaded of 500k file, this will indicate that this request
            // will send 0 through 1MB or 0 through 500k, whichever is less.
            // Initial run will send empty body with these fields set properly.   This will trigger
            // the response that has the CURRENT byte count uploaded.
            String srange = String.format(Locale.US, "0-0/%d", fileSize);
            connection.addRequestProperty("X-Content-Range", srange);

            // Check response first for errors or for the correct RANGE position
            boolean continueProcessing = true;
            int respCode = connection.getResponseCode();

            switch (respCode) {
                // The PO-LastByte header becomes the offset where the first chunk starts, so an
                // interrupted upload resumes instead of starting over.
                case POHttpStatusCode.IncompleteContent:
                    // Incomplete  , so the response WILL contain the last byte uploaded
                    String slastbyte = connection.getHeaderField("PO-LastByte");
                    lastByte = Long.valueOf(slastbyte);
                    break;
                // Ok on the probe means the server already has the whole file, so no bytes are
                // sent.
                case POHttpStatusCode.Ok:
                    // Complete?
                    result.setResponseCode(POHttpStatusCode.Ok);
                    continueProcessing = false;
                    break;
                default:
                    result.setResponseCode(respCode);
                    continueProcessing = false;
            }

            connection.disconnect();
            if (!continueProcessing)
                return result;
            try {
                // Each iteration opens a new connection and stream, skips lastByte bytes, and
                // sends one chunk of at most BUFFER_SIZE bytes.
                do {
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    connection.setRequestMethod("PUT");
                    connection.setRequestProperty("PO-Token", rec.getToken());
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    BufferedInputStream input = new BufferedInputStream(getContentResolver().openInputStream(uri));
                    input.skip(lastByte);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // A chunk is never larger than BUFFER_SIZE.
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int bytesRead = input.read(buffer, 0, BUFFER_SIZE);

                    // Ranges are inclusive: with lastByte 1,000,000, bytesRead 1,000,000 and
                    // fileSize 2,500,000 the header is "1000000-1999999/2500000".
                    String range = String.valueOf(lastByte) + "-" + String.valueOf(lastByte + bytesRead - 1) + "/" + String.valueOf(fileSize);
                    connection.setRequestProperty("X-Content-Range", range);
                    connection.setRequestProperty("Content-Length", String.valueOf(bytesRead));
                    // Write the buffer
                    stream.write(buffer, 0, bytesRead);
                    input.close();
                    // WRITE TO STREAM
                    DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
                    dos.write(stream.toByteArray());

                    dos.flush();
                    dos.close();

                    // Retrieve response code
                    respCode = connection.getResponseCode();
                    // IncompleteContent keeps the loop going; Ok or any other code ends it and is
                    // returned.
                    switch (respCode) {
                        case POHttpStatusCode.IncompleteContent:
                            // Incomplete
                            break;
                        case POHttpStatusCode.Ok:
                            // Complete?
                            result.setResponseCode(POHttpStatusCode.Ok);
                            continueProcessing = false;
                            break;
                        default:
                            result.setResponseCode(respCode);
                            continueProcessing = false;
                    }
                    // The next chunk starts right after the bytes just sent.
                    lastByte = lastByte + bytesRead;
                    connection.disconnect();
                } while (continueProcessing);
            } catch (Exception ex) {
                // A failure inside the loop leaves result with its last code, InternalServerError
                // unless a chunk reply set another, so the record stays NEEDSFILE.
                ex.printStackTrace();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Called back by ImageCheckServer with the record's status: ONLINE deletes the queue row and
     * renames "mb_ps_" files to SENT, NOT FOUND puts the record back to NEEDSFILE so its bytes are
     * sent again, and any other status changes nothing.
     */
    @Override
    public void OnImageValidated(MBServiceImageRecord record) {
        MBServiceDatabase db = null;
        try {
            String mimeType = "image/jpeg";
            String sCheckMimeType = getMimeType(record.getPath());
            if (sCheckMimeType != null)
                mimeType = sCheckMimeType;
            if ("ONLINE".equalsIgnoreCase(record.getStatus())) {
                db = new MBServiceDatabase(this);
                db.deleteImageUpload(record);
                if (record.getPath().contains("mb_ps_"))
                    renameFile(record, true, mimeType);
            }
            if ("NOT FOUND".equalsIgnoreCase(record.getStatus())) {
                db = new MBServiceDatabase(this);
                record.setStatus("NEEDSFILE");
                db.updateImageUpload(record);
            }
        } finally {
            if (db != null)
                db.close();
        }
    }
}
