/*
 * Robolectric tests for small helper classes, each test independent of the others. The tests act
 * through the real helpers and then inspect Robolectric shadows of the application, package
 * manager and account manager to see which intent was started or which account or package was
 * present. Other tests build a request or an entry directly and check the exact bytes, codes or
 * column values they produce.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void appLauncherOpensStoreWhenInstalledElseBrowser() {
        Application app = RuntimeEnvironment.getApplication();
        // No store app is installed yet, so the link is expected to go to the browser: a VIEW
        // intent on the store's web URL with no target package.
        AppLauncher.openUrl(app, "com.x");
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.x", browser.getDataString());
        assertNull(browser.getPackage());
        // Exactly FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is started from
        // an application context rather than from an activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, browser.getFlags());

        // A null context or a null package name gives false instead of throwing.
        assertFalse(AppLauncher.isPackageInstalled(null, "com.android.vending"));
        assertFalse(AppLauncher.isPackageInstalled(app, null));
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // Registering the store package in the shadow package manager is what makes
        // isPackageInstalled report it as present.
        shadowOf(app.getPackageManager()).installPackage(store);
        assertTrue(AppLauncher.isPackageInstalled(app, "com.android.vending"));
        // With the store installed, the same link opened from an activity is expected to be pinned
        // to the store package.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppLauncher.openUrl(activity, "com.x");
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.x", market.getDataString());
        assertEquals("com.android.vending", market.getPackage());
    }

    @Test
    public void hasGoogleAccountOnlyWithAComGoogleAccount() {
        Application app = RuntimeEnvironment.getApplication();
        // No accounts, and then only an account of another type, both give false; only after an
        // account of type com.google is added does it turn true.
        assertFalse(AppLauncher.hasGoogleAccount(app));
        shadowOf(AccountManager.get(app)).addAccount(new Account("me", "com.other"));
        assertFalse(AppLauncher.hasGoogleAccount(app));
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@gmail.com", "com.google"));
        assertTrue(AppLauncher.hasGoogleAccount(app));
    }

    @Test
    public void volleyErrorsMapEachClassToItsCode() {
        VolleyError[] errors = {new TimeoutError(), new ServerError(), new AuthFailureError(),
                new NoConnectionError(), new NetworkError(), new ParseError(), new VolleyError()};
        // Codes pair with the errors by index: timeout 2001, server and auth failure 2002, no
        // connection and network error 2003, parse error and a plain VolleyError 2004.
        int[] codes = {2001, 2002, 2002, 2003, 2003, 2004, 2004};
        for (int i = 0; i < errors.length; i++) {
            // The mapping is exercised with a null first argument, so the code must not depend on
            // it.
            assertEquals(codes[i], VolleyErrors.toErrorResult(null, errors[i]).getErrno());
        }
    }

    @Test
    public void paramStringRequestPostsItsParamsAndFailsWithout() throws Exception {
        // Both listeners are null because the request is never sent; only the body it would post
        // is built.
        ParamStringRequest request = new ParamStringRequest(Request.Method.POST, "http://127.0.0.1/", null, null);
        try {
            // Without params, getBody is expected to throw IllegalArgumentException; a normal
            // return reaches the AssertionError, and any other exception propagates, so both fail
            // the test.
            request.getBody();
            throw new AssertionError("no params must fail");
        } catch (IllegalArgumentException expected) {
        }
        request.setParams(Collections.singletonMap("data", "{\"page\":2}"));
        // The value is URL-encoded ({ to %7B, " to %22, : to %3A), and every pair ends with &,
        // including the last.
        assertEquals("data=%7B%22page%22%3A2%7D&", new String(request.getBody(), "UTF-8"));
    }

    @Test
    public void downloadEntryPutsEachFieldUnderItsColumn() {
        // Arguments 1 to 8 make every value distinct, so a field written under the wrong column
        // would show up.
        ContentValues values = new DownloadEntry(1, 2, "t", "u", 3, 4, 5, 6).toContentValues();
        // assertEquals on boxed values also checks the boxed type: the times and download count
        // must be stored as Long, and size, state and type as Integer.
        assertEquals(1L, values.get(DownloadColumns.CREATE_TIME));
        assertEquals(2L, values.get(DownloadColumns.UPDATE_TIME));
        assertEquals("t", values.get(DownloadColumns.TITLE));
        assertEquals("u", values.get(DownloadColumns.URL));
        assertEquals(3, values.get(DownloadColumns.SIZE));
        assertEquals(4L, values.get(DownloadColumns.DOWNLOAD_COUNT));
        assertEquals(5, values.get(DownloadColumns.STATE));
        assertEquals(6, values.get(DownloadColumns.TYPE));
        // Exactly eight entries, so no column beyond these is written.
        assertEquals(8, values.size());
    }
}
