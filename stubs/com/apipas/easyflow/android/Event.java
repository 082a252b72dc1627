package com.apipas.easyflow.android;

import au.com.ds.ef.EventEnum;

/**
 * Stand-in for the state-flow library's event (com.apipas.easyflow.android, not served), an event
 * of the served engine.
 */
public class Event implements EventEnum {
	private static int count;
	private final String name = "event" + (++count);

	Event() {
	}

	@Override
	public String name() {
		return name;
	}

	/** Transition on this event to a state that is not final. */
	public Transition to(State to) {
		return new Transition(au.com.ds.ef.FlowBuilder.on(this).to(to), to);
	}

	/** Transition on this event to a final state: entering it ends the flow. */
	public Transition finish(State to) {
		return new Transition(au.com.ds.ef.FlowBuilder.on(this).finish(to), to);
	}

	/**
	 * Fires this event in the context's current state, on the caller's thread. It is ignored when
	 * that state has no transition on it, after a final state, or when no flow was started.
	 */
	public void trigger(FlowContext context) {
		if (context != null && context.getState() != null) context.safeTrigger(this);
	}
}
