package com.galsaza.utils.event;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * The app's event bus: {@link #send(EventMessage)} hands a message to every subscriber of
 * {@link #toObservable()}.
 */
public class EventBus {

    private static final EventBus INSTANCE = new EventBus();

    private final Subject<EventMessage> bus = PublishSubject.<EventMessage>create().toSerialized();

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public void send(EventMessage message) {
        bus.onNext(message);
    }

    public Observable<EventMessage> toObservable() {
        return bus;
    }
}
