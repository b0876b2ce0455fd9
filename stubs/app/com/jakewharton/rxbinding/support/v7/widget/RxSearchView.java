// Stand-in for RxBinding 1.x's RxSearchView (rxbinding-appcompat-v7 binds only the old support
// SearchView, and no served package binds androidx's): query text changes of an androidx SearchView
// as an Observable, the one member the app calls. Written from its callers.
package com.jakewharton.rxbinding.support.v7.widget;

import androidx.appcompat.widget.SearchView;

import rx.Observable;
import rx.Subscriber;
import rx.subscriptions.Subscriptions;

public final class RxSearchView {

    private RxSearchView() {
    }

    /**
     * The current query on subscribe, then every change of the query text. The search view's
     * query text listener is taken while subscribed and released on unsubscribe. Main thread only.
     */
    public static Observable<CharSequence> queryTextChanges(final SearchView view) {
        return Observable.create(new Observable.OnSubscribe<CharSequence>() {
            @Override
            public void call(final Subscriber<? super CharSequence> subscriber) {
                // Nothing here checks the calling thread, unlike RxBinding, whose queryTextChanges
                // throws when subscribed off the main thread.
                view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(newText);
                        }
                        return true;
                    }
                });
                subscriber.add(Subscriptions.create(new rx.functions.Action0() {
                    @Override
                    public void call() {
                        view.setOnQueryTextListener(null);
                    }
                }));
                subscriber.onNext(view.getQuery());
            }
        });
    }
}
