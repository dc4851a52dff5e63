/*
 * Channels AppController registers at start, each with a user-visible description.
 */
package com.miravio.beporsim.app;

public enum NotificationChannel {
	GENERAL("News and Updates");

	private String description;

	NotificationChannel(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
