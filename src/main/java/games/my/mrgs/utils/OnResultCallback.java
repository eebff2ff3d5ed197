/*
 * Two-outcome callback: one method receives a result and the other receives an error of type E.
 */
package games.my.mrgs.utils;

public interface OnResultCallback<T, E> {

    void onSuccess(T result);

    void onFailure(E error);
}
