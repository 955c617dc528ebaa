/*
 * Builds a text report of every display the DisplayManager lists, one line each. A line gives the
 * id, name, real pixel size, density, refresh rate and rotation. With no context it returns a
 * fixed "No Information" line.
 */
package com.pridalio.logncrashPlugin;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * Describes each display of the device, one line each, for the crash report.
 */
public class NeloDisplayUtil {

    public static String collectDisplays(Context context) {
        if (context == null) {
            return "No Information\n";
        }
        StringBuilder result = new StringBuilder();
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        for (Display display : displayManager.getDisplays()) {
            DisplayMetrics metrics = new DisplayMetrics();
            // getRealMetrics gives the display's full size, including areas taken by system
            // decorations.
            display.getRealMetrics(metrics);
            // A line reads like "Display 0 (name): 1080x1920, 420 dpi, 60.0 Hz, rotation 0". The
            // refresh rate is a float, and rotation is the Surface rotation constant from 0 to 3.
            result.append("Display ").append(display.getDisplayId())
                    .append(" (").append(display.getName()).append("): ")
                    .append(metrics.widthPixels).append('x').append(metrics.heightPixels)
                    .append(", ").append(metrics.densityDpi).append(" dpi, ")
                    .append(display.getRefreshRate()).append(" Hz, rotation ")
                    .append(display.getRotation()).append('\n');
        }
        return result.toString();
    }
}
