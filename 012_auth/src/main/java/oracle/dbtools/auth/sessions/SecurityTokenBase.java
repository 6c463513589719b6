/*
 * Holds a token's identifier text, passed to CharSequenceMixin, together with its kind, creation
 * time and duration, all fixed at construction.
 */
package oracle.dbtools.auth.sessions;

import oracle.dbtools.common.util.CharSequenceMixin;

// a security token whose character content is its identifier
public class SecurityTokenBase extends CharSequenceMixin implements SecurityToken {

	/**
	 * Units are not checked here; TokenDurationValidator reads created as milliseconds and
	 * duration as seconds.
	 */
	protected SecurityTokenBase(Kind kind, String _tagValue, long created, long _duration) {
		super(_tagValue);

		this.duration = _duration;
		this.created = created;
		this.kind = kind;
	}

	@Override
	public long duration() {
		return duration;
	}

	@Override
	public long created() {
		return created;
	}

	@Override
	public Kind kind() {
		return kind;
	}

	protected final long duration;
	protected final long created;
	protected final Kind kind;
}
