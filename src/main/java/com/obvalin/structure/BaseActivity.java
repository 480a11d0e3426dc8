package com.obvalin.structure;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obvalin.appdata.AppManager;

/**
 * The app's activities: onCreate runs init (the layout) and then render (the data of the saved state or
 * the launch extras). Activities that set their own layout leave both alone.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().setContext(this);
        init(0);
        render(savedInstanceState);
    }

    public AppManager getAppManager() {
        return AppManager.getInstance();
    }

    /** Sets the layout when an id is given. */
    protected void init(int layoutResourceId) {
        if (layoutResourceId != 0) setContentView(layoutResourceId);
    }

    protected void render(Bundle savedInstanceState) {
    }
}
