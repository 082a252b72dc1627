package com.apipas.easyflow.android;

import au.com.ds.ef.StateEnum;

/**
 * Stand-in for the state-flow library's state (com.apipas.easyflow.android, not served), a state
 * of the served engine. Its name identifies it in saved instance state; its enter handler may be
 * attached after the flow is built.
 */
public class State implements StateEnum {
	private final String name;
	private EnterHandler handler;

	State(String name) {
		this.name = name;
	}

	@Override
	public String name() {
		return name;
	}

	/** Attaches the handler run on each entry into this state. */
	public void whenEnter(EnterHandler handler) {
		this.handler = handler;
	}

	boolean hasHandler() {
		return handler != null;
	}

	void enter(FlowContext context) {
		if (handler != null) handler.call(this, context);
	}

	@Override
	public String toString() {
		return name;
	}
}
