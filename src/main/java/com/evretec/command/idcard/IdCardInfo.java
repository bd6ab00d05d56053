package com.evretec.command.idcard;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 身份证信息类
 */
public class IdCardInfo implements Serializable {

    /**
     * Changing this value stops earlier serialized instances from deserializing.
     */
    private static final long serialVersionUID = -4060196510656321544L;
    
    // 结果码<br>
    // 0:读标签成功<br>
    // 1:超时返回<br>
    private int resultCode = 0;

    /** 住址 */
    private String address = null;

    /** 出生 */
    private String birthday = null;

    /** 身份证号 */
    private String cardNum = null;

    /** 性别 */
    private String gender = null;

    /** 名字 */
    private String name = null;

    /** 名族 */
    private String nation = null;

    /** 头像数据 */
    private byte[] photo = null;

    /** 签发机关 */
    private String registInstitution = null;

    /** 有效期 止至 */
    private String validEndDate = null;

    /** 有效期 自从 */
    private String validStartDate = null;
    
    /** 新住址 */
    private String newAddress = null;
    
    /** 指纹特征 */
    private byte[] fingerInfo = null;
    
    /**
	 * @param resultCode the resultCode to set
	 */
	public void setResultCode(int resultCode) {
		// IdCardReader sets 1 when the device reports status 0x0F. Otherwise the value stays 0.
		this.resultCode = resultCode;
	}
	
	/**
	 * 结果码<br>
	 * 0:读标签成功<br>
	 * 1:超时返回<br>
	 */
	public int getResultCode() {
		return resultCode;
	}

    /**
	 * @return the fingerInfo
	 */
	public byte[] getFingerInfo() {
		// Returns the stored array itself, so changes the caller makes to it are visible in this
		// object.
		return fingerInfo;
	}
    
    /**
	 * @return the newAddress
	 */
	public String getNewAddress() {
		// IdCardReader never fills newAddress or fingerInfo, so they stay null unless a caller
		// sets them.
		return newAddress;
	}

    /**
     * @return the address
     */
    public String getAddress() {
        return address;
    }

    /**
     * @return the birthday
     */
    public String getBirthday() {
        return birthday;
    }

    /**
     * @return the cardNum
     */
    public String getCardNum() {
        return cardNum;
    }

    /**
     * @return the gender
     */
    public String getGender() {
        // IdCardReader always stores either 男 or 女 here.
        return gender;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the nation
     */
    public String getNation() {
        // May be an empty string when the nation code was unknown or did not parse.
        return nation;
    }

    /**
     * @return the photo
     */
    public byte[] getPhoto() {
        // When filled by IdCardReader, this holds PNG bytes. It is the stored array itself, not a
        // copy.
        return photo;
    }

    /**
     * @return the registInstitution
     */
    public String getRegistInstitution() {
        return registInstitution;
    }

    /**
     * @return the validEndDate
     */
    public String getValidEndDate() {
        return validEndDate;
    }

    /**
     * @return the validStartDate
     */
    public String getValidStartDate() {
        return validStartDate;
    }

	/**
	 * @param fingerInfo the fingerInfo to set
	 */
	public void setFingerInfo(byte[] fingerInfo) {
		this.fingerInfo = fingerInfo;
	}
	
	/**
	 * @param newAddress the newAddress to set
	 */
	public void setNewAddress(String newAddress) {
		this.newAddress = newAddress;
	}

	/**
     * @param address
     *            the address to set
     */
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * @param birthday
     *            the birthday to set
     */
    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    /**
     * @param cardNum
     *            the cardNum to set
     */
    public void setCardNum(String cardNum) {
        this.cardNum = cardNum;
    }

    /**
     * @param gender
     *            the gender to set
     */
    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @param nation
     *            the nation to set
     */
    public void setNation(String nation) {
        this.nation = nation;
    }

    /**
     * @param photo
     *            the photo to set
     */
    public void setPhoto(byte[] photo) {
        // The array is kept by reference. Later changes to it by the caller change this object
        // too.
        this.photo = photo;
    }

    /**
     * @param registInstitution
     *            the registInstitution to set
     */
    public void setRegistInstitution(String registInstitution) {
        this.registInstitution = registInstitution;
    }

    /**
     * @param validEndDate
     *            the validEndDate to set
     */
    public void setValidEndDate(String validEndDate) {
        this.validEndDate = validEndDate;
    }

    /**
     * @param validStartDate
     *            the validStartDate to set
     */
    public void setValidStartDate(String validStartDate) {
        this.validStartDate = validStartDate;
    }

    @Override
    public String toString() {
        // Every byte of photo and fingerInfo is printed, so with a photo the string runs to
        // thousands of characters.
        return "IDCardInfo [address=" + address + ", birthday=" + birthday + ", cardNum=" + cardNum + ", gender=" + gender + ", name=" + name + ", nation=" + nation
                + ", photo=" + Arrays.toString(photo) + ", registInstitution=" + registInstitution + ", validEndDate=" + validEndDate + ", validStartDate=" + validStartDate + ", newAddress=" +newAddress +", fingerInfo=" + Arrays.toString(fingerInfo) + "]";
    }

}
