/*
 * STREAM is the only value, so every screen uses it.
 */
package com.quarero.Tembang.Lawas.Malaysia;

/** How the screens' tracks are played. */
public enum PlayerType {
	STREAM
}
