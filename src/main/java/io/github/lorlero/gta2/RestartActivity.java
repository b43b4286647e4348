package io.github.lorlero.gta2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

/**
 * Restarts the game in a freshly started process: the previous process is killed and waited out
 * until its /proc entry has vanished, then the game is started in a new task and this process
 * exits.
 */
public class RestartActivity extends Activity {

    static final String EXTRA_PID = "pid";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Without a pid only the fresh start happens.
        int pid = getIntent().getIntExtra(EXTRA_PID, -1);
        if (pid > 0) {
            android.os.Process.killProcess(pid);  // SIGKILL
            // Wait until the old process has fully vanished. At most 2 s; after that it goes on.
            File proc = new File("/proc/" + pid);
            // 100 checks of 20 ms cap the wait at 2 s; an interrupt ends it early.
            for (int i = 0; i < 100 && proc.exists(); i++) {
                try { Thread.sleep(20); } catch (InterruptedException e) { break; }
            }
        }
        Intent home = new Intent(this, Gta2Activity.class);
        home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
        finish();
        // End this process as well.
        Runtime.getRuntime().exit(0);
    }
}
