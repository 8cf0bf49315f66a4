/*
 * Fetches the body of a URL with an HTTP GET on a background thread and hands the text to a
 * listener on the UI thread. doInBackground reads the whole response into one string and returns
 * an empty string when connecting or reading fails. onPostExecute then passes that string to the
 * listener given to the constructor. A null listener is replaced with a do-nothing one, so the
 * callback can always be made. The two static close helpers release the reader, and fall back to
 * the raw stream when the reader is null or fails to close.
 */
package jp.co.gallanix.mynicigas;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class GetContentsAsyncTask extends AsyncTask<URL, Void, String> {

    private ResponseListener mListener;

    private static final String TAG = "GetContentsAsyncTask";

    public GetContentsAsyncTask(ResponseListener listener) {
        // With a do-nothing listener in place of null, onPostExecute can call mListener without
        // checking it.
        this.mListener = (null == listener)
                ? new ResponseListener() {
            @Override
            public void onResponseDataReceived(String responseData) {
            }
        }
                : listener;
    }

    @Override
    protected String doInBackground(URL... params) {
        HttpURLConnection con = null;
        InputStream is = null;
        BufferedReader br = null;
        String result = "";
        StringBuilder sb = new StringBuilder();
        try {
            // Only params[0] is used; any further URLs passed to execute are ignored.
            con = (HttpURLConnection) params[0].openConnection();
            con.setRequestMethod("GET");
            con.addRequestProperty("User-agent", "Android");
            // Locale.toString gives the underscore form, for example "ja_JP", not the hyphenated
            // "ja-JP".
            con.addRequestProperty("Accept-Language", Locale.getDefault().toString());
            // A 3xx response is not followed, so the redirect target is never fetched; the status
            // logged is the redirect's own.
            con.setInstanceFollowRedirects(false);
            con.setDoInput(true);
            con.setDoOutput(false);
            // Both timeouts are in milliseconds: 20 seconds to connect and 30 seconds for each
            // read.
            con.setConnectTimeout(20000);
            con.setReadTimeout(30000);
            con.connect();
            // An error status makes getInputStream throw, so the body stays empty but the status
            // code is still logged below. A body cut off partway is dropped the same way.
            try {
                is = con.getInputStream();
                br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line;
                while ((line = br.readLine()) != null) {
                    // readLine strips line terminators, so the lines are joined with no separator:
                    // "a\nb" becomes "ab".
                    sb.append(line);
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                sb.setLength(0);
            } finally {
                // close reader
                if (!closeBufferedReader(br)) {
                    // if "close reader" is failed, try to close InputStream
                    closeInputStream(is);
                }
            }
            // The status is read after the body. If this call throws, the outer catch runs and
            // result stays "", even when sb already holds a body.
            int statusCode = con.getResponseCode();
            Log.i(TAG, params[0] + " > statusCode=" + statusCode);
            result = sb.toString();
        } catch (IOException e2) {
            e2.printStackTrace();
            Log.e(TAG, "HttpURLConnection method is error.");
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        // Any IOException leaves result at "", so the listener gets an empty string rather than
        // null.
        return result;
    }

    @Override
    protected void onPostExecute(String responseData) {
        // AsyncTask runs onPostExecute on the UI thread, so the listener may touch views directly.
        this.mListener.onResponseDataReceived(responseData);
    }

    /**
     * インターフェース
     * <p>
     * 通信結果をリスナーを介して通知させる
     */
    public interface ResponseListener {
        /**
         * 通信結果取得時のコールバックメソッド
         *
         * @param responseData 通信データ
         */
        void onResponseDataReceived(String responseData);
    }

    /**
     * BufferedReaderオブジェクトを閉じる
     *
     * @param br BufferedReaderオブジェクト
     * @return BufferedReaderオブジェクトを正常に閉じた場合（= 既に閉じている場合）：true 呼び出し時にnullの場合、または閉じなかった場合：false
     */
    private static boolean closeBufferedReader(BufferedReader br) {
        // A null reader returns false, so the caller goes on to close the raw stream, which can
        // exist even when no reader was built.
        if (br == null) {
            return false;
        }
        try {
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * InputStreamオブジェクトを閉じる
     *
     * @param is InputStreamオブジェクト
     */
    private static void closeInputStream(InputStream is) {
        if (is == null) {
            return;
        }
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
