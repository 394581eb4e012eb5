// Stands in for Firebase Cloud Messaging's RemoteMessage: a push message, its sender and its notification payload.
package com.google.firebase.messaging;

/**
 * Holds only sender, notification title and body; Firebase's RemoteMessage also carries a data
 * map.
 */
public class RemoteMessage {
    private final String from;
    private final Notification notification;

    public RemoteMessage(String from, Notification notification) {
        this.from = from;
        this.notification = notification;
    }

    public String getFrom() {
        return from;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
