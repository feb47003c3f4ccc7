/*
 * Checks audiobook and archive downloads through Robolectric's DownloadManager shadow: the
 * requests the app makes, their destinations and allowed networks, chapter order, the wait for
 * storage permission, and the listing and deleting of downloaded files. A download completes only
 * when a test sends "broadcast DOWNLOAD_COMPLETE" with its request id, and AppHost then writes the
 * file, empty when the URL does not answer. Request ids count from 0 in the order the app makes
 * them.
 */
package com.quarilor.persianonly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;


public class DownloadsTest extends AppTestBase {

    /**
     * Three books set as Downloads_AudioBooks: book 4 with downloadType "none", book 42 with no
     * type and two chapters, book 5 with "wifi". Every URL points at a port where nothing listens,
     * so completed downloads leave empty files.
     */
    private static final String BOOKS = "glAuth.setCoo Downloads_AudioBooks [{\"recid\":4,\"streamProtocol\":\"mp3\",\"downloadType\":\"none\","
            + "\"chapters\":[{\"VID\":3,\"streamurl\":\"http://127.0.0.1:1/books/c.mp3\"}]},"
            + "{\"recid\":42,\"streamProtocol\":\"mp3\",\"chapters\":[{\"VID\":1,\"streamurl\":\"http://127.0.0.1:1/books/a.mp3\"},"
            + "{\"VID\":2,\"streamurl\":\"http://127.0.0.1:1/books/b.mp3\"}]},"
            + "{\"recid\":5,\"streamProtocol\":\"mp3\",\"downloadType\":\"wifi\",\"chapters\":[{\"VID\":9,\"streamurl\":\"http://127.0.0.1:1/books/d.mp3\"}]}]";

    /**
     * Fetched again on each use from the host's application, so it always reflects the current
     * requests.
     */
    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) host.app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private ShadowDownloadManager.ShadowRequest request(long id) {
        return shadowOf(downloads().getRequest(id));
    }

    @Test
    public void audiobookChaptersDownloadOneAtATime() throws Exception {
        host.launch();
        run(BOOKS);
        // The first request is book 42's first chapter, VID 1, and its file is named by chapter
        // index 0 rather than by VID.
        runUntil("glJS.downloadBook", "download 0 ");
        assertEquals("http://127.0.0.1:1/books/a.mp3", request(0).getUri().toString());
        assertEquals(download("AudioBooks/AudioBook_42_chapter_0.mp3").getPath(), request(0).getDestination().getPath());
        // A book with no downloadType may download over both Wi-Fi and mobile.
        assertEquals(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE, request(0).getAllowedNetworkTypes());
        // The backend must have seen a getPlayURL request.
        assertTrue(host.backend.actions.contains("getPlayURL"));

        assertTrue(run("broadcast DOWNLOAD_COMPLETE 0").contains("oArchive.onPartDownloaded()"));
        // The next chapter is not requested as soon as the first completes; it comes within the 15
        // s idle below.
        assertEquals(1, downloads().getRequestCount());
        String out = runUntil("idle 15000", "download 1 ");
        assertTrue(out.contains("AudioBook_42_chapter_1.mp3"));
        run("broadcast DOWNLOAD_COMPLETE 1");
        // Book 4 is "none"; book 5 allows Wi-Fi only.
        runUntil("idle 15000", "download 2 http://127.0.0.1:1/books/d.mp3");
        // Book 5's "wifi" type limits it to Wi-Fi alone.
        assertEquals(DownloadManager.Request.NETWORK_WIFI, request(2).getAllowedNetworkTypes());
    }

    @Test
    public void aChapterThatFailedToStartIsTriedAgain() throws Exception {
        host.launch();
        // With an ftp URL the first chapter is never requested, and book 42 stays pending.
        run(BOOKS.replace("http://127.0.0.1:1/books/a.mp3", "ftp://127.0.0.1:1/books/a.mp3"));
        run("glJS.downloadBook");
        // The check begun at sign-in comes too, and fails the same way.
        host.idle(16000);
        assertEquals(0, downloads().getRequestCount());
        // Sending the books again with the http URL lets the chapter be requested on the next
        // attempt.
        run(BOOKS);
        runUntil("idle 15000", "download 0 http://127.0.0.1:1/books/a.mp3");
    }

    @Test
    public void downloadWaitsForTheStoragePermission() throws Exception {
        host.launch();
        // Denied after launch, so the refusal meets downloadBook rather than sign-in.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        run(BOOKS);
        run("glJS.downloadBook");
        assertEquals(0, downloads().getRequestCount());
        // The app asked for the permission itself instead of requesting a download.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity()).getLastRequestedPermission().requestedPermissions[0]);
        // Granting through the host's permission result lets the waiting download go ahead.
        runUntil("permission grant", "download 0 ");
    }

    @Test
    public void archiveFileDownloadsIntoItsFolder() throws Exception {
        host.launch();
        // The arguments are the URL, a file name and a folder; the destination keeps the name but
        // ends in .mp3, so show12.pdf becomes show12.mp3.
        runUntil("glJS.downloadTS http://127.0.0.1:1/archive/show.ts show12.pdf Archive", "download 0 ");
        assertEquals(download("Archive/show12.mp3").getPath(), request(0).getDestination().getPath());
        run("stop");
        // The activity is restarted after a stop, and the completion must still reach the page.
        host.activity.restart().resume();
        // Two pieces mean the part-downloaded call appears exactly once.
        assertEquals(2, run("broadcast DOWNLOAD_COMPLETE 0").split("oArchive.onPartDownloaded", -1).length);
        assertTrue(run("glJS.getDownloadedFiles Archive").contains("= [\"show12.mp3\"]"));
        // Asked with the .pdf name, the check finds the .mp3 file.
        assertTrue(run("glJS.doesFileExist show12.pdf Archive").contains("= true"));
    }

    @Test
    public void downloadedFilesAreListedAndDeleted() throws Exception {
        host.launch();
        for (String name : new String[]{"AudioBooks/AudioBook_4_chapter_0.mp3", "AudioBooks/AudioBook_42_chapter_0.mp3",
                "AudioBooks/AudioBook_42_chapter_1.mp3", "Archive/a.mp3", "Archive/b.mp3"}) {
            download(name).getParentFile().mkdirs();
            assertTrue(download(name).createNewFile());
        }
        assertTrue(download("Archive/sub").mkdir());
        // Either order is accepted, and the subfolder "sub" must not be listed.
        assertTrue(run("glJS.getDownloadedFiles Archive").matches("(?s).*= \\[\"(a|b)\\.mp3\",\"(a|b)\\.mp3\"\\]\n.*"));
        assertTrue(run("glJS.doesFileExist c.pdf Archive").contains("= false"));

        // Deleting book 4 leaves book 42's files, even though "AudioBook_42_" begins like
        // "AudioBook_4".
        run("glJS.deleteAudioBook 4");
        assertFalse(download("AudioBooks/AudioBook_4_chapter_0.mp3").exists());
        assertTrue(download("AudioBooks/AudioBook_42_chapter_0.mp3").exists());
        run("glJS.deleteAudioBook 42");
        assertFalse(download("AudioBooks/AudioBook_42_chapter_1.mp3").exists());

        // Asked with the .pdf name, the call deletes the matching .mp3; "all" below empties the
        // folder.
        run("glJS.deleteFile a.pdf Archive");
        assertFalse(download("Archive/a.mp3").exists());
        assertTrue(download("Archive/b.mp3").exists());
        run("glJS.deleteFile all Archive");
        assertFalse(download("Archive/b.mp3").exists());
    }
}
