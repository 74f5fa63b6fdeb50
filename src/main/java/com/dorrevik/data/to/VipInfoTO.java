/*
 * Holds the member state read from JSON and nothing else: every field has a plain getter and
 * setter, and no value is computed here. The field types differ. score and nextScore are longs;
 * points, tickets, freeLotteryCount and lotteryCoins arrive as strings; discount is a double; and
 * the counts are ints. Code that shows, sums or compares them must convert each one accordingly,
 * and a missing key leaves the numbers at 0 and the strings null.
 */
package com.dorrevik.data.to;

import com.google.gson.annotations.SerializedName;

/** The member's VIP, points, tickets, lottery and voucher state shown by the account centre. */
public class VipInfoTO {

    /**
     * signStatus and vipLevel are ints that this class does not interpret, and nothing here ties
     * vipLevel to score.
     */
    @SerializedName("sign_status")
    private int signStatus;
    @SerializedName("vip_level")
    private int vipLevel;
    /**
     * score and nextScore are kept side by side; nothing here relates one to the other or checks
     * their order.
     */
    private long score;
    @SerializedName("next_score")
    private long nextScore;
    /**
     * points and tickets are strings, so a value such as "1,200" passes through as text, and
     * parsing it into a number is up to the reader.
     */
    private String points;
    private String tickets;
    @SerializedName("tickets_url")
    private String ticketsUrl;
    /**
     * freeLotteryCount is a string, unlike voucherCount and cardCount, which are ints, so the
     * counts can't be compared without converting.
     */
    @SerializedName("free_lottery_count")
    private String freeLotteryCount;
    @SerializedName("lottery_coins")
    private String lotteryCoins;
    /**
     * lotteryGameId is a long, so 0 covers both a missing key and a real zero, and the two can't
     * be told apart.
     */
    @SerializedName("lottery_game_id")
    private long lotteryGameId;
    @SerializedName("lottery_name")
    private String lotteryName;
    @SerializedName("lottery_icon")
    private String lotteryIcon;
    @SerializedName("lottery_url")
    private String lotteryUrl;
    @SerializedName("lottery_desc")
    private String lotteryDesc;
    /**
     * discount is a double stored as received; no range is enforced and no rounding happens here.
     */
    private double discount;
    /**
     * voucherCount goes with voucherTip and voucherUrl. They are independent fields, so a count of
     * 0 does not clear the tip or the address.
     */
    @SerializedName("voucher_count")
    private int voucherCount;
    @SerializedName("voucher_tip")
    private String voucherTip;
    @SerializedName("voucher_url")
    private String voucherUrl;
    @SerializedName("card_count")
    private int cardCount;

    public int getSignStatus() {
        return signStatus;
    }

    public void setSignStatus(int signStatus) {
        this.signStatus = signStatus;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    public long getScore() {
        return score;
    }

    public void setScore(long score) {
        this.score = score;
    }

    public long getNextScore() {
        return nextScore;
    }

    public void setNextScore(long nextScore) {
        this.nextScore = nextScore;
    }

    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public String getTickets() {
        return tickets;
    }

    public void setTickets(String tickets) {
        this.tickets = tickets;
    }

    public String getTicketsUrl() {
        return ticketsUrl;
    }

    public void setTicketsUrl(String ticketsUrl) {
        this.ticketsUrl = ticketsUrl;
    }

    public String getFreeLotteryCount() {
        return freeLotteryCount;
    }

    public void setFreeLotteryCount(String freeLotteryCount) {
        this.freeLotteryCount = freeLotteryCount;
    }

    public String getLotteryCoins() {
        return lotteryCoins;
    }

    public void setLotteryCoins(String lotteryCoins) {
        this.lotteryCoins = lotteryCoins;
    }

    public long getLotteryGameId() {
        return lotteryGameId;
    }

    public void setLotteryGameId(long lotteryGameId) {
        this.lotteryGameId = lotteryGameId;
    }

    public String getLotteryName() {
        return lotteryName;
    }

    public void setLotteryName(String lotteryName) {
        this.lotteryName = lotteryName;
    }

    public String getLotteryIcon() {
        return lotteryIcon;
    }

    public void setLotteryIcon(String lotteryIcon) {
        this.lotteryIcon = lotteryIcon;
    }

    public String getLotteryUrl() {
        return lotteryUrl;
    }

    public void setLotteryUrl(String lotteryUrl) {
        this.lotteryUrl = lotteryUrl;
    }

    public String getLotteryDesc() {
        return lotteryDesc;
    }

    public void setLotteryDesc(String lotteryDesc) {
        this.lotteryDesc = lotteryDesc;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public int getVoucherCount() {
        return voucherCount;
    }

    public void setVoucherCount(int voucherCount) {
        this.voucherCount = voucherCount;
    }

    public String getVoucherTip() {
        return voucherTip;
    }

    public void setVoucherTip(String voucherTip) {
        this.voucherTip = voucherTip;
    }

    public String getVoucherUrl() {
        return voucherUrl;
    }

    public void setVoucherUrl(String voucherUrl) {
        this.voucherUrl = voucherUrl;
    }

    public int getCardCount() {
        return cardCount;
    }

    public void setCardCount(int cardCount) {
        this.cardCount = cardCount;
    }
}
