/*
 * Holds one Host per test and stops it afterwards, pausing and destroying the activity.
 */
package de.dordalix.en.mylittlefarm;

import org.junit.After;

/**
 * A test that runs the game through a Host and ends it after each test.
 */
abstract class Hosted {
    Host host;

    @After
    public void stopHost() throws Exception {
        if (host != null) {
            host.stop();
        }
    }
}
