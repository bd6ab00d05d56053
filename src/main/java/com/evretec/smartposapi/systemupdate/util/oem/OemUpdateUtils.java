/*
 * Applies an OEM update package in one ordered run: installOem unzips the archive given to the
 * constructor into targetPath, reads its command.xml into a list of entries, and walks that list
 * three times. The first pass deletes "delete" entries under /oem/, and the second returns false
 * if any deleted file or folder still has content. The third pass places every other entry by
 * type: animation zips and plain files are copied, logo images are copied and then written to the
 * splash partition by logoCmd, apps go through installApp, and a service apk goes through
 * installService. isDeleteComplate then checks each placed entry by existence and size, and all
 * passes read the unzipped tree under targetPath.
 */
package com.evretec.smartposapi.systemupdate.util.oem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.FileUtils;
import android.os.SystemProperties;
import android.util.Log;

import com.evretec.smartposapi.systemupdate.util.APKUnPackUtil;
import com.evretec.smartposapi.systemupdate.util.Constant;
import com.evretec.smartposapi.systemupdate.util.CopyFileUtil;
import com.evretec.smartposapi.systemupdate.util.FileOptUtil;
import com.evretec.smartposapi.systemupdate.util.ReadKeyUtil;
import com.evretec.smartposapi.systemupdate.util.RedFileXMLUtil;
import com.evretec.smartposapi.systemupdate.util.oem.bean.XmlFiles;
import com.evretec.utils.StringUtil;
import com.evretec.utils.ZipUtils;
import com.evretec.utils.log4j.Logger;
import com.evretec.utils.shell.ShellCmdHelper;

import java.io.File;
import java.io.IOException;
import java.util.List;

import evretec.middleware.apksignlib.verify.ApkVerifyApi;

public class OemUpdateUtils {
	@SuppressLint("SdCardPath") 
	public static final String targetPath ="/mnt/sdcard/mtms/";
	public boolean flag = true;
	private String apkPath = "";
	private final Logger logger = Logger.getLogger(OemUpdateUtils.class);

	public OemUpdateUtils(String apkPath) {
		this.apkPath = apkPath;
	}

	/**
	 * 批量安装oem文件--分批删除,分批拷贝--
	 * 
	 * @throws IOException
	 */
	public boolean installOem(Context context) throws IOException {		
		// Returns false on a null or empty command list, a leftover after deletion, a failed logo
		// write, or a failed or interrupted service install, and otherwise returns the result of
		// isDeleteComplate; an IOException from unzip or copying propagates to the caller.
		logger.debug("installOem into---");
		//前提操作:保证文件夹有操作权限
		ZipUtils.unzip(apkPath, targetPath);
		ShellCmdHelper shellcmd = ShellCmdHelper.getInstance();
		// Opens permissions on the extracted tree before command.xml and the entry files are read
		// from it.
		shellcmd.chmod777(targetPath);// 给文件夹赋予权限
		/** 第一步:删除操作   **/
		RedFileXMLUtil utils = new RedFileXMLUtil();
		List<XmlFiles> files = utils.getFiles(targetPath+"/command.xml", context);
		if (files == null || files.size() == 0) {
			return false;
		}
		// 删除操作
		int  i=0;
		for(;i<files.size(); i++){
			XmlFiles xmlFiles = files.get(i);
			String type = xmlFiles.getType();
			String path = xmlFiles.getPath();
			// Only paths under /oem/ are deleted here; other delete entries are skipped in this
			// pass but are still checked in the next one.
			if("delete".equals(type)  &&  isRange(path)){
				Log.d("tag", "installOem  DELETE:"+path);
				// A path without a dot makes lastIndexOf return -1, so the substring is the whole
				// path and the path is handled as a folder: "/oem/media" has its contents removed
				// and is recreated and opened up, while "/oem/logo.img" gives "img" and is deleted
				// as a single file.
				String suffix = path.substring(path.lastIndexOf(".") + 1);
				if (!StringUtil.isEmpty(suffix) && suffix.equals(path)) {
					File file = new File(path);
					FileUtils.deleteContents(file);
					if (file != null && !file.exists()) {
						file.mkdirs();
					}
					shellcmd.chmod777(path);
				} else {
					FileOptUtil.deleteFile(path);
				}
			}
		}
		try {
			// Pauses one second between deleting and checking; an interrupt is only printed and
			// the check still runs.
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		// 删除完成后,再次判定若还存在就不进行后续的拷贝操作**即当前删除操作执行失败
		int j=0;
		for(;j<files.size(); j++){
			XmlFiles xmlFiles = files.get(j);
			String type = xmlFiles.getType();
			String path = xmlFiles.getPath();
			String destPath = xmlFiles.getDestPath();
			if("delete".equals(type)){
				String suffix = path.substring(path.lastIndexOf(".") + 1);
				// Same dot rule as above: a path with a dot must no longer exist, while a path
				// without one may still exist but must list no children.
				if (!StringUtil.isEmpty(suffix) && !suffix.equals(path)) {
					File file = new File(path);
					if(file!=null && file.exists()){
						logger.error("文件没有被成功删除,该文件为:"+file.getAbsolutePath());
						return false;
					}
				} else {
					File file = new File(path);
					logger.debug("dir:"+file);
					if(file!=null)logger.debug("dir.listFiles():"+file.listFiles());
					if(file!=null && file.listFiles()!=null && file.listFiles().length>0){
						logger.error("文件夹没有被成功删除,该文件为:"+file.getAbsolutePath());
						return false;
					}
				}
			}	
		}
		
		/** 第二步:拷贝操作 **/
		logger.info("删除完成，准备拷贝或安装文件-------------------");
		
		// 拷贝操作
		for(int k=0;k<files.size();k++){
			XmlFiles xmlFiles = files.get(k);
			String type = xmlFiles.getType();
			String path = xmlFiles.getPath();
			String destPath = xmlFiles.getDestPath();
			// The destination suffix decides whether animation, logo and app entries are accepted;
			// for example "/oem/media/bootanimation.zip" gives "zip" and dir "/oem/media/", and an
			// entry with the wrong suffix is only logged before the loop moves on.
			String suffix = destPath.substring(destPath.lastIndexOf(".") + 1);
			logger.info("path-->"+path);
			if ("delete".equals(type))
				continue;
			// 判断文件夹是否存在 不存在就创建
			String dir = destPath.substring(0, destPath.lastIndexOf("/") + 1);
			File bootAnim = new File(dir);
			if (bootAnim != null && !bootAnim.exists()) {
				bootAnim.mkdirs();
			}
			if ("animation".equals(type)) {
				if ("zip".equals(suffix)) {
					CopyFileUtil.copyFile(targetPath + "/" + path, destPath, true);
					shellcmd.chmod777(dir);
				} 				
			  else {
					logger.error("animation格式不对,不是以zip为后缀:"+suffix);
				}
			} else if ("logo".equals(type)) {
				if ("img".equals(suffix)) {
					boolean copyRes = CopyFileUtil.copyFile(targetPath + "/"  + path, destPath, true);
					logger.debug("copyRes:"+copyRes);
					shellcmd.chmod777(dir);
					try {
						// A failed partition write ends the whole install with false, even though
						// the image has already been copied.
						logoCmd(destPath);
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}
				} else {
					logger.error("开机动画logo格式不对,不是以img为后缀结尾:"+suffix);
				}

			} else if ("file".equals(type)) {
				 // Plain files are copied with no suffix check.
				 CopyFileUtil.copyFile(targetPath + "/"  + path, destPath, true);
					shellcmd.chmod777(dir);
			} else if ("app".equals(type)) {
				if ("apk".equals(suffix)) {
					installApp(xmlFiles);
				} else {
					logger.error("app格式不对,该文件不是以apk为后缀:"+suffix);
				}
			} else if ("service".equals(type)) {
				try {
					logger.debug("SERVICE");
					// The service apk must pass installService before it is copied; a false result
					// there ends installOem with false.
					boolean installService = installService(targetPath+"/"+path, context);
					if(!installService){
						return false;
					}
					// Fixed destination; isDeleteComplate checks this path for service entries
					// instead of the entry's destPath.
					boolean copyRes = CopyFileUtil.copyFile(targetPath + "/"  + path,"/oem/verifi/apkverifyservice.apk",true);
					logger.debug("copyRes:"+copyRes);
				} catch (InterruptedException e) {
					e.printStackTrace();
					logger.error(e.toString());
					return false;
				}
			}
		}
		// 校验拷贝结果
		logger.info("----- 2");
		// Despite its name, this verifies the copies, not the deletions.
		boolean result = isDeleteComplate(files);
		logger.info("----- 3 result:"+result);
		return result;
	}
	
	/**
	 * 安装验证服务
	 * @param apkPath
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private boolean installService(String apkPath, Context context) throws IOException, InterruptedException {	
		/**
		 * 1 先根公钥校验
		 * 2 校验成功后解压 包
		 * 3 拷贝so 拷贝key 到/oem/
		 */
		
		// 1 根公钥校验 确认是正确的升级包
		boolean res=false;
		logger.debug("installService--------apkPath:"+apkPath);
		// Verifies the apk against the root key text from ReadKeyUtil; any exception from the
		// verifier counts as a failure.
		ApkVerifyApi api = new ApkVerifyApi();

		String caString =ReadKeyUtil.readKey(context);
		logger.debug("caString:"+caString);
		try {
			logger.debug("ApkVerifyWithCapkString-------apkPath:"+apkPath);
			res = api.ApkVerifyWithCapkString(apkPath, caString, 0, true);
		} catch (Exception e) {
			e.toString();
			logger.error(e.toString());
			res=false;
		}
		logger.debug("installService--------根公钥验证  验签服务结果res:"+res);
		
		if(res) {
			// 2 解压 apk 压缩包含 so 和key
 			logger.debug("开始解压 验签服务 apk内容unzipfile-------------");
			// The work folder is named after the file name up to its first dot, so
			// ".../verify.apk" unpacks to /mnt/sdcard/evretec_assistant//verify.
			String name =apkPath.substring(apkPath.lastIndexOf("/")+1) ;
			String unzippath="/mnt/sdcard/evretec_assistant//"+name.substring(0,name.indexOf("."))+"";
			APKUnPackUtil.decompress(apkPath, unzippath);
			logger.debug("unzipfile over-------------");
			ShellCmdHelper shellcmd = ShellCmdHelper.getInstance();
			logger.debug("mkdir-------------");

			// Target folders for the service, its libraries and its keys are created before the
			// copies that fill them.
			FileOptUtil.createDir(Constant.APP_PATH_SERVER);
			FileOptUtil.createDir(Constant.APP_PATH_SERVER_LIB);
			FileOptUtil.createDir(Constant.APP_PATH_SERVER_LIB_ARM);
			FileOptUtil.createDir(Constant.KEY_PATH);
			logger.debug("mkdir over-------------");
			// 3 拷贝key so到指定目录
			logger.debug("copy apk-------------");
			logger.debug("copy so-------------");
			boolean res2 = CopyFileUtil.copyDirectory(unzippath+Constant.LIB_PATH, Constant.APP_PATH_SERVER_LIB_ARM, true);
			logger.debug("copy so ------------res2:"+res2);
			logger.debug("copy key-------------");
			boolean res3 = CopyFileUtil.copyDirectory(unzippath+Constant.SRC_KEY_PATH, Constant.KEY_PATH, true);
			logger.debug("copy key -------------res2:"+res3);
			// The unpacked folder sits inside /mnt/sdcard/evretec_assistant, so removing it first
			// keeps the raw unpacked tree out of the copy to /oem/ below.
			FileOptUtil.deleteDir(unzippath);
			
			logger.debug("copy to oem-------------");
			boolean res4 = CopyFileUtil.copyDirectory("/mnt/sdcard/evretec_assistant//","/oem/", true);
			logger.debug("copy to oem ------------res2:"+res4);
			shellcmd.chmod777("/oem/verifi/");
        	Thread.sleep(200);
			logger.debug("xxxx-------------");
			FileOptUtil.deleteDir(Constant.APP_PATH);
        	Thread.sleep(200);
			logger.debug("over-------------");
			return true;
		} else {
			logger.debug("verrify failed-------------");
			// When the check fails, the apk itself is deleted and false is returned, so installOem
			// stops before copying it.
			FileOptUtil.deleteFile(apkPath);
		}
		return false;

	}	

	/**
	 * Unpacks an app entry's apk under targetPath, copies the apk to its destination, and copies
	 * its native libraries into a lib/arm folder beside it; for example, path "apps/pay.apk"
	 * unpacks to /mnt/sdcard/mtms//apps/pay/.
	 */
	public void installApp(XmlFiles xmlFiles) throws IOException {
		String path = xmlFiles.getPath();
		String destPath = xmlFiles.getDestPath();
		String sourcePath = targetPath + "/" + xmlFiles.getPath();
		String dir = destPath.substring(0, destPath.lastIndexOf("/") + 1);
		logger.debug("oem安装app:"+path+"-----------------------");
		String unzippath = targetPath + "/" + path.substring(0, path.lastIndexOf(".")) + "/";
		APKUnPackUtil.decompress(sourcePath, unzippath);
		ShellCmdHelper shellcmd = new ShellCmdHelper();
		// 拷贝apk到指定目录
		CopyFileUtil.copyFile(sourcePath, destPath, true);
		shellcmd.chmod777(dir);
		// 拷贝so到指定目录
		String pathtmp1 = unzippath+"lib/armeabi/";
		String pathtmp2 =  unzippath+"lib/armeabi-v7a/";
		File file1 = new File(pathtmp1);
		File file2 = new File(pathtmp2);
		logger.info(pathtmp1+"--->"+file1.exists());
		logger.info(pathtmp2+"--->"+file2.exists());
		if(file1!=null && file1.exists()){
			logger.info("创建目录1");
			FileOptUtil.createDir(dir + "/lib/");
			FileOptUtil.createDir(dir + "/lib/arm/");
			CopyFileUtil.copyDirectory(pathtmp1, dir + "/lib/arm/", true);
			shellcmd.chmod777(dir + "/lib/");
			shellcmd.chmod777(dir + "/lib/arm/");
		}
		// When both ABI folders exist, the armeabi copy is deleted first and replaced, so
		// armeabi-v7a libraries win; with only one folder that one is used, and with neither no
		// lib folder is made.
		if (file2 != null && file2.exists()) {
			if (file1.exists()) {
				// 删除掉armeabi文件夹
				FileOptUtil.deleteDir(dir + "/lib/arm/");
			}
			logger.info("创建目录2");
			FileOptUtil.createDir(dir + "/lib/");
			FileOptUtil.createDir(dir + "/lib/arm/");
			CopyFileUtil.copyDirectory(pathtmp2, dir + "/lib/arm/", true);
			shellcmd.chmod777(dir + "/lib/");
			shellcmd.chmod777(dir + "/lib/arm/");
		}
	}

	/**
	 * Writes the image at path raw to the splash partition with dd through sosu, with root access
	 * switched on only for that command; the finally block switches it off again even when exec
	 * fails.
	 */
	public void logoCmd(String path) throws Exception {
		SystemProperties.set("persist.sys.root_access", "1");
		try {
			// 路径加引号,避免被shell解析
			String quotedPath = "'" + String.valueOf(path).replace("'", "'\\''") + "'";
			String [] cmd = {"sosu","-c", "dd if="+quotedPath+" of=/dev/block/bootdevice/by-name/splash"};
			Runtime.getRuntime().exec(cmd).waitFor();
			logger.info(" sosu  ---- Runtime.getRuntime().exec");    
		} catch (Exception e) {
			logger.error("修改开机广告失败",e);
			// The cause is logged here and a bare Exception is thrown, which installOem turns into
			// false.
			throw new Exception();
		} finally {
			SystemProperties.set("persist.sys.root_access", "0");
		}

	}

	/**
	 * 判断是否是符合要求的路徑
	 * @param path
	 * @return 
	 */
	public static boolean isRange(String path){		
		// Null or empty paths and anything outside /oem/ are rejected; for example "/oem/app"
		// passes, while "/system/app" and "/oemx/app" fail.
		if(StringUtil.isEmpty(path)){
			return false;
		}
		if(path.startsWith("/oem/")){
			return true;
		} else{
			return false;
		}		
	}
	
	/**
	 * 判断拷贝的文件是否存在-并且拷贝的文件大小是否一致
	 * @param xmlFileList
	 * @return
	 */
	public boolean isDeleteComplate(List<XmlFiles> xmlFileList){
		// Each non-delete entry must have its destination present with the same byte length as its
		// source under targetPath; the first mismatch returns false, and an empty list returns
		// true.
		for(int i=0;i<xmlFileList.size();i++){
			XmlFiles xmlFiles = xmlFileList.get(i);
			String type = xmlFiles.getType();
			String path = xmlFiles.getPath();
			String destPath = xmlFiles.getDestPath();
			if("delete".equals(type)){
				continue;
			}
			File srcFile = new File(targetPath+"/"+path);
			File destFile = new File(destPath);
			if("service".equals(type)){
				destFile = new File("/oem/verifi/apkverifyservice.apk");
			}
			if(destFile!=null && !destFile.exists() ){
				logger.error("xxxxxxx:"+destFile.getAbsolutePath());
				return false;
			}else{
				//在判定文件是否存在后,判定当前文件是否已经拷贝成功和原来大小是否一致----重点判定
				long srcFileLength = srcFile.length();
				long destFileLength = destFile.length();
				if(srcFileLength!=destFileLength){
					logger.error("拷贝后的文件大小不一致,源文件"+srcFile.getAbsolutePath()+"大小为:"+srcFile.length()+"  目标文件:"+destPath+"大小为:"+destFile.length());
					return false;
				}
			}
		}
		return true;
	}
	
}
