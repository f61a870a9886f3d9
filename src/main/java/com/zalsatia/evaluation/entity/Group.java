package com.zalsatia.evaluation.entity;

/**
 * This is the Group entity
 */
public class Group {
    private int groupId; //ID of Group
    private String name;//Name of group
    private String enName;//English name of group
    /**
     * Held as a plain int id, not a reference, so a parent of 0 looks the same as one never set.
     */
    private int parentId;//ParentID of this group
    private String define;//Define of this group
    private int type; //Type of this group
    private int flag;//Flag of this group
    /**
     * An int, so any average stored here has no fractional part.
     */
    private int avg;//AVG of content
    private int level;//Group level
    private long updated;//Time of updated
    private String actType;// To judge is Parent or child
    /**
     * A long, unlike the int ids above.
     */
    private long member;//Member of this group
    /**
     * Set to 0 explicitly, though every other numeric field also starts at 0 and every string at
     * null.
     */
    private long countContent = 0; //Count the content of group

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEnName() {
        return enName;
    }

    public void setEnName(String enName) {
        this.enName = enName;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public String getDefine() {
        return define;
    }

    public void setDefine(String define) {
        this.define = define;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getAvg() {
        return avg;
    }

    public void setAvg(int avg) {
        this.avg = avg;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public String getActType() {
        return actType;
    }

    public void setActType(String actType) {
        this.actType = actType;
    }

    public long getMember() {
        return member;
    }

    public void setMember(long member) {
        this.member = member;
    }

    @Override
    public String toString() {
        // Leaves out enName, type, avg, updated and countContent, so groups that differ only in
        // those fields print the same.
        return "[ groupId=" + groupId + ",name=" + name + ",parentId=" + parentId + ",define=" + define + ",flag=" + flag + ",level="
                + level + ",ActType=" + actType + ",member=" + member + " ]";
    }

    /**
     *  Type of this group.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getCountContent() {
        return countContent;
    }

    public void setCountContent(long countContent) {
        this.countContent = countContent;
    }
}
