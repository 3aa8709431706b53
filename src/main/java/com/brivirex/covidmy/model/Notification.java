package com.brivirex.covidmy.model;

import java.util.Date;

/**
 * One row of the notification table, fields in column order.
 */
public class Notification {

    private int id;
    private int notification_id;
    private String from;
    private String title;
    private String alert;
    private String icon_url;
    private String uri;
    private String post_image_url;
    private int important;
    private String status;
    private Date create_datetime;

    public Notification() {
    }

    public Notification(int id, int notification_id, String from, String title, String alert, String icon_url,
                        String uri, String post_image_url, int important, String status, Date create_datetime) {
        this.id = id;
        this.notification_id = notification_id;
        this.from = from;
        this.title = title;
        this.alert = alert;
        this.icon_url = icon_url;
        this.uri = uri;
        this.post_image_url = post_image_url;
        this.important = important;
        this.status = status;
        this.create_datetime = create_datetime;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNotification_id() {
        return notification_id;
    }

    public void setNotification_id(int notification_id) {
        this.notification_id = notification_id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAlert() {
        return alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public String getIcon_url() {
        return icon_url;
    }

    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getPost_image_url() {
        return post_image_url;
    }

    public void setPost_image_url(String post_image_url) {
        this.post_image_url = post_image_url;
    }

    public int isImportant() {
        return important;
    }

    public void setImportant(int important) {
        this.important = important;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getCreate_datetime() {
        return create_datetime;
    }

    public void setCreate_datetime(Date create_datetime) {
        this.create_datetime = create_datetime;
    }
}
