/*
 * Resolves typeface names to Typeface objects and applies them to views. The five built-in names
 * map straight to platform constants. Any other name is loaded from assets once and kept in a
 * static cache shared by all callers. applyTypefaceToViews walks a view tree and sets the resolved
 * typeface on every TextView it reaches.
 */
package com.drabeto.weather.controller;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Hashtable;

public final class TypefaceHelper {

    private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<>();

    public static Typeface getTypeface(String typefaceName) {
        // A null name throws here, before any lookup.
        if (typefaceName.equals("DEFAULT"))
            return Typeface.DEFAULT;
        else if (typefaceName.equals("DEFAULT_BOLD"))
            return Typeface.DEFAULT_BOLD;
        else if (typefaceName.equals("SANS_SERIF"))
            return Typeface.SANS_SERIF;
        else if (typefaceName.equals("SERIF"))
            return Typeface.SERIF;
        else if (typefaceName.equals("MONOSPACE"))
            return Typeface.MONOSPACE;

        // any other name is an asset path; loaded once and cached
        synchronized (typefaceCache) {
            // The check and the put share one lock, so two threads asking for the same new path
            // load the asset only once.
            if (!typefaceCache.containsKey(typefaceName)) {
                Typeface t = Typeface.createFromAsset(AppRef.getAppContext().getAssets(), typefaceName);
                typefaceCache.put(typefaceName, t);
            }

            return typefaceCache.get(typefaceName);
        }
    }

    public static void applyTypefaceToViews(Context context, View view, String typefaceName) {
        try {
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                // Recursion reaches nested groups, and each call catches its own exceptions, so a
                // failure on one child does not stop its siblings.
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    View child = viewGroup.getChildAt(i);
                    applyTypefaceToViews(context, child, typefaceName);
                }
            } else if (view instanceof TextView) {
                ((TextView) view).setTypeface(getTypeface(typefaceName));
            }
        } catch (Exception ex) {
        }
    }

    public static void setViewTypeface(View view, Typeface typeface) {
        // Any view that is not a TextView throws ClassCastException here.
        TextView v = (TextView) view;
        v.setTypeface(typeface);
    }
}
