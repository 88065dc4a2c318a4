/*
 * Filled from option attributes or setters, then read by the change list calls of UtilsIF; each
 * pivot is a nullable Integer where null means not given.
 */
package dalveza.esp.core.manager;

import dalveza.esp.dto.Attribute;

/**
 * Selects change list entries for getChanges and deleteChanges. With a pivot change number the
 * changes after it are selected, at most the pivot last-N count of them; with only the last-N
 * count the latest N are selected; with neither, all of them.
 */
public class ChangelistTransactionOptions
{
	public static final String PIVOT_CHANGE_NUMBER_OPTION = "changelist.option.pivot-change-number";
	public static final String PIVOT_LAST_N_CHANGES_OPTION = "changelist.option.pivot-last-n-changes";

	private Integer pivotChangeNumber;
	private Integer pivotLastNChanges;

	public ChangelistTransactionOptions()
	{
	}

	public ChangelistTransactionOptions(Attribute[] options)
	{
		setTransactionOptions(options);
	}

	/**
	 * Reads the options above from attributes with integer values; other names are ignored.
	 */
	public void setTransactionOptions(Attribute[] options)
	{
		if (options == null)
		{
			// Fields set by an earlier call stay when options is null or omits them.
			return;
		}
		for (Attribute option : options)
		{
			if (PIVOT_CHANGE_NUMBER_OPTION.equals(option.getName()))
			{
				// Integer.valueOf throws NumberFormatException on non-numeric text, and a repeated
				// option keeps the last value.
				pivotChangeNumber = Integer.valueOf(option.getValue());
			}
			else if (PIVOT_LAST_N_CHANGES_OPTION.equals(option.getName()))
			{
				pivotLastNChanges = Integer.valueOf(option.getValue());
			}
		}
	}

	public Integer getPivotChangeNumber()
	{
		return pivotChangeNumber;
	}

	public Integer getPivotLastNChanges()
	{
		return pivotLastNChanges;
	}

	/**
	 * Takes a primitive, so the count can be set but not reset to null; the change number has no
	 * setter.
	 */
	public void setPivotLastNChanges(int pivotLastNChanges)
	{
		this.pivotLastNChanges = Integer.valueOf(pivotLastNChanges);
	}
}
