/*
 * Stores and looks up AppInfo records in the SQLite table app_info, opening the database through
 * the DBOpenHelper instance that the constructor fetches. Each read runs a parameterised rawQuery
 * and copies columns into AppInfo by position, so the select list and the getter indexes must
 * change together. Each write binds its values through execSQL and calls CommonHelper.flush()
 * after the statement. Exceptions raised inside the try blocks are logged and become a null, empty
 * or false result, not a thrown error. Every method except isExistApp is synchronized on this
 * instance, and the list-based save, update and delete run inside one transaction.
 */
package com.evretec.smartposapi.systemupdate.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evretec.utils.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public class AppInfoDaoImpl implements AppInfoDao {
	private final Logger logger = Logger.getLogger(AppInfoDaoImpl.class);

	private Context context;

	/**
	 * Every method opens its readable or writable database through this helper, so all instances
	 * built with the same context share whatever getInstance returns.
	 */
	private DBOpenHelper openHelper;

	/**
	 * CONSTRUCTOR.
	 * @param context
	 * 		上下文
	 */
	public AppInfoDaoImpl(Context context) {
		super();
		this.context = context;
		// The helper is fetched once here rather than per call, so each query reuses it.
		this.openHelper = DBOpenHelper.getInstance(this.context);
	}

	@Override
	public synchronized AppInfo getByProgramId(String programid, String type) {
		// Stays null when no row matches or the query fails, so callers cannot tell those two
		// cases apart.
		AppInfo app = null;
		Cursor cursor = null;

		try {
			cursor = openHelper.getReadableDatabase()
					.rawQuery("select id, programid, pkgname, type, version ,paramversion, mediaversion,status from app_info where programid=? and type=?", //$NON-NLS-1$
							new String[] { programid, type });

			// A new cursor sits before the first row, so moveToFirst is needed before reading;
			// only the first matching row is mapped even if several share this programid and type.
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				app = new AppInfo();
				// Indexes 0 to 7 follow the select list order: id, programid, pkgname, type,
				// version, paramversion, mediaversion, status.
				app.setId(cursor.getInt(0));
				app.setProgramid(cursor.getString(1));
				app.setPkgname(cursor.getString(2));
				app.setType(cursor.getString(3));
				app.setVersion(cursor.getString(4));
				app.setParamVersion(cursor.getString(5));
				app.setMediaVersion(cursor.getString(6));
				app.setStatus(cursor.getString(7));
			}
		} catch (Exception ex) {
			logger.error("根据ProgramId和type得到应用出现异常" + ex.toString()); //$NON-NLS-1$
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return app;
	}

	/**
	 * Unlike its neighbours this method is not synchronized, and the database is opened outside
	 * the try, so an error while opening it propagates to the caller instead of returning false.
	 */
	@Override
	public boolean isExistApp(String programid, String version) {
		// Starts true and is cleared only when the cursor is missing or empty; for example two
		// rows with programid and version matching give a count of 2 and the result stays true.
		boolean bIsExist = true;
		Cursor cursor = null;

		SQLiteDatabase db = openHelper.getReadableDatabase();

		try {
			cursor = db.rawQuery(
					"select id from app_info  where programid=? and version=?", //$NON-NLS-1$
					new String[] { programid, version });

			if (null == cursor || cursor.getCount() <= 0) {
				bIsExist = false;
			}
		} catch (Exception ex) {
			logger.error("根据programid、版本号判断该应用是否已经存在出现异常" + ex.toString()); //$NON-NLS-1$
			// A failed query is reported as not existing rather than as an error.
			bIsExist = false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return bIsExist;
	}

	@Override
	public synchronized AppInfo getByPkgName(String pkgname, String type) {
		AppInfo app = null;
		Cursor cursor = null;

		try {
			cursor = openHelper.getReadableDatabase().rawQuery(
					"select id, programid, pkgname, type, version,paramversion, mediaversion,status from app_info where pkgname=? and type=?", //$NON-NLS-1$
					new String[] { pkgname, type });

			// Only the first row with this pkgname and type is returned; later duplicates are
			// ignored.
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				app = new AppInfo();
				app.setId(cursor.getInt(0));
				app.setProgramid(cursor.getString(1));
				app.setPkgname(cursor.getString(2));
				app.setType(cursor.getString(3));
				app.setVersion(cursor.getString(4));
				app.setParamVersion(cursor.getString(5));
				app.setMediaVersion(cursor.getString(6));
				app.setStatus(cursor.getString(7));
			}
		} catch (Exception ex) {
			logger.error("根据包名和类型得到应用出现异常" + ex.toString()); //$NON-NLS-1$
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return app;
	}

	/**
	 * Only lookup that also selects vsn; every other read leaves vsn unset on the returned
	 * AppInfo.
	 */
	@Override
	public synchronized AppInfo getByProgramId(String programid) {
		AppInfo app = null;
		Cursor cursor = null;

		try {
			cursor = openHelper.getReadableDatabase()
					.rawQuery("select id, programid, pkgname, type, version,paramversion, mediaversion,status,vsn from app_info where programid=?", //$NON-NLS-1$
							new String[] { programid });

			// With no type filter a programid may match several rows, one per type, and only the
			// first in cursor order is returned.
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				app = new AppInfo();
				app.setId(cursor.getInt(0));
				app.setProgramid(cursor.getString(1));
				app.setPkgname(cursor.getString(2));
				app.setType(cursor.getString(3));
				app.setVersion(cursor.getString(4));
				app.setParamVersion(cursor.getString(5));
				app.setMediaVersion(cursor.getString(6));
				app.setStatus(cursor.getString(7));
				app.setVsn(cursor.getString(8));
			}
		} catch (Exception ex) {
			logger.error("根据ProgramId得到应用出现异常" + ex.toString()); //$NON-NLS-1$
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return app;
	}

	@Override
	public synchronized List<AppInfo> getByPkgName(String pkgname) {
		// Returns null, not an empty list, when nothing matches or the query fails.
		List<AppInfo> applist = null;
		AppInfo app = null;
		Cursor cursor = null;

		try {
			cursor = openHelper.getReadableDatabase()
					.rawQuery("select id, programid, pkgname, type, version,paramversion, mediaversion,status from app_info where pkgname=?", //$NON-NLS-1$
							new String[] { pkgname });

			if (cursor != null && cursor.getCount() > 0) {
				applist = new ArrayList<AppInfo>();

				// moveToNext from the before-first position visits every row; if a row throws
				// midway, the rows already added are still returned.
				while (cursor.moveToNext()) {
					app = new AppInfo();
					app.setId(cursor.getInt(0));
					app.setProgramid(cursor.getString(1));
					app.setPkgname(cursor.getString(2));
					app.setType(cursor.getString(3));
					app.setVersion(cursor.getString(4));
					app.setParamVersion(cursor.getString(5));
					app.setMediaVersion(cursor.getString(6));
					app.setStatus(cursor.getString(7));

					applist.add(app);
				}
			}
		} catch (Exception ex) {
			logger.error("根据包名得到应用出现异常" + ex.toString()); //$NON-NLS-1$
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return applist;
	}

	@Override
	public synchronized List<AppInfo> getByType(String type) {
		// Like getByPkgName(String), yields null for no match; the database is opened outside the
		// try, so an error opening it propagates.
		List<AppInfo> applist = null;
		AppInfo app = null;
		Cursor cursor = null;

		SQLiteDatabase db = openHelper.getReadableDatabase();

		try {
			cursor = db
					.rawQuery("select id, programid, pkgname, type, version,paramversion, mediaversion,status from app_info where type=?", //$NON-NLS-1$
							new String[] { type });

			if (cursor != null && cursor.getCount() > 0) {
				applist = new ArrayList<AppInfo>();

				while (cursor.moveToNext()) {
					app = new AppInfo();
					app.setId(cursor.getInt(0));
					app.setProgramid(cursor.getString(1));
					app.setPkgname(cursor.getString(2));
					app.setType(cursor.getString(3));
					app.setVersion(cursor.getString(4));
					app.setParamVersion(cursor.getString(5));
					app.setMediaVersion(cursor.getString(6));
					app.setStatus(cursor.getString(7));

					applist.add(app);
				}
			}
		} catch (Exception ex) {
			logger.error("根据类型得到应用列表出现异常" + ex.toString()); //$NON-NLS-1$
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return applist;
	}

	@Override
	public synchronized List<AppInfo> get() {
		// Initialised to an empty list, so unlike the filtered list queries this method returns an
		// empty list rather than null for an empty table or a failure.
		List<AppInfo> applist = new ArrayList<AppInfo>();
		AppInfo app = null;
		Cursor cursor = null;

		SQLiteDatabase db = openHelper.getReadableDatabase();

		try {
			cursor = db
					.rawQuery("select id, programid, pkgname, type, version,paramversion, mediaversion,status from app_info", //$NON-NLS-1$
							new String[] {});

			if (cursor != null && cursor.getCount() > 0) {
				// Replaces the initial list with a fresh one; the outcome is the same empty start.
				applist = new ArrayList<AppInfo>();

				while (cursor.moveToNext()) {
					app = new AppInfo();
					app.setId(cursor.getInt(0));
					app.setProgramid(cursor.getString(1));
					app.setPkgname(cursor.getString(2));
					app.setType(cursor.getString(3));
					app.setVersion(cursor.getString(4));
					app.setParamVersion(cursor.getString(5));
					app.setMediaVersion(cursor.getString(6));
					app.setStatus(cursor.getString(7));

					applist.add(app);
				}
			}
		} catch (Exception ex) {
			logger.error("得到应用列表出现异常" + ex.toString()); //$NON-NLS-1$
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return applist;
	}

	/**
	 * The id is not part of the insert, so any id set on app is ignored; a null app throws inside
	 * the try and returns false.
	 */
	@Override
	public synchronized boolean save(AppInfo app) {
		boolean bsave = true;
		SQLiteDatabase db = openHelper.getWritableDatabase();

		try {
			db.execSQL(
					"insert into app_info(programid, pkgname, type,version, paramversion, mediaversion,status,  vsn) values(?,?,?,?,?,?,?,?)", //$NON-NLS-1$
					new Object[] { app.getProgramid(), app.getPkgname(),
							app.getType(), app.getVersion(),
							app.getParamVersion(), app.getMediaVersion(),
							app.getStatus(), app.getVsn() });
			CommonHelper.flush();
		} catch (Exception ex) {
			logger.error("保存AppInfo异常", ex); //$NON-NLS-1$
			bsave = false;
		}

		return bsave;
	}

	/**
	 * Inserts every element in one transaction, so either all rows go in or none do; an empty list
	 * commits nothing and returns true.
	 */
	@Override
	public synchronized boolean save(List<AppInfo> applist) {
		SQLiteDatabase db = openHelper.getWritableDatabase();

		// beginTransaction sits outside the try, so a failure here propagates rather than
		// returning false.
		db.beginTransaction();
		try {
			for (AppInfo app : applist) {
				db.execSQL(
						"insert into app_info(programid, pkgname, type, version,paramversion, mediaversion,status, vsn) values(?,?,?,?,?,?,?,?)", //$NON-NLS-1$
						new Object[] { app.getProgramid(), app.getPkgname(),
								app.getType(), app.getVersion(),
								app.getParamVersion(), app.getMediaVersion(),
								app.getStatus(), app.getVsn() });
			}
			// Marks the transaction for commit; if any insert throws first this call is skipped
			// and endTransaction rolls every insert back.
			db.setTransactionSuccessful();
			CommonHelper.flush();
		} catch (Exception ex) {
			logger.error("AppInfo批量入库异常", ex); //$NON-NLS-1$
			return false;
		} finally {
			// Runs on success and failure alike, committing or rolling back depending on whether
			// the success mark was set.
			db.endTransaction();
		}

		return true;
	}

	/**
	 * Rewrites all eight data columns of the row whose id equals app.getId(), so null fields on
	 * app become NULL in the table; a missing id matches no row yet still returns true.
	 */
	@Override
	public synchronized boolean update(AppInfo app) {
		boolean bupdate = true;
		SQLiteDatabase db = openHelper.getWritableDatabase();

		try {
			db.execSQL(
					"update app_info set programid=?, pkgname=?, type=?, version=?, paramversion=?, mediaversion=?,status=?, vsn=? where id=?", //$NON-NLS-1$
					new Object[] { app.getProgramid(), app.getPkgname(),
							app.getType(), app.getVersion(), app.getParamVersion(),
							app.getMediaVersion(), app.getStatus(),
							app.getVsn(), app.getId() });
			CommonHelper.flush();
		} catch (Exception ex) {
			logger.error("更新AppInfo异常", ex); //$NON-NLS-1$
			bupdate = false;
		}

		return bupdate;
	}

	/**
	 * Same per-row rewrite as update(AppInfo) but in one transaction, so a failing row rolls back
	 * the whole batch and returns false.
	 */
	@Override
	public synchronized boolean update(List<AppInfo> applist) {
		SQLiteDatabase db = openHelper.getWritableDatabase();

		try {
			// Begun inside the try, unlike save(List) and delete(List), so a failure to begin is
			// caught and returns false.
			db.beginTransaction();

			for (AppInfo app : applist) {
				db.execSQL(
						"update app_info set programid=?, pkgname=?, type=?, version=?,paramversion=?, mediaversion=?,status=?, vsn=? where id=?", //$NON-NLS-1$
						new Object[] { app.getProgramid(), app.getPkgname(),
								app.getType(), app.getVersion(),
								app.getParamVersion(), app.getMediaVersion(),
								app.getStatus(), app.getVsn(), app.getId() });
			}
			db.setTransactionSuccessful();
			CommonHelper.flush();
		} catch (Exception ex) {
			logger.error("AppInfo批量更新异常", ex); //$NON-NLS-1$
			return false;
		} finally {
			db.endTransaction();
		}

		return true;
	}

	/**
	 * 更新参数版本.
	 * 
	 * @param programId
	 *            应用ID.
	 * @param type
	 *            类型.
	 * @param paramversion
	 *            参数版本.
	 * @return 是/否
	 */
	@Override
	public synchronized boolean updateParam(String programId, String type,
			String paramversion) {
		boolean bupdate = true;
		SQLiteDatabase db = openHelper.getWritableDatabase();

		try {
			// Changes only paramversion, on every row with this programid and type, leaving all
			// other columns untouched.
			db.execSQL(
					"update app_info set paramversion=? where programid=? and type=?", //$NON-NLS-1$
					new Object[] { paramversion, programId, type });
			CommonHelper.flush();
		} catch (Exception ex) {
			logger.error("更新AppInfo异常，updateParam", ex); //$NON-NLS-1$
			bupdate = false;
		}

		return bupdate;
	}

	@Override
	public synchronized boolean updateVersion(String programid, String type,
			String version) {
		boolean bupdate = true;
		SQLiteDatabase db = openHelper.getWritableDatabase();

		try {
			// Changes only version on every row with this programid and type.
			db.execSQL(
					"update app_info set version=? where programid=? and type=?", //$NON-NLS-1$
					new Object[] { version, programid, type });
			CommonHelper.flush();
		} catch (Exception ex) {
			logger.error("updateVersion更新AppInfo异常", ex); //$NON-NLS-1$
			bupdate = false;
		}

		return bupdate;
	}

	/**
	 * Matches rows by the programid and type arguments, not by app's own id, programid or type,
	 * and copies only pkgname, version and vsn from app.
	 */
	@Override
	public synchronized boolean update(String programid, String type,
			AppInfo app) {
		boolean bupdate = true;
		SQLiteDatabase db = openHelper.getWritableDatabase();

		try {
			db.execSQL(
					"update app_info set pkgname=?, version=?, vsn=? where programid=? and type=?", //$NON-NLS-1$
					new Object[] { app.getPkgname(), app.getVersion(),
							app.getVsn(), programid, type });
			CommonHelper.flush();
		} catch (Exception ex) {
			logger.error("update更新AppInfo异常", ex); //$NON-NLS-1$
			bupdate = false;
		}

		return bupdate;
	}

	@Override
	public synchronized boolean delete(AppInfo app) {
		boolean bdel = true;
		SQLiteDatabase db = openHelper.getWritableDatabase();

		try {
			// Removes at most the row whose primary id matches; other rows with the same programid
			// stay.
			db.execSQL("delete from app_info where id=?", new Object[] { app.getId() }); //$NON-NLS-1$
			CommonHelper.flush();
		} catch (Exception ex) {
			logger.error("删除AppInfo异常", ex); //$NON-NLS-1$
			bdel = false;
		}

		return bdel;
	}

	@Override
	public synchronized boolean deleteByProgramId(String programId) {
		boolean bdel = true;
		SQLiteDatabase db = openHelper.getWritableDatabase();

		try {
			// Removes the programid's rows of every type, unlike delete(String, String), which
			// keeps other types.
			db.execSQL("delete from app_info where programid=?",
					new Object[] { programId });
			CommonHelper.flush();
		} catch (Exception ex) {
			logger.error("deleteByProgramId删除AppInfo异常", ex); //$NON-NLS-1$
			bdel = false;
		}

		return bdel;
	}

	@Override
	public synchronized boolean deleteByType(String type) {
		boolean bdel = true;
		SQLiteDatabase db = openHelper.getWritableDatabase();

		try {
			db.execSQL("delete from app_info where type=?",
					new Object[] { type });
			CommonHelper.flush();
		} catch (Exception ex) {
			logger.error("deleteByType删除AppInfo异常", ex); //$NON-NLS-1$
			bdel = false;
		}

		return bdel;
	}

	@Override
	public synchronized boolean delete(String programId, String type) {
		boolean bdel = true;
		SQLiteDatabase db = openHelper.getWritableDatabase();

		try {
			db.execSQL(
					"delete from app_info where programid=? and type=?", //$NON-NLS-1$
					new Object[] { programId, type });
			CommonHelper.flush();
		} catch (Exception ex) {
			logger.error("delete(String programid, String type)删除AppInfo异常", ex); //$NON-NLS-1$
			bdel = false;
		}

		return bdel;
	}

	@Override
	public synchronized boolean delete() {
		// Starts false and becomes true only once the delete has run.
		boolean bdel = false;
		SQLiteDatabase db = openHelper.getWritableDatabase();

		try {
			db.execSQL("delete from app_info", new Object[] {}); //$NON-NLS-1$
			// Set before flush, so an exception from flush is logged while the method still
			// returns true.
			bdel = true;
			CommonHelper.flush();
		} catch (Exception ex) {
			logger.error("删除AppInfo整个表异常", ex); //$NON-NLS-1$
		}

		return bdel;
	}

	/**
	 * Deletes by id in one transaction: all listed rows go or, if any statement throws, none do
	 * and false is returned.
	 */
	@Override
	public synchronized boolean delete(List<AppInfo> applist) {
		SQLiteDatabase db = openHelper.getWritableDatabase();

		db.beginTransaction();
		try {
			for (AppInfo app : applist) {
				db.execSQL("delete from app_info where id=?", new Object[] { app.getId() }); //$NON-NLS-1$
			}
			db.setTransactionSuccessful();
			CommonHelper.flush();
		} catch (Exception ex) {
			logger.error("AppInfo批量删除异常", ex); //$NON-NLS-1$
			return false;
		} finally {
			db.endTransaction();
		}

		return true;
	}
}
