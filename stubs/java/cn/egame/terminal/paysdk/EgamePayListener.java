/*
 * Stand-in for the China Telecom egame payment SDK (billing service; not part of this project):
 * only the members the game calls. A payment answers unpaid (failed) unless a test set
 * standin.StandIn.paid.
 */
package cn.egame.terminal.paysdk;

import java.util.Map;

public interface EgamePayListener {
	void paySuccess(Map<String, String> params);

	void payFailed(Map<String, String> params, int error);

	void payCancel(Map<String, String> params);
}
