/*
 * Downloads audiobook chapters one at a time through the system DownloadManager into the public
 * Downloads/AudioBooks folder. checkForDownload reads the stored book list and picks the first
 * chapter that is neither on disk nor pending in the queue. tryStartNewDownload then posts that
 * chapter's stream details to Common.strURL, and onPostSuccess enqueues the returned url through
 * initNewDownload and startDownLoad. When a download broadcast arrives, onReceive removes a failed
 * entry, notifies the WebView page and schedules the next check, so downloads chain until none are
 * left; after that it polls every 15 seconds. The downloadURL, downloadItemName, downloadSubFolder
 * and downloadType fields carry one request from the chooser to startDownLoad.
 */
package com.quarilor.persianonly;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import java.io.File;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves both as the receiver whose onReceive handles DownloadManager broadcasts and as the
 * jsonPost callback that receives a chapter's resolved URL.
 */
public class GLDownloader extends BroadcastReceiver implements onPostSuccess {
    /**
     * The query and enqueue methods fetch this from DOWNLOAD_SERVICE when it is null. onReceive
     * sets it to null after removing a failed download, and those methods then fetch it again.
     */
    public DownloadManager downloadManager;
    public WebView oWebView = null;
    String downloadURL, downloadItemName, downloadSubFolder;
    /**
     * Network policy for the next enqueue. checkForDownload copies the chosen book's downloadType
     * here before startDownLoad reads it, and it starts as "cellular".
     */
    String downloadType = "cellular";
    /**
     * Bound to the context's main looper; setTimeout and callJS both post through it, so delayed
     * checks and WebView calls run on the main thread.
     */
    private Handler mHandler;
    private Context mContext;

    public GLDownloader(Context oContext, WebView aWebView)
    {
        mContext = oContext;
        mHandler = new Handler(mContext.getMainLooper());
        oWebView = aWebView;

    }

    /**
     * Stores the request in the fields that startDownLoad reads and enqueues it at once. An item
     * name such as "AudioBook_7_chapter_2.pdf" is saved as "AudioBook_7_chapter_2.mp3".
     */
    public void initNewDownload(String aDownloadItemName, String aDownloadSubFolder, String aDownloadURL)
    {

        downloadItemName = aDownloadItemName.replace(".pdf", ".mp3");
        downloadSubFolder = aDownloadSubFolder;
        downloadURL = aDownloadURL;

        startDownLoad();

    }

    /**
     * Lists the files in Downloads/AudioBooks and deletes each one whose name contains the book's
     * prefix. Any error, such as a malformed listing, is only logged.
     */
    public void deleteAudioBook(int RecID)
    {
        try {
            String tmpS = getFiles("AudioBooks");
            JSONArray resp = new JSONArray(tmpS);
            // trailing separator keeps e.g. book 1 from matching book 12's files
            String bookFilePrefix = "AudioBook_" + String.valueOf(RecID) + "_";
            for (int i = 0; i < resp.length(); i++)
            {
                String fullName = resp.getString(i);
                if (fullName.indexOf(bookFilePrefix) >= 0) {
                    // Rebuilds the same path that getFiles lists and that startDownLoad writes to.
                    String filename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                            Environment.DIRECTORY_DOWNLOADS + "/AudioBooks/" + fullName;
                    File file = new File(filename);
                    Log.i("isFileExist", file.exists() + " --------");
                    if (file.exists())
                        file.delete();
                }
            }
        } catch (Exception e) {
            Common.Log("deleteAudioBook", e.getMessage());
        }
    }

    /**
     * Matches a chapter file name as a substring against the folder listing from getFiles. A read
     * error counts as found, so checkForDownload skips that chapter instead of fetching it.
     */
    private boolean isChapterInDownloads(JSONArray resp, String aFileNameDownload) {
        boolean ret = false;
        try {
            for (int i = 0; i < resp.length(); i++) {
                String fullName = resp.getString(i);
                if (fullName.indexOf(aFileNameDownload) >=0)
                    ret = true;
            }
        }catch (Exception e) {
            ret = true;
            Common.Log("isChapterInDownloads", e.getMessage());
        }
        return ret;
    }


    /**
     * Walks every row of an unfiltered DownloadManager query and removes each one whose status is
     * failed. It runs at the start of each checkForDownload pass, and its errors are only logged.
     */
    private void cleanUpDownloadManagerQueue() {
        try {
            if (downloadManager == null)
                downloadManager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);

            DownloadManager.Query q = new DownloadManager.Query();
            Cursor c = downloadManager.query(q);
            // Rows are read by stepping the cursor getCount times from the first row, so an empty
            // result skips the loop.
            c.moveToFirst();

            for (int i = 0; i < c.getCount(); i++) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                long downloadID = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
                if ((status == DownloadManager.STATUS_FAILED)) {
                    downloadManager.remove(downloadID);
                }
                c.moveToNext();
            }
            c.close();



        } catch (Exception e) {
            Common.Log("cleanUpDownloadManagerQueue", e.getMessage());
        }
    }

    /**
     * Reports whether a download whose description contains the file name is neither successful
     * nor failed, that is, still pending, running or paused. startDownLoad sets the description to
     * the file name, which is what lets this match.
     */
    private boolean isFileinDownloadQueue(String aFileNameDownload) {
        boolean ret = false;
        try {
            if (downloadManager == null)
                downloadManager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);

            DownloadManager.Query q = new DownloadManager.Query();
            Cursor c = downloadManager.query(q);
            c.moveToFirst();

            for (int i = 0; i < c.getCount(); i++) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                if ((status != DownloadManager.STATUS_SUCCESSFUL) && (status != DownloadManager.STATUS_FAILED) && (uriString.indexOf(aFileNameDownload) >= 0))
                    ret = true;
                c.moveToNext();
            }
            c.close();



        }catch (Exception e) {
            Common.Log("isFileinDownloadQueue", e.getMessage());
        }
        return ret;
    }

    /**
     * Shared runnable for all delayed checks. setTimeout removes it before posting, so at most one
     * delayed check is waiting at any time.
     */
    Runnable checkAgainForDownloads = new Runnable() {
        @Override
        public void run() {
            checkForDownload();
        }
    };

    /**
     * Starts at most one new chapter download per call, visiting books in stored order and
     * chapters by index. A book with downloadType "none" or without chapters is skipped. Example:
     * recid 42, streamProtocol "mp3" and chapter index 3 give "AudioBook_42_chapter_3.mp3", which
     * is skipped if that name is already in the folder or pending in the queue.
     */
    public void checkForDownload()
    {
        try {
            int RecID;
            String streamProtocol, chapterDownloadType;
            String fn;

            String tmpS;

            cleanUpDownloadManagerQueue();

            tmpS = getFiles("AudioBooks");
            JSONArray chapterInfo, downloadedFiles = new JSONArray(tmpS);

            FileHandler fh = new FileHandler("Downloads_AudioBooks", mContext);
            tmpS = fh.read();

            // A missing or empty store reads as an empty list, which leads straight to the 15 s
            // reschedule without downloading.
            if (tmpS == null || tmpS.length() == 0) {tmpS = "[]";}
            JSONArray resp = new JSONArray(tmpS);

            for (int j=0; j<resp.length(); j++)
            {
                RecID = resp.getJSONObject(j).getInt("recid");
                streamProtocol = resp.getJSONObject(j).getString("streamProtocol");
                // Books without a downloadType field default to allowing mobile data.
                chapterDownloadType = "cellular";
                if (resp.getJSONObject(j).has("downloadType"))
                    chapterDownloadType = resp.getJSONObject(j).getString("downloadType");

                if (resp.getJSONObject(j).has("chapters") && !chapterDownloadType.equals("none")) {
                    chapterInfo = resp.getJSONObject(j).getJSONArray("chapters");

                    for (int i = 0; i < chapterInfo.length(); i++) {

                        fn = "AudioBook" + "_" + String.valueOf(RecID) + "_chapter_" + String.valueOf(i) + "." + streamProtocol;
                        if (isChapterInDownloads(downloadedFiles, fn)) {
                            continue;
                        }

                        else if (isFileinDownloadQueue(fn)) {
                            continue;
                        }
                        else {
                            // Written to the shared field so that startDownLoad, reached later
                            // through onPostSuccess, applies this book's network policy.
                            downloadType = chapterDownloadType;
                            tryStartNewDownload(chapterInfo.getJSONObject(i), fn);
                            // Returning here skips the 15 s reschedule below; onReceive, or a
                            // failure to start the download, schedules the next check.
                            return;
                        }

                    }
                }

            }
            // Reached only when no chapter needs downloading, so the folder and queue are polled
            // again after 15 s.
            setTimeout(checkAgainForDownloads, 15000);

        }
        catch (Exception e)
        {
            e.printStackTrace();
            Common.Log("checkForDownload", "Error: " + e.getMessage());
        }
    }

    /**
     * Enqueues downloadURL into Downloads/<downloadSubFolder>/<downloadItemName>, using the file
     * name as both title and description. If building or enqueueing throws, the next check is
     * scheduled in 15 s so the chain keeps going.
     */
    public void startDownLoad(){
        try {
            String fileName = downloadItemName;

            DownloadManager.Request requestor = new DownloadManager.Request(Uri.parse(downloadURL));
            requestor.setDescription(fileName);
            requestor.setTitle(fileName);

            // Media scanning and the completion notification require API 11 or higher.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                requestor.allowScanningByMediaScanner();
                requestor.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }

            requestor.setAllowedOverRoaming(false);
            // "cellular" allows Wi-Fi and mobile; any other value allows Wi-Fi only.
            requestor.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            if (downloadType.equals("cellular"))
                requestor.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

            // This folder has to match the one getFiles and deleteAudioBook read. Otherwise
            // finished chapters would not be seen and would be downloaded again.
            requestor.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadSubFolder + "/" +  fileName);

            requestor.setVisibleInDownloadsUi(true);
            requestor.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            if (downloadManager == null)
                downloadManager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);

            downloadManager.enqueue(requestor);
        }
        catch (Exception e)
        {
            Log.i("startDownLoad", "error: " + e.getMessage() + " --------");
            setTimeout(checkAgainForDownloads, 15000);
        }


    }

    /**
     * Looks up the download by the id in the intent and removes it from the DownloadManager if its
     * status is failed. It then calls oArchive.onPartDownloaded on the page and schedules the next
     * check in 15 s.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadID);
            Cursor c = downloadManager.query(query);
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex)) {
                    try {
                        downloadManager.remove(downloadID);
                        // Dropping the reference makes the next query or enqueue method fetch the
                        // service again.
                        downloadManager = null;
                    }
                    catch (Exception ex) {
                        //cannot find the download key, do nothing
                    }
                }
            }
            c.close();

            callJS("oArchive.onPartDownloaded", "");
            setTimeout(checkAgainForDownloads, 15000);

        }
        catch (Exception e)
        {
            Common.Log("onDownload", e.getMessage());
        }
    }

    /**
     * Builds a URL such as "javascript:oArchive.onPartDownloaded()" and loads it in the WebView on
     * the main thread. functionParams is inserted as it stands.
     */
    private void callJS(String functionName, String functionParams) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String call = "javascript:" + functionName + "(" + functionParams + ")";
                oWebView.loadUrl(call);
            }
        });
    }

    /**
     * Posts r to the main looper's handler, first removing any pending post of that same runnable.
     */
    private void runOnUiThread(Runnable r) {
        mHandler.removeCallbacks(r);
        mHandler.post(r);
    }

    /**
     * Returns the plain file names, without directories, in Downloads/<pFolderName> as a JSON
     * array string. A missing or unreadable folder gives "[]".
     */
    public String getFiles(String pFolderName)
    {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + pFolderName;
        File directory = new File(path);
        File[] files = directory.listFiles();
        JSONArray resp = new JSONArray();
        if (files != null)
        {
            for (int i = 0; i < files.length; i++)
            {
                if (!files[i].isDirectory())
                    resp.put(files[i].getName());
            }
        }
        return resp.toString();
    }

    /**
     * Resolves the real download URL for one chapter by posting its stream details to
     * Common.strURL. The reply arrives in onPostSuccess, which reads afn back as fileNameDownload.
     * Errors, such as a missing "VID" or device field, are logged and the next check is scheduled.
     */
    private void tryStartNewDownload(JSONObject adata, String afn) {
        try {
            jsonPostParams params;
            String tmp, streamFileName = "";
            int recID = adata.getInt("VID");
            String streamURL = adata.getString("streamurl");
            String streamProtocol = streamURL.substring(streamURL.lastIndexOf(".")+1).toLowerCase();
            streamFileName = "";
            // Without "://" or without a slash after the host, streamFileName stays empty.
            int pos = streamURL.indexOf("://");
            if (pos > -1)
                pos = streamURL.indexOf("/", pos + 3);
            if (pos > -1)
                streamFileName = streamURL.substring(pos + 1);
            pos = streamFileName.lastIndexOf(".");
            if (pos > -1)
                streamFileName = streamFileName.substring(0,pos);
            streamFileName = streamFileName.trim();

            tmp = "?f=getPlayURL&deviceID=" + Common.deviceJSON.get("devicebox").getAsJsonObject().get("deviceID").getAsString() + "&deviceTypeID=7&itemName=" + URLEncoder.encode(streamFileName, "UTF-8") +
                    "&itemNameAd=" + URLEncoder.encode(streamFileName, "UTF-8") +"&languageID=&country=" + Common.deviceJSON.get("devicebox").getAsJsonObject().get("country").getAsString() + "&province=" +
                    Common.deviceJSON.get("devicebox").getAsJsonObject().get("region").getAsString() + "&city=" + Common.deviceJSON.get("devicebox").getAsJsonObject().get("city").getAsString() +
                    "&userAgent=download AudioBooks Mobile Android&adTypeId=3&streamURL=" + URLEncoder.encode(streamURL, "UTF-8") +
                    "&clusterName=&streamProtocol=" + streamProtocol +
                    "&packageID=83";
            // afn is appended without encoding and comes back as fileNameDownload in
            // onPostSuccess.
            tmp += "&vid=" + recID + "&fileNameDownload=" + afn + "&playMode=AudioBooks";
            JSONObject oJSONParams = Common.getJSONFromQuery(tmp);
            // The query parser does not decode, so the names and the URL go in as they are.
            oJSONParams.put("itemName", streamFileName);
            oJSONParams.put("itemNameAd", streamFileName);
            oJSONParams.put("streamURL", streamURL);

            params = new jsonPostParams(10000, Common.strURL, oJSONParams, "onGetDownloadURL");
            new jsonPost(this).execute(params);

            return;
        } catch (Exception e) {
            Common.Log("tryStartNewDownload", "Error: " + e.getMessage());
            setTimeout(checkAgainForDownloads, 15000);
        }
        return;
    }

    /**
     * Receives the server reply for tryStartNewDownload. It enqueues the returned url into the
     * AudioBooks folder under the name from fileNameDownload, which is the chapter name that
     * checkForDownload looks for.
     */
    @Override
    public void onPostSuccess(String result, jsonPostParams jsonPostParams) {
        try{
            JSONObject jsonObj = new JSONObject(result);
            JSONArray resp = jsonObj.getJSONArray("resp");
            // Only the first entry's url is used. An empty "resp" throws; the error is logged and
            // the next check is scheduled.
            String url = resp.getJSONObject(0).getString("url");
            String fileName = jsonPostParams.oJSON.getString("fileNameDownload");

            initNewDownload(fileName, "AudioBooks", url);
        } catch (Exception e)
        {
            Common.Log("JSONException: ", "onPostSuccess: " + e.getMessage());
            setTimeout(checkAgainForDownloads, 15000);
        }
    }

    /**
     * Schedules r after pInterval milliseconds on the main looper. Any earlier pending post of r
     * is cancelled first, so repeated calls reset the delay instead of stacking.
     */
    public void setTimeout(Runnable r, int pInterval) {
        mHandler.removeCallbacks(r);
        mHandler.postDelayed(r, pInterval);
    }

}
