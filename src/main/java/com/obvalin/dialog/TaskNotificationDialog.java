package com.obvalin.dialog;

import android.os.Bundle;

/**
 * Only the listener is used: a screen implements it to hear that a task's status changed.
 */
public class TaskNotificationDialog {

    public interface Listener {
        void onTaskStatusChanged(int purpose, Bundle backpack);
    }
}
