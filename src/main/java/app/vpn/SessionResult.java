/*
 * Three session outcome constants; no fields or behaviour are attached.
 */
package app.vpn;

public enum SessionResult {
    OK,
    SESSION_CLOSED,
    OTHER
}
