package com.evretec.smartposapi.systemupdate.util;

import java.util.List;

/**
 * 已安装应用数据访问
 * <p>The app_info table: the programs the update installed, see DBOpenHelper.
 */
public interface AppInfoDao {

	/** @return the program of that type, or null */
	AppInfo getByProgramId(String programid, String type);

	/** @return whether that version of the program is stored */
	boolean isExistApp(String programid, String version);

	/** @return the package of that type, or null */
	AppInfo getByPkgName(String pkgname, String type);

	/** @return the program, or null */
	AppInfo getByProgramId(String programid);

	/** @return the rows of the package, or null */
	List<AppInfo> getByPkgName(String pkgname);

	/** @return the rows of that type, or null */
	List<AppInfo> getByType(String type);

	/** @return all rows, or null */
	List<AppInfo> get();

	/** @return true when it was saved */
	boolean save(AppInfo app);

	/** @return true when all were saved */
	boolean save(List<AppInfo> applist);

	/** @return true when it was updated (by id) */
	boolean update(AppInfo app);

	/** @return true when all were updated (by id) */
	boolean update(List<AppInfo> applist);

	/** @return true when the parameters' version was set */
	boolean updateParam(String programId, String type, String paramversion);

	/** @return true when the version was set */
	boolean updateVersion(String programid, String type, String version);

	/** @return true when the program's package name, version and vsn were set */
	boolean update(String programid, String type, AppInfo app);

	/** @return true when it was deleted (by id) */
	boolean delete(AppInfo app);

	/** @return true when the program's rows were deleted */
	boolean deleteByProgramId(String programId);

	/** @return true when the rows of that type were deleted */
	boolean deleteByType(String type);

	/** @return true when the program's rows of that type were deleted */
	boolean delete(String programId, String type);

	/** @return true when all rows were deleted */
	boolean delete();

	/** @return true when all were deleted (by id) */
	boolean delete(List<AppInfo> applist);
}
