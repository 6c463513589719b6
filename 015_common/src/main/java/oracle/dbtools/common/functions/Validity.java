package oracle.dbtools.common.functions;

/**
 * The validity of a resource.
 * 
 */
public enum Validity {
	/** The resource is present and valid or valid in future */
	VALID,
	/**
	 * The resource is present but is erroneous or unavailable and may not be
	 * present in future
	 */
	INVALID,
	/**
	 * The resource is not present yet and may be loaded in future or it is
	 * deliberately absent
	 */
	NOT_PRESENT;

	public boolean isValid() {
		return VALID == this;
	}

	/**
	 * INVALID counts as present: the resource exists but is unusable.
	 */
	public boolean isPresent() {
		return isValid() || INVALID == this;
	}

	public boolean isNotPresent() {
		return NOT_PRESENT == this;
	}

	/**
	 * True for both INVALID and NOT_PRESENT.
	 */
	public boolean isNotValid() {
		return VALID != this;
	}
}
