package oracle.dbtools.rt.home;

/**
 * The audit details of a stored entity: who created and last updated it and when (in
 * milliseconds since the epoch), and the version of its row.
 */
public final class EntityMetaData {

	public String createdBy() {
		return createdBy;
	}

	public long created() {
		return created;
	}

	public long updated() {
		return updated;
	}

	/**
	 * Times are milliseconds since the epoch. They read 0 until set, because long fields default
	 * to 0.
	 */
	public void createdBy(final String user, final long created) {
		this.createdBy = user;
		this.created = created;
	}

	public void updatedBy(final String user, final long updated) {
		this.updatedBy = user;
		this.updated = updated;
	}

	/**
	 * The version stays null until a row version has been set.
	 */
	public void version(final Number version) {
		this.version = version;
	}

	@Override
	public String toString() {
		return "EntityMetaData [createdBy=" + createdBy + ", created=" + created + ", updatedBy=" + updatedBy
				+ ", updated=" + updated + ", version=" + version + "]";
	}

	private String createdBy;
	private long created;
	private String updatedBy;
	private long updated;
	private Number version;
}
