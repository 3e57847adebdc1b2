package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' GoogleMap, drawn into its SupportMapFragment's view with no tiles: the
 * background colour stands for the map type, and each marker is a pin view showing its icon's
 * bitmap (a small round dot when it has none), its bottom centre placed by the Web Mercator
 * projection around the camera's target. The map keeps its markers, camera, map type and UI
 * settings; a click on a marker's pin view goes to the OnMarkerClickListener; a
 * snapshot is a bitmap of the fragment's view, handed to the callback on the main thread.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final int PIN_SIZE_DP = 16;

    private final FrameLayout mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final List<View> pinViews = new ArrayList<>();
    private int mapType;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0f, 0f, 0f);
    private OnMarkerClickListener markerClickListener;

    GoogleMap(FrameLayout mapView) {
        this.mapView = mapView;
        setMapType(MAP_TYPE_NORMAL);
        mapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                placePins();
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);
        int size = (int) (PIN_SIZE_DP * mapView.getResources().getDisplayMetrics().density);
        View pin = new View(mapView.getContext());
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
        BitmapDescriptor icon = options.getIcon();
        pin.setBackground(icon != null ? new BitmapDrawable(mapView.getResources(), icon.bitmap) : dot);
        pin.setTag(marker);
        pin.setContentDescription(marker.getTitle() != null ? marker.getTitle() : marker.getSnippet());
        pin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerClickListener != null) {
                    // The listener's return value is ignored. The camera never moves and no info
                    // window opens, which Google Maps does when the listener returns false.
                    markerClickListener.onMarkerClick(marker);
                }
            }
        });
        mapView.addView(pin, new FrameLayout.LayoutParams(icon != null ? icon.bitmap.getWidth() : size,
                icon != null ? icon.bitmap.getHeight() : size, Gravity.TOP | Gravity.LEFT));
        pinViews.add(pin);
        placePins();
        return marker;
    }

    /** Removes every marker. */
    public void clear() {
        for (View pin : pinViews) {
            mapView.removeView(pin);
        }
        pinViews.clear();
    }

    public void setMapType(int type) {
        mapType = type;
        int colour;
        switch (type) {
            case MAP_TYPE_SATELLITE:
                colour = Color.rgb(0x2E, 0x4A, 0x2E);
                break;
            case MAP_TYPE_HYBRID:
                colour = Color.rgb(0x3E, 0x5A, 0x3E);
                break;
            case MAP_TYPE_TERRAIN:
                colour = Color.rgb(0xCF, 0xE3, 0xB8);
                break;
            case MAP_TYPE_NONE:
                colour = Color.rgb(0xDD, 0xDD, 0xDD);
                break;
            default:
                colour = Color.rgb(0xEE, 0xEA, 0xDF);
                break;
        }
        mapView.setBackgroundColor(colour);
    }

    public int getMapType() {
        return mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
        placePins();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** Draws the map's view into a bitmap and hands it to the callback on the main thread. */
    public void snapshot(final SnapshotReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, mapView.getWidth()), Math.max(1, mapView.getHeight()), Bitmap.Config.ARGB_8888);
                mapView.draw(new Canvas(bitmap));
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    /** Puts each pin's point on the camera's Web Mercator projection, the target in the middle. */
    private void placePins() {
        if (cameraPosition.target == null) {
            return;
        }
        // Only the camera's target and zoom are read, so bearing and tilt neither rotate nor tilt
        // the pins as they would on a Google map.
        double worldSize = 256 * mapView.getResources().getDisplayMetrics().density * Math.pow(2, cameraPosition.zoom);
        double centreX = projectX(cameraPosition.target, worldSize);
        double centreY = projectY(cameraPosition.target, worldSize);
        for (View pin : pinViews) {
            LatLng position = ((Marker) pin.getTag()).getPosition();
            // A marker with a null position is kept, with its pin left at the view's top left.
            // Google Maps refuses such a marker with IllegalArgumentException.
            if (position == null) {
                continue;
            }
            int size = pin.getLayoutParams().width;
            // Longitudes are not wrapped at the antimeridian. With the camera at -179°, a marker
            // at 179° lands nearly a world width away, where Google Maps draws it 2° off.
            pin.setTranslationX((float) (mapView.getWidth() / 2.0 + projectX(position, worldSize) - centreX - size / 2.0));
            pin.setTranslationY((float) (mapView.getHeight() / 2.0 + projectY(position, worldSize) - centreY - pin.getLayoutParams().height));
        }
    }

    private static double projectX(LatLng point, double worldSize) {
        return (point.longitude + 180.0) / 360.0 * worldSize;
    }

    private static double projectY(LatLng point, double worldSize) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0, Math.min(85.0, point.latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }
}
