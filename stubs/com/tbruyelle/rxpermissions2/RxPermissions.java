// Stand-in for RxPermissions (not served): a small replacement. request/ensure emit one Boolean
// per trigger: true when every permission is granted. Permissions not yet granted are asked of the
// activity (ActivityCompat.requestPermissions); a plain class gets no onRequestPermissionsResult,
// so the state is checked again on the main looper right after the request, or, if the request
// covered the activity (paused it), when the activity is resumed again. A destroyed activity
// answers false.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;

public class RxPermissions {
    private static final int REQUEST_CODE = 42;
    private static final Object TRIGGER = new Object();

    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    public Observable<Boolean> request(String... permissions) {
        return Observable.just(TRIGGER).compose(ensure(permissions));
    }

    public <T> ObservableTransformer<T, Boolean> ensure(final String... permissions) {
        return upstream -> upstream.concatMap(trigger -> requestOnce(permissions));
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean allGranted(String... permissions) {
        for (String permission : permissions) {
            if (!isGranted(permission)) return false;
        }
        return true;
    }

    private Observable<Boolean> requestOnce(final String... permissions) {
        return Observable.create(emitter -> {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (!isGranted(permission)) missing.add(permission);
            }
            if (missing.isEmpty()) {
                emitter.onNext(true);
                emitter.onComplete();
                return;
            }
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
            new Handler(Looper.getMainLooper()).post(() -> {
                Lifecycle lifecycle = activity.getLifecycle();
                Lifecycle.State state = lifecycle.getCurrentState();
                if (state == Lifecycle.State.DESTROYED || state.isAtLeast(Lifecycle.State.RESUMED)) {
                    emitter.onNext(state != Lifecycle.State.DESTROYED && allGranted(permissions));
                    emitter.onComplete();
                    return;
                }
                // The request covers the activity; its answer is known when the activity resumes.
                lifecycle.addObserver(new LifecycleEventObserver() {
                    @Override
                    public void onStateChanged(androidx.lifecycle.LifecycleOwner source, Lifecycle.Event event) {
                        if (event == Lifecycle.Event.ON_RESUME || event == Lifecycle.Event.ON_DESTROY) {
                            lifecycle.removeObserver(this);
                            emitter.onNext(event == Lifecycle.Event.ON_RESUME && allGranted(permissions));
                            emitter.onComplete();
                        }
                    }
                });
            });
        });
    }
}
