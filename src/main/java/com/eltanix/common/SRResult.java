package com.eltanix.common;

/**
 * One recognition result: its text and weight, with the ids of the request and keyword list it
 * answers.
 */
public class SRResult {
	private String resultId;
	private String id;
	private String result;
	private int weight;

	public SRResult(String resultId, String id, String result, int weight) {
		this.resultId = resultId;
		this.id = id;
		this.result = result;
		this.weight = weight;
	}

	public String getResult() {
		return result;
	}

	public int getWeight() {
		return weight;
	}
}
