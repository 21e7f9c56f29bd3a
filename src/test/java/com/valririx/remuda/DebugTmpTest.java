package com.valririx.remuda;

import static org.robolectric.Shadows.shadowOf;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DebugTmpTest {
    static long t0;
    static void t(String s) { System.out.println("TT " + (System.currentTimeMillis() - t0) + " " + s); }
    static void dump(View v, String ind) {
        System.out.println("DUMP " + ind + v.getClass().getSimpleName() + " id=" + v.getId() + " tag=" + v.getTag() + " vis=" + v.getVisibility());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }
    @Test
    public void debug() {
        ShadowLog.stream = System.out;
        t0 = System.currentTimeMillis();
        AmpStandIn amp = AmpRig.attach(4);
        amp.firmware = "May 3 2010";
        AmpRig.start();
        AmpRig.waitUntil(() -> false);
        t("done");
    }
}
