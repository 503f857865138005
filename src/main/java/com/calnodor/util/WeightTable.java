package com.calnodor.util;

public class WeightTable extends WeightTableBase {

	protected void initAllWeightData() {
		String s;

		addWeightData((char)0x0000,(char)0x036f, s = "");
		addWeightData((char)0x1e00, (char)0x1eff, s);
		addWeightData((char)0x2000, (char)0x267f, s);
		addWeightData((char)0x2700, (char)0x27bf, s);
		addWeightData((char)0x2800, (char)0x28ff, s);
		addWeightData((char)0xFB00, (char)0xFB4F, s);
		addWeightData((char)0xfe20, (char)0xfe2f, s);
		addWeightData((char)0xfe50, (char)0xfe6f, s);
		addWeightData((char)0xff00, (char)0xFFEF, s);

		setSortSequences("");
		setCompressions("");
	}

	/** The weight table of the group's user interface locale. */
	public static WeightTable getTable(Group group) {
		return getInstance(group);
	}

	/** The weight table for the given locale id. */
	public static WeightTable getTable(Group group, int lcid) {
		return getInstance(group, lcid);
	}

	/**
	* getInstance() returns the WeightTable registered with the group
	* for its UI locale, creating and registering one if none exists.
	*/
	public static WeightTable getInstance(
		Group group) {

		return getInstance(group, group == null ? 0 : group.getUILocale());
	}

	public static WeightTable getInstance(
		Group group, int lcid) {
		if (lcid == 0) {lcid = Locale.getDefault();}
		// Fall back to a fixed default locale when the given one is not regional
		if (!Locale.isKindOfRegionalLocale(lcid)) {lcid = 1415342;}
		WeightTable wtable = null;
		LocaleObj o = (group == null) ? null : group.getLocaleObj(
		   WeightTableBase.getObjType(), lcid, lcid);

		if (o == null) {
		// First check for a localized implementation supporting the
		// given locale.
			try {
				wtable = (WeightTable) Locale.createLocalizedInstance(
					weightTableClass == null ? (weightTableClass = classForName("")) : weightTableClass, lcid);
			} catch (Throwable e) {
				wtable = new WeightTable();
			}

			wtable.init(lcid);
			if (group != null)
				group.addLocaleObj(wtable);

			return wtable;
		}

		return (WeightTable)o;
	}

	static Class weightTableClass;
	static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

	public static WeightTable forGroup(Group group) {
		return getInstance(group);
	}

	public static WeightTable forLocale(Group group, int lcid) {
		return getInstance(group, lcid);
	}
}
