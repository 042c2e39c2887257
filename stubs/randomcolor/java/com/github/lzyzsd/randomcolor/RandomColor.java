/*
 * Stand-in for the RandomColor library (com.github.lzyzsd.randomcolor), which no registry here
 * serves: randomColor() gives a random opaque colour, saturated and bright enough to read as a line
 * on the graph.
 */
package com.github.lzyzsd.randomcolor;

import android.graphics.Color;

import java.util.Random;

public class RandomColor {
    private final Random random = new Random();

    public int randomColor() {
        float hue = random.nextFloat() * 360;
        float saturation = 0.6f + random.nextFloat() * 0.4f;
        float value = 0.6f + random.nextFloat() * 0.3f;
        return Color.HSVToColor(new float[]{hue, saturation, value});
    }
}
