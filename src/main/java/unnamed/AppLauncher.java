/*
 * Static helpers that check installed packages and accounts and open store or web links. openUrl
 * builds a link from two string resources around a package name and passes it to openMarket.
 * openMarket opens the link in the package com.android.vending when that package is installed, and
 * otherwise in any app that handles a view intent. Launch failures in the open methods are caught
 * and reported as false rather than thrown.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;

import com.talrevel.superpage.R;
import com.talrevel.superpage.activity.BaseActivity;

public class AppLauncher {

    public static boolean isPlayStoreInstalled(Context context) {
        return isPackageInstalled(context, "com.android.vending");
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        // A null context or name skips the lookup and returns false.
        if(context != null && null != packageName) {
            try {
                // Only whether the lookup succeeds matters, because the returned info is
                // discarded; an unknown name or any other exception counts as not installed.
                context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SHARED_LIBRARY_FILES);
                return true;
            } catch(PackageManager.NameNotFoundException e) {
            } catch(Exception e) {
            }
        }
        return false;
    }

    public static boolean isActivityAlive(BaseActivity activity) {
        // Alive means present, not destroyed and not finishing, all three together.
        if(activity == null || activity.isDestroyed()) {
            return false;
        }
        return !activity.isFinishing();
    }


    public static void openMarket(Context context, String url) {
        // A null url does nothing, and openMarket reports no result to its caller.
        if (url != null) {
            if (isPlayStoreInstalled(context)) {
                openInMarket(context, url);
            } else {
                openInBrowser(context, url);
            }
        }
    }

    public static boolean hasGoogleAccount(Context context) {
        // Only accounts whose type is exactly com.google count, so a device with no accounts, or
        // only other types, returns false.
        AccountManager accMgr = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = accMgr.getAccounts();
        int count = accounts.length;

        for(int i = 0; i < count; ++i) {
            Account account = accounts[i];
            if(account.type.equals("com.google")) {
                return true;
            }
        }
        return false;
    }

    public static boolean openInMarket(Context context, String url) {
        boolean success = false;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage("com.android.vending");

        // An Activity context can start activities in its own task, so NO_HISTORY keeps the opened
        // screen off the back stack; other contexts need NEW_TASK to start an activity at all.
        if (context instanceof Activity) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        try {
            context.startActivity(intent);
            success = true;
        } catch(Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    public static boolean openInBrowser(Context context, String url) {
        boolean opened = false;

        if (url != null) {
            Uri uri = Uri.parse(url);
            if (uri != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // NEW_TASK is set for every context here, unlike openInMarket, which sets it only
                // for contexts that are not activities.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                    opened = true;
                } catch (ActivityNotFoundException e) {
                } catch (Exception e) {
                }
            }
        }

        return opened;
    }

    public static String buildUrl(Context context, String pkgName) {
        Resources res = context.getResources();
        // The link is url_prefix, then pkgName, then url_postfix, joined as plain text with no
        // encoding.
        String url = res.getString(R.string.url_prefix) + pkgName;
        return url + res.getString(R.string.url_postfix);
    }

    public static void openUrl(Context context, String pkgName) {
        String url = buildUrl(context, pkgName);
        AppLauncher.openMarket(context, url);
    }

}
