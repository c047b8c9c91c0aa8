/*
 * Holds one content block whose kind (text, video link, tweet, picture, link, quote or list) is
 * chosen by an int type code, along with its main and secondary text, alignment gravity, image
 * scale mode and an optional Video. getName turns the type code into a localized label through
 * Android string resources. Instances are Serializable and Cloneable, and clone produces a shallow
 * copy.
 */
package com.zalbefen.models;

import android.content.Context;
import android.widget.ImageView.ScaleType;

import com.zalbefen.R;

import java.io.Serializable;

public class Element implements Cloneable, Serializable {

    public static final int TYPE_TEXT = 0;
    public static final int TYPE_VIDEO_LINK = 1;
    public static final int TYPE_TWEET = 2;
    public static final int TYPE_PICTURE = 3;
    public static final int TYPE_LINK = 4;
    public static final int TYPE_QUOTE = 5;
    public static final int TYPE_LIST = 6;

    /**
     * Changing this value makes Elements serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = -5082285994364589957L;
    private String content;
    private int gravity;
    private String subContent;
    private int type;
    /**
     * Stays FIT_CENTER until setScale is called.
     */
    private ScaleType scale = ScaleType.FIT_CENTER;
    private Video video;

    /**
     * A new element is a text block until setType changes it.
     */
    public Element() {
        type = TYPE_TEXT;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSubContent() {
        return subContent;
    }

    public void setSubContent(String subContent) {
        this.subContent = subContent;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public ScaleType getScale() {
        return scale;
    }

    public void setScale(ScaleType scale) {
        this.scale = scale;
    }

    public String getName(Context ctx) {
        // A type code outside the seven constants matches no case, so the empty string is
        // returned.
        String name = "";
        switch (type) {
            case TYPE_TEXT:
                name = ctx.getString(R.string.txt_para);
                break;
            case TYPE_VIDEO_LINK:
                name = ctx.getString(R.string.Youtube_video);
                break;
            case TYPE_TWEET:
                name = ctx.getString(R.string.tweet);
                break;
            case TYPE_PICTURE:
                name = ctx.getString(R.string.picture);
                break;
            case TYPE_LINK:
                name = ctx.getString(R.string.link);
                break;
            case TYPE_QUOTE:
                name = ctx.getString(R.string.quotation);
                break;
            case TYPE_LIST:
                name = ctx.getString(R.string.list);
                break;
        }
        return name;
    }

    public int getGravity() {
        return gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public Video getVideo() {
        return video;
    }

    public void setVideo(Video video) {
        this.video = video;
    }

    @Override
    public Element clone() {
        Element element = null;
        try {
            // Object.clone copies fields one by one, so the copy shares the same Video instance
            // and changes made through either element show up in both.
            element = (Element) super.clone();
        } catch (CloneNotSupportedException e) {
            // This is unreachable while the class implements Cloneable; if it did happen, null
            // would be returned.
            e.printStackTrace();
        }
        return element;
    }
}
