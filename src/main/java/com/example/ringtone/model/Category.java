/*
 * Holds one category's id, name and total count as strings and carries them between components as
 * a Parcelable; getName returns the same value as getCategoryName.
 */
package com.example.ringtone.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One ringtone category (a tab): the server's Sound_Category_Id, Category_Name and
 * sound_total_count, kept as the strings the JSON holds. Travels to its page as a Parcelable.
 */
public class Category implements Parcelable {
    private String categoryId;
    private String categoryName;
    private String totalCount;

    /**
     * Leaves every field null until the setters fill it.
     */
    public Category() {
    }

    /**
     * Reads the three strings in the order writeToParcel writes them; changing one order without
     * the other swaps the fields.
     */
    protected Category(Parcel in) {
        categoryId = in.readString();
        categoryName = in.readString();
        totalCount = in.readString();
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /**
     * The tab title: the category name.
     */
    public String getName() {
        return categoryName;
    }

    public String getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(String totalCount) {
        this.totalCount = totalCount;
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(categoryId);
        dest.writeString(categoryName);
        dest.writeString(totalCount);
    }

    /**
     * Android finds this public static field by the name CREATOR when it rebuilds a Category from
     * a Parcel.
     */
    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
