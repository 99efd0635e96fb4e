/*
 * Value object for one row of the listitem table. Its field defaults match the column defaults in
 * DbHelper, and ListItemDao builds instances with the ten-argument constructor and reads them back
 * through the getters.
 */
package com.lormezo.manager.model;

public class ListItem {
	
	private int id;
	private int itemType = 0;
	private String name;
	private int vncType = 0;
	private int osType = 1;
	private String host = "";
	private int port = 0;
	private String password = "";
	/**
	 * Has no getter, so toValues never writes it, and on insert the column default CURRENT_DATE
	 * fills it.
	 */
	private String createDate = "";
	private int groupId = 0;

	/**
	 * Leaves itemType at 0 and every other field at its default.
	 */
	public ListItem(int id, String name) {
		super();
		this.id = id;
		this.name = name;
	}
	
	//vnc connection constructor.
	public ListItem(int id, String name, int vnc_type, int os_type, String host, int port, String password, int groupId) {
		super();
		this.id = id;
		// Type 1 rows whose group_fk equals a deleted row's id are removed with it by
		// ListItemDao.delete.
		this.itemType = 1;
		this.name = name;
		this.vncType = vnc_type;
		this.osType = os_type;
		this.host = host;
		this.port = port;
		this.password = password;
		this.groupId = groupId;
	}
	
	public ListItem(int id, int itemType, String name, int vncType, int osType, String host, int port, String password, String createDate, int groupId) {
		super();
		this.id = id;
		this.itemType = itemType;
		this.name = name;
		this.vncType = vncType;
		this.osType = osType;
		this.host = host;
		this.port = port;
		this.password = password;
		this.createDate = createDate;
		this.groupId = groupId;
	}

	//get, set block
	public int getId() {
		return id;
	}

	public void setOsType(int os_type) {
		this.osType = os_type;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getItemType() {
		return itemType;
	}

	public void setVncType(int vnc_type) {
		this.vncType = vnc_type;
	}

	public int getOsType() {
		return osType;
	}

	public int getPort() {
		return port;
	}

	public int getVncType() {
		return vncType;
	}

	public String getHost() {
		return host;
	}

	public String getName() {
		return name;
	}

	public String getPassword() {
		return password;
	}
	
}
