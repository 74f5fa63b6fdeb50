/*
 * Reads each element of the answers array through Answer.parse into a new list, then always hands
 * the same input to the base model's fromJSON; without an answers key the list keeps its previous
 * value.
 */
package com.elmetia.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 保存答卷信息的模型类
 */
public class QuestionnaireResult extends BaseJsonModel {
	public ArrayList<Answer> answers;

	@Override
	public void fromJSON(final JSONObject json, final String allJson) {
		if (null != json) {
			if (json.has("answers")) {
				final JSONArray answersJsonArr = json.optJSONArray("answers");
				final int len = answersJsonArr.length();
				this.answers = new ArrayList<Answer>();

				for (int i = 0; i < len; i++) {
					final JSONObject answerJson = (JSONObject) answersJsonArr.opt(i);
					this.answers.add(Answer.parse(answerJson));
				}
			}
		}
		super.fromJSON(json, allJson);
	}

}
