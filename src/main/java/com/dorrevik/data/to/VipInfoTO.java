package com.dorrevik.data.to;

import com.google.gson.annotations.SerializedName;

/** The user's VIP row, points, tickets, lottery and voucher figures in the account centre. */
public class VipInfoTO extends BaseTO {

    @SerializedName("sign_status")
    private int signStatus;
    @SerializedName("vip_level")
    private int vipLevel;
    private long score;
    @SerializedName("next_score")
    private long nextScore;
    private String points;
    private String tickets;
    @SerializedName("tickets_url")
    private String ticketsUrl;
    @SerializedName("free_lottery_count")
    private String freeLotteryCount;
    @SerializedName("lottery_coins")
    private String lotteryCoins;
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
    private double discount;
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

    public int getVipLevel() {
        return vipLevel;
    }

    public long getScore() {
        return score;
    }

    public long getNextScore() {
        return nextScore;
    }

    public String getPoints() {
        return points;
    }

    public String getTickets() {
        return tickets;
    }

    public String getTicketsUrl() {
        return ticketsUrl;
    }

    public String getFreeLotteryCount() {
        return freeLotteryCount;
    }

    public String getLotteryCoins() {
        return lotteryCoins;
    }

    public long getLotteryGameId() {
        return lotteryGameId;
    }

    public String getLotteryName() {
        return lotteryName;
    }

    public String getLotteryIcon() {
        return lotteryIcon;
    }

    public String getLotteryUrl() {
        return lotteryUrl;
    }

    public String getLotteryDesc() {
        return lotteryDesc;
    }

    public double getDiscount() {
        return discount;
    }

    public int getVoucherCount() {
        return voucherCount;
    }

    public String getVoucherTip() {
        return voucherTip;
    }

    public String getVoucherUrl() {
        return voucherUrl;
    }

    public int getCardCount() {
        return cardCount;
    }
}
