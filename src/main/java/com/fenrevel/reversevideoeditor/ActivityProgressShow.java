/*
 * Polls the shared AppFlags every 500 ms on the main thread's Handler and shows progressVal as a
 * percent. Once isVideoConversionProgress turns false, the screen opens My Creations and finishes.
 * Cancel sets the delete flag, calls the service's static serviceClose and finishes without
 * opening My Creations.
 */
package com.fenrevel.reversevideoeditor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenrevel.reversevideoeditor.mycreations.ActivityMyCreations;

/**
 * Shows the running export's percent, with a Cancel button. Opens My Creations when it is over.
 */
public class ActivityProgressShow extends Activity {

    TextView txtProgress;
    Handler handler = new Handler();
    Runnable refresh = new Runnable() {
        public void run() {
            txtProgress.setText(AppFlags.progressVal + " %");
            if (AppFlags.isVideoConversionProgress) {
                // Reposts itself, so the loop runs until the flag clears or onDestroy removes it.
                handler.postDelayed(this, 500);
            } else {
                startActivity(new Intent(ActivityProgressShow.this, ActivityMyCreations.class));
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress_show);
        txtProgress = findViewById(R.id.txtProgress);
        Button btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppFlags.isVideoDeleteConversionProgress = true;
                ServiceReverseVideoProcessing.serviceClose();
                finish();
            }
        });
        // The first tick runs immediately, so the export flag must already be true when this
        // screen is created.
        handler.post(refresh);
    }

    @Override
    protected void onDestroy() {
        // Drops any pending tick, so a screen finished by Cancel never starts My Creations
        // afterwards.
        handler.removeCallbacks(refresh);
        super.onDestroy();
    }
}
