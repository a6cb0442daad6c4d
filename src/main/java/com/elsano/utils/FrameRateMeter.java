/*
 * Publishes a frames-per-second reading in the static fps property, updated on each JavaFX
 * animation pulse from the time since the previous pulse. frameTime holds the last pulse time
 * between pulses.
 */
package com.elsano.utils;

import javafx.animation.AnimationTimer;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

public class FrameRateMeter {
    private static long frameTime = 0;
    
    public static DoubleProperty fps = new SimpleDoubleProperty(0.0);

    public static void startFrameRateMeter() {
        // Seeding frameTime here makes the first reading measure from this call rather than from
        // zero.
        frameTime = System.nanoTime();
        AnimationTimer frameRateMeter = new AnimationTimer() {
            @Override
            public void handle(long now) {
                long oldFrameTime = frameTime;
                // The old time must be read before frameTime is overwritten, or the interval would
                // always be zero.
                frameTime = now;
                long elapsedNanos = now - oldFrameTime;

                // calculate the frames per second
                // Example: 16,666,667 ns between pulses gives about 60.0 fps; a zero interval
                // would give Infinity.
                double frameRate = 1_000_000_000.0 / elapsedNanos;

                fps.set(frameRate);
            }
        };

        frameRateMeter.start();
        
    }

    
}
