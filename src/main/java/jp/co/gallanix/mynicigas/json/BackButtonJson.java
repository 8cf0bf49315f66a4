/*
 * Parses a JSON string into the header back button settings. fromJson hands the text to Gson,
 * which fills the nested BackButton from the back_btn object, and the two toString methods print
 * both levels as one string.
 */
package jp.co.gallanix.mynicigas.json;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * 【概要】ヘッダの戻るボタン制御
 */
public class BackButtonJson {
    /**
     * 制御情報
     */
    @SerializedName("back_btn")
    public BackButton mBackButton;

    @Override
    public String toString() {
        return "BackButtonJson{" +
                "mBackButton=" + mBackButton +
                '}';
    }

    /**
     * JSONをEntityに変換する。
     * @return 変換したエンティティ
     */
    public static BackButtonJson fromJson(String backButtonJson) {
        // A new Gson is built on every call, so no parser state is shared between calls.
        Gson gson = new Gson();

        // Keys are matched by their SerializedName values. A missing back_btn leaves mBackButton
        // null, a missing view reads as false, and malformed text makes Gson throw
        // JsonSyntaxException.
        return gson.fromJson(backButtonJson, BackButtonJson.class);
    }

    public static class BackButton {
        /**
         * 表示・非表示
         */
        @SerializedName("view")
        public boolean isView;

        /**
         * 戻り先のURL
         */
        @SerializedName("return_url")
        public String mReturnUrl;

        @Override
        public String toString() {
            return "BackButton{" +
                    "isView=" + isView +
                    ", mReturnUrl='" + mReturnUrl + '\'' +
                    '}';
        }
    }
}
