/*
 * Declares one listener method that hands an implementer a list of strings.
 */
package app.webview.callback;

import java.util.ArrayList;

public interface StringListCallback {
	public void onStringList(final ArrayList<String> list);
}
