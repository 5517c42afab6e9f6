/*
 * Describes one fix-installation or backup-deletion event on a p2 profile and turns it into a
 * single log line. Each constructor sets the profile and event type, plus an installable unit, a
 * free-text message or both. toString then joins the parts that are set: type text, message, the
 * unit's name with id and version, and the unit's install time from the profile.
 */
package com.zallador.fixinstall.core.logging;

import com.zallador.fixinstall.core.utils.CoreUtil;

import java.util.Date;

import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class AuditingEvent {
	/**
	 * Each constant holds a status key and a message, and both toString and getMessage return the
	 * message. The backup-delete messages start and end with spaces, and these spaces appear in
	 * the joined log line.
	 */
	public enum Type {

		/** The states specific to fix installation */
		INSTALLED("INSTALLED","installed"),
		UNINSTALLED("UNINSTALLED","uninstalled"),
		REINSTALLED("REINSTALLED","reinstalled"),
		
		INSTALL_FAILED("INSTALL_FAILED","install failed"),
		UNINSTALL_FAILED("UNINSTALL_FAILED","uninstall failed"),
		REINSTALL_FAILED("REINSTALL_FAILED","reinstall failed"),

		/** The states specific to backup delete */
		BACKUP_DELETE_INITIATED("BACKUP_DELETE_INITIATED"," Backup deletion initiated. =================================================="),
		BACKUP_DELETE_SELECTED("BACKUP_DELETE_SELECTED"," Selected for backup delete. "),
		BACKUP_DELETE_MARKED("BACKUP_DELETE_MARKED"," Marked for backup delete. "),
		BACKUP_DELETE_ADDED("BACKUP_DELETE_ADDED", " Added as backup delete. "),
		BACKUP_DELETE("BACKUP_DELETE"," Backup deleted. "),
		BACKUP_DELETE_NOT_AVAILABLE("BACKUP_DELETE_NOT_AVAILABLE", " No backup for deletion available. "),
		BACKUP_DELETE_FAILED("BACKUP_DELETE_FAILED"," Backup delete has failed. "),
		BACKUP_DELETE_COMPLETED("BACKUP_DELETE_COMPLETED"," Backup deletion completed.");
		
		private final String status;
		private final String message;
		private Type(String status, String desc) {
			this.status = status;
			this.message=desc;
		}

		public String toString() {
			return message;
		}
		public String getMessage() {
			return message;
		}
		
	}

	IProfile profile = null;
	IInstallableUnit iu = null;
	Type eventType;
	String message = null;

	public AuditingEvent(IProfile profile, IInstallableUnit iu, Type eventType) {
		this.profile = profile;
		this.iu = iu;
		this.eventType = eventType;
	}

	public AuditingEvent(IProfile profile, String message, Type eventType) {
		this.profile = profile;
		this.message = message;
		this.eventType = eventType;
	}
	
	public AuditingEvent(IProfile profile, IInstallableUnit iu, String message, Type eventType) {
		this.profile = profile;
		this.iu = iu;
		this.message = message;
		this.eventType = eventType;
	}

	/**
	 * Each part that is present ends with a space. For example, an INSTALLED event with a unit
	 * gives "installed <name>(<id>_<version>) Date of fix backup: ", followed by the install date
	 * when the profile has one.
	 */
	public String toString() {
		StringBuilder buffer = new StringBuilder(20);
		if(eventType != null) {
			buffer.append(eventType.toString()).append(" ");
		}
		if(message != null) {
			buffer.append(message).append(" ");
		}
		if(iu != null) {
			buffer.append(CoreUtil.getFixDisplayName(iu))
			.append('(').append(iu.getId()).append('_').append(iu.getVersion())
			.append(") Date of fix backup: ");
		}
		
		// installTimestamp is read as milliseconds since the epoch. A value that is not a decimal
		// long makes Long.parseLong throw NumberFormatException out of toString.
		if (profile != null && profile.getInstallableUnitProperty(iu, "installTimestamp") != null) {
			long timestamp = Long.parseLong(profile.getInstallableUnitProperty(iu, "installTimestamp"));
			Date date = new Date(timestamp);
			buffer.append(date);
		}
		return buffer.toString();
	}
	
	public IProfile getProfile() {
		return profile;
	}

}
