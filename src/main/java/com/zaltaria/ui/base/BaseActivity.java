/*
 * Base for the app's activities that ties three things to the activity lifecycle: subscriptions
 * handed to unsubscribeOnDestroy, a Handler, and a single progress dialog. onCreate inflates the
 * layout named by the subclass's getLayoutResource and binds its annotated views, so subclasses
 * must call super.onCreate before touching bound fields. onDestroy disposes the subscriptions,
 * clears handler messages and dismisses any dialog before calling super.
 */
package com.zaltaria.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.zaltaria.view.CustomProgressDialog;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public abstract class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";

    /**
     * Set to null after disposal in onDestroy; unsubscribeOnDestroy creates a new one on demand.
     */
    private CompositeDisposable mUnsubscribeOnDestroy;
    private Handler mHandler;

    private CustomProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();

        // unsubscribeOnDestroy may already have created the container, and replacing it would drop
        // the subscriptions added to it.
        if (mUnsubscribeOnDestroy == null) {
            mUnsubscribeOnDestroy = new CompositeDisposable();
        }

        // A zero id means the subclass sets its own content, so binding is skipped too; binding
        // must follow setContentView because it looks views up in the inflated layout.
        if (getLayoutResource() != 0) {
            setContentView(getLayoutResource());
            ButterKnife.bind(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (null != mUnsubscribeOnDestroy) {
            mUnsubscribeOnDestroy.dispose();
            mUnsubscribeOnDestroy = null;
        }
        // A null token removes every pending callback and message, so none runs against a
        // destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        // hideProgress does nothing once destroyed, so a dialog still showing is dismissed here.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        super.onDestroy();
    }

    /**
     * @return resource id of layout.
     */
    public abstract int getLayoutResource();

    protected void unsubscribeOnDestroy(Disposable subscription) {
        if (mUnsubscribeOnDestroy == null) {
            mUnsubscribeOnDestroy = new CompositeDisposable();
        }

        mUnsubscribeOnDestroy.add(subscription);
    }

    public void showProgress() {
        if (isDestroyed()) {
            return;
        }
        // Dismissing first keeps at most one dialog referenced; otherwise the old one would stay
        // on screen with nothing left to hide it.
        hideProgress();
        mProgressDialog = new CustomProgressDialog(this, null);
        mProgressDialog.show();
    }

    public void showProgress(String message) {
        if (isDestroyed()) {
            return;
        }
        hideProgress();
        mProgressDialog = new CustomProgressDialog(this, message);
        mProgressDialog.show();
    }

    public void hideProgress() {
        if (isDestroyed()) {
            return;
        }

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    public void goToActivity(Intent intent) {
        startActivity(intent);
    }
}
