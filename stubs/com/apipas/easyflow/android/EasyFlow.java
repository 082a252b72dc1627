package com.apipas.easyflow.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import au.com.ds.ef.SyncExecutor;
import au.com.ds.ef.call.StateHandler;

/**
 * Stand-in for the state-flow library's running flow (com.apipas.easyflow.android, an Android
 * port of EasyFlow that no registry serves). The served engine au.com.ds.ef (EasyFlow 1.3.1) does
 * the work, with its synchronous executor: handlers run on the caller's thread, an event fired in
 * a state without such a transition or after a final state is ignored. The port's own parts are
 * here: the kept context (getContext), and saving and restoring the current state in a Bundle.
 *
 * Restore: saveState saves the current state's name and the Parcelable context; restoreState
 * puts them back without running any handler, so a request the old activity started (permission,
 * activity result) is answered into the restored state and its event moves the flow on. start
 * right after restoreState resumes at the restored state: its enter handler runs again, posted to
 * the caller's looper, so that only a state still unchanged by then is re-entered (results a
 * recreated activity gets are delivered before that, in the same main-thread turn). A dialog that
 * the old activity dismissed is so shown again, and a request already answered is not made twice.
 * A restored state without a handler, or one that an event has left, is not resumed: start then
 * starts afresh.
 */
public class EasyFlow {
	private static final String TAG = "EasyFlow";
	private final au.com.ds.ef.EasyFlow<FlowContext> flow;
	private final String name;
	private final State start;
	private final Transition[] transitions;
	private FlowContext context;
	private State restored;

	EasyFlow(au.com.ds.ef.EasyFlow<FlowContext> flow, String name, State start, Transition[] transitions) {
		this.flow = flow;
		this.name = name;
		this.start = start;
		this.transitions = transitions;
		flow.executor(new SyncExecutor());
		flow.whenEnter((StateHandler<FlowContext>) (state, ctx) -> ((State) state).enter(ctx));
		flow.whenError((error, ctx) -> Log.e(TAG, "state " + error.getState() + " failed", error));
	}

	/** The context of the flow started or restored last; null before either. */
	public FlowContext getContext() {
		return context;
	}

	/** Starts with a new context, or resumes right after restoreState (see the class comment). */
	public void start() {
		State state = restored;
		restored = null;
		if (state != null && state.hasHandler() && context.getState() == state) {
			final FlowContext resumed = context;
			Runnable reenter = () -> {
				if (context == resumed && resumed.getState() == state) flow.start(true, resumed);
			};
			Looper looper = Looper.myLooper();
			if (looper == null) reenter.run();
			else new Handler(looper).post(reenter);
		} else {
			start(new FlowContext());
		}
	}

	/** Starts at the start state with the given context, running its handler. */
	public void start(FlowContext context) {
		restored = null;
		this.context = context;
		flow.start(context);
	}

	public void saveState(Bundle outState) {
		if (context == null || context.getState() == null) return;
		outState.putString(key("state"), context.getState().name());
		outState.putParcelable(key("context"), context);
	}

	public void restoreState(Bundle savedState) {
		State state = states().get(savedState.getString(key("state")));
		FlowContext saved = savedState.getParcelable(key("context"));
		if (state == null || saved == null) return;
		saved.setState(state);
		flow.start(false, saved);
		context = saved;
		restored = state;
	}

	private String key(String part) {
		return "easyflow." + name + "." + part;
	}

	private Map<String, State> states() {
		Map<String, State> states = new HashMap<>();
		states.put(start.name(), start);
		collect(Arrays.asList(transitions), states);
		return states;
	}

	private static void collect(Iterable<Transition> transitions, Map<String, State> states) {
		for (Transition t : transitions) {
			states.put(t.to.name(), t.to);
			collect(t.next, states);
		}
	}
}
