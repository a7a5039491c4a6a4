package com.torrobex.tvshowschedule;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts the FileChooser fragment, which reads this activity's intent and sets its result. The back
 * key goes to the fragment, so it moves up a folder before it closes the chooser.
 */
public class FileChooserActivity extends AppCompatActivity {
    private FileChooser fileChooser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fileChooser = new FileChooser();
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fileChooser).commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return fileChooser.onKeyDown(keyCode, event);

        return super.onKeyDown(keyCode, event);
    }
}
