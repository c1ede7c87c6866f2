/*
 * Carries one entry made of a unit string, two page numbers (page and phyPage) and two flags (juzi
 * and word), and can pass between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor must keep the same field order, because Parcel reads are positional. Each boolean
 * travels as one byte, 1 or 0, and any nonzero byte reads back as true. CREATOR is the static
 * field Android looks up to rebuild single instances and arrays.
 */
package com.garsavel.wuweijidanci;

import android.os.Parcel;
import android.os.Parcelable;

public class ZhangJie implements Parcelable{

    private String unit;
    private int    page;
    private int    phyPage;
    private boolean        juzi;
    private boolean        word;




    public ZhangJie() {
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPhyPage() {
        return phyPage;
    }

    public void setPhyPage(int phyPage) {
        this.phyPage = phyPage;
    }

    public boolean hasJuzi() {
        return juzi;
    }

    public void setJuzi(boolean juzi) {
        this.juzi = juzi;
    }

    public boolean hasWord() {
        return word;
    }

    public void setWord(boolean word) {
        this.word = word;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null unit is written as null and reads back as null.
        dest.writeString(this.unit);
        dest.writeInt(this.page);
        dest.writeInt(this.phyPage);
        dest.writeByte(this.juzi ? (byte) 1 : (byte) 0);
        dest.writeByte(this.word ? (byte) 1 : (byte) 0);
    }

    /**
     * Must read the fields in exactly the order writeToParcel wrote them; swapping page and
     * phyPage here would silently exchange their values.
     */
    protected ZhangJie(Parcel in) {
        this.unit = in.readString();
        this.page = in.readInt();
        this.phyPage = in.readInt();
        this.juzi = in.readByte() != 0;
        this.word = in.readByte() != 0;
    }

    public static final Parcelable.Creator<ZhangJie> CREATOR = new Parcelable.Creator<ZhangJie>() {
        public ZhangJie createFromParcel(Parcel source) {
            return new ZhangJie(source);
        }

        public ZhangJie[] newArray(int size) {
            return new ZhangJie[size];
        }
    };

    @Override
    public String toString() {
        return "ZhangJie{" +
                "unit='" + unit + '\'' +
                ", page=" + page +
                ", phyPage=" + phyPage +
                ", juzi=" + juzi +
                ", word=" + word +
                '}';
    }
}
