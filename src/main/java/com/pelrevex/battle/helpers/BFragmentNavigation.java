package com.pelrevex.battle.helpers;

import android.app.Fragment;

import com.pelrevex.battle.components.BFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Per container id, the stack of started BFragments (pushed in onStart, removed in onStop). The
 * key is the container shown now; the fragment on top of its stack is the visible one. A fragment
 * just committed is not started yet, so it is not visible until its own onStart.
 */
public class BFragmentNavigation {

	private static HashMap<Integer, ArrayList<BFragment>> stacks = new HashMap<Integer, ArrayList<BFragment>>();

	private static int key = 0;

	public static void setKey(int containerId) {
		key = containerId;
	}

	/**
	 * True when f is on top of the stack of the current key.
	 */
	public static boolean isVisible(BFragment f) {
		return f != null && f == peekFragment(key);
	}

	public static void pushFragment(int containerId, BFragment f) {
		ArrayList<BFragment> stack = stacks.get(containerId);
		if (stack == null) {
			stack = new ArrayList<BFragment>();
			stacks.put(containerId, stack);
		}
		stack.add(f);
	}

	/**
	 * Removes f wherever it is in the stack: when the activity stops, fragments below the top stop
	 * too.
	 */
	public static void popFragment(int containerId, BFragment f) {
		ArrayList<BFragment> stack = stacks.get(containerId);
		if (stack != null) {
			stack.remove(f);
		}
	}

	/**
	 * The fragment on top of the container's stack, or null when none is started there.
	 */
	public static Fragment peekFragment(int containerId) {
		ArrayList<BFragment> stack = stacks.get(containerId);
		if (stack == null || stack.isEmpty()) {
			return null;
		}
		return stack.get(stack.size() - 1);
	}
}
