/*
 * Lists the lifecycle states of a YouTube live broadcast and converts them to and from the
 * camelCase status strings the API uses.
 */
package com.altetia.mycasterpro.youtube;

public enum BroadcastStatus {
    ABANDONED, // 放弃
    RECLAIMED, // 退回
    TESTSTARTING, // 测试中
    TESTING, // 测试
    LIVE, // 直播中
    LIVESTARTING, // 初始化
    COMPLETE, // 已完成
    READY, // 就绪
    CREATED, // 已创建
    DELETED, // 已删除
    /**
     * OTHER stands for any string that fromString does not recognise.
     */
    REVOKED, OTHER;

    @Override
    public String toString() {
        // OTHER has no case of its own and falls to the default, so it renders as "ready", and
        // fromString(OTHER.toString()) gives READY rather than OTHER.
        switch (this) {
            case ABANDONED:
                return "abandoned";
            case RECLAIMED:
                return "reclaimed";
            case TESTING:
                return "testing";
            case TESTSTARTING:
                return "testStarting";
            case LIVE:
                return "live";
            case LIVESTARTING:
                return "liveStarting";
            case COMPLETE:
                return "complete";
            case READY:
                return "ready";
            case CREATED:
                return "created";
            case DELETED:
                return "deleted";
            case REVOKED:
                return "revoked";
            default:
                return "ready";

        }
    }

    /**
     * Matching is exact and case-sensitive, so "Live" gives OTHER. A null status throws
     * NullPointerException, because a switch on a String dereferences it.
     */
    public static BroadcastStatus fromString(String status) {
        switch (status) {
            case "abandoned":
                return ABANDONED;
            case "reclaimed":
                return RECLAIMED;
            case "testing":
                return TESTING;
            case "testStarting":
                return TESTSTARTING;
            case "live":
                return LIVE;
            case "liveStarting":
                return LIVESTARTING;
            case "complete":
                return COMPLETE;
            case "ready":
                return READY;
            case "created":
                return CREATED;
            case "deleted":
                return DELETED;
            case "revoked":
                return REVOKED;
            default:
                return OTHER;
        }
    }
}
