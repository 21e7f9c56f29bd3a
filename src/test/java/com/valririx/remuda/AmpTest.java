package com.valririx.remuda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmpTest {

    @Test
    public void loadShowsTheAmpsPresets() {
        AmpStandIn amp = AmpRig.launch(4);
        MainActivity a = (MainActivity) MainActivity.amp.mActivity;
        ViewGroup list = a.findViewById(R.id.fragment_presets_group);
        assertEquals(24, list.getChildCount());
        for (int i = 0; i < 24; i++) {
            TextView b = (TextView) list.findViewWithTag(i);
            assertTrue(b.getText().toString().endsWith(" - " + amp.name(i)));
        }
    }
}
