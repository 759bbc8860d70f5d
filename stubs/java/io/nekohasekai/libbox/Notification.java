// Stands in for sing-box's libbox Notification (gomobile): a notification the core asks the app to show.
package io.nekohasekai.libbox;

public final class Notification {
    private String title;
    private String body;

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }
}
