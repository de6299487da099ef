package io.branch.referral;

/** Test access to Branch's own shutdown, so each test's application starts a new Branch. */
public final class BranchReset {
    private BranchReset() {
    }

    /**
     * Called from AppTest.resetLibraries after every test.
     */
    public static void reset() {
        Branch.shutDown();
    }
}
