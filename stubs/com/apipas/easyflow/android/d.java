package com.apipas.easyflow.android;

import au.com.ds.ef.EventEnum;
import au.com.ds.ef.FlowBuilder;

/**
 * Stand-in for the state-flow library's event (com.apipas.easyflow.android, not served), an event
 * of the served engine.
 */
public class d implements EventEnum {
	private static int count;
	private final String name = "event" + (++count);

	d() {
	}

	@Override
	public String name() {
		return name;
	}

	/** Transition on this event to a state that is not final. */
	public i g(g to) {
		return new i(FlowBuilder.on(this).to(to), to);
	}

	/** Transition on this event to a final state: entering it ends the flow. */
	public i c(g to) {
		return new i(FlowBuilder.on(this).finish(to), to);
	}

	/**
	 * Fires this event in the context's current state, on the caller's thread. It is ignored when
	 * that state has no transition on it, after a final state, or when no flow was started.
	 */
	public void h(FlowContext context) {
		if (context != null && context.getState() != null) context.safeTrigger(this);
	}
}
