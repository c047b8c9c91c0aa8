/*
 * Holds the database name, version, table and column names, and builds the CREATE TABLE statements
 * that DbAdapter runs. Each table gets an autoincrement _id primary key followed by its declared
 * fields, all of type text. For example, posts becomes "create table posts(_id integer primary key
 * autoincrement, uploaded text, postObj text, name text, dateModify text)".
 */
package com.zalbefen.database;

public class DbConst {
	public static final String DATABASE_NAME = "PostIt.db";
	/**
	 * Must equal DB_VERSION_BLOGGER, or onUpgrade would drop and recreate every table after an
	 * upgrade from version 3.
	 */
	public static final int DATABASE_VERSION = 4;

	public static final String TBL_BLOG = "blogs";
	public static final String TBL_POST = "posts";

	public static final String ID = "_id";
	public static final String XML_RPC = "xmlrpc";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String BLOG_ID = "blogId";
	public static final String OBJ_POST = "postObj";
	public static final String UPLOADED = "uploaded";
	public static final String URL = "url";
	public static final String NAME = "name";
	public static final String IS_BLOGGER = "isBlogger";
	public static final String DATE = "dateModify";

	public static final int DB_VERSION_START = 3;
	public static final int DB_VERSION_BLOGGER = 4;

	/**
	 * These arrays must be declared before CREATE_TABLES, because static fields are set in textual
	 * order and getCreateString would otherwise read null.
	 */
	public static final Fields[] FIELDS_TBL_BLOG = new Fields[] { textField(BLOG_ID),
			textField(URL), textField(NAME), textField(XML_RPC), textField(USERNAME), textField(PASSWORD), textField(IS_BLOGGER) };

	public static final Fields[] FIELDS_TBL_POST = new Fields[] { textField(UPLOADED),
			textField(OBJ_POST), textField(NAME), textField(DATE) };
	
	public static final String[] CREATE_TABLES = new String[]{
		getCreateString(TBL_BLOG, FIELDS_TBL_BLOG),
		getCreateString(TBL_POST, FIELDS_TBL_POST)
	};
	
	/**
	 * Every table listed here is dropped when an upgrade cannot be applied in place, so a new
	 * table must be added here as well as to CREATE_TABLES.
	 */
	public static final String[] TABLES = new String[]{
		TBL_BLOG,TBL_POST
	};
	
	private static String getCreateString(String tblName, Fields[] fields){
		StringBuffer create = new StringBuffer("create table " + tblName + "("
				+ ID + " integer primary key autoincrement");
		for (Fields f : fields) {
			create.append(", " + f.name + " " + f.type);
		}
		create.append(")");
		return create.toString();
	}

	static Fields textField(String name) {
		return new Fields(name, "text");
	}
	@SuppressWarnings("unused")
	static Fields blobField(String name) {
		return new Fields(name, "blob");
	}

	private static class Fields {
		String name;
		String type;

		Fields(String name, String type) {
			this.name = name;
			this.type = type;
		}
	}
}
