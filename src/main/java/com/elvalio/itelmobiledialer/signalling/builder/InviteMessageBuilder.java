/*
 * Builds the text body of an invite message as newline-terminated KEY=value lines in a ByteArray.
 * Setters record fields and, except setFromTag, return the builder for chaining. build() checks
 * five required fields in a fixed order: from user, to user, password, call id, from tag. It
 * throws InvalidParameterException at the first one that is empty, then appends the optional
 * fields only when they are set.
 */
package com.elvalio.itelmobiledialer.signalling.builder;

import android.text.TextUtils;

import com.elvalio.itelmobiledialer.util.ByteArray;

public class InviteMessageBuilder {
	private String fromUser = null;
	private String toUser = null;
	private String callId = null;
	private String fromTag = null;
	private String password = null;
	/**
	 * The account code is always written, as "AC=18" unless it is changed.
	 */
	private int accountCode = 18;
	private int audioStatus = 0;
	private int payloadType = 0;
	private String userAgent = null;
	private String instantMessage = null;

	private boolean requireProvisional = false;
	private boolean requireRing = false;
	private boolean requireDelivery = false;
	private boolean requireRelease = false;
	private boolean requireOverride = false;
	private boolean requireSession = false;

	/**
	 * dbValue, hopLimit and payloadType are written only when greater than zero, so zero or a
	 * negative value leaves their line out.
	 */
	private int dbValue = 0;
	private int hopLimit = 0;

	public InviteMessageBuilder() {

	}

	/**
	 * Example: with from "a", to "b", password "p", call id "c", from tag "t" and the defaults,
	 * the result is "INVFR=a\nTO=b\nP=p\nCI=c\nFT=t\nAC=18\nAS=0\n". The required checks are
	 * interleaved with the appends, but a throw discards the local buffer, so no partial message
	 * escapes.
	 */
	public ByteArray build() throws InvalidParameterException {
		ByteArray byteArray = new ByteArray(2000);
		if (TextUtils.isEmpty(fromUser)) {
			throw new InvalidParameterException("From User not set in Invite message");
		}
		byteArray.append("INVFR").append("=").append(fromUser).append("\n");
		if (TextUtils.isEmpty(toUser)) {
			throw new InvalidParameterException("To User not set in Invite message");
		}
		byteArray.append("TO").append("=").append(toUser).append("\n");
		if (TextUtils.isEmpty(password)) {
			throw new InvalidParameterException("Password not set in Invite message");
		}
		byteArray.append("P").append("=").append(password).append("\n");
		if (TextUtils.isEmpty(callId)) {
			throw new InvalidParameterException("inviteCallID not set in Invite message");
		}
		byteArray.append("CI").append("=").append(callId).append("\n");
		if (TextUtils.isEmpty(fromTag)) {
			throw new InvalidParameterException("inviteCallID not set in Invite message");
		}
		byteArray.append("FT").append("=").append(fromTag).append("\n");
		// The account code and audio status lines always follow the five required lines, in this
		// order, whatever their values.
		byteArray.append("AC").append("=").append(accountCode).append("\n");
		byteArray.append("AS").append("=").append(audioStatus).append("\n");
		if(!TextUtils.isEmpty(null)) {
			byteArray.append("LI").append("=").append((String) null).append("\n");
		}
		if (payloadType > 0)
			byteArray.append("PT").append("=").append(payloadType).append("\n");

		if (!TextUtils.isEmpty(userAgent))
			byteArray.append("UA").append("=").append(userAgent).append("\n");

		if (!TextUtils.isEmpty(instantMessage)) {
			byteArray.append("IM").append("=").append(instantMessage).append("\n");
		}
		// Each boolean flag adds a "KEY=1" line only when true. A false flag is omitted entirely
		// rather than written as 0.
		if (requireProvisional)
			byteArray.append("RP").append("=").append("1").append("\n");
		if (requireRing)
			byteArray.append("RR").append("=").append("1").append("\n");
		if (requireDelivery)
			byteArray.append("RD").append("=").append("1").append("\n");
		if (requireRelease)
			byteArray.append("RX").append("=").append("1").append("\n");
		if (requireOverride)
			byteArray.append("RO").append("=").append("1").append("\n");
		if (dbValue > 0)
			byteArray.append("DB").append("=").append(dbValue).append("\n");
		if (hopLimit > 0)
			byteArray.append("RH").append("=").append(hopLimit).append("\n");
		if (requireSession)
			byteArray.append("RS").append("=").append("1").append("\n");
		if (!TextUtils.isEmpty(null))
			byteArray.append("RT").append("=").append((String) null).append("\n");

		return byteArray;
	}

	public InviteMessageBuilder setAudioStatus(int audioStatus) {
		this.audioStatus = audioStatus;
		return this;
	}

	public InviteMessageBuilder setCallId(String callId) {
		this.callId = callId;
		return this;
	}

	public InviteMessageBuilder setAccountCode(int accountCode) {
		this.accountCode = accountCode;

		return this;
	}

	public InviteMessageBuilder setDbValue(int dbValue) {
		this.dbValue = dbValue;
		return this;
	}

	/**
	 * This setter returns void, so it cannot take part in a chain and must be called as its own
	 * statement before build().
	 */
	public void setFromTag(String fromTag) {
		this.fromTag = fromTag;

	}

	public InviteMessageBuilder setFromUser(String fromUser) {
		this.fromUser = fromUser;
		return this;
	}

	public InviteMessageBuilder setInstantMessage(String instantMessage) {
		this.instantMessage = instantMessage;
		return this;
	}

	public InviteMessageBuilder setPayloadType(int payloadType) {
		this.payloadType = payloadType;
		return this;
	}

	public InviteMessageBuilder setPassword(String password) {
		this.password = password;
		return this;
	}

	public InviteMessageBuilder setRequireDelivery(boolean requireDelivery) {
		this.requireDelivery = requireDelivery;
		return this;
	}

	public InviteMessageBuilder setHopLimit(int hopLimit) {
		this.hopLimit = hopLimit;
		return this;
	}

	public InviteMessageBuilder setRequireOverride(boolean requireOverride) {
		this.requireOverride = requireOverride;
		return this;
	}

	public InviteMessageBuilder setRequireProvisional(boolean requireProvisional) {
		this.requireProvisional = requireProvisional;
		return this;
	}

	public InviteMessageBuilder setRequireRing(boolean requireRing) {
		this.requireRing = requireRing;
		return this;
	}

	public InviteMessageBuilder setRequireSession(boolean requireSession) {
		this.requireSession = requireSession;
		return this;
	}

	public InviteMessageBuilder setRequireRelease(boolean requireRelease) {
		this.requireRelease = requireRelease;
		return this;
	}

	public InviteMessageBuilder setToUser(String toUser) {
		this.toUser = toUser;
		return this;
	}

	public InviteMessageBuilder setUserAgent(String userAgent) {
		this.userAgent = userAgent;
		return this;
	}

	/**
	 * Being a non-static inner class, each instance is tied to a builder instance. Its message is
	 * the given text prefixed with "InvalidParameterException: ".
	 */
	public class InvalidParameterException extends Exception {

		public InvalidParameterException(String message) {
			super("InvalidParameterException: " + message);
		}

	}

}
