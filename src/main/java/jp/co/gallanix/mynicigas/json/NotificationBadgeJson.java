/*
 * Turns a JSON string into the notification badge setting. fromJson has Gson map the notifications
 * object onto Notifications, whose badge_view key becomes isBadgeView.
 */
package jp.co.gallanix.mynicigas.json;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * 【概要】通知バッジの制御
 */
public class NotificationBadgeJson {
    /**
     * 通知設定
     */
    @SerializedName("notifications")
    public Notifications mNotifications;

    @Override
    public String toString() {
        return "NotificationBadgeJson{" +
                "mNotifications=" + mNotifications +
                '}';
    }

    /**
     * JSONをEntityに変換する。
     * @return 変換したエンティティ
     */
    public static NotificationBadgeJson fromJson(String notificationBadgeJson) {
        Gson gson = new Gson();

        // Each call returns a new object. An absent notifications object leaves mNotifications
        // null, and an absent badge_view key yields false.
        return gson.fromJson(notificationBadgeJson, NotificationBadgeJson.class);
    }

    public static class Notifications {
        /**
         * バッジの表示・非表示
         */
        @SerializedName("badge_view")
        public boolean isBadgeView;

        @Override
        public String toString() {
            // Prints the flag as true or false, nested inside the outer toString output.
            return "Notifications{" +
                    "isBadgeView=" + isBadgeView +
                    '}';
        }
    }
}
