package com.belrazo.binder.core.mvp;

/**
 * A screen's presenter: initialized once with its data, then attached to and detached from its
 * view, and cleaned up when the screen goes away.
 */
public interface Presenter<V, T> {
    void initialize(T data);

    default void init(T data) {
        initialize(data);
    }

    default void setBinder(T data) {
        initialize(data);
    }

    default void setEntity(T data) {
        initialize(data);
    }

    default void setTodo(T data) {
        initialize(data);
    }

    default void initBinder(T data) {
        initialize(data);
    }

    default void attachBinder(T data) {
        initialize(data);
    }

    void attachView(V view);

    default void onViewCreate(V view) {
        attachView(view);
    }

    void detachView();

    void cleanup();
}
