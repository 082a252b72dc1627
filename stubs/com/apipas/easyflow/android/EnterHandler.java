package com.apipas.easyflow.android;

/**
 * Stand-in for the state-flow library's enter handler (com.apipas.easyflow.android, not served):
 * what State.whenEnter attaches to a state; it runs each time the flow enters that state.
 */
public interface EnterHandler {
	void call(State state, FlowContext context);
}
