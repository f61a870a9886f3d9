/*
 * Serializable holder of a user's identity, contact and access fields, filled by one of two
 * constructors or by setters after the no-argument constructor. The two filling constructors set
 * different subsets. The first sets gender and email. The second sets relate, permission, path and
 * security instead. Any field a constructor does not take stays null, except permission, which
 * stays -1.
 */
package com.zalsatia.evaluation.entity;

import java.io.Serializable;

/**
 * The entity of User
 */
public class User implements Serializable {
    /**
     * Fixed so serialized copies keep deserializing while the field set matches; changing it
     * breaks reading earlier serialized users.
     */
    private static final long serialVersionUID = -6263544928645810476L;

    private Long id;//Server Id
    private Long telNumber;//Telephone number of the user
    private String name;//Title name
    private String realName;//User real name
    private Integer gender;//User gender
    private String email;//User email
    private String iconName;//Path of user icon
    private Long createTime;//The time of created
    private String relate;//User relative data
    /**
     * A primitive, so it is never null, unlike the boxed numeric fields; it reads -1 unless the
     * ten-argument constructor or setPermission stores another value.
     */
    private int permission = -1;//The permission of user and default is -1
    private String path;// path
    private String security;// security

    /**
     * No constructor sets this, so it is null until setActivited is called.
     */
    private Integer activited;// for activited or not

    /**
     * Also set by no constructor; null until setUpdated is called.
     */
    private Long updated;  //updated time

    /**
     * Sets only identity and contact fields; relate, path, security, activited and updated stay
     * null, and permission stays -1.
     */
    public User(Long id, Long telNumber, String name, String realName, Integer gender, String email, String iconName,
                Long createTime) {
        this.id = id;
        this.telNumber = telNumber;
        this.name = name;
        this.realName = realName;
        this.gender = gender;
        this.email = email;
        this.iconName = iconName;
        this.createTime = createTime;
    }

    /**
     * Leaves gender, email, activited and updated null; a caller passing -1 for permission gets
     * the same state as the constructors that skip it.
     */
    public User(Long id, Long telNumber, String name, String realName, String iconName, Long createTime, String relate, int
            permission, String path, String security) {
        this.id = id;
        this.telNumber = telNumber;
        this.name = name;
        this.realName = realName;
        this.iconName = iconName;
        this.createTime = createTime;
        this.relate = relate;
        this.permission = permission;
        this.path = path;
        this.security = security;
    }

    /**
     * Leaves every field null and permission at -1, so setters must fill whatever callers later
     * read.
     */
    public User() {
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSecurity() {
        return security;
    }

    public void setSecurity(String security) {
        this.security = security;
    }

    /**
     * The boxed getters return null for unset fields; unboxing that into a long or int throws
     * NullPointerException.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTelNumber() {
        return telNumber;
    }

    public void setTelNumber(Long telNumber) {
        this.telNumber = telNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public String getRelate() {
        return relate;
    }

    public void setRelate(String relate) {
        this.relate = relate;
    }

    /**
     * Returns -1 when no value was ever supplied.
     */
    public int getPermission() {
        return permission;
    }

    public void setPermission(int permission) {
        this.permission = permission;
    }

    /**
     * Null after the ten-argument or no-argument constructor, since only the first constructor and
     * setGender assign it.
     */
    public Integer getGender() {
        return gender;
    }

    public void setGender(Integer gender) {
        this.gender = gender;
    }

    public Integer getActivited() {
        return activited;
    }

    public void setActivited(Integer activited) {
        this.activited = activited;
    }

    public Long getUpdated() {
        return updated;
    }

    public void setUpdated(Long updated) {
        this.updated = updated;
    }
}
