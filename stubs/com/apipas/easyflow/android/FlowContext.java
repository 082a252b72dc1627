package com.apipas.easyflow.android;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.ds.ef.StatefulContext;

/**
 * Stand-in for the state-flow library's context (com.apipas.easyflow.android, not served): the
 * served engine's StatefulContext made Parcelable, so that EasyFlow.saveState/restoreState can
 * keep it in saved instance state. Subclasses write their own fields after super.writeToParcel
 * and read them after super(Parcel).
 */
public class FlowContext extends StatefulContext implements Parcelable {
	public static final Parcelable.Creator<FlowContext> CREATOR = new Parcelable.Creator<FlowContext>() {
		@Override
		public FlowContext createFromParcel(Parcel in) {
			return new FlowContext(in);
		}

		@Override
		public FlowContext[] newArray(int size) {
			return new FlowContext[size];
		}
	};

	public FlowContext() {
	}

	/**
	 * The state itself is saved beside the context by EasyFlow.saveState, so the base part holds no
	 * field.
	 */
	protected FlowContext(Parcel in) {
	}

	/** Checked cast of a handler's context to the subclass the flow was started with. */
	public static <T extends FlowContext> T cast(FlowContext context, Class<T> type) {
		return type.cast(context);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
