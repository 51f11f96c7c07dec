/*
 * Checks that two saveLocal calls on one day each write their own file and return its path. The
 * default locale is Persian, whose digits differ from ASCII, and it is restored and the files
 * deleted even when an assertion fails.
 */
package com.lx.go.overlay;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

// Runs outside Robolectric, so that this test is the first to load CrashReportCollector here.
public class CrashReportCollectorTest {

    @Test
    public void twoReportsOnOneDayKeepTheirOwnFilesUnderALocaleWithOtherDigits() throws Exception {
        // The locale is saved first so the finally block can put it back for later tests in the
        // same JVM.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("fa"));
        String first = "";
        String second = "";
        try {
            CrashReportCollector.CrashReport report = new CrashReportCollector.CrashReport();
            report.stderr = "first";
            first = CrashReportCollector.saveLocal(report);
            report.stderr = "second";
            second = CrashReportCollector.saveLocal(report);
            assertNotEquals("", first);
            // The same report object saved twice must still yield two distinct paths, and the
            // first file keeps its own stderr text.
            assertNotEquals(first, second);
            assertTrue(new String(Files.readAllBytes(new File(first).toPath()), StandardCharsets.UTF_8).contains("first"));
        } finally {
            Locale.setDefault(before);
            new File(first).delete();
            new File(second).delete();
        }
    }
}
