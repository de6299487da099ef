package com.parse;

/** Test access to Parse's own reset, so each test's application initialises Parse afresh. */
public final class ParseReset {
    private ParseReset() {
    }

    /**
     * Only a NullPointerException from destroy is caught; any other exception reaches the test's
     * teardown.
     */
    public static void reset() {
        try {
            Parse.destroy();
        } catch (NullPointerException commandCacheNeverStarted) {
            // destroy stops at a command cache that never started; finish what it does.
            ParseCorePlugins.getInstance().reset();
            ParsePlugins.reset();
        }
    }
}
