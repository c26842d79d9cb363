package app.ministro;

/**
 * Callback handed to MinistroInterface.sendRequest; its binder goes along with the request.
 */
public interface MinistroCallback extends android.os.IInterface {
}
