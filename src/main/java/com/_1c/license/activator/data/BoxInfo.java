/*
 * Delivery-kit record filled through the nested Builder: each setter stores one value and returns
 * the same builder so calls chain, and build hands the builder to the private constructor, which
 * copies the values set so far. A value never set stays null.
 */
package com._1c.license.activator.data;

import java.util.Date;

/**
 * Сведения о комплекте поставки.
 */
public final class BoxInfo
{
    private final String code;

    private final String descr;

    private final String serial;

    /**
     * The Date is kept by reference, not copied, so changing that Date object after build also
     * changes what getReleaseDate returns.
     */
    private final Date releaseDate;

    private BoxInfo(Builder builder)
    {
        code = builder.code;
        descr = builder.descr;
        // The builder's serNumber value is what getSerial returns.
        serial = builder.serNumber;
        releaseDate = builder.releaseDate;
    }

    public String getCode()
    {
        return code;
    }

    public String getDescr()
    {
        return descr;
    }

    public String getSerial()
    {
        return serial;
    }

    public Date getReleaseDate()
    {
        return releaseDate;
    }

    public static final class Builder
    {
        private String code;

        private String descr;

        private String serNumber;

        private Date releaseDate;

        public Builder code(String code)
        {
            this.code = code;
            return this;
        }

        public Builder descr(String descr)
        {
            this.descr = descr;
            return this;
        }

        public Builder serNumber(String serNumber)
        {
            this.serNumber = serNumber;
            return this;
        }

        public Builder releaseDate(Date releaseDate)
        {
            this.releaseDate = releaseDate;
            return this;
        }

        public BoxInfo build()
        {
            return new BoxInfo(this);
        }
    }
}
