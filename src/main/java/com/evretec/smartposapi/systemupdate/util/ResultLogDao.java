package com.evretec.smartposapi.systemupdate.util;

/**
 * 结果日志数据访问
 * <p>The result_log table, see DBOpenHelper.
 */
public interface ResultLogDao {

	/** @return the first result of that program, type and version, or null */
	ResultLog getFirstLogByProAndType(String programid, String type, String version);

	/** @return true when it was updated (by id) */
	boolean update(ResultLog log);

	/** @return true when it was saved */
	boolean save(ResultLog log);
}
