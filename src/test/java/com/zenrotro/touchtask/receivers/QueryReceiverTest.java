/*
 * Sends query intents as the host does and checks the key condition's answer: 16 when the
 * passed-through key event matches the config and 17 otherwise, with the key action returned as a
 * variable.
 */
package com.zenrotro.touchtask.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Bundle;

import com.zenrotro.touchtask.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.commands.KeyQueryCommand;

@RunWith(RobolectricTestRunner.class)
public class QueryReceiverTest {
	/**
	 * The key list holds "25", which is KeyEvent.KEYCODE_VOLUME_DOWN, and 1 is the configured
	 * action.
	 */
	private final Bundle volumeDown = KeyQueryCommand.newKeyQueryBundle(1, new ArrayList<>(List.of("25")));

	private static Bundle keyEvent(int action, int code) {
		Bundle event = new Bundle();
		event.putInt("com.bald.touchtask.extra.KEY_ACTION", action);
		event.putInt("com.bald.touchtask.extra.KEY_CODE", code);
		return event;
	}

	@Test
	public void conditionIsAnsweredFromPassThroughEventData() {
		// No event data, a mismatched action and a missing config each give 17.
		assertEquals(17, Host.send(Host.query(volumeDown, null)).code);
		assertEquals(17, Host.send(Host.query(volumeDown, keyEvent(0, 25))).code);
		assertEquals(17, Host.send(Host.query(null, keyEvent(1, 25))).code);

		Host.Answer met = Host.send(Host.query(volumeDown, keyEvent(1, 25)));
		assertEquals(16, met.code);
		assertEquals("down", met.extras.getBundle(Host.VARIABLES).getString("%ttkeyaction"));
	}

	@Test
	public void variablesGoBackOnlyWhenTheHostAsks() {
		// With capabilities 64 the condition still gives 16, but no variables bundle comes back;
		// with 4 the same query gives 17.
		Intent query = Host.query(volumeDown, keyEvent(1, 25)).putExtra(Host.CAPABILITIES, 64);
		Host.Answer met = Host.send(query);
		assertEquals(16, met.code);
		assertNull(met.extras == null ? null : met.extras.getBundle(Host.VARIABLES));

		assertEquals(17, Host.send(Host.query(volumeDown, keyEvent(1, 25)).putExtra(Host.CAPABILITIES, 4)).code);
	}
}
