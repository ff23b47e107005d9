/*
 * Replacement for the host's alarm channel model, which no registry serves: the getters the
 * operators call.
 */
package com.huawei.streaming.mongodb.module;

import java.io.Serializable;

/**
 * One way to send an alarm: channel (wechat, email or sms), users, coolDownTime in seconds, days
 * (everyday, workday or weekend) and the hours from and to.
 */
public class AlarmChannel implements Serializable {
    private static final long serialVersionUID = 1L;

    private String channel;
    private String users;
    private String coolDownTime;
    private String days;
    private int hourFrom;
    private int hourTo;

    public AlarmChannel(String channel, String users, String coolDownTime, String days, int hourFrom,
            int hourTo) {
        this.channel = channel;
        this.users = users;
        this.coolDownTime = coolDownTime;
        this.days = days;
        this.hourFrom = hourFrom;
        this.hourTo = hourTo;
    }

    public String getChannel() {
        return channel;
    }

    public String getUsers() {
        return users;
    }

    public String getCoolDownTime() {
        return coolDownTime;
    }

    public String getDays() {
        return days;
    }

    public int getHourFrom() {
        return hourFrom;
    }

    public int getHourTo() {
        return hourTo;
    }
}
