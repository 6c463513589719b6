/*
 * Holds NLS parameter name/value pairs in a HashMap along with a database compatible value. equals
 * and hashCode cover both, so two instances with the same map contents and the same value compare
 * equal.
 */
package oracle.dataingest.model;

import java.util.HashMap;
import java.util.Map;

public class NLSParameterValues {

	public String getDatabaseCompatibleValue() {
		return databaseCompatibleValue;
	}

	/**
	 * Exact, case-sensitive key lookup. An absent parameter gives null.
	 */
	public String getNLSParameterValue(String parameter) {
		String value = null;
		value = nlsMap.get(parameter);
		return value;
	}

	/**
	 * Returns the live map, so a caller's changes alter this object and its hash code.
	 */
	public Map<String, String> getNLSParameterValues() {
		return nlsMap;
	}

	public void setDatabaseCompatibleValue(String databaseCompatibleValue) {
		this.databaseCompatibleValue = databaseCompatibleValue;
	}

	public void setNLSParameterValue(String parameter, String value) {
		nlsMap.put(parameter, value);

	}

	/**
	 * Replaces the map wholesale. If it is set to null, the per-parameter get and set throw
	 * NullPointerException, while equals and hashCode still treat null safely.
	 */
	public void setNLSParameterValues(Map<String, String> nlsMap) {
		this.nlsMap = nlsMap;
	}

	/**
	 * Computes 31*(31*1+h(value))+h(map), with 0 for null, which matches equals. Because the map
	 * is mutable, changing it after the object is placed in a hash collection moves its hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((databaseCompatibleValue == null) ? 0 : databaseCompatibleValue.hashCode());
		result = prime * result + ((nlsMap == null) ? 0 : nlsMap.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NLSParameterValues other = (NLSParameterValues) obj;
		if (databaseCompatibleValue == null) {
			if (other.databaseCompatibleValue != null)
				return false;
		} else if (!databaseCompatibleValue.equals(other.databaseCompatibleValue))
			return false;
		if (nlsMap == null) {
			if (other.nlsMap != null)
				return false;
		} else if (!nlsMap.equals(other.nlsMap))
			return false;
		return true;
	}

	private Map<String, String> nlsMap = new HashMap<String, String>();
	private String databaseCompatibleValue;

}
