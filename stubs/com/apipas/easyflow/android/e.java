package com.apipas.easyflow.android;

import au.com.ds.ef.EasyFlow;
import au.com.ds.ef.FlowBuilder;

/**
 * Stand-in for the state-flow library's builder (com.apipas.easyflow.android, not served): makes
 * states and events, and builds a flow of the served engine from its start state.
 */
public class e {
	private final g start;
	private final String name;
	private EasyFlow<FlowContext> flow;
	private i[] transitions = new i[0];

	private e(g start, String name) {
		this.start = start;
		this.name = name;
	}

	public static g d(String name) {
		return new g(name);
	}

	public static d b() {
		return new d();
	}

	/** A builder for the flow that starts at start; name keys its saved state. */
	public static e c(g start, String name) {
		return new e(start, name);
	}

	/** Sets the transitions out of the start state; all transitions must be made before. */
	public e e(i... transitions) {
		this.transitions = transitions;
		flow = FlowBuilder.<FlowContext>from(start).transit(i.unwrap(transitions));
		return this;
	}

	public c a() {
		if (flow == null) e();
		return new c(flow, name, start, transitions);
	}
}
