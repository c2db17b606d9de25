package com.tencent.mid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MidManagerTest {

    @Test
    public void savedMidIsLoadedBack() {
        MidManager manager = MidManager.getInstance(RuntimeEnvironment.getApplication());
        manager.save("4f1c9a7e");
        assertEquals("4f1c9a7e", manager.load().getMid());
    }
}
