/*
 * Permit record joining a delivery kit, the license request it answers, a 64-bit permission value
 * and signature bytes, filled through the nested Builder. permitions is 0 when never set; the
 * other three stay null.
 */
package com._1c.license.activator.data;

/**
 * Разрешение лицензии: комплект, запрос, права и подпись.
 */
public final class LicensePermit
{
    private final BoxInfo box;

    private final LicenseRequest request;

    private final long permitions;

    /**
     * The array is stored as given and getSign returns that same array, so changing its bytes
     * after build or after getSign changes what this permit holds.
     */
    private final byte[] sign;

    private LicensePermit(Builder builder)
    {
        box = builder.box;
        request = builder.request;
        permitions = builder.permitions;
        sign = builder.sign;
    }

    public BoxInfo getBox()
    {
        return box;
    }

    public LicenseRequest getRequest()
    {
        return request;
    }

    public long getPermitions()
    {
        return permitions;
    }

    public byte[] getSign()
    {
        return sign;
    }

    public static final class Builder
    {
        private BoxInfo box;

        private LicenseRequest request;

        private long permitions;

        private byte[] sign;

        public Builder box(BoxInfo box)
        {
            this.box = box;
            return this;
        }

        public Builder request(LicenseRequest request)
        {
            this.request = request;
            return this;
        }

        /**
         * The whole long is stored as one value; this class reads no meaning into its bits.
         */
        public Builder permitions(long permitions)
        {
            this.permitions = permitions;
            return this;
        }

        public Builder sign(byte[] sign)
        {
            this.sign = sign;
            return this;
        }

        public LicensePermit build()
        {
            return new LicensePermit(this);
        }
    }
}
