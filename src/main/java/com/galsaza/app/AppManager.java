package com.galsaza.app;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's open activities, oldest first: the main screen at the bottom. WAApplication adds
 * each activity as it is created and drops it when destroyed; screens may also register
 * themselves.
 */
public class AppManager {

    private static AppManager instance;
    private final List<Activity> activities = new ArrayList<Activity>();

    public static synchronized AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        if (activity != null && !activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public void register(Activity activity) { addActivity(activity); }
    public void registerObserver(Activity activity) { addActivity(activity); }

    public synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public void unregister(Activity activity) { removeActivity(activity); }
    public void unregisterObserver(Activity activity) { removeActivity(activity); }

    /** The main screen (the oldest open activity), or null. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends Activity> T getCurrentActivity() {
        return activities.isEmpty() ? null : (T) activities.get(0);
    }

    /** The activity in front, or null. */
    public synchronized Activity getTopActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    public synchronized void finishActivity(Activity activity) {
        if (activity != null) {
            activities.remove(activity);
            activity.finish();
        }
    }

    /** Closes every activity above the main screen, the given one included. */
    public synchronized void finishAll(Activity activity) {
        for (int i = activities.size() - 1; i > 0; i--) {
            Activity a = activities.remove(i);
            if (!a.isFinishing()) {
                a.finish();
            }
        }
        if (activity != null && !activities.contains(activity) && !activity.isFinishing()) {
            activity.finish();
        }
    }

    public void returnToMain(Activity activity) { finishAll(activity); }
    public void backToMain(Activity activity) { finishAll(activity); }

    /** Starts cls over the activity in front. */
    public void openActivity(Class<? extends Activity> cls) {
        Activity top = getTopActivity();
        if (top != null) {
            top.startActivity(new Intent(top, cls));
        } else {
            Intent intent = new Intent(WAApplication.instance, cls);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            WAApplication.instance.startActivity(intent);
        }
    }
}
