/*
 * Orders ResolveInfo entries alphabetically by the label each one loads through the PackageManager
 * of AppRef's context, using case-sensitive String.compareTo; elements of any other type fail the
 * cast with ClassCastException.
 */
package com.drabeto.weather.controller;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.Comparator;

public final class AppLabelComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        ResolveInfo firstInfo = (ResolveInfo) first;
        ResolveInfo secondInfo = (ResolveInfo) second;
        PackageManager packageManager = AppRef.getAppContext().getPackageManager();
        String firstLabel = firstInfo.loadLabel(packageManager).toString();
        String secondLabel = secondInfo.loadLabel(packageManager).toString();
        return firstLabel.compareTo(secondLabel);
    }
}
