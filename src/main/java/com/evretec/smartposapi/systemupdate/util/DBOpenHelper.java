package com.evretec.smartposapi.systemupdate.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 升级数据库
 * <p>The database mtms.db with the tables strategy (the offered updates), app_info (what was
 * installed) and result_log (download and update results). All columns but id are text.
 */
public class DBOpenHelper extends SQLiteOpenHelper {

	/** The result log's table. */
	public static final String RESULT_LOG = "result_log";

	private static final String NAME = "mtms.db";
	private static final int VERSION = 1;
	private static DBOpenHelper self = null;

	private DBOpenHelper(Context context) {
		super(context, NAME, null, VERSION);
	}

	/**
	 * @param context any context of the app
	 * @return the one instance
	 */
	public static synchronized DBOpenHelper getInstance(Context context) {
		if (self == null) {
			self = new DBOpenHelper(context.getApplicationContext());
		}
		return self;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table strategy(id integer primary key autoincrement, jobid text,"
				+ " programid text, type text, version text, mirrors text, mirrorsBackup text,"
				+ " status text, time text, upVsnFlag text, upVsn text, upParamFlag text,"
				+ " upParamVsn text, upMediaFlag text, upMediaVsn text, updatetime text, md5 text,"
				+ " filename text, savepath text, downloaded text, vsn text, md5encry text)");
		db.execSQL("create table app_info(id integer primary key autoincrement, programid text,"
				+ " pkgname text, type text, version text, paramversion text, mediaversion text,"
				+ " status text, vsn text)");
		db.execSQL("create table " + RESULT_LOG + "(id integer primary key autoincrement,"
				+ " jobid text, programid text, type text, version text, result text,"
				+ " begintime text, endtime text, savepath text, filetype text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
