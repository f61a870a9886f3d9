/*
 * A plain holder for a baby's fields, matching the columns of the babys table that
 * UpdateAndDownloadDaoImpl.syncUserInfo fills. attention has a getter but no setter, so only the
 * all-argument constructor sets it.
 */
package com.zalsatia.evaluation.entity;

/**
 * This is the Baby entity; birthday and createTime are in seconds
 */
public class Baby {
    private Long id;//ID of baby, given by the server
    private String name;
    private Long birthday;//Birthday, in seconds
    private String iconName;//Name of the picture file
    private Long uid;//ID of the user who created it
    private Integer gender;//1 boy, 2 girl
    private Long createTime;//Time of creation, in seconds
    private Integer attention;//0 when listed

    public Baby() {
    }

    /**
     * The argument order differs from the babys table's column order; for example, gender comes
     * after uid here.
     */
    public Baby(Long id, String name, Long birthday, String iconName, Long uid, Integer gender, Long createTime, Integer attention) {
        this.id = id;
        this.name = name;
        this.birthday = birthday;
        this.iconName = iconName;
        this.uid = uid;
        this.gender = gender;
        this.createTime = createTime;
        this.attention = attention;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getBirthday() {
        return birthday;
    }

    public void setBirthday(Long birthday) {
        this.birthday = birthday;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public Integer getGender() {
        return gender;
    }

    public void setGender(Integer gender) {
        this.gender = gender;
    }

    public Long getCreateTime() {
        return createTime;
    }

    /**
     * Unlike the other setters, this takes a primitive long, so it can't store null, and passing a
     * null Long unboxes it and throws NullPointerException.
     */
    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /**
     * Read-only: attention can be set only through the all-argument constructor.
     */
    public Integer getAttention() {
        return attention;
    }
}
