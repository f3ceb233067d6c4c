/*
 * Holds one player's row as UserStore reads and writes it; UserStore fills the package-private
 * fields directly.
 */
package com.common.android.realname;

// 一个玩家的实名记录, 时间单位毫秒, 日期格式 yyyy-MM-dd
public class UserRecord {
    String uuid;
    String nickName;
    String realName;
    String personId;
    Long age;
    Long createTime;
    String lastPlayDate;
    Long guestPlayTime;
    Long todayPlayTime;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public void setAge(Long age) {
        this.age = age;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public void setLastPlayDate(String lastPlayDate) {
        this.lastPlayDate = lastPlayDate;
    }

    public Long getGuestPlayTime() {
        return guestPlayTime;
    }

    public void setGuestPlayTime(Long guestPlayTime) {
        this.guestPlayTime = guestPlayTime;
    }

    public void setTodayPlayTime(Long todayPlayTime) {
        this.todayPlayTime = todayPlayTime;
    }

    /**
     * Both realName and personId must be non-null and non-empty. Age plays no part, so a record
     * can be verified without being adult.
     */
    public boolean isVerified() {
        return realName != null && !realName.isEmpty() && personId != null && !personId.isEmpty();
    }

    /**
     * A null age counts as not adult. An age of exactly 18 is adult; 17 is not.
     */
    public boolean isAdult() {
        return age != null && age >= 18;
    }
}
