package com.quarero.Tembang.Lawas.Malaysia;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, one per call, so that two intents made with flags 0 never merge. */
public final class RequestCodes {
	/**
	 * Starts at 1, and getAndIncrement keeps codes distinct even when several threads call next at
	 * once.
	 */
	private static final AtomicInteger counter = new AtomicInteger(1);

	private RequestCodes() {
	}

	public static int next() {
		return counter.getAndIncrement();
	}
}
