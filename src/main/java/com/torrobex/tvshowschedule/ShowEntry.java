package com.torrobex.tvshowschedule;

/**
 * The Class ShowEntry.
 */
public class ShowEntry {

	/** The name. */
	private String name;

	/** The date. */
	private String date;

	/** The cap. */
	private String cap;

	/** The cap name. */
	private String capName;

	/**
	 * Instantiates a new show entry.
	 * 
	 * @param name
	 *            the name
	 * @param date
	 *            the date
	 * @param cap
	 *            the cap
	 * @param capName
	 *            the cap name
	 */
	public ShowEntry(String name, String date, String cap, String capName) {
		// Values are stored as given, with no null check. ShowAdapter calls replace on cap, so cap
		// must not be null there.
		super();
		this.name = name;
		this.date = date;
		this.cap = cap;
		this.capName = capName;
	}

	/**
	 * Gets the name.
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the date.
	 * 
	 * @return the date
	 */
	public String getDate() {
		return date;
	}

	/**
	 * Gets the cap.
	 * 
	 * @return the cap
	 */
	public String getCap() {
		return cap;
	}

	/**
	 * Gets the cap name.
	 * 
	 * @return the cap name
	 */
	public String getCapName() {
		return capName;
	}

}
