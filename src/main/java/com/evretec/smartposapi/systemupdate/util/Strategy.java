/*
 * Holds one device upgrade strategy record as a plain mutable bean: an int id, plus string fields
 * for the job, the program package, its mirrors and checksums, its download state, and
 * flag/version pairs for the system package, parameters and media. Every String getter except
 * getMd5encry turns a null field into an empty string, so callers can compare or concatenate
 * without null checks. Every String setter except setMd5encry ignores null and trims the rest, so
 * once such a field holds a value it can be replaced but never set back to null. No method depends
 * on another, so calls may come in any order.
 */
package com.evretec.smartposapi.systemupdate.util;

/**
 * 设备升级策略对象
 */
public class Strategy {
    /**
     * Primitive, so it starts at 0 and gets no empty-string treatment; setId stores any value
     * unchanged.
     */
    private int id;                   //主键id
    private String jobid=null;        //升级任务id
    private String programid=null;    //升级程序唯一id号
    private String type=null;         //升级程序类型
    private String version=null;      //升级程序版本号
    private String mirrors=null;      //升级程序镜像
    private String updatetime=null;   //升级程序更新时间
    private String md5=null;          //升级程序md5信息
    private String md5encry=null;     //升级程序签名信息
    private String filename=null;     //升级程序内置名称
    private String savepath=null;     //升级程序下载路径
    private String downloaded=null;   //升级程序下载标志
    private String vsn=null;          //升级程序当前版本号
    /**
     * Like the other String fields it reads back as an empty string until a non-null value is set.
     */
    private String time=null;
    private String mirrorsBackup=null;//升级程序的备用镜像
    private String status=null;       //策略状态
    private String upVsnFlag=null;    //系统升级包版本是否有更新
    private String upVsn=null;        //系统升级包版本号
    private String upParamFlag=null;  //系统升级参数是否有更新
    private String upParamVsn=null;   //系统升级参数版本号
    private String upMediaFlag=null;  //系统升级资源是否有更新
    private String upMediaVsn=null;   //系统升级资源版本号

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public String getJobid() {
    	// Example: if the field was never set this gives ""; after setJobid("  J01 ") it gives
    	// "J01".
    	return jobid==null?"":jobid;
    }
    public void setJobid(String jobid) {
    	// A null argument leaves the current value in place rather than clearing it, and trim
    	// strips surrounding whitespace, so "   " is stored as an empty string.
    	if(null!=jobid)this.jobid = jobid.trim();
    }
    public String getProgramid() {
    	return programid==null?"":programid;
    }
    public void setProgramid(String programid) {
    	if(null!=programid)this.programid = programid.trim();
    }
    public String getType() {
    	return type==null?"":type;
    }
    public void setType(String type) {
    	if(null!=type)this.type = type.trim();
    }
    public String getVersion() {
    	return version==null?"":version;
    }
    public void setVersion(String version) {
    	if(null!=version)this.version = version.trim();
    }
    public String getMirrors() {
    	return mirrors==null?"":mirrors;
    }
    public void setMirrors(String mirrors) {
    	if(null!=mirrors)this.mirrors = mirrors.trim();
    }
    public String getUpdatetime() {
    	return updatetime==null?"":updatetime;
    }
    public void setUpdatetime(String updatetime) {
    	if(null!=updatetime)this.updatetime = updatetime.trim();
    }
    public String getMd5() {
    	return md5==null?"":md5;
    }
    public void setMd5(String md5) {
    	if(null!=md5)this.md5 = md5.trim();
    }
    public String getFilename() {
    	return filename==null?"":filename;
    }
    public void setFilename(String filename) {
    	if(null!=filename)this.filename = filename.trim();
    }
    public String getSavepath() {
    	return savepath==null?"":savepath;
    }
    public void setSavepath(String savepath) {
    	if(null!=savepath)this.savepath = savepath.trim();
    }
    public String getDownloaded() {
    	return downloaded==null?"":downloaded;
    }
    public void setDownloaded(String downloaded) {
    	if(null!=downloaded)this.downloaded = downloaded.trim();
    }
    public String getVsn() {
    	return vsn==null?"":vsn;
    }
    public void setVsn(String vsn) {
    	if(null!=vsn)this.vsn = vsn.trim();
    }
    public String getTime() {
    	return time==null?"":time;
    }
    public void setTime(String time) {
    	if(null!=time)this.time = time.trim();
    }
    public String getMirrorsBackup() {
    	return mirrorsBackup==null?"":mirrorsBackup;
    }
    public void setMirrorsBackup(String mirrorsBackup) {
    	if(null!=mirrorsBackup)this.mirrorsBackup = mirrorsBackup.trim();
    }
    public String getStatus() {
    	return status==null?"":status;
    }
    public void setStatus(String status) {
    	if(null!=status)this.status = status.trim();
    }
    public String getUpVsnFlag() {
    	return upVsnFlag==null?"":upVsnFlag;
    }
    public void setUpVsnFlag(String upVsnFlag) {
    	if(null!=upVsnFlag)this.upVsnFlag = upVsnFlag.trim();
    }
    public String getUpVsn() {
    	return upVsn==null?"":upVsn;
    }
    public void setUpVsn(String upVsn) {
    	if(null!=upVsn)this.upVsn = upVsn.trim();
    }
    public String getUpParamFlag() {
    	return upParamFlag==null?"":upParamFlag;
    }
    public void setUpParamFlag(String upParamFlag) {
    	if(null!=upParamFlag)this.upParamFlag = upParamFlag.trim();
    }
    public String getUpParamVsn() {
    	return upParamVsn==null?"":upParamVsn;
    }
    public void setUpParamVsn(String upParamVsn) {
    	if(null!=upParamVsn)this.upParamVsn = upParamVsn.trim();
    }
    public String getUpMediaFlag() {
    	return upMediaFlag==null?"":upMediaFlag;
    }
    public void setUpMediaFlag(String upMediaFlag) {
    	if(null!=upMediaFlag)this.upMediaFlag = upMediaFlag.trim();
    }
    public String getUpMediaVsn() {
    	return upMediaVsn==null?"":upMediaVsn;
    }
    public void setUpMediaVsn(String upMediaVsn) {
    	if(null!=upMediaVsn)this.upMediaVsn = upMediaVsn.trim();
    }
    public String getMd5encry() {
        // Unlike the other String getters this returns null when the field was never set, so
        // callers must handle null here.
        return md5encry;
    }
    public void setMd5encry(String md5encry) {
        // Stores the argument as given, with no trimming and no null skip, so passing null here
        // clears an earlier value.
        this.md5encry = md5encry;
    }
}
