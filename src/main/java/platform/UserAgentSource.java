/*
 * Single-method source of a user-agent string, so a lambda can implement it.
 */
package platform;

public interface UserAgentSource {
    String getUserAgent();
}
