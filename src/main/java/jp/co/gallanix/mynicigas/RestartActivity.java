/*
 * Restarts the app through a relay activity. createIntent records the current process id in the
 * intent. onCreate kills the process with that id, starts MainActivity in a new task from the
 * application context, and then ends its own process.
 */
package jp.co.gallanix.mynicigas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

public class RestartActivity extends Activity {
    public static final String EXTRA_MAIN_PID = "RestartActivity.main_pid";
    private static String LOGTAG = "MyNicigasApp";

    /**
     * NEW_TASK lets callers start this activity from a context that is not an activity. The pid is
     * captured when the intent is built.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), RestartActivity.class.getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_MAIN_PID, Process.myPid());
        Log.i(LOGTAG, "RestartActivity createIntent()");
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOGTAG, "RestartActivity onCreate()");
        // If the intent carries no pid extra, -1 is passed here.
        Process.killProcess(getIntent().getIntExtra(EXTRA_MAIN_PID, -1));
        Context newContext = getApplicationContext();
        Intent intentRestart = new Intent(Intent.ACTION_MAIN);
        intentRestart.setClassName(newContext.getPackageName(), MainActivity.class.getName());
        // NEW_TASK is required because the launch goes through the application context rather than
        // an activity.
        intentRestart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        newContext.startActivity(intentRestart);
        Log.i(LOGTAG, "RestartActivity restartIntent()");
        // Ending this process as well means MainActivity begins in a fresh process.
        Process.killProcess(Process.myPid());
        System.exit(2);
        finish();
        Log.i(LOGTAG, "RestartActivity finish()");
    }
}
