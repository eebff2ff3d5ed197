/*
 * Single-method callback that takes two values, so it can be written as a lambda.
 */
package games.my.mrgs.utils.optional;

public interface BiConsumer<A, B> {

    void accept(A first, B second);
}
