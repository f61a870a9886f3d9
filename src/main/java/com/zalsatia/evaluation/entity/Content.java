/*
 * Holds one row of the content table that UpdateAndDownloadDaoImpl.download fills, with code taken
 * from the code_id column. Only contentId, content, groupId and code have getters; the media
 * paths, isMult, updated and actType can be set but not read through this class.
 */
package com.zalsatia.evaluation.entity;

/**
 * This is the Content entity: one question of a level-3 group
 */
public class Content {
    private int contentId;//ID of content
    private String content;//Text of the question
    private int groupId;//ID of its level-3 group
    private String videoPath;
    private String imgPath;
    private String audioPath;
    private int isMult;//1 when several options may be chosen
    private String code;//Code of the question, from column code_id
    /**
     * A primitive long, so a value that was never set reads as 0.
     */
    private long updated;//Time of updated
    /**
     * Set from the act_type column.
     */
    private String actType;//To judge is Parent or child

    public Content() {
    }

    public int getContentId() {
        return contentId;
    }

    public void setContentId(int contentId) {
        this.contentId = contentId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public void setIsMult(int isMult) {
        this.isMult = isMult;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public void setActType(String actType) {
        this.actType = actType;
    }
}
