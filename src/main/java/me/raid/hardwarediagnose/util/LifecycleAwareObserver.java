/*
 * create registers the observer with the lifecycle, and it removes itself again on dispose or on
 * an error. The upstream reference is the shared state: null before subscription, the real
 * Disposable while active, and the disposed marker afterwards. Each terminal path swaps in that
 * marker, which is how dispose, onError and onComplete agree that the observer is finished.
 */
package me.raid.hardwarediagnose.util;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.OnLifecycleEvent;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;

/**
 * An Observer that hands values and errors to its consumers until the lifecycle reaches the given event,
 * when it disposes its subscription; it can also be disposed by hand.
 */
public class LifecycleAwareObserver<T> implements Observer<T>, Disposable, LifecycleObserver {
    private final Lifecycle lifecycle;
    private final Lifecycle.Event disposeEvent;
    private final Consumer<? super T> onNext;
    private final Consumer<? super Throwable> onError;
    private final AtomicReference<Disposable> upstream = new AtomicReference<>();

    private LifecycleAwareObserver(Lifecycle lifecycle, Lifecycle.Event disposeEvent,
                                   Consumer<? super T> onNext, Consumer<? super Throwable> onError) {
        this.lifecycle = lifecycle;
        this.disposeEvent = disposeEvent;
        this.onNext = onNext;
        this.onError = onError;
    }

    /**
     * The constructor is private so that each instance is registered with its lifecycle here.
     */
    public static <T> LifecycleAwareObserver<T> create(Lifecycle lifecycle, Lifecycle.Event disposeEvent,
                                                       Consumer<? super T> onNext, Consumer<? super Throwable> onError) {
        LifecycleAwareObserver<T> observer = new LifecycleAwareObserver<>(lifecycle, disposeEvent, onNext, onError);
        lifecycle.addObserver(observer);
        return observer;
    }

    /**
     * ON_ANY delivers every event; only the chosen one disposes.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_ANY)
    void onLifecycleEvent(LifecycleOwner owner, Lifecycle.Event event) {
        if (event == disposeEvent) {
            dispose();
        }
    }

    @Override
    public void onSubscribe(Disposable d) {
        // A second subscription, or one arriving after dispose when the marker is already set, is
        // cancelled at once.
        if (!upstream.compareAndSet(null, d)) {
            d.dispose();
        }
    }

    @Override
    public void onNext(T t) {
        if (isDisposed()) return;
        try {
            onNext.accept(t);
        } catch (Throwable e) {
            // A throwing consumer cancels the source and is reported through onError like an
            // upstream error.
            upstream.get().dispose();
            onError(e);
        }
    }

    @Override
    public void onError(Throwable e) {
        // Disposables.disposed() is a single shared instance, so this check makes the consumer run
        // at most once and drops errors that arrive after dispose. An exception thrown by the
        // consumer is swallowed.
        if (upstream.getAndSet(Disposables.disposed()) == Disposables.disposed()) return;
        lifecycle.removeObserver(this);
        try {
            onError.accept(e);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onComplete() {
        // There is no completion consumer; completing only cancels and releases the lifecycle
        // registration.
        dispose();
    }

    @Override
    public void dispose() {
        Disposable current = upstream.getAndSet(Disposables.disposed());
        if (current != null) current.dispose();
        lifecycle.removeObserver(this);
    }

    @Override
    public boolean isDisposed() {
        Disposable current = upstream.get();
        // False before onSubscribe, since nothing is stored yet.
        return current != null && current.isDisposed();
    }
}
