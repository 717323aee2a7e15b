/*
 * Callback that protects a socket descriptor, throwing if that fails.
 */
package api;

public interface Protector {
    public void protectFD(long fd) throws Exception;
}
