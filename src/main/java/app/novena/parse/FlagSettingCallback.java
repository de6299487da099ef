/*
 * Ignores the result and any error, and always asks the controller to refetch devotions with the
 * flag true.
 */
package app.novena.parse;

public class FlagSettingCallback implements ResultHandler {
    public final ParseController controller;

    public FlagSettingCallback(ParseController controller) {
        this.controller = controller;
    }

    @Override
    public void handleResult(Object result, Throwable ex) {
        this.controller.fetchDevotions(true);
    }
}
