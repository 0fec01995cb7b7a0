/*
 * Declares listener methods that let an implementer receive flag updates.
 */
package app.webview.callback;

public interface FlagCallback {
	public void onFlagsUpdated(String key, boolean firstFlag, boolean secondFlag);
	public void onFlagChanged(final boolean flag);
}
