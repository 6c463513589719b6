/*
 * Holds the settings of one designated column as a serializable value object: the source header,
 * the object it maps to, its reference object and type, and an optional formula, dimension alias,
 * external dimension name and solve order. The constructors chain from the widest form down to the
 * four-name form, so every path goes through the same setters. Only the eight-argument form is
 * public. toString always prints the four names and prints each optional field only when it is
 * set.
 */
package oracle.schema.analysis.customization;

import java.io.Serializable;

public class CompactDesignationColumn implements Serializable {
	/**
	 * An explicit serialVersionUID stops Java serialization from computing one from the class
	 * shape, so recompiling alone does not make stored instances unreadable.
	 */
	private static final long serialVersionUID = 1L;
	
	private String originalHeaderName;
	private String objectName;
	private String referenceObjectName;
	private String objectType;
	private String formula;
	private String dimensionAlias;
	/**
	 * Stays null unless the setter is called or the eight-argument constructor gets a non-empty
	 * value; toString treats null and empty the same way.
	 */
	private String externalDimName;
	// -1 means no solve order is set
	private int solveOrder = -1;
	
	CompactDesignationColumn(String originalHeaderName, String objectName, String referenceObjectName, String objectType) {
		setOriginalHeaderName(originalHeaderName);
		setObjectName(objectName);
		setReferenceObjectName(referenceObjectName);
		setObjectType(objectType);
	}
	
	CompactDesignationColumn() {
		// Sets the four names to empty strings and leaves formula, alias and external name null,
		// with the solve order at -1.
		this("", "", "", "");
	}
	
	CompactDesignationColumn(String originalHeaderName, String objectName, String referenceObjectName, String objectType, int solveOrder) {
		this(originalHeaderName, objectName, referenceObjectName, objectType);
		setSolveOrder(solveOrder);
	}
	
	public CompactDesignationColumn(String originalHeaderName, String objectName, String referenceObjectName,
			String objectType, int solveOrder, String formula, String dimensionAlias, String externalDimName) {
		this(originalHeaderName, objectName, referenceObjectName, objectType, solveOrder);
		setDimensionAlias(dimensionAlias);
		setFormula(formula);
		// A null or empty external name is ignored, so passing "" leaves getExternalDimName()
		// returning null rather than "".
		if (externalDimName != null && !externalDimName.isEmpty()) {
			setExternalDimName(externalDimName);
		}
	}

	public String getExternalDimName() {
		return externalDimName;
	}

	public void setExternalDimName(String externalDimName) {
		this.externalDimName = externalDimName;
	}

	public String getOriginalHeaderName() {
		return originalHeaderName;
	}

	public void setOriginalHeaderName(String originalHeaderName) {
		this.originalHeaderName = originalHeaderName;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getReferenceObjectName() {
		return referenceObjectName;
	}

	public void setReferenceObjectName(String referenceObjectName) {
		this.referenceObjectName = referenceObjectName;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public int getSolveOrder() {
		return solveOrder;
	}

	public void setSolveOrder(int solveOrder) {
		this.solveOrder = solveOrder;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	public String getDimensionAlias() {
		return dimensionAlias;
	}

	public void setDimensionAlias(String dimensionAlias) {
		this.dimensionAlias = dimensionAlias;
	}

	@Override
	public String toString() {
		String str = " {";
		str += "\n  originalHeaderName="   + originalHeaderName;
		str += "\n  objectName="           + objectName;
		str += "\n  referenceObjectName="  + referenceObjectName;
		str += "\n  objectType="           + objectType;
		// Optional fields are printed only when they are non-null and non-empty, while the four
		// names are always printed, even when they read "null".
		if (formula != null && ! formula.isEmpty()) {
			str += "\n  formula="          + formula;
		}                                  
		if (dimensionAlias != null && ! dimensionAlias.isEmpty()) {
			str += "\n  dimensionAlias="   + dimensionAlias;
		}                                  
		// -1 is the unset marker from the field initializer, so a solve order of 0 is still
		// printed.
		if (solveOrder != -1) {
			str += "\n  solveOrder="       + solveOrder;
		}                                  
		if (externalDimName != null && ! externalDimName.isEmpty()) {
			str += "\n  externalDimName="  + externalDimName;
		}                                  
		str += "\n }";
		return str;
	}


}
