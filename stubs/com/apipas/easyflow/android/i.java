package com.apipas.easyflow.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import au.com.ds.ef.Transition;

/**
 * Stand-in for the state-flow library's transition (com.apipas.easyflow.android, not served), a
 * transition of the served engine that also remembers its target, so that the flow can find each
 * state by its name again.
 */
public class i {
	final Transition transition;
	final g to;
	final List<i> next = new ArrayList<>();

	i(Transition transition, g to) {
		this.transition = transition;
		this.to = to;
	}

	/** Adds the transitions out of this transition's target state; returns this transition. */
	public i c(i... next) {
		transition.transit(unwrap(next));
		Collections.addAll(this.next, next);
		return this;
	}

	static Transition[] unwrap(i[] transitions) {
		Transition[] result = new Transition[transitions.length];
		for (int n = 0; n < transitions.length; n++) result[n] = transitions[n].transition;
		return result;
	}
}
