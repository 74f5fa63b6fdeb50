/*
 * Stand-in for the 4399 single-game operation SDK (billing service; not part of this project): only
 * the members the game calls. A recharge answers unpaid unless a test set standin.StandIn.paid,
 * when the goods are delivered first.
 */
package cn.m4399.operate;

import android.content.Context;

public class OperateCenterConfig {

	public static class Builder {
		public Builder(Context context) {
		}

		public Builder setDebugEnabled(boolean v) { return this; }
		public Builder setOrientation(int v) { return this; }
		public Builder setSupportExcess(boolean v) { return this; }
		public Builder setGameKey(String v) { return this; }
		public Builder setGameName(String v) { return this; }

		public OperateCenterConfig build() {
			return new OperateCenterConfig();
		}
	}
}
