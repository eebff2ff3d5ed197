package games.my.mrgs.authentication.internal;

/**
 * The screen that shows a web dialog.
 */
public interface WebViewInterface {

    void dismiss();
}
