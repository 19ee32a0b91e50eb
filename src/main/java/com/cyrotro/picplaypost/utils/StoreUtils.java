/*
 * Static helpers that check whether a package is installed and build the app store's name and
 * listing link.
 */
package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import co.mixcord.picplaypost.china.R;

/**
 * A utility class/static methods for working with installed packages and the Amazon app store
 */
public class StoreUtils {
    
    public static String mmsPackage = "mms";
    
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
          if (packageName == null)
            return false;
          // The mmsPackage name skips the lookup and counts as installed. Any other name counts
          // when getPackageInfo succeeds, and a lookup miss gives false.
          if (!packageName.equals(mmsPackage))
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
          return false;
        }
        return true;
    }
    
    public static String getStoreName(Context context) {
    	return context.getText(R.string.store_name_amazon).toString();
    }
    
    public static String getAmazonUrl(String packageName) {
    	// A name containing the checked substring anywhere gets one fixed link. Any other name
    	// gets the store link with the package name appended unencoded.
    	if (packageName.contains("tumblr"))
    		return "http://amzn.com/B00APKDEH6";
    	else
    		return "http://www.amazon.com/gp/mas/dl/android?p=" + packageName;
    }
}
