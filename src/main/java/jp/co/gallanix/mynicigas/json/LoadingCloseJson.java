/*
 * Reads a JSON string that says whether the loading view should close. fromJson lets Gson fill
 * LoadingView from the loading_view object, whose close key becomes isClose.
 */
package jp.co.gallanix.mynicigas.json;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * 【概要】ローディングを閉じる
 */
public class LoadingCloseJson {
    /**
     * ローディング情報
     */
    @SerializedName("loading_view")
    public LoadingView mLoadingView;

    @Override
    public String toString() {
        return "LoadingCloseJson{" +
                "mLoadingView=" + mLoadingView +
                '}';
    }

    /**
     * JSONをEntityに変換する。
     * @return 変換したエンティティ
     */
    public static LoadingCloseJson fromJson(String loadingCloseJson) {
        Gson gson = new Gson();

        // If loading_view is absent, mLoadingView stays null and reading mLoadingView.isClose
        // throws NullPointerException. An absent close key leaves isClose false.
        return gson.fromJson(loadingCloseJson, LoadingCloseJson.class);
    }

    public static class LoadingView {
        /**
         * 閉じるかどうか
         */
        @SerializedName("close")
        public boolean isClose;

        @Override
        public String toString() {
            return "LoadingView{" +
                    "isClose=" + isClose +
                    '}';
        }
    }
}
