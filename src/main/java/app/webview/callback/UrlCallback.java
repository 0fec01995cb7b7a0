/*
 * Declares listener methods that pass an implementer a URL, sometimes with a method string or a
 * boolean.
 */
package app.webview.callback;

public interface UrlCallback {
	public void onUrl(final String url);
	public void onUrlLoad(final String url, final String method, final boolean value);
	public void onUrlChanged(final String url, final boolean value);
	public void onUrlStarted(final String url);
	public void onUrlFinished(final String url);
}
