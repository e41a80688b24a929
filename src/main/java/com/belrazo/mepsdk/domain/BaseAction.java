package com.belrazo.mepsdk.domain;

/**
 * One step the app runs with its parameters, reporting to the callback it was made with (the
 * screens' commands, and the tasks a JoinSession runs once connected).
 */
public abstract class BaseAction<P, C> {
    protected final C callback;

    public BaseAction(C callback) {
        this.callback = callback;
    }

    public abstract void run(P params);

    public void execute(P params) {
        run(params);
    }
}
