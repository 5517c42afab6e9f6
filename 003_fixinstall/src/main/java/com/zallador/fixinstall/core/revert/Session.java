/*
 * Holds one revert point, built from an epoch-millisecond timestamp that is turned into a local
 * date-time in the JVM's default time zone, plus flags saying whether the point is available and
 * whether it is the current one. Equality and hashing use only that date, and the text form shows
 * it to the minute.
 */
package com.zallador.fixinstall.core.revert;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

public class Session {

	private LocalDateTime date;
	private long timestamp;
	private boolean available;
	private boolean current;
	
	private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
	
	public Session(long timestamp) {
		// The conversion uses the default zone at construction time, so the same timestamp gives a
		// different date on a machine set to another zone.
		date = LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), TimeZone.getDefault().toZoneId());
		this.timestamp = timestamp;
		// The one-argument constructor marks the session available and not current; the other
		// constructors chain to it and then overwrite the flags.
		available = true;
	}

	public Session(long timestamp, boolean available) {
		this(timestamp);
		this.available = available;
	}
	
	public Session(long timestamp, boolean available, boolean current) {
		this(timestamp, available);
		this.current = current;
	}
	
	public LocalDateTime getDate() {
		return date;
	}
	
	public boolean isAvailable() {
		return available;
	}

	public long getTimestamp() {
		return timestamp;
	}
	
	@Override
	public int hashCode() {
		// Hashing on the date alone matches equals, so two sessions from the same millisecond
		// count as duplicates in a set even if their flags differ.
		return date.hashCode();
	}
	
	public boolean isCurrent() {
		return current;
	}
	
	@Override
	public boolean equals(Object other) {
		if (other instanceof Session) {
			return date.equals(((Session) other).getDate());
		}
		// Any argument that is not a Session is compared directly with the date, so a
		// LocalDateTime equal to this date counts as equal.
		return date.equals(other);
	}
	
	@Override
	public String toString() {
		// The pattern drops seconds, so sessions at 10:15:05 and 10:15:40 print alike even though
		// equals treats them as different.
		return getDate().format(formatter);
	}
	
}
