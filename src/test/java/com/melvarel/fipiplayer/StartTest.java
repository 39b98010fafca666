package com.melvarel.fipiplayer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppHarness {

    @Test
    public void noSavedUserOpensEmailLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertOpens(LoginWithEmailActivity.class, nextStarted(main));
    }
}
