/*
 * Decides which alarm channels an alarm event should go out on. getAlarmChannel first applies a
 * per-channel cooldown kept through redisService and a shared five-entry memory of recent
 * messages. It then keeps a channel only if its day rule and hour window match the current time.
 * isWeekday and judgeTime supply those time checks, and isWeekday reads two fixed date lists that
 * override the plain weekend rule. The date formatters and the recent-message queue are instance
 * state shared by every call on the same object.
 */
package com.minofen.streaming.security.alarm;

import com.espertech.esper.client.EventBean;
import com.huawei.streaming.mongodb.module.AlarmChannel;
import com.huawei.streaming.redis.service.RedisService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmJudge {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Formats a day as yyyy-MM-dd, the same form as the entries in both date lists.
     */
    private SimpleDateFormat dateSdf = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Hour-only pattern: parsing with it puts every hour on the same day, so the millisecond
     * values compare as hours of the day.
     */
    private SimpleDateFormat timeSdf = new SimpleDateFormat("HH");

    private RedisService redisService;

    private Map conf;

    /**
     * The last five messages remembered across calls, oldest at the head; a message found here is
     * treated as a repeat.
     */
    private ArrayBlockingQueue<String> recentMessages = new ArrayBlockingQueue<String>(5);

    public AlarmJudge(Map<String, Object> conf) {
        this.conf = conf;
        redisService = new RedisService(this.conf);
    }

    /**
     * 告警通道判断.
     */
    public ArrayList<AlarmChannel> getAlarmChannel(List<AlarmChannel> acList, int alarmId, EventBean eventBean, String prefixKey) {
        // Channels are kept in acList order. On any exception, such as a non-numeric cooldown, the
        // channels gathered so far are returned.
        ArrayList<AlarmChannel> alarmChannels = new ArrayList<AlarmChannel>();
        // The message this call stored, so the later cooldown channels do not take it for a repeat.
        String storedMessage = null;
        try {
            for (AlarmChannel ac : acList) {
                // 1、告警通道冷却、去重.
                int coolDownTime = Integer.valueOf(ac.getCoolDownTime());
                // A cooldown of zero or less skips both the cooldown key and the message check.
                // Example: with prefixKey p, alarmId 7 and channel sms the key is p7sms, and while
                // it exists that channel is skipped.
                if (coolDownTime > 0) {
                    String key = prefixKey + String.valueOf(alarmId) + ac.getChannel();
                    boolean isAlarmed = redisService.isExists(key);
                    if (isAlarmed) {
                        continue;
                    } else if (String.valueOf(eventBean.getUnderlying()).contains("message=") && eventBean.get("message") != null) {
                        // 通道去重
                        String message = String.valueOf(eventBean.get("message"));
                        // Empty messages are neither checked nor remembered.
                        if (!"".equals(message) && !message.equals(storedMessage)) {
                            // A repeat of an earlier call returns at once, so this channel and all
                            // later ones are dropped.
                            if (recentMessages.contains(message)) {
                                return alarmChannels;
                            } else {
                                // Drops the oldest entry when the queue holds five, so put finds
                                // room and does not block.
                                if (recentMessages.size() == 5) {
                                    recentMessages.take();
                                }
                                recentMessages.put(message);
                                storedMessage = message;
                            }
                        }
                    }
                    // The key is written whether or not the day and hour checks below then keep
                    // the channel, and also when the event carries no message.
                    redisService.putStringValue(key, "", coolDownTime);
                }

                // 2、告警通道遍历.
                String days = ac.getDays();
                int hourFrom = ac.getHourFrom();
                int hourTo = ac.getHourTo();

                // A channel with no days value is never returned.
                if (days != null && !"".equals(days)) {
                    GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();
                    cal.setTime(new Date());
                    // On a non-working day according to isWeekday, a wechat channel is kept
                    // whatever its days value and hour window.
                    if (!this.isWeekday(cal) && "wechat".equals(ac.getChannel())) {
                        alarmChannels.add(ac);
                    } else if ((("everyday".equals(days)) ||
                            ("workday".equals(days) && this.isWeekday(cal)) ||
                            ("weekend".equals(days) && !this.isWeekday(cal))) &&
                            this.judgeTime(hourFrom, hourTo)) {
                        alarmChannels.add(ac);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("告警判断异常:", e);
        }
        return alarmChannels;
    }

    /**
     * 告警时间范围判断.
     */
    public boolean judgeTime(int hourFrom, int hourTo) {
        // Stays true if parsing fails, so a bad hour lets the alarm through. Both ends are
        // inclusive to the hour: with 9 and 18, a time of 18:45 formats to 18 and passes.
        boolean res = true;
        try {
            long beforeTs = (timeSdf.parse(String.valueOf(hourFrom))).getTime();
            long afterTs = (timeSdf.parse(String.valueOf(hourTo))).getTime();
            String now = timeSdf.format(new Date());
            long nowTs = (timeSdf.parse(now)).getTime();
            // A start above the end is a window across midnight: with 22 and 6, 23:00 and 03:00
            // pass and 12:00 fails.
            if (hourFrom > hourTo) {
                // Hour 24 parses past every hour from 0 to 23, so it bounds the evening part of
                // the window.
                long maxTs = (timeSdf.parse(String.valueOf(24))).getTime();
                long minTs = (timeSdf.parse(String.valueOf(0))).getTime();
                if (!(nowTs >= beforeTs && nowTs < maxTs || nowTs >= minTs && nowTs <= afterTs)) {
                    res = false;
                }
            } else if (nowTs < beforeTs || nowTs > afterTs) {
                res = false;
            }
        } catch (Exception e) {
            logger.error("小时判断异常:", e);
        }
        return res;
    }

    /**
     * 工作日判断.
     */
    public boolean isWeekday(GregorianCalendar calendar) {
        // A weekend date is a workday only if listed; a weekday is a workday unless listed.
        // Unlisted dates follow the plain weekday rule.
        if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            // Both lists are rebuilt on each call and matched on the yyyy-MM-dd string of the
            // given date.
            return getWeekendIsWorkDateList().contains(dateSdf.format(calendar.getTime()));
        } else {
            return !getWeekdayIsHolidayList().contains(dateSdf.format(calendar.getTime()));
        }
    }

    //节假日的周六周日要工作的日期
    public List getWeekendIsWorkDateList() {
        // Weekend dates that isWeekday counts as working days.
        List list = new ArrayList();
        list.add("2016-02-06");
        list.add("2016-02-14");
        list.add("2016-06-11");
        list.add("2016-09-18");
        list.add("2016-10-08");
        list.add("2016-10-09");
        return list;
    }

    // 节假日的周末的平日放假，没有加班
    public List getWeekdayIsHolidayList() {
        // Weekday dates that isWeekday counts as non-working days.
        List list = new ArrayList();
        list.add("2016-01-01");
        list.add("2016-02-08");
        list.add("2016-02-09");
        list.add("2016-02-10");
        list.add("2016-02-11");
        list.add("2016-02-12");
        list.add("2016-04-04");
        list.add("2016-05-02");
        list.add("2016-06-09");
        list.add("2016-06-10");
        list.add("2016-09-15");
        list.add("2016-09-16");
        list.add("2016-10-03");
        list.add("2016-10-04");
        list.add("2016-10-05");
        list.add("2016-10-06");
        list.add("2016-10-07");
        return list;
    }
}
