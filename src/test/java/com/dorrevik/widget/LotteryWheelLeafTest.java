package com.dorrevik.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The lottery wheel's leaf keeps its angle between frames, whatever its number of sectors. */
@RunWith(RobolectricTestRunner.class)
public class LotteryWheelLeafTest {

    @Test
    public void redrawingDoesNotTurnTheWheel() {
        // seven sectors of 51 degrees leave 3 degrees over: the icons must not creep by that each frame
        LotteryWheelLeaf leaf = new LotteryWheelLeaf(RuntimeEnvironment.getApplication(), null);
        leaf.setSectorCount(7);
        leaf.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        leaf.layout(0, 0, 300, 300);
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        leaf.draw(canvas);
        leaf.draw(canvas);
        assertEquals(0, leaf.rotation % 360);
    }
}
