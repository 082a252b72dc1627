package com.apipas.easyflow.android;

/**
 * Stand-in for the state-flow library's builder (com.apipas.easyflow.android, not served): makes
 * states and events, and builds a flow of the served engine from its start state.
 */
public class FlowBuilder {
	private final State start;
	private final String name;
	private au.com.ds.ef.EasyFlow<FlowContext> flow;
	private Transition[] transitions = new Transition[0];

	private FlowBuilder(State start, String name) {
		this.start = start;
		this.name = name;
	}

	public static State state(String name) {
		return new State(name);
	}

	public static Event event() {
		return new Event();
	}

	/** A builder for the flow that starts at start; name keys its saved state. */
	public static FlowBuilder from(State start, String name) {
		return new FlowBuilder(start, name);
	}

	/** Sets the transitions out of the start state; all transitions must be made before. */
	public FlowBuilder transit(Transition... transitions) {
		this.transitions = transitions;
		flow = au.com.ds.ef.FlowBuilder.<FlowContext>from(start).transit(Transition.unwrap(transitions));
		return this;
	}

	public EasyFlow build() {
		if (flow == null) transit();
		return new EasyFlow(flow, name, start, transitions);
	}
}
