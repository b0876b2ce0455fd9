/*
 * Checks two report pieces under Robolectric. AppInfo.create must read the package name, version
 * code and version name from the test application and keep the ids passed in. ReportFile must turn
 * bytes into a gzip-compressed file payload, and give nothing for an empty file.
 */
package com.google.firebase.crashlytics.internal.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;

import java.io.ByteArrayInputStream;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {

    @Test
    public void createReadsTheAppsPackage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The supplier returns ids made with createWithoutFid; installId must equal the string
        // given to it, and the other strings are passed straight through.
        AppInfo info = AppInfo.create(context, () -> InstallIdProvider.InstallIds.createWithoutFid("install-1"),
                "app-id", "build-1", null);
        assertEquals("com.telbelio.collegiatelink", info.packageName);
        assertEquals("1", info.versionCode);
        assertEquals("1.0.0", info.versionName);
        assertEquals("install-1", info.installId);
        assertEquals("app-id", info.googleAppId);
        assertEquals("build-1", info.buildId);
    }

    @Test
    public void reportFileGzipsItsBytesAndGivesNothingWhenEmpty() throws Exception {
        byte[] bytes = "crash log".getBytes("UTF-8");
        CrashlyticsReport.FilesPayload.File file = new ReportFile("log.txt", "logs", bytes).asFilePayload();
        assertEquals("log.txt", file.getFilename());
        // The payload contents are gzip data: decompressing them must give back the original bytes
        // exactly.
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(file.getContents()))) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        // A zero-length file yields neither a payload nor a stream.
        ReportFile empty = new ReportFile("log.txt", "logs", new byte[0]);
        assertNull(empty.asFilePayload());
        assertNull(empty.getStream());
    }
}
