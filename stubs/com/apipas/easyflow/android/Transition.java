package com.apipas.easyflow.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the state-flow library's transition (com.apipas.easyflow.android, not served), a
 * transition of the served engine that also remembers its target, so that the flow can find each
 * state by its name again.
 */
public class Transition {
	final au.com.ds.ef.Transition transition;
	final State to;
	final List<Transition> next = new ArrayList<>();

	Transition(au.com.ds.ef.Transition transition, State to) {
		this.transition = transition;
		this.to = to;
	}

	/** Adds the transitions out of this transition's target state; returns this transition. */
	public Transition transit(Transition... next) {
		transition.transit(unwrap(next));
		Collections.addAll(this.next, next);
		return this;
	}

	static au.com.ds.ef.Transition[] unwrap(Transition[] transitions) {
		au.com.ds.ef.Transition[] result = new au.com.ds.ef.Transition[transitions.length];
		for (int n = 0; n < transitions.length; n++) result[n] = transitions[n].transition;
		return result;
	}
}
