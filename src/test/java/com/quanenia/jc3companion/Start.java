/*
 * Runs the host from start() rather than home() for 3000 ms and prints what AppHost reports as
 * playing. It has no asserts, so it fails only if something throws.
 */
package com.quanenia.jc3companion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, and runs it until Home is shown.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost().start();
        host.run(3000);
        System.out.println("Playing: " + host.playing());
    }
}
