/*
 * Stand-in for the UC single-game SDK (sign-in and billing service; not part of this project): only
 * the members the game calls. Init succeeds, the exit page asks the player (code 10 exits), a
 * payment answers unpaid (order status 01) unless a test set standin.StandIn.paid.
 */
package cn.uc.gamesdk.sa.iface.open;

public enum ActivityLifeCycle {
	LIFE_ON_CREATE, LIFE_ON_START, LIFE_ON_RESUME, LIFE_ON_RESTART, LIFE_ON_PAUSE, LIFE_ON_STOP, LIFE_ON_DESTROY, LIFE_ON_NEW_INTENT
}
