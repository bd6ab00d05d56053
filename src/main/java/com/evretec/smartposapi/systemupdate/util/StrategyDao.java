package com.evretec.smartposapi.systemupdate.util;

import java.util.List;

/**
 * 升级策略数据访问
 * <p>The strategy table: the updates the server offered, to download ("2") or downloaded and
 * checked ("0"), see DBOpenHelper.
 */
public interface StrategyDao {

	/** @return the strategy of that program, version and MD5, or null */
	Strategy getStrategy(String programid, String version, String md5);

	/** @return the program's strategies, or null when there are none */
	List<Strategy> getStrategyByprogramid(String programid);

	/** @return whether a strategy of that program, version and MD5 is stored */
	Boolean isStrategyExists(String programid, String version, String md5);

	/** @return the first strategy in that download state, or null */
	Strategy getFirst(String downloaded);

	/** @return the strategies in that download state ("2" to download, "0" downloaded) */
	List<Strategy> getAppTask(String downloaded);

	/** @return the strategies with that parameter flag in that download state */
	List<Strategy> getParamTask(String upParamFlag, String downloaded);

	/** @return all strategies */
	List<Strategy> get();

	/** @return the new row's id, or -1 */
	long save(Strategy strategy);

	/** @return true when all were updated (by id) */
	boolean update(List<Strategy> strategys);

	/** @return true when it was updated (by id) */
	boolean update(Strategy strategy);

	/** @return true when all strategies were deleted */
	boolean delete();

	/** @return true when all were deleted (by id) */
	boolean delete(List<Strategy> strategys);

	/** @return true when it was deleted (by id) */
	boolean delete(Strategy strategy);
}
