package com.ng.integrations.commons.dto;

/**
 * The response body and numeric status code of an upload.
 */
public class ResponseDetails {
	private String body;
	private int responseCode;

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}
}
