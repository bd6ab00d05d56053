/*
 * Reads, inserts and updates rows of the result_log table through the one shared DBOpenHelper.
 * Rows become ResultLog objects by column position, and values() turns them back into rows. All
 * three public methods are synchronized on this instance, so calls through one instance run one at
 * a time.
 */
package com.evretec.smartposapi.systemupdate.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.evretec.utils.log4j.Logger;

/**
 * 结果日志数据访问
 * <p>Failures are logged and given as null or false.
 */
public class ResultLogDaoImpl implements ResultLogDao {

	private final Logger logger = Logger.getLogger(ResultLogDaoImpl.class);
	private final DBOpenHelper openHelper;

	/** @param context the app's context */
	public ResultLogDaoImpl(Context context) {
		openHelper = DBOpenHelper.getInstance(context);
	}

	@Override
	public synchronized ResultLog getFirstLogByProAndType(String programid, String type,
			String version) {
		Cursor c = null;
		try {
			// Ordering by id with a limit of "1" picks the earliest inserted matching row; for
			// example, matching rows with ids 4 and 9 give the row with id 4.
			c = openHelper.getReadableDatabase().query(DBOpenHelper.RESULT_LOG,
					new String[]{"id", "jobid", "programid", "type", "version", "result",
							"begintime", "endtime", "savepath", "filetype"},
					"programid=? and type=? and version=?",
					new String[]{programid, type, version}, null, null, "id", "1");
			if (!c.moveToFirst()) {
				return null;
			}
			ResultLog log = new ResultLog();
			// These column indexes follow the order of the projection above, so the two lists must
			// be changed together.
			log.setId(c.getInt(0));
			log.setJobid(c.getString(1));
			log.setProgramid(c.getString(2));
			log.setType(c.getString(3));
			log.setVersion(c.getString(4));
			log.setResult(c.getString(5));
			log.setBegintime(c.getString(6));
			log.setEndtime(c.getString(7));
			log.setSavePath(c.getString(8));
			log.setFileType(c.getString(9));
			return log;
		} catch (Exception e) {
			logger.error("getFirstLogByProAndType", e);
			return null;
		} finally {
			// The cursor is closed on every path, including the early null return when no row
			// matched.
			if (c != null) {
				c.close();
			}
		}
	}

	@Override
	public synchronized boolean update(ResultLog log) {
		try {
			// Rows are matched by id, and autoincrement ids start at 1. A log that was never read
			// back still has id 0, so it updates nothing and the method gives false.
			return openHelper.getWritableDatabase().update(DBOpenHelper.RESULT_LOG, values(log),
					"id=?", new String[]{String.valueOf(log.getId())}) > 0;
		} catch (Exception e) {
			logger.error("update ResultLog", e);
			return false;
		}
	}

	@Override
	public synchronized boolean save(ResultLog log) {
		try {
			// insert gives -1 on failure and otherwise the new row's id, which is not written back
			// into log.
			return openHelper.getWritableDatabase().insert(DBOpenHelper.RESULT_LOG, null,
					values(log)) != -1;
		} catch (Exception e) {
			logger.error("save ResultLog", e);
			return false;
		}
	}

	/**
	 * The id is left out, so an insert gets a fresh autoincrement id and an update keeps the row's
	 * id. Null fields are stored as SQL NULL.
	 */
	private static ContentValues values(ResultLog log) {
		ContentValues v = new ContentValues();
		v.put("jobid", log.getJobid());
		v.put("programid", log.getProgramid());
		v.put("type", log.getType());
		v.put("version", log.getVersion());
		v.put("result", log.getResult());
		v.put("begintime", log.getBegintime());
		v.put("endtime", log.getEndtime());
		v.put("savepath", log.getSavePath());
		v.put("filetype", log.getFileType());
		return v;
	}
}
