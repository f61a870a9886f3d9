package com.zalsatia.evaluation.entity;

import java.io.Serializable;

/**
 * This is entity of content result.
 */
public class ContentResult implements Serializable {
    /**
     * Public fields with no accessors or checks; ints start at 0 and code at null.
     */
    public int groupId; //Group id
    public int scores; //The sum of the content score option value
    public String code; //Generate code
}
