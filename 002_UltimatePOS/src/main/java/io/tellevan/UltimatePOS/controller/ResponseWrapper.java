package io.tellevan.UltimatePOS.controller;

import java.time.LocalDateTime;

/**
 * Body of an API response: a status, a message for the user, the entity returned (if any) and
 * the time the response was built. The cloud API answers with the same shape.
 */
public class ResponseWrapper<T> {
	private WrapperResponseStatus status;
	private String message;
	private T entity;
	private LocalDateTime timestamp;

	public WrapperResponseStatus getStatus() {
		return status;
	}

	public void setStatus(WrapperResponseStatus status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public T getEntity() {
		return entity;
	}

	public void setEntity(T entity) {
		this.entity = entity;
	}

	public LocalDateTime getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(LocalDateTime timestamp) {
		this.timestamp = timestamp;
	}
}
