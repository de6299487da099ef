/*
 * A one-method contract for anything that can be told to reload its content.
 */
package app.mainmenu;

public interface Refreshable {
	void refresh();
}
