/*
 * Holds one row of the story table that UpdateAndDownloadDaoImpl.syncStory fills through
 * STORY_COLUMNS; the three image columns get longer field names.
 */
package com.zalsatia.evaluation.entity;

/**
 * This is the Story entity: one growth story
 */
public class Story {
    /**
     * A primitive long, which StoryActivity passes to StoryContentTask to read the story again by
     * id.
     */
    private long id;//ID of story
    private String title;
    private String content;
    /**
     * StoryActivity passes it as the second argument to GetImageUtil.getImage, next to the small
     * or content image name.
     */
    private String path;
    private String pathImageSmall;//Small image, column simage
    private String pathImageContent;//Content image, column cimage
    private String pathImageBig;//Big image, column bimage
    private long time;//Time of the story, in seconds

    public Story() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPathImageSmall() {
        return pathImageSmall;
    }

    public void setPathImageSmall(String pathImageSmall) {
        this.pathImageSmall = pathImageSmall;
    }

    public String getPathImageContent() {
        return pathImageContent;
    }

    public void setPathImageContent(String pathImageContent) {
        this.pathImageContent = pathImageContent;
    }

    /**
     * Unlike the other two image names, the big image has only a setter.
     */
    public void setPathImageBig(String pathImageBig) {
        this.pathImageBig = pathImageBig;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
