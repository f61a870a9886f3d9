package com.zalsatia.evaluation.entity;

/**
 * ContentValue entity
 * Use for storing content value.
 */
public class ContentValue {
    private int id; // ContentValue ID
    private int contentId; //Content ID
    private String option; // Option
    private String opName; //The name of option
    private int value; //Value of content
    /**
     * Held as an int rather than a boolean; nothing here limits it to 0 or 1.
     */
    private int isWrong; //If got wrong
    private long updated; //The time of updated
    /**
     * Plain string; the class does not check which values it may hold.
     */
    private String actType; //To judge is for Parent or Child
    /**
     * The only field given an explicit start value; a new instance reads 0 here until
     * setIsAnswered runs.
     */
    private int isAnswered = 0;  // User if have answered this question

    /**
     * Leaves ids, value and updated at 0 and the strings at null until the setters are called.
     */
    public ContentValue() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getContentId() {
        return contentId;
    }

    public void setContentId(int contentId) {
        this.contentId = contentId;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }


    public int getIsWrong() {
        return isWrong;
    }

    public void setIsWrong(int isWrong) {
        this.isWrong = isWrong;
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

    public int getIsAnswered() {
        return isAnswered;
    }

    public void setIsAnswered(int isAnswered) {
        this.isAnswered = isAnswered;
    }
}
