/*
 * Base for fragments that inflate a layout chosen by the subclass, bind its views with ButterKnife
 * and tie RxJava subscriptions to one of two lifetimes. onCreate retains the fragment and opens a
 * container for subscriptions that live until onDestroy. onViewCreated opens a fresh container for
 * each view, and onDestroyView disposes it together with the ButterKnife bindings. Subclasses must
 * register subscriptions only after the matching creation callback has run.
 */
package com.zaltaria.ui.ads.fragments.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.zaltaria.ui.base.BaseActivity;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public abstract class BaseFragment extends Fragment
{

    private Unbinder mUnbinder;

    private CompositeDisposable mUnsubscribeOnDestroy;
    private CompositeDisposable mUnsubscribeOnDestroyView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(getLayoutResource(), container, false);
        mUnbinder = ButterKnife.bind(this, view);
        return view;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, onCreate and onDestroy bracket the fragment itself
        // while the view callbacks may run several times.
        setRetainInstance(true);
        mUnsubscribeOnDestroy = new CompositeDisposable();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // A new container is needed for each view, because a disposed CompositeDisposable
        // immediately disposes anything added to it later.
        mUnsubscribeOnDestroyView = new CompositeDisposable();
    }

    @Override
    public void onDestroyView()
    {
        if (mUnsubscribeOnDestroyView != null) mUnsubscribeOnDestroyView.dispose();
        if (mUnbinder != null) mUnbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        if (mUnsubscribeOnDestroy != null) mUnsubscribeOnDestroy.dispose();
        super.onDestroy();
    }

    protected BaseActivity getBaseActivity()
    {
        return (BaseActivity) getActivity();
    }

    protected void unsubscribeOnDestroy(Disposable unsubscribe)
    {
        // Throws NullPointerException if called before onCreate, since the container is created
        // there.
        mUnsubscribeOnDestroy.add(unsubscribe);
    }

    protected void unsubscribeOnDestroyView(Disposable unsubscribe)
    {
        // Valid between onViewCreated and onDestroyView; after onDestroyView the container is
        // disposed, so an added subscription is disposed at once.
        mUnsubscribeOnDestroyView.add(unsubscribe);
    }

    @LayoutRes
    public abstract int getLayoutResource();

}
