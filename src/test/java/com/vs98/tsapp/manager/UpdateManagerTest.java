/*
 * Checks, under Robolectric, that an UpdateManager built on a background thread reports each of
 * two version checks to its listener. It also checks that a download asked for after
 * cancelDownload still succeeds and writes the served bytes to app.apk in external storage. The
 * listener turns callbacks into strings in a shared list, which the test polls with await so each
 * asynchronous step has finished before the next call. Last, HttpHelper.fetchText must throw
 * IOException for the /app/none path.
 */
package com.vs98.tsapp.manager;

import static com.vs98.tsapp.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.vs98.tsapp.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    /**
     * Synchronized because listener callbacks may arrive on threads other than the test's; the
     * test counts entries and compares them by index.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    /**
     * onAttached and onProgress record nothing, so only version checks, results and
     * onDownloadComplete add entries.
     */
    private final UpdateManager.UpdateListener listener = new UpdateManager.UpdateListener() {
        public void onAttached(UpdateManager mgr, UpdateManager.UpdateCallback callback) {
        }

        public void onVersionChecked(Boolean newVersionAvailable, CharSequence newVersionName) {
            events.add("checked " + newVersionAvailable + " " + newVersionName);
        }

        public void onProgress(int percent) {
        }

        public void onResult(Boolean success, CharSequence errMsg) {
            events.add("result " + success);
        }

        public void onDownloadComplete() {
            events.add("cancelled");
        }
    };

    @Test
    public void managerBuiltOffTheMainThreadReportsEveryCheckAndDownloadsAfterACancel() throws Exception {
        TestSupport.resetDevices();
        final byte[] apk = new byte[4096];
        standin.UpdateServer server = new standin.UpdateServer(8080, 2, "1.1", new String[0], new String[0], apk);
        try {
            final UpdateManager[] built = new UpdateManager[1];
            // A plain Thread has no Looper, so a constructor that needed one would throw here and
            // built[0] would stay null.
            new Thread(() -> built[0] = new UpdateManager(RuntimeEnvironment.getApplication(), null, listener)).start();
            await(() -> built[0] != null);
            built[0].checkServerVersion();
            await(() -> events.size() == 1);
            // The second check must report too, not just the first; only its text is compared.
            built[0].checkServerVersion();
            await(() -> events.size() == 2);
            assertEquals("checked true 1.1", events.get(1));

            built[0].cancelDownload();
            // cancelDownload comes before any download has started, and the download that follows
            // must still reach a successful result.
            built[0].downloadApk();
            await(() -> events.size() == 3);
            // If onDownloadComplete had fired first, index 2 would hold "cancelled" instead.
            assertEquals("result true", events.get(2));
            assertEquals(apk.length, new File(Environment.getExternalStorageDirectory(), "app.apk").length());

            try {
                HttpHelper.fetchText("http://service.example:8080/app/none", "UTF-8");
                fail("a 404 page was read as the answer");
            } catch (IOException expected) {
            }
        } finally {
            // Runs even when an assertion or await fails.
            server.stop();
        }
    }
}
