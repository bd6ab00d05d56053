/*
 * Stores and queries update-strategy records in the SQLite table "strategy", turning cursor rows
 * into Strategy objects and Strategy fields into inserts and updates. Every method gets its
 * database from one DBOpenHelper taken in the constructor. All methods except save(Strategy) are
 * synchronized on this instance, so calls through the same DAO object run one at a time. Failures
 * inside the try blocks are logged and swallowed: lookups return null, false, -1 or a partial
 * list. Each write that completes calls CommonHelper.flush() afterwards. Read methods pick rows by
 * program id, version and md5, by downloaded value or by parameter flag, and most order them by
 * updatetime.
 */
package com.evretec.smartposapi.systemupdate.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evretec.utils.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Column positions are hard-coded in each query. Each setter index must match the place of its
 * column in that query's select list.
 */
public class StrategyDaoImpl implements StrategyDao {
    /**
     * Opened in the constructor and never reassigned. Every read and write goes through it.
     */
    private DBOpenHelper openHelper;
    private Context context;
    /**
     * Every caught exception is reported here rather than rethrown. Callers must check the
     * returned null, false or -1 to detect failure.
     */
    private final Logger logger = Logger.getLogger(StrategyDaoImpl.class);
    public StrategyDaoImpl(Context context) {
        this.context = context;
        // The helper comes from DBOpenHelper.getInstance with the given context, so the DAO must
        // be built before any query runs.
        openHelper = DBOpenHelper.getInstance(this.context);
    }

    /**
     * Looks up one strategy by the exact triple of program id, version and md5. It returns null
     * when no row matches or the query throws. If several rows match, only the first row the
     * cursor yields is mapped.
     */
    @Override
    public synchronized Strategy getStrategy(String programid, String version, String md5) {
        Strategy strategy = null;
        SQLiteDatabase db = openHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            // The select list has 21 columns. Index 0 is id and is read with getInt; the other 20
            // are read as strings, with md5encry last at index 20. Adding a column in the middle
            // shifts every later index below.
            cursor = db.rawQuery("select id, jobid, programid, type, version, mirrors,mirrorsBackup,status,time,upVsnFlag,upVsn,upParamFlag,upParamVsn,upMediaFlag,upMediaVsn, updatetime, md5, filename, savepath, downloaded,md5encry from " +
                    "strategy  where programid=? and version=? and md5=?", new String[]{programid, version,md5});
            // The row count is checked before moveToFirst, so an empty result leaves strategy as
            // null instead of creating an empty object.
            if(cursor != null && cursor.getCount() > 0) {
                if(cursor.moveToFirst()) {
                    strategy = new Strategy();
                    strategy.setId(cursor.getInt(0));
                    strategy.setJobid(cursor.getString(1));
                    strategy.setProgramid(cursor.getString(2));
                    strategy.setType(cursor.getString(3));
                    strategy.setVersion(cursor.getString(4));
                    strategy.setMirrors(cursor.getString(5));
                    strategy.setMirrorsBackup(cursor.getString(6));
                    strategy.setStatus(cursor.getString(7));
                    strategy.setTime(cursor.getString(8));
                    strategy.setUpVsnFlag(cursor.getString(9));
                    strategy.setUpVsn(cursor.getString(10));
                    strategy.setUpParamFlag(cursor.getString(11));
                    strategy.setUpParamVsn(cursor.getString(12));
                    strategy.setUpMediaFlag(cursor.getString(13));
                    strategy.setUpMediaVsn(cursor.getString(14));
                    strategy.setUpdatetime(cursor.getString(15));
                    strategy.setMd5(cursor.getString(16));
                    strategy.setFilename(cursor.getString(17));
                    strategy.setSavepath(cursor.getString(18));
                    strategy.setDownloaded(cursor.getString(19));
                    strategy.setMd5encry(cursor.getString(20));
                }
            }
        } catch (Exception e) {
            // The exception is only logged. A failure looks the same to the caller as "not found",
            // because null is returned in both cases.
            logger.error("根据programid、版本号、md5值获取策略出现异常"+e.toString());
        }
        finally {
            // The cursor is closed in finally so it is released on both the success path and the
            // exception path. The database itself stays open in the helper.
            if (cursor != null) cursor.close();
        }
        return strategy;
    }

    /**
     * Returns every strategy for one program id. The result is null, not an empty list, when
     * nothing matches.
     */
    @Override
    public synchronized List<Strategy> getStrategyByprogramid(String  programid) {
        List<Strategy> strategys = null;
        SQLiteDatabase db = openHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            // Rows sort by updatetime ascending, then type descending, then vsn ascending. vsn is
            // not selected, so it only affects order. For example, two rows with equal updatetime
            // and types "1" and "2" come back with "2" first.
            cursor = db.rawQuery("select id, jobid, programid, type, version, mirrors,mirrorsBackup,status,time,upVsnFlag,upVsn,upParamFlag,upParamVsn,upMediaFlag,upMediaVsn, updatetime, md5, filename, savepath, downloaded,md5encry from " +
                    "strategy where  programid = ?" +
                    "order by updatetime asc, type desc, vsn asc", new String[]{programid});
            if(cursor != null&& cursor.getCount() > 0) {
                // The list is created only after a non-empty count. Callers must handle null for
                // "no rows". If mapping throws midway, the rows already added are returned.
                strategys = new ArrayList<Strategy>();
                while(cursor.moveToNext()) {
                    Strategy strategy = new Strategy();
                    strategy.setId(cursor.getInt(0));
                    strategy.setJobid(cursor.getString(1));
                    strategy.setProgramid(cursor.getString(2));
                    strategy.setType(cursor.getString(3));
                    strategy.setVersion(cursor.getString(4));
                    strategy.setMirrors(cursor.getString(5));
                    strategy.setMirrorsBackup(cursor.getString(6));
                    strategy.setStatus(cursor.getString(7));
                    strategy.setTime(cursor.getString(8));
                    strategy.setUpVsnFlag(cursor.getString(9));
                    strategy.setUpVsn(cursor.getString(10));
                    strategy.setUpParamFlag(cursor.getString(11));
                    strategy.setUpParamVsn(cursor.getString(12));
                    strategy.setUpMediaFlag(cursor.getString(13));
                    strategy.setUpMediaVsn(cursor.getString(14));
                    strategy.setUpdatetime(cursor.getString(15));
                    strategy.setMd5(cursor.getString(16));
                    strategy.setFilename(cursor.getString(17));
                    strategy.setSavepath(cursor.getString(18));
                    strategy.setDownloaded(cursor.getString(19));
                    strategy.setMd5encry(cursor.getString(20));
                    strategys.add(strategy);
                }
            }
        } catch (Exception e) {
            // The error is logged, and whatever list exists at that point (null or partially
            // filled) is returned.
            logger.error("根据programid得到应用更新策略失败"+e.toString());
        }
        finally {
            if (cursor != null) cursor.close();
        }
        return strategys;
    }


    /**
     * Checks whether a row with this program id, version and md5 exists, selecting only id. It
     * returns false both when none exists and when the query fails.
     */
    @Override
    public synchronized Boolean isStrategyExists(String programid, String version, String md5) {
        SQLiteDatabase db = openHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select id from strategy  where programid=? and version=? and md5=?", new String[]{programid, version,md5});
            if(cursor != null && cursor.getCount() > 0) {
                // Returning from inside try still runs the finally block, so the cursor is closed
                // before true reaches the caller.
                return true;
            }
        } catch (Exception e) {
            logger.error("根据programid、版本号、md5值判断该策略是否已经存在出现异常"+e.toString());
        }
        finally {
            if (cursor != null) cursor.close();
        }
        return false;
    }

    /**
     * Returns the single earliest strategy whose downloaded column equals the argument, or null if
     * none exists or the query fails.
     */
    @Override
    public synchronized Strategy getFirst(String downloaded) {
        Strategy strategy = null;
        SQLiteDatabase db = openHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            // Only 20 columns are selected here, without md5encry, so the returned Strategy keeps
            // whatever md5encry value its constructor gives it. The sort uses type ascending,
            // unlike the descending type used by the list queries. With equal updatetime, type "1"
            // comes before "2" here.
            cursor = db.rawQuery("select id, jobid, programid, type, version, mirrors,mirrorsBackup,status,time,upVsnFlag,upVsn,upParamFlag,upParamVsn,upMediaFlag,upMediaVsn, updatetime, md5, filename, savepath, downloaded from " +
                    "strategy where downloaded=? order by updatetime asc, type asc, vsn asc", new String[]{downloaded});
            // When more than one row matches, only the row at moveToFirst is mapped, which is the
            // first in the order above.
            if(cursor != null && cursor.getCount() > 0) {
                if(cursor.moveToFirst()) {
                    strategy = new Strategy();
                    strategy.setId(cursor.getInt(0));
                    strategy.setJobid(cursor.getString(1));
                    strategy.setProgramid(cursor.getString(2));
                    strategy.setType(cursor.getString(3));
                    strategy.setVersion(cursor.getString(4));
                    strategy.setMirrors(cursor.getString(5));
                    strategy.setMirrorsBackup(cursor.getString(6));
                    strategy.setStatus(cursor.getString(7));
                    strategy.setTime(cursor.getString(8));
                    strategy.setUpVsnFlag(cursor.getString(9));
                    strategy.setUpVsn(cursor.getString(10));
                    strategy.setUpParamFlag(cursor.getString(11));
                    strategy.setUpParamVsn(cursor.getString(12));
                    strategy.setUpMediaFlag(cursor.getString(13));
                    strategy.setUpMediaVsn(cursor.getString(14));
                    strategy.setUpdatetime(cursor.getString(15));
                    strategy.setMd5(cursor.getString(16));
                    strategy.setFilename(cursor.getString(17));
                    strategy.setSavepath(cursor.getString(18));
                    // Index 19 is the last column in this select list, so there is no index 20 to
                    // read.
                    strategy.setDownloaded(cursor.getString(19));


                }
            }
        } catch (Exception e) {
            logger.error("得到更新策略失败"+e.toString());
        } finally {
            if (cursor != null) cursor.close();
        }
        return strategy;
    }

    /**
     * Lists strategies with the given downloaded value, in the same order as
     * getStrategyByprogramid. The list is created before the query, so this method returns an
     * empty list rather than null when nothing matches.
     */
    @Override
    public synchronized List<Strategy> getAppTask(String downloaded) {
        List<Strategy> strategys = new ArrayList<Strategy>();
        SQLiteDatabase db = openHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select id, jobid, programid, type, version, mirrors,mirrorsBackup,status,time,upVsnFlag,upVsn,upParamFlag,upParamVsn,upMediaFlag,upMediaVsn, updatetime, md5, filename, savepath, downloaded,md5encry from " +
                    "strategy where  downloaded = ?" +
                    "order by updatetime asc, type desc, vsn asc", new String[]{downloaded});
            // A zero count skips the loop and leaves the empty list. An exception during mapping
            // returns the rows collected so far.
            if(cursor != null&& cursor.getCount() > 0) {
                while(cursor.moveToNext()) {
                    Strategy strategy = new Strategy();
                    strategy.setId(cursor.getInt(0));
                    strategy.setJobid(cursor.getString(1));
                    strategy.setProgramid(cursor.getString(2));
                    strategy.setType(cursor.getString(3));
                    strategy.setVersion(cursor.getString(4));
                    strategy.setMirrors(cursor.getString(5));
                    strategy.setMirrorsBackup(cursor.getString(6));
                    strategy.setStatus(cursor.getString(7));
                    strategy.setTime(cursor.getString(8));
                    strategy.setUpVsnFlag(cursor.getString(9));
                    strategy.setUpVsn(cursor.getString(10));
                    strategy.setUpParamFlag(cursor.getString(11));
                    strategy.setUpParamVsn(cursor.getString(12));
                    strategy.setUpMediaFlag(cursor.getString(13));
                    strategy.setUpMediaVsn(cursor.getString(14));
                    strategy.setUpdatetime(cursor.getString(15));
                    strategy.setMd5(cursor.getString(16));
                    strategy.setFilename(cursor.getString(17));
                    strategy.setSavepath(cursor.getString(18));
                    strategy.setDownloaded(cursor.getString(19));
                    strategy.setMd5encry(cursor.getString(20));
                    strategys.add(strategy);
                }
            }
        } catch (Exception e) {
            // The error is only logged. The list built so far is still returned below.
            logger.error("根据downloaded类型得到应用更新策略失败"+e.toString());
        } finally {
            if (cursor != null) cursor.close();
        }
        return strategys;
    }

    /**
     * Lists strategies matching both the parameter flag and the downloaded value, in the same
     * order as the other list queries. It returns null when nothing matches.
     */
    @Override
    public synchronized List<Strategy> getParamTask(String upParamFlag, String downloaded) {
        List<Strategy> strategys = null;
        SQLiteDatabase db = openHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            // Both arguments are bound in order: upParamFlag to the first placeholder and
            // downloaded to the second.
            cursor = db.rawQuery("select id, jobid, programid, type, version, mirrors,mirrorsBackup,status,time,upVsnFlag,upVsn,upParamFlag,upParamVsn,upMediaFlag,upMediaVsn, updatetime, md5, filename, savepath, downloaded,md5encry from " +
                    "strategy where  upParamFlag = ? and downloaded = ?" +
                    "order by updatetime asc, type desc, vsn asc", new String[]{upParamFlag , downloaded});
            // As in getStrategyByprogramid, the list exists only after a non-empty count, so an
            // empty result gives null.
            if(cursor != null&& cursor.getCount() > 0) {
                strategys = new ArrayList<Strategy>();
                while(cursor.moveToNext()) {
                    Strategy strategy = new Strategy();
                    strategy.setId(cursor.getInt(0));
                    strategy.setJobid(cursor.getString(1));
                    strategy.setProgramid(cursor.getString(2));
                    strategy.setType(cursor.getString(3));
                    strategy.setVersion(cursor.getString(4));
                    strategy.setMirrors(cursor.getString(5));
                    strategy.setMirrorsBackup(cursor.getString(6));
                    strategy.setStatus(cursor.getString(7));
                    strategy.setTime(cursor.getString(8));
                    strategy.setUpVsnFlag(cursor.getString(9));
                    strategy.setUpVsn(cursor.getString(10));
                    strategy.setUpParamFlag(cursor.getString(11));
                    strategy.setUpParamVsn(cursor.getString(12));
                    strategy.setUpMediaFlag(cursor.getString(13));
                    strategy.setUpMediaVsn(cursor.getString(14));
                    strategy.setUpdatetime(cursor.getString(15));
                    strategy.setMd5(cursor.getString(16));
                    strategy.setFilename(cursor.getString(17));
                    strategy.setSavepath(cursor.getString(18));
                    strategy.setDownloaded(cursor.getString(19));
                    strategy.setMd5encry(cursor.getString(20));
                    strategys.add(strategy);
                }
            }
        } catch (Exception e) {
            logger.error("根据downloaded类型得到参数更新策略失败"+e.toString());
        }  finally {
            if (cursor != null) cursor.close();
        }
        return strategys;
    }


    /**
     * Returns every strategy in the table, ordered by updatetime, then type descending, then vsn.
     * It returns null for an empty table or on failure.
     */
    @Override
    public synchronized List<Strategy> get() {
        List<Strategy> strategys = null;
        SQLiteDatabase db = openHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            // md5encry is not in this select list either, so objects returned here do not have it
            // set from the table.
            cursor = db.rawQuery("select id, jobid, programid, type, version, mirrors,mirrorsBackup,status,time,upVsnFlag,upVsn,upParamFlag,upParamVsn,upMediaFlag,upMediaVsn, updatetime, md5, filename, savepath, downloaded from " +
                    "strategy order by updatetime asc, type desc, vsn asc", new String[]{});
            if(cursor != null&& cursor.getCount() > 0) {
                strategys = new ArrayList<Strategy>();
                while(cursor.moveToNext()) {
                    Strategy strategy = new Strategy();
                    strategy.setId(cursor.getInt(0));
                    strategy.setJobid(cursor.getString(1));
                    strategy.setProgramid(cursor.getString(2));
                    strategy.setType(cursor.getString(3));
                    strategy.setVersion(cursor.getString(4));
                    strategy.setMirrors(cursor.getString(5));
                    strategy.setMirrorsBackup(cursor.getString(6));
                    strategy.setStatus(cursor.getString(7));
                    strategy.setTime(cursor.getString(8));
                    strategy.setUpVsnFlag(cursor.getString(9));
                    strategy.setUpVsn(cursor.getString(10));
                    strategy.setUpParamFlag(cursor.getString(11));
                    strategy.setUpParamVsn(cursor.getString(12));
                    strategy.setUpMediaFlag(cursor.getString(13));
                    strategy.setUpMediaVsn(cursor.getString(14));
                    strategy.setUpdatetime(cursor.getString(15));
                    strategy.setMd5(cursor.getString(16));
                    strategy.setFilename(cursor.getString(17));
                    strategy.setSavepath(cursor.getString(18));
                    strategy.setDownloaded(cursor.getString(19));
                    strategys.add(strategy);
                }
            }
        } catch (Exception e) {
            logger.error("得到更新策略列表失败"+e.toString());
        } finally {
            if (cursor != null) cursor.close();
        }
        return strategys;
    }


    /**
     * Inserts one strategy and returns its new row id. This is the only method in the class that
     * is not synchronized.
     */
    @Override
    public long save(Strategy strategy) {
        // -1 is returned both when insert reports failure and when an exception is caught, so
        // callers cannot tell the two apart.
        long id = -1;
        // The writable database is opened outside the try block, so an exception from opening it
        // reaches the caller instead of being logged.
        SQLiteDatabase db = openHelper.getWritableDatabase();
        ContentValues values = null;
        try {
            // id is not put into the values, so the row id comes from the insert itself. vsn and
            // md5encry are both written here.
            values = new ContentValues();
            values.put("jobid", strategy.getJobid());
            values.put("programid", strategy.getProgramid());
            values.put("type", strategy.getType());
            values.put("version", strategy.getVersion());
            values.put("mirrors", strategy.getMirrors());
            values.put("mirrorsBackup", strategy.getMirrorsBackup());
            values.put("status", strategy.getStatus());
            values.put("time", strategy.getTime());
            values.put("upVsnFlag", strategy.getUpVsnFlag());
            values.put("upVsn", strategy.getUpVsn());
            values.put("upParamFlag", strategy.getUpParamFlag());
            values.put("upParamVsn", strategy.getUpParamVsn());
            values.put("upMediaFlag", strategy.getUpMediaFlag());
            values.put("upMediaVsn", strategy.getUpMediaVsn());
            values.put("updatetime", strategy.getUpdatetime());
            values.put("md5", strategy.getMd5());
            values.put("filename", strategy.getFilename());
            values.put("savepath", strategy.getSavepath());
            values.put("downloaded", strategy.getDownloaded());
            values.put("vsn", strategy.getVsn());
            values.put("md5encry", strategy.getMd5encry());
            // SQLiteDatabase.insert returns the new row id, or -1 on error without throwing.
            id = db.insert("strategy", null, values);
            // flush runs after any insert that did not throw, even when insert returned -1.
            CommonHelper.flush();
        } catch (Exception e) {
            logger.error("保存Strategy异常",e);
        }
        return id;
    }


    /**
     * Inserts all given strategies in one transaction and returns whether it committed. An empty
     * list commits nothing and returns true.
     */
    public synchronized boolean save(List<Strategy> strategys) {
        boolean saveSuccess = true;
        SQLiteDatabase db = null;
        try {
            db = openHelper.getWritableDatabase();
            // The transaction makes the batch all-or-nothing. If any insert throws, none of the
            // rows remain.
            db.beginTransaction();
            for(Strategy strategy : strategys) {
                // 20 placeholders bind 20 values in column order. vsn is included but md5encry is
                // not in this column list.
                db.execSQL("insert into strategy(jobid, programid, type, version, mirrors,mirrorsBackup,status,time,upVsnFlag,upVsn,upParamFlag,upParamVsn,upMediaFlag,upMediaVsn, updatetime, md5, filename, savepath, downloaded, vsn)" +
                        " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{
                        strategy.getJobid(), strategy.getProgramid(), strategy.getType(),
                        strategy.getVersion(), strategy.getMirrors(), strategy.getMirrorsBackup(),
                        strategy.getStatus(), strategy.getTime(), strategy.getUpVsnFlag(),
                        strategy.getUpVsn(), strategy.getUpParamFlag(), strategy.getUpParamVsn(),
                        strategy.getUpMediaFlag(), strategy.getUpMediaVsn(), strategy.getUpdatetime(),
                        strategy.getMd5(), strategy.getFilename(), strategy.getSavepath(),
                        strategy.getDownloaded(), strategy.getVsn()});
            }
            // This must be called before endTransaction for the inserts to commit. An exception in
            // the loop skips it, so endTransaction rolls back.
            db.setTransactionSuccessful();
            CommonHelper.flush();
        } catch (Exception e) {
            saveSuccess = false;
            logger.error("批量保存Strategy异常",e);
        } finally {
            // db is null only if getWritableDatabase itself threw. Otherwise the transaction
            // started above is always ended, committing or rolling back.
            if (db != null) db.endTransaction();
        }
        return saveSuccess;
    }

    /**
     * Rewrites every column except md5encry for each strategy, matching rows by id, all inside one
     * transaction. A strategy whose id matches no row changes nothing and raises no error.
     */
    @Override
    public synchronized boolean update(List<Strategy> strategys) {
        boolean updateSuccess = true;
        SQLiteDatabase db = null;
        try {
            db = openHelper.getWritableDatabase();
            db.beginTransaction();
            for(Strategy strategy : strategys) {
                // The 21st argument is the id used in the where clause. It is bound after vsn, in
                // the same order as the placeholders.
                db.execSQL("update strategy set jobid=?, programid=?, type=?, version=?, mirrors=?,mirrorsBackup=?,status=?,time=?,upVsnFlag=?,upVsn=?,upParamFlag=?,upParamVsn=?,upMediaFlag=?,upMediaVsn=?, updatetime=?, md5=?, filename=?, savepath=?, downloaded=?, vsn=? where id=?",
                        new Object[]{strategy.getJobid(), strategy.getProgramid(), strategy.getType(),
                                strategy.getVersion(), strategy.getMirrors(), strategy.getMirrorsBackup(),
                                strategy.getStatus(), strategy.getTime(), strategy.getUpVsnFlag(),
                                strategy.getUpVsn(), strategy.getUpParamFlag(), strategy.getUpParamVsn(),
                                strategy.getUpMediaFlag(), strategy.getUpMediaVsn(), strategy.getUpdatetime(),
                                strategy.getMd5(), strategy.getFilename(), strategy.getSavepath(),
                                strategy.getDownloaded(), strategy.getVsn(), strategy.getId()});
            }
            // This runs only after every update in the loop succeeded. Otherwise endTransaction in
            // finally discards all of the list's updates.
            db.setTransactionSuccessful();
            CommonHelper.flush();
        } catch (Exception e) {
            updateSuccess = false;
            logger.error("批量更新Strategy异常",e);
        } finally {
            if (db != null) db.endTransaction();
        }
        return updateSuccess;
    }


    /**
     * Updates one row by id with the same column set as the batch update. It runs without an
     * explicit transaction, so the single statement applies on its own.
     */
    @Override
    public synchronized boolean update(Strategy strategy) {
        boolean updateSuccess = true;
        SQLiteDatabase db = null;
        try {
            db = openHelper.getWritableDatabase();
            // The write-enabled database is requested inside the try, so an open failure is logged
            // and returned as false.
            db.execSQL("update strategy set jobid=?, programid=?, type=?, version=?, mirrors=?,mirrorsBackup=?,status=?,time=?,upVsnFlag=?,upVsn=?,upParamFlag=?,upParamVsn=?,upMediaFlag=?,upMediaVsn=?,  updatetime=?, md5=?, filename=?, savepath=?, downloaded=?, vsn=? where id=?",
                    new Object[]{strategy.getJobid(), strategy.getProgramid(), strategy.getType(),
                            strategy.getVersion(), strategy.getMirrors(), strategy.getMirrorsBackup(),
                            strategy.getStatus(), strategy.getTime(), strategy.getUpVsnFlag(),
                            strategy.getUpVsn(), strategy.getUpParamFlag(), strategy.getUpParamVsn(),
                            strategy.getUpMediaFlag(), strategy.getUpMediaVsn(), strategy.getUpdatetime(),
                            strategy.getMd5(), strategy.getFilename(), strategy.getSavepath(),
                            strategy.getDownloaded(), strategy.getVsn(), strategy.getId()});
            CommonHelper.flush();
        } catch (Exception e) {
            updateSuccess = false;
            logger.error("更新Strategy异常",e);
        }
        return updateSuccess;
    }

    /**
     * Removes every row of the strategy table. It returns false only if the statement throws
     * inside the try.
     */
    @Override
    public synchronized boolean delete() {
        boolean deleteSuccess = true;
        // Opening the database happens before the try, so a failure there propagates to the
        // caller.
        SQLiteDatabase db = openHelper.getWritableDatabase();
        try {
            db.execSQL("delete from strategy", new Object[]{});
            CommonHelper.flush();
        } catch (Exception e) {
            deleteSuccess = false;
            logger.error("删除Strategy异常",e);
        }
        return deleteSuccess;
    }

    /**
     * Deletes each strategy by id, one statement at a time, without a transaction. If a later
     * delete throws, earlier deletes stay applied and false is returned.
     */
    @Override
    public synchronized boolean delete(List<Strategy> strategys) {
        boolean deleteSuccess = true;
        try {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            // A strategy whose id matches no row is skipped silently, because a delete with no
            // matching row does not throw.
            for(Strategy strategy : strategys) {
                db.execSQL("delete from strategy where id=?", new Object[]{strategy.getId()});
            }
            CommonHelper.flush();
        } catch (Exception e) {
            deleteSuccess = false;
            logger.error("批量删除Strategy异常",e);
        }
        return deleteSuccess;
    }

    /**
     * Deletes one row by the strategy's id. A missing row still returns true, since only an
     * exception sets the result to false.
     */
    @Override
    public synchronized boolean delete(Strategy strategy) {
        boolean deleteSuccess = true;
        SQLiteDatabase db = openHelper.getWritableDatabase();
        try {
            db.execSQL("delete from strategy where id=?", new Object[]{strategy.getId()});
            CommonHelper.flush();
        } catch (Exception e) {
            deleteSuccess = false;
            logger.error("删除单个Strategy异常",e);
        }
        return deleteSuccess;
    }
}
