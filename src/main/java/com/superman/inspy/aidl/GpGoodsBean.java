package com.superman.inspy.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The goods of one Google Play purchase, handed to the game's pay service.
 */
public class GpGoodsBean implements Parcelable {
    private String channel;
    private String currency;
    private String money;
    private String transactionId;
    private String receipt;
    private String signature;

    public GpGoodsBean() {
    }

    protected GpGoodsBean(Parcel in) {
        channel = in.readString();
        currency = in.readString();
        money = in.readString();
        transactionId = in.readString();
        receipt = in.readString();
        signature = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(channel);
        dest.writeString(currency);
        dest.writeString(money);
        dest.writeString(transactionId);
        dest.writeString(receipt);
        dest.writeString(signature);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GpGoodsBean> CREATOR = new Creator<GpGoodsBean>() {
        @Override
        public GpGoodsBean createFromParcel(Parcel in) {
            return new GpGoodsBean(in);
        }

        @Override
        public GpGoodsBean[] newArray(int size) {
            return new GpGoodsBean[size];
        }
    };

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getReceipt() {
        return receipt;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    @Override
    public String toString() {
        return "GpGoodsBean{channel='" + channel + "', currency='" + currency + "', money='" + money
                + "', transactionId='" + transactionId + "', receipt='" + receipt + "', signature='" + signature + "'}";
    }
}
