/*
 * Shows a fallback screen with three buttons: restart the application after cleanup, open this
 * app's details page in settings, or open system settings. onCreate registers the activity with
 * QtvFrameworkStb and initializes QtvFrameworkLauncher before it builds the layout, and onDestroy
 * undoes both. Layout and view ids are looked up by name at run time, so a missing resource leaves
 * an empty screen instead of a crash. The back key is swallowed, so this screen can only be left
 * through its buttons or by being destroyed.
 */
package tv.caldalin.framework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class EmergencyModeActivity extends Activity {
    private static final String LOG_NAME = "QtvEmergencyMode";

    private void launchAppDetails(View view) {
        Log.i(LOG_NAME, "Launch application details settings");
        QtvFrameworkLauncher.launchAppDetailsSetting(getPackageName());
    }

    private void launchSystemSettings(View view) {
        Log.i(LOG_NAME, "Launch system settings");
        QtvFrameworkLauncher.launchSetting(QtvFrameworkLauncher.ACTION_SETTINGS);
    }

    private void restartApp(View view) {
        Log.i(LOG_NAME, "Restart application with cleanup");
        ((QtvApplication) getApplication()).cleanup();
        QtvFrameworkStb.restartMe();
    }

    private void setupLayout() {
        final String packageName = getPackageName();
        // getIdentifier returns 0 when the name is not found, which is why the next check compares
        // every id against 0.
        final int layoutId = getResources().getIdentifier("emergency_activity", "layout", packageName);
        final int restartButtonId = getResources().getIdentifier("btn_restart_application", "id", packageName);
        final int appSettingsButtonId = getResources().getIdentifier("btn_application_settings", "id", packageName);
        final int systemSettingsButtonId = getResources().getIdentifier("btn_system_settings", "id", packageName);
        // If even one resource is missing, the method returns without setting content or
        // listeners, so the activity stays blank.
        if (layoutId == 0 || restartButtonId == 0 || appSettingsButtonId == 0 || systemSettingsButtonId == 0) {
            Log.e(LOG_NAME, "Failed to find emergency activity layout!");
            return;
        }
        setContentView(layoutId);
        final Button restartButton = findViewById(restartButtonId);
        final Button appSettingsButton = findViewById(appSettingsButtonId);
        final Button systemSettingsButton = findViewById(systemSettingsButtonId);
        // One listener serves all three buttons and chooses the action by comparing the clicked
        // view with the captured references.
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == restartButton) {
                    restartApp(view);
                } else if (view == appSettingsButton) {
                    launchAppDetails(view);
                } else if (view == systemSettingsButton) {
                    launchSystemSettings(view);
                }

            }
        };
        restartButton.setOnClickListener(onClickListener);
        appSettingsButton.setOnClickListener(onClickListener);
        systemSettingsButton.setOnClickListener(onClickListener);

    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        // The extra defaults to false, so only an intent that explicitly sets it marks the
        // activity as started as home.
        if (intent != null && intent.getBooleanExtra("extra_start_as_home", false)) {
            QtvFrameworkStb.setStartedAsHome();
        }
        QtvFrameworkStb.setActivity(this);
        QtvFrameworkLauncher.initialize(this);
        setupLayout();
        Log.i(LOG_NAME, "Emergency mode is started");
    }

    @Override
    protected void onDestroy() {
        // The launcher's context is released and the activity reference is cleared before the
        // framework destroys the activity.
        QtvFrameworkLauncher.releaseContext();
        QtvFrameworkStb.setActivity(null);
        super.onDestroy();
        Log.i(LOG_NAME, "Emergency mode is finished");
    }
}
